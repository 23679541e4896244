package com.quadeno.dict.core;

/**
 * This class holds the Google Analytics constants for this application. Use
 * these constants instead of manually entering strings for any Google
 * Analytics data.
 */
public class GAConstants {

    // Google analytics category for exception
    public static final String CATEGORY_EXCEPTION = "Exception";
    /**
     * Action values for voice and camera lookups, sent like the lookup actions below.
     */
    public static final String ACTION_LOOKUP_VOICE = "voice_lookup";
    public static final String ACTION_LOOKUP_CAMERA = "camera_lookup";

    // Google analytics constants for action section.
    public static final String ACTION_LOOKUP_BUTTON = "cross_lookup";
    public static final String ACTION_LOOKUP_SUGGEST = "word_list_lookup";
    public static final String ACTION_LOOKUP_RECENT = "recent_lookup";
    public static final String ACTION_LOOKUP_FAVORITE = "favorite_lookup";
    public static final String ACTION_LOOKUP_TRANSLATE = "translate_lookup";
    public static final String ACTION_LOOKUP_SHARE_TEXT = "share_text_lookup";
    public static final String ACTION_LOOKUP_QUICK_SEARCH = "quick_search_lookup";
    public static final String ACTION_LOOKUP_IRREGULAR_VERB = "irregular_verb_lookup";

    // exception
    public static final String ACTION_EXCEPTION_INITIALIZE_DB = "InitializeDB";
    /**
     * Exception actions, reported under CATEGORY_EXCEPTION.
     */
    public static final String ACTION_EXCEPTION_DOWNLOAD_DB = "DownloadDB";
    public static final String ACTION_EXCEPTION_MEMORY = "Memory";
    // dictionary
    public static final String CATEGORY_DICT = "Dictionary";
    /**
     * The value letters run opposite to the constant names: ACTION_DICT_VE sends "V-A" and
     * ACTION_DICT_EV sends "A-V". Report filters match the value strings, not the constant names.
     */
    public static final String ACTION_DICT_VE = "V-A";
    public static final String ACTION_DICT_EV = "A-V";
    public static final String ACTION_DICT_EE = "A-A";

    // search
    public static final String CATEGORY_LOOKUP = "search";

}
