/*
 * Stores a note line and keeps any non-empty text wrapped in parentheses.
 */
package com.quadeno.dict.wordobj;

import android.text.TextUtils;

public class WordNote extends ChildPart {
    public WordNote() {
        setLineType(LINE_TYPE.NOTE);
    }

    public String getNote() {
        return getContent();
    }

    public void setNote(String note) {
        setContent(note);
    }

    @Override
    public void setContent(String content) {
        // Empty or null input is ignored and the old content is kept. For example, "noun" becomes
        // "(noun)", "(rare" becomes "(rare)", and "(old)" is unchanged.
        if (TextUtils.isEmpty(content))
            return;
        super.setContent(
                (content.startsWith("(") ? "" : "(") + content
                        + (content.endsWith(")") ? "" : ")")
        );
    }
}
