/*
 * Launches the app through its package's launcher intent. It checks that the splash finishes
 * within a second of looper time and starts ActivityHome, then builds Home from that same intent.
 * The single test shows the first launch seeds seven sections and two scenarios, whose first steps
 * are "allon" and "aloff". A second launch adds no rows but puts an item's stored state of 1 back
 * to -1.
 */
package com.zenrelia.atronhms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.TextView;


import com.zenrelia.atronhms.Class.AppDatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** Starts the app from its launcher intent, as Android does, and follows it to Home. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private Activity launch() {
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity splash = Robolectric.buildActivity(ActivitySplash.class, launcher).setup().get();
        // A second of looper time lets the splash's delayed hand-off run before its finish and
        // next intent are checked.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(splash.isFinishing());
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(ActivityHome.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(ActivityHome.class, next).setup().get();
    }

    private int count(Cursor cursor) {
        // Closes the cursor once counted so repeated queries in the test don't leave cursors open.
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    @Test
    public void firstLaunchSeedsOnceAndLaterLaunchesResetStatesThenShowHome() {
        Activity home = launch();
        assertEquals(context.getString(R.string.header_home), ((TextView) home.findViewById(R.id.header)).getText().toString());

        AppDatabaseHelper database = new AppDatabaseHelper(context);
        assertEquals(7, count(database.getSections()));
        assertEquals(2, count(database.getScenarios()));
        Cursor allOn = database.getScenarioItems(1);
        assertEquals("allon", allOn.getString(2));
        allOn.close();
        Cursor allOff = database.getScenarioItems(2);
        assertEquals("aloff", allOff.getString(2));
        allOff.close();

        // An item stored as on (1) must read -1 after the relaunch, while section and scenario
        // counts stay at 7 and 2.
        database.insertItem(3, "Lamp", "L3", 1);
        launch();
        assertEquals(7, count(database.getSections()));
        assertEquals(2, count(database.getScenarios()));
        Cursor items = database.getItems();
        assertEquals(-1, items.getInt(4));
        items.close();
    }
}
