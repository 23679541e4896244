package com.quadeno.dict.core;

/**
 * Object save data when subject send event to notify to observer.
 */
public class Hint {

    /** Generic hint message */
    public static final int HINT_MSG = 100;

    // operating interface message
    /** Hint message use to perform search */
    public static final int HINT_ACTION_PERFORMSEARCH = 101;
    /** Hint message use when interface start search */
    public static final int HINT_ACTION_STARTSEARCH = 102;
    /** Hint message use when interface end search */
    public static final int HINT_ACTION_ENDSEARCH = 103;
    /** Hint message use for update homepage */
    public static final int HINT_ACTION_PERFORMHOME = 104;
    /** Hint message use when you want to add a word to recent words list */
    public static final int HINT_ACTION_ADDRECENT = 105;
    /** Hint message use when you want to add a word to favorite words list */
    public static final int HINT_ACTION_MAKEFAVORITE = 106;
    /** Hint message use when lookup words by image camera */
    public static final int HINT_ACTION_CAMERASEARCH = 107;
    /** Hint message when search with US speak */
    public static final int HINT_ACTION_SPEAK_US = 108;
    /** Hint message when search with UK speak */
    public static final int HINT_ACTION_SPEAK_UK = 109;

    // human speak messages
    /** Hint message use when fail speak */
    public static final int HINT_HUMAN_SPEAK_ERROR = 111;
    /** Hint message use when success speak */
    public static final int HINT_HUMAN_SPEAK_OK = 112;
    /** Hint message use when start speak */
    public static final int HINT_HUMAN_SPEAK_START = 113;

    /** Hint message use when fragment changed. */
    public static final int HINT_FRAGMENT_CHANGED = 115;
    /** Hint message use to change to a tab. */
    public static final int HINT_FRAGMENT_CHANGETOTAB = 116;
    /** Hint message use to notify a word is interpreted */
    public static final int HINT_WORD_INTERPRETED = 120;

    /** Hint message use to translate an irregular verb word. */
    public static final int HINT_IRR_VERB_WORD_TRANSLATE = 140;
    /** Hint message use for cross translation. */
    public static final int HINT_CROSS_TRANSLATE = 141;

    /** Hint message use for set active dictionary. */
    public static final int HINT_DICT_SETACTIVE = 130;
    /** Hint message use when active dictionary done */
    public static final int HINT_DICT_ACTIVATED = 131;
    /** Hint message use for start show case dictionary. */
    public static final int HINT_DICT_SHOWCASE_START = 132;
    /** Hint message use for finish show case dictionary. */
    public static final int HINT_DICT_SHOWCASE_FINISH = 133;
    /** Hint message use for recall show case dictionary. */
    public static final int HINT_DICT_SHOWCASE_RECALL = 134;
    /** Hint message use when database file is moved. */
    public static final int HINT_DICT_MOVED_DB = 135;

    /**
     * A Hint carries only this number to say what happened, so every constant here must keep a
     * value distinct from all the others.
     */
    public static final int HINT_PREPARE_PAGERPERFORME = 150;
    public static final int HINT_PREPARE_BACKPRESSED = 151;

    /**
     * mFromId stays 0 unless the three-argument constructor sets it. Every constructor leaves
     * mResCode at 0.
     */
    public int mFromId = 0;
    public int mMsg;
    public Object mlParam;
    public Object mwParam;
    public int mResCode;

    /**
     * Constructor for Hint
     */
    public Hint(int msgWhat, Object objData, Object objReq) {
        // mlParam holds the event data and mwParam holds the request object.
        mMsg = msgWhat;
        mlParam = objData;
        mwParam = objReq;
        mResCode = 0;
    }

    /**
     * Constructor for Hint
     */
    public Hint(int msgWhat, Object objData) {
        // Without a request object, mwParam is set to null explicitly.
        mMsg = msgWhat;
        mlParam = objData;
        mResCode = 0;
        mwParam = null;
    }

    /**
     * Constructor
     */
    public Hint(int msgWhat, Object objData, int fromId) {
        // Delegates first so message and data are set, then records the sender id. The repeated
        // resets give the same values the delegate already set.
        this(msgWhat, objData);
        mFromId = fromId;
        mResCode = 0;
        mwParam = null;
    }
}
