package com.quadeno.dict.core;

/**
 * This file is manipulating all preference key of application.
 */
public class PreferenceKey {

    /** Preference key for continuous preview */
    public static final String KEY_CONTINUOUS_PREVIEW = "preference_capture_continuous";
    /** Preference key for auto shown tooltip */
    public static final String KEY_HELP_SHOWED_TOOLTIP = "preferences_help_tooltip";
    /** Preference key to check topic viewed version */
    public static final String KEY_HELP_VERSION_SHOWN = "preferences_help_version_shown";
    /** Preference key for previous help version */
    public static final String KEY_HELP_PREVIOUS_VERSION = "preferences_help_previous_version";
    /** Preference key to set playing beep when lookup word */
    public static final String KEY_PLAY_BEEP = "preferences_play_beep";
    /** Preference key save start version of database English - English. */
    public static final String KEY_DATABASES_EE_VERSION = "preferences_databases_ee_version";
    /** Preference key save start version of database. */
    public static final String KEY_DATABASES_VERSION = "preferences_databases_version";
    /** Preference key for AES code. */
    public static final String KEY_AES_CODE = "preferences_edoc_sea";
    /** Preference key for whether quick search was opened. */
    public static final String KEY_QS_OPENED = "pref_qs_opened";
    /** Preference key for quick search toast. */
    public static final String KEY_QS_TOAST = "pref_qs_toast";
    /** Preference key - How to manipulate Clipboard. */
    public static final String KEY_OPERATING_CLIPBOARD = "clipboard";
    /** Preference key for monitor interval. */
    public static final String KEY_MONITOR_INTERVAL = "monitor.interval";
    /** Preference key for mean source translation. */
    public static final String KEY_SOURCE_TRANS = "pref_source_trans";
    /** Preference key for mean result translation. */
    public static final String KEY_RESULT_TRANS = "pref_result_trans";
    /** Preference key for the guide on recent words. */
    public static final String KEY_GUIDE_RECENT = "pref_guide_recent";
    /** Preference key for continuous auto focus. (tessqrocr) */
    public static final String KEY_AUTO_FOCUS = "preferences_auto_focus";
    /** Preference key for engine mode. (tessqrocr) */
    public static final String KEY_OCR_ENGINE_MODE_PREFERENCE = "preference_ocr_engine_mode";
    /** Preference key for page segment mode. (tessqrocr) */
    public static final String KEY_PAGE_SEGMENTATION_MODE = "preference_page_segmentation_mode";
    /** Preference key for method speech. */
    public static final String KEY_SPEECH_METHOD_PREFERENCE = "preference_speech_method";
    /** Preference key for enables/disables translation mode. */
    public static final String KEY_TOGGLE_TRANSLATION = "preference_translation_toggle_translation";

    /** Default monitor interval. */
    public static final int DEF_MONITOR_INTERVAL = 3000;
    /** Default operating with clipboard. */
    public static final int DEF_OPERATING_CLIPBOARD = 1;
    /** Preference key for opening quick search. */
    public static final String KEY_OPENING_QUICK_SEARCH = "opening_quick_search";
    /** Preference key for active dictionary. */
    public static final String KEY_ACTIVE_DICT = "pref_active_dict";
    /** Prefix key for extra dict version */
    public static final String KEY_EXTRA_DICT_VERSION = "extra_dict_version_";
    /** Prefix key for extra dict storage place */
    public static final String KEY_EXTRA_DICT_STORAGE_PLACE = "extra_dict_storage_place_";

    /** Prefix key for downloading dict id. */
    public static final String KEY_DOWNLOADING_DICT_ID = "extra_dict_id_";
    /** Prefix key for downloading dict state. */
    public static final String KEY_DOWNLOADING_DICT_STATE = "extra_dict_state_";
    /** Key for type of the dictionary being downloaded. */
    public static final String KEY_DOWNLOADING_DICT_TYPE = "extra_dict_downloading_type";

    /**
     * Flags for whether each Tesseract data set has been downloaded, one each for Eng, Vie and
     * Osd.
     */
    public static final String TESSERACT_ENG_DOWNLOADED = "TessEngDownloaded";
    /**
     * As with every key here, a changed string no longer finds values already saved under the old
     * one.
     */
    public static final String TESSERACT_VIE_DOWNLOADED = "TessVieDownloaded";
    /**
     * These names have no "pref" prefix, unlike most keys above; keep them as they are so saved
     * flags still match.
     */
    public static final String TESSERACT_OSD_DOWNLOADED = "TessOsdDownloaded";
}
