package com.ixrovo.android;

import android.app.Application;

/**
 * Keeps the application instance, so classes without a Context of their own (background tasks,
 * formatters) can reach resources and the database.
 */
public class TSIApplication extends Application {

    /**
     * Set in onCreate, before any activity or service starts; read from background threads too.
     */
    private static volatile TSIApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static TSIApplication getInstance() {
        return instance;
    }
}
