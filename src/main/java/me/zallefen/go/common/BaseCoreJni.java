package me.zallefen.go.common;

/**
 * The app's key lives in a native library that this project does not build.
 */
public class BaseCoreJni {
    public static native String gkyd2j(int index);
}
