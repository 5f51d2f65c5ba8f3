package com.ixrovo.android.data;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Gives each test a fresh database: DatabaseInstance keeps one connection for the whole process,
 * while Robolectric gives every test a new application and data directory.
 */
public abstract class DatabaseTestBase {

    protected Context context;

    @Before
    public void openDatabase() {
        ReflectionHelpers.setStaticField(DatabaseInstance.class, "instance", null);
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void closeDatabase() {
        DatabaseInstance.getInstance(context).getDatabase().close();
        ReflectionHelpers.setStaticField(DatabaseInstance.class, "instance", null);
    }
}
