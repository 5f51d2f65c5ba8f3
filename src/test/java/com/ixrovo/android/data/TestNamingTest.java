/*
 * Creates tests for two users and checks their default names: each user counts their own tests,
 * and duct tests follow a separate "Duct Traverse" series.
 */
package com.ixrovo.android.data;

import com.ixrovo.android.AppTestBase;
import com.ixrovo.android.data.databaseAdapters.TestDatabaseAdapter;
import com.ixrovo.android.data.databaseAdapters.UserDatabaseAdapter;
import com.ixrovo.android.models.User;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * New tests get the next default name of their user and kind.
 */
public class TestNamingTest extends AppTestBase {

    @Test
    public void createByUserIdGivesNextDefaultNamePerUser() {
        UserDatabaseAdapter userAdapter = new UserDatabaseAdapter(context);
        User first = new User("first@example.com", "a", "r", 0, 1);
        User second = new User("second@example.com", "a", "r", 0, 1);
        userAdapter.insert(first);
        userAdapter.insert(second);
        TestDatabaseAdapter adapter = new TestDatabaseAdapter(context);

        assertEquals("Test ID 1", adapter.createByUserId(first.getId(), false).getName());
        assertEquals("Test ID 2", adapter.createByUserId(first.getId(), false).getName());
        // The second user starts at 1, not 3, so the counter is kept per user.
        assertEquals("Test ID 1", adapter.createByUserId(second.getId(), false).getName());
        // The full name is needed because JUnit's Test is imported.
        com.ixrovo.android.models.Test duct = adapter.createByUserId(first.getId(), true);
        assertEquals("Duct Traverse 1", duct.getName());
        assertTrue(adapter.findTestById(duct.getId()).isDuctTest());
        // After two plain tests and one duct test, the user's number is 2, so the duct test did
        // not advance it.
        assertEquals(2, userAdapter.findById(first.getId()).getRecentTestNumber());
    }
}
