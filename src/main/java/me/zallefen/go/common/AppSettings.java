/*
 * Singleton settings backed by the private preferences file "mvpn_st", with typed getters and
 * chainable setters for a token, uid, install source, API channel and ad proxy flag. Setters only
 * stage values on the shared editor, so nothing is persisted until save() is called.
 */
package me.zallefen.go.common;

import android.content.Context;

public class AppSettings
        extends PrefsStore
{
    protected static AppSettings _instance;

    protected AppSettings(Context context)
    {
        super(context, "mvpn_st");
    }

    /**
     * The context from the first call is kept, and later contexts are ignored.
     */
    public static AppSettings getInstance(Context context)
    {
        if (_instance == null) {
            _instance = new AppSettings(context);
        }
        return _instance;
    }

    /**
     * Returns null until getInstance has run once.
     */
    public static AppSettings peekInstance()
    {
        return _instance;
    }

    public String getToken()
    {
        // The token is stored encrypted under a key from BaseCoreJni, and an empty stored value
        // yields "" without any decryption.
        return getEncryptedString("tkn", "", BaseCoreJni.gkyd2j(13));
    }

    public AppSettings setToken(String val)
    {
        putEncryptedString("tkn", val, BaseCoreJni.gkyd2j(13));
        return this;
    }

    public String getUid()
    {
        return getString("uid", "");
    }

    public AppSettings setUid(String val)
    {
        putString("uid", val);
        return this;
    }

    public String getInstallSource()
    {
        return getString("isrc", "0");
    }

    public AppSettings setApiChannel(int chan)
    {
        putInt("apch", chan);
        return this;
    }

    public int getApiChannel()
    {
        return getInt("apch", 0);
    }

    public AppSettings setAdProxy(boolean val)
    {
        putBoolean("adpx", val);
        return this;
    }

    public boolean isAdProxy()
    {
        return getBoolean("adpx", false);
    }
}
