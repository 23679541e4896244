package com.quadeno.dict.core;

import static org.junit.Assert.assertEquals;

import com.quadeno.dict.wordobj.ChildPart;
import com.quadeno.dict.wordobj.Example;
import com.quadeno.dict.wordobj.Meaning;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

// WorkbenchApp does not compile yet in this worktree, so a plain Application runs the tests.
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class WordContentTest {
    private static final String ENTRY = "@get\n<ɡet \n>ɡɛt\n*verb\n!informal\n-được, có được\n-lấy\n"
            + "=to get a letter\n+nhận được một bức thư\n\nnot a tagged line\n#get up\n-thức dậy\n%phrasal verb\n"
            + "~obtain; receive\n*noun\n-sự sinh đẻ\n-con (thú vật)\n";

    /** Each part in text order as "TYPE/subtype text": meanings 0 normal, 1 of a structure, 2 link;
     * examples 0 example, 1 explanation. */
    private static List<String> describe(List<ChildPart> parts) {
        List<String> out = new ArrayList<>();
        for (ChildPart p : parts) {
            String sub = p instanceof Meaning ? "/" + ((Meaning) p).getMeanType()
                    : p instanceof Example ? "/" + ((Example) p).getExampleType() : "";
            out.add(p.getType() + sub + " " + p.getContent());
        }
        return out;
    }

    /** A word-of-day blob: TEXT read as a blob ends with \0, and the word comes from its @ line. */
    @Test public void blobEntryParsesEveryTagIntoPartsWithoutTheWordLine() {
        WordContent wc = new WordContent(0, (ENTRY + "\0").getBytes(StandardCharsets.UTF_8), 0);

        assertEquals("get", wc.getWord());
        assertEquals(ENTRY, wc.getContent());
        assertEquals(List.of(
                "PHONETIC_UK ɡet", "PHONETIC_US ɡɛt", "WORDCLASS verb", "NOTE (informal)",
                "MEANING/0 được, có được", "MEANING/0 lấy", "EXAMPLE/0 to get a letter",
                "EXAMPLE/1 nhận được một bức thư", "STRUCTURE get up", "MEANING/1 thức dậy",
                "STRUCTURE_NOTE (phrasal verb)", "MEANING/2 obtain; receive", "WORDCLASS noun",
                "MEANING/0 sự sinh đẻ", "MEANING/0 con (thú vật)"), describe(wc.getContents()));
        assertEquals("ɡet", wc.getPhonetic());
        assertEquals("ɡet", wc.getPhonetic(true));
        assertEquals("ɡɛt", wc.getPhonetic(false));
    }

    /** The summary under a suggestion: the word's own first three meanings, else its first link. */
    @Test public void summaryTakesFirstThreeWordMeaningsElseFirstLink() {
        assertEquals("được, có được; lấy; sự sinh đẻ",
                new WordContent(1, "get", ENTRY, 0).getSuggestionSumary());

        WordContent linkOnly = new WordContent(2, "gotten", "@gotten\n#gotten up\n-đã dậy\n~get; got\n~other", 0);
        assertEquals("get; got", linkOnly.getSuggestionSumary());
        assertEquals("", linkOnly.getPhonetic());
        assertEquals("", linkOnly.getPhonetic(false));
    }
}
