/*
 * Holds one AppLabelProvider, created when the class loads, and returns that same instance to
 * every caller.
 */
package util;

import drag.AppLabelProvider;

/**
 * Hands out the shared helpers.
 */
public final class ServiceLocator {
    private static final AppLabelProvider APP_LABEL_PROVIDER = new AppLabelProvider();

    private ServiceLocator() {
    }

    public static AppLabelProvider appLabelProvider() {
        return APP_LABEL_PROVIDER;
    }
}
