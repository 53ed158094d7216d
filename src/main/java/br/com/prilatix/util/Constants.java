/*
 * Holds app-wide constants that other classes share. These are resource id arrays for splash,
 * navigation header and plan images, integer request and result codes, timing values, the shared
 * preferences file name and its keys, the JSON media type used with OkHttp, and an image size
 * limit. The only value built when the class loads is the media type; every other field is a
 * literal or a resource id.
 */
package br.com.prilatix.util;

import br.com.prilatix.R;

import okhttp3.MediaType;

public class Constants {

    /**
     * Each id comes from the generated R class, so every entry must name an existing image
     * resource or the build fails.
     */
    public static final int[] LIST_SPLASH = new int[]{
            R.mipmap.splash_01,
            R.mipmap.splash_02,
            R.mipmap.splash_06,
            R.mipmap.splash_09,
            R.mipmap.splash_10
    };

    public static final int[] LIST_NAVHEADER = new int[]{
            R.mipmap.navheader_01,
            R.mipmap.navheader_02,
            R.mipmap.navheader_04
    };

    /**
     * Drawable and mipmap ids are both plain int resource ids, so one array can mix them.
     */
    public static final int[] LIST_PLANS = new int[]{
            R.drawable.garden,
            R.drawable.garden1,
            R.mipmap.navheader_04
    };

    /**
     * A request code is told apart from another only by its number, so any new code must differ
     * from every value in this group; the current values are all distinct.
     */
    public static final int REQUEST_CAMERA_PERMISSION         = 3889;
    public static final int REQUEST_STORAGE_PERMISSION        = 4000;
    public static final int REQUEST_CODE_NEW_GARDEN           = 2000;
    public static final int REQUEST_CODE_EDIT_GARDEN          = 2001;
    public static final int REQUEST_CODE_VIEW_GARDEN          = 2002;
    public static final int REQUEST_CODE_NEW_SPECIE           = 2010;
    public static final int REQUEST_CODE_EDIT_SPECIE          = 2011;
    public static final int REQUEST_CODE_NEW_KITCHEN_GARDEN   = 4001;
    public static final int REQUEST_CODE_EDIT_KITCHEN_GARDEN  = 4002;
    public static final int REQUEST_CODE_VIEW_KITCHEN_GARDEN  = 4003;
    public static final int REQUEST_CODE_NEW_VEGETABLE        = 4010;
    public static final int REQUEST_CODE_EDIT_VEGATABLE       = 4011;
    public static final int REQUEST_CODE_EDIT_PROFILE         = 2999;
    public static final int REQUEST_CODE_SHOPPING_MY_GARDEN   = 3535;
    public static final int REQUEST_CODE_CHOOSE_PROFILES      = 1337;
    public static final int REQUEST_CODE_INSERT_ADDRESS       = 1341;
    public static final int REQUEST_CODE_ACEPT_TERMS          = 2525;
    public static final int REQUEST_CODE_SUCCESS_REQUEST_PROFESSIONAL = 5000;
    public static final int REQUEST_CODE_SUCCESS_NEW_PROFESSIONAL     = 6000;



    /**
     * Result codes follow the same rule: the values here are distinct from each other, and a new
     * one must not reuse any of them.
     */
    public static final int RESULT_CODE_CHOOSE_PROFILES      = 1338;
    public static final int RESULT_CODE_INFORMATION_COMPLETED = 1340;
    public static final int RESULT_CODE_NEW_PROFESSIONAL     = 6001;
    public static final int RESULT_CODE_BACK_NOTHING          = 3000;
    public static final int RESULT_CODE_BACK_LIST             = 3001;
    public static final int REQUEST_DATA_PROFESSIONAL         = 6002;


    /**
     * SPLASH_SCREEN_DELAY and CLOSE_SIGNAL share the value 2500, so code that only has the number
     * cannot tell which one was meant.
     */
    public static final int SPLASH_SCREEN_DELAY = 2500;
    public static final int CLOSE_SIGNAL        = 2500;
    public static final int CREATE_NEW_CARD     = 7100;

    /**
     * SHARED_PREFERENCES names the preferences file, and the other strings are keys inside it;
     * Utilities.logout clears the online and token keys and sets the must-change key to true.
     */
    public static final String SHARED_PREFERENCES             = "prilaTixPreferences";
    public static final String SHARED_USER_ONLINE             = "userOnline";
    public static final String SHARED_USER_TOKEN              = "userToken";
    public static final String SHARED_USER_FCMID              = "userFCMID";
    public static final String SHARED_USER_FCMID_MUST_CHANGE  = "userFCMIDMustChange";

    /**
     * OkHttp's MediaType.parse returns null for a malformed string; this string is well formed, so
     * JSON holds the media type for UTF-8 JSON bodies.
     */
    public static final MediaType JSON = MediaType.parse("application/json;charset=utf-8");

    /**
     * 3 * 1024 * 1024 = 3,145,728, which is three mebibytes when counted in bytes.
     */
    public static final int MAX_SIZE_IMAGE = 3 * 1024 * 1024;
}
