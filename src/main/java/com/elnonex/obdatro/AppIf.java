package com.elnonex.obdatro;

/**
 * This will act as an interface between the library and requesting Application(s)
 * Application will implement the AppCallback interface a prerequisite for providing all the
 * necessary APIs to the library to align the functionality with the specific requirements of the
 * application.
 */
public class AppIf {

    static AppCallback appCallback;
    /**
     * Replaces any earlier callback. Passing null makes get throw again.
     */
    public static void register(AppCallback mainCallback) {
        AppIf.appCallback = mainCallback;
    }
    /**
     * Throws until register has been called with a non-null callback.
     */
    public static AppCallback get() {
        if (appCallback == null)
            throw new IllegalStateException("MainCallback is not registered");
        else
            return appCallback;
    }
}
