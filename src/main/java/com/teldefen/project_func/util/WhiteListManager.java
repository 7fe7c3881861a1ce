/*
 * Stores string lists in the private "white_list_info" preferences, joining items with ",," under
 * a key and splitting them back on load. One lazily created instance holds the preferences and is
 * registered as their change listener, so each change runs the shell "sync" command.
 */
package com.teldefen.project_func.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class WhiteListManager implements SharedPreferences.OnSharedPreferenceChangeListener {
    private static WhiteListManager instance;
    private SharedPreferences preferences;

    /**
     * Not synchronized; the context from the first call is used and later contexts are ignored.
     */
    public static WhiteListManager getInstance(Context context) {
        if (instance == null) {
            instance = new WhiteListManager();
            instance.preferences = context.getSharedPreferences("white_list_info", Context.MODE_PRIVATE);
            instance.preferences.registerOnSharedPreferenceChangeListener(instance);
        }

        return instance;
    }

    private void syncToDisk() {
        try {
            // exec starts the process without waiting for it to finish.
            Runtime.getRuntime().exec("sync");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        syncToDisk();
    }

    /**
     * Example: ["a", "b"] is stored as "a,,b"; a null or empty list stores "". apply writes
     * asynchronously.
     */
    public void saveList(String key, List<String> list) {
        String result = "";
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                result += list.get(i);
                if (i != list.size() - 1) {
                    result += ",,";
                }
            }
        }

        preferences.edit().putString(key, result).apply();
    }

    /**
     * An item that contains ",," comes back as several items. split drops trailing empty items, so
     * "a,,b,," loads as ["a", "b"], and text made only of spaces gives an empty list.
     */
    public ArrayList<String> loadList(String key) {
        ArrayList<String> list = new ArrayList<String>();

        String data = preferences.getString(key, "");
        if (!StringUtils.isBlank(data)) {
            String[] array = data.split(",,");
            if (array != null && array.length > 0) {
                for (int i = 0; i < array.length; i++) {
                    list.add(array[i]);
                }
            }
        }

        return list;
    }
}
