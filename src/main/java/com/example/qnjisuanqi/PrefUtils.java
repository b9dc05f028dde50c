/*
 * Wraps one private SharedPreferences file with typed getters and setters. A single Editor is
 * created in the constructor and reused for every write. Most setters apply it asynchronously,
 * while putBooleanSync and commit write synchronously and return whether the write succeeded.
 */
package com.example.qnjisuanqi;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefUtils {
    /**
     * The name is fixed, so every instance reads and writes the same file.
     */
    private static final String PREF_NAME = "com_laojiefang_chess";
    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;

    public PrefUtils(Context context){
        sharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // Because this editor is shared, an edit made by any setter goes out with the next apply
        // or commit on the same instance.
        editor = sharedPreferences.edit();
    }

    public void putString(String pKey, String pVal) {
        editor.putString(pKey, pVal);
        apply();
    }

    public String getString(String pKey, String pDefVal) {
        return sharedPreferences.getString(pKey, pDefVal);
    }

    public void putInt(String pKey, int pVal) {
        editor.putInt(pKey, pVal);
        apply();
    }

    public int getInt(String pKey, int pDefVal) {
        return sharedPreferences.getInt(pKey, pDefVal);
    }

    public void putBoolean(String pKey, boolean pVal) {
        editor.putBoolean(pKey, pVal);
        apply();
    }

    public boolean putBooleanSync(String pKey, boolean pVal) {
        editor.putBoolean(pKey, pVal);
        // Blocks until the write finishes and returns false if it fails.
        return commit();
    }

    public boolean getBoolean(String pKey, boolean pDefVal) {
        return sharedPreferences.getBoolean(pKey, pDefVal);
    }

    private void apply() {
        editor.apply();
    }

    public boolean commit() {
        return editor.commit();
    }

    public void clear() {
        editor.clear();
        // Clears every key in the file, not only those written through this instance.
        apply();
    }

    public void remove(String pKey) {
        editor.remove(pKey);
        apply();
    }
}
