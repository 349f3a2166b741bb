package me.zallefen.go.core;

/**
 * Holds the ad proxy value that WelcomeActivity settles before main opens.
 */
public class PreferenceHolder {
    public static PreferenceHolder instance;
    private volatile boolean adProxy;

    public void setAdProxy(boolean adProxy) {
        this.adProxy = adProxy;
    }

    public boolean isAdProxy() {
        return adProxy;
    }
}
