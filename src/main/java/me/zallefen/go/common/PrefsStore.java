/*
 * Thin wrapper over one private SharedPreferences file. Getters read prefs directly, while each
 * put method stages a change on the single editor created in the constructor and returns this for
 * chaining. Staged values are not visible to getters and are not written until save() commits
 * them. The encrypted pair passes non-empty strings through StringCrypto with a caller-supplied
 * password.
 */
package me.zallefen.go.common;

import android.content.Context;
import android.content.SharedPreferences;

import me.zallefen.go.crypto.StringCrypto;

public class PrefsStore
{
    protected Context context;
    protected SharedPreferences prefs;
    protected SharedPreferences.Editor editor;

    public PrefsStore(Context context, String prefName)
    {
        this.context = context;
        prefs = this.context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    public void save()
    {
        // commit writes synchronously on the calling thread, and its boolean result is discarded.
        editor.commit();
    }

    public PrefsStore putInt(String key, int val)
    {
        editor.putInt(key, val);
        return this;
    }

    public int getInt(String key, int defaultValue)
    {
        return prefs.getInt(key, defaultValue);
    }

    public PrefsStore putBoolean(String key, Boolean val)
    {
        editor.putBoolean(key, val);
        return this;
    }

    public boolean getBoolean(String key, Boolean defaultValue)
    {
        return prefs.getBoolean(key, defaultValue);
    }

    public PrefsStore putString(String key, String val)
    {
        editor.putString(key, val);
        return this;
    }

    public String getString(String key, String defaultValue)
    {
        return prefs.getString(key, defaultValue);
    }

    public PrefsStore putEncryptedString(String key, String val, String password)
    {
        // An empty value is stored unencrypted, and getEncryptedString treats it as absent and
        // returns its default.
        if (val.length() == 0) {
            putString(key, val);
            return this;
        }

        putString(key, StringCrypto.encrypt(val, password));
        return this;
    }

    public String getEncryptedString(String key, String defaultValue, String password)
    {
        // Reading with "" as the fallback sends missing and empty entries down the same default
        // path.
        String val = getString(key, "");
        if (val == null || val.length() == 0) {
            return defaultValue;
        }

        return StringCrypto.decrypt(val, password);
    }
}
