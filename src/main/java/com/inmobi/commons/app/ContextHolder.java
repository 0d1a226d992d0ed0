/*
 * Keeps one process-wide Context in a static field; setContext replaces it, and getContext returns
 * null until a context has been set.
 */
package com.inmobi.commons.app;

import android.annotation.SuppressLint;
import android.content.Context;

/**
 * Holds the application Context that the host app hands in once at its start.
 */
public class ContextHolder {
    @SuppressLint("StaticFieldLeak")
    private static Context context;

    public static Context getContext() {
        return context;
    }

    public static void setContext(Context context) {
        ContextHolder.context = context;
    }
}
