/*
 * Saves and reads int values in one private SharedPreferences file named by Constant.PREF_KEY,
 * through a single editor created in the constructor.
 */
package vn.lanvetra.english_essays.dao;

import android.content.Context;
import android.content.SharedPreferences;

import vn.lanvetra.english_essays.other.Constant;

public class PreferenceStorage {
    private Context context;
    private SharedPreferences share;
    private SharedPreferences.Editor editor;

    public PreferenceStorage(Context context) {
        this.context = context;
        this.share = this.context.getSharedPreferences(Constant.PREF_KEY, Context.MODE_PRIVATE);
        this.editor = this.share.edit();
    }

    /**
     * commit writes synchronously, but this method returns true whatever commit reports.
     */
    public boolean storeInt(String key, int val) {
        editor.putInt(key, val);
        editor.commit();
        return true;
    }

    public int readInt(String key) {
        // A key that was never stored reads as 0.
        return share.getInt(key, 0);
    }
}
