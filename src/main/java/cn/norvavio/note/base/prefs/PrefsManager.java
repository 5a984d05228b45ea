/*
 * Gives read access to the private preferences file note_settings through a small Store wrapper.
 */
package cn.norvavio.note.base.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import cn.norvavio.note.base.AppContext;

/** Note settings, kept in the shared preferences "note_settings". */
public class PrefsManager {

    public enum StoreType {
        SP
    }

    public static class Store {
        private final SharedPreferences preferences;

        /**
         * Package-private, so Stores come only from getStore.
         */
        Store(SharedPreferences preferences) {
            this.preferences = preferences;
        }

        public int getInt(String key, int defValue) {
            return preferences.getInt(key, defValue);
        }
    }

    public static Store getStore(StoreType type) {
        // The type is not read: each call wraps the same file in a new Store.
        return new Store(AppContext.getContext().getSharedPreferences("note_settings", Context.MODE_PRIVATE));
    }
}
