-- ftsStructureEE.db: the verb structures of the English-English dictionary (dict id 2).
-- word: the headword whose entry holds the structure; family: the structure as its `#` line
-- writes it; meaning: its English meaning; type: 2, the dictionary that holds the word;
-- nonSpecialCharacter: family with its special characters replaced by spaces, the column that
-- StructureDb MATCHes ('nonSpecialCharacter:get nonSpecialCharacter:u*'). Opened at version 1.
CREATE VIRTUAL TABLE words USING fts4(word, family, meaning, type, nonSpecialCharacter);
INSERT INTO words VALUES ('get', 'get up', 'to rise from bed after sleeping', 2, 'get up');
INSERT INTO words VALUES ('give', 'give up', 'to stop trying; to stop doing something', 2, 'give up');
INSERT INTO words VALUES ('take', 'take off', '(of a plane) to leave the ground; to remove clothes', 2, 'take off');
INSERT INTO words VALUES ('look', 'look after', 'to take care of someone or something', 2, 'look after');
INSERT INTO words VALUES ('put', 'put on', 'to dress yourself in something', 2, 'put on');
INSERT INTO words VALUES ('break', 'break down', '(of a machine) to stop working', 2, 'break down');
PRAGMA user_version = 1;
