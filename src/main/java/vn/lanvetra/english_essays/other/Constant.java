/*
 * Holds app-wide values: ad unit ids, an API key, request and preference keys, the download folder
 * and a full-screen ad interval.
 */
package vn.lanvetra.english_essays.other;

import android.os.Environment;

public class Constant {

    public final static String ADMOD_AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";
    public final static String ADMOD_AD_UNIT_ID_INTERS="ca-app-pub-0000000000000000/0000000001";
    public final static String FBMOD_AD_UNIT_ID_FULL = "YOUR_FB_PLACEMENT_ID";

    public static String API_KEY = "YOUR_API_KEY";

    public static int REQUEST_CODE = 1000;
    public static String PREF_KEY = "PREF_KEY";
    /**
     * Computed once when the class loads and ends with a slash, so DownloaderManager appends a
     * hashed file name directly.
     */
    public final static String PATH_DIRECTORY = Environment.getExternalStorageDirectory().getPath()+"/EnglishEssays/";

    public static int TIME_SHOW_FULL_ADS = 20;

}
