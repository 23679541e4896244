-- ftsStructureEV.db: the verb structures of the English-Vietnamese dictionary (dict id 0).
-- word: the headword whose entry holds the structure; family: the structure as its `#` line
-- writes it; meaning: its Vietnamese meaning; type: 0, the dictionary that holds the word;
-- nonSpecialCharacter: family with its special characters replaced by spaces, the column that
-- StructureDb MATCHes ('nonSpecialCharacter:get nonSpecialCharacter:u*'). Opened at version 1.
CREATE VIRTUAL TABLE words USING fts4(word, family, meaning, type, nonSpecialCharacter);
INSERT INTO words VALUES ('get', 'get up', 'thức dậy, ra khỏi giường', 0, 'get up');
INSERT INTO words VALUES ('get', 'get over', 'vượt qua; khỏi (bệnh)', 0, 'get over');
INSERT INTO words VALUES ('look', 'look after', 'chăm sóc, trông nom', 0, 'look after');
INSERT INTO words VALUES ('look', 'look for', 'tìm kiếm', 0, 'look for');
INSERT INTO words VALUES ('give', 'give up', 'từ bỏ', 0, 'give up');
INSERT INTO words VALUES ('take', 'take off', 'cất cánh; cởi (quần áo)', 0, 'take off');
INSERT INTO words VALUES ('turn', 'turn on', 'bật (đèn, máy)', 0, 'turn on');
INSERT INTO words VALUES ('put', 'put on', 'mặc (quần áo), đội (mũ)', 0, 'put on');
INSERT INTO words VALUES ('come', 'come across', 'tình cờ gặp', 0, 'come across');
INSERT INTO words VALUES ('break', 'break down', 'hỏng (máy móc); suy sụp', 0, 'break down');
INSERT INTO words VALUES ('carry', 'carry on', 'tiếp tục', 0, 'carry on');
INSERT INTO words VALUES ('make', 'make up', 'trang điểm; bịa ra; làm lành', 0, 'make up');
PRAGMA user_version = 1;
