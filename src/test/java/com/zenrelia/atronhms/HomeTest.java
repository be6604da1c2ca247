/*
 * Tests which screen each home button starts and which snackbar explains a refusal instead.
 * Whether rooms, the remote and CCTV open depends on the wifi state, the saved method setting and
 * whether any items exist; each test sets these through TestSupport and the database before
 * tapping. The home screen is built with window focus, and a focus change is how a changed setting
 * gets picked up. The last test covers the admin login behind a long press on the header.
 */
package com.zenrelia.atronhms;

import static com.zenrelia.atronhms.TestSupport.snackbars;
import static com.zenrelia.atronhms.TestSupport.tap;
import static com.zenrelia.atronhms.TestSupport.wifi;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.zenrelia.atronhms.Class.AppDatabaseHelper;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * Inserts items directly, so the home screen sees rooms with or without items.
     */
    private final AppDatabaseHelper database = new AppDatabaseHelper(RuntimeEnvironment.getApplication());
    private ActivityController<ActivityHome> controller;

    /**
     * Sets up the activity and then gives it window focus, because the tests rely on the screen
     * reading its state when focus arrives.
     */
    private ActivityHome home() {
        controller = Robolectric.buildActivity(ActivityHome.class).setup();
        controller.windowFocusChanged(true);
        return controller.get();
    }

    /**
     * Takes the next started intent and names it: its component's class when it has one, otherwise
     * its action. Null means nothing was started.
     */
    private String started(ActivityHome home) {
        Intent next = shadowOf(home).getNextStartedActivity();
        return next == null ? null : next.getComponent() == null ? next.getAction() : next.getComponent().getClassName();
    }

    private String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void roomWithItemsOpensItsSectionAndEmptyRoomIsRefused() {
        // Only section 2 has an item, so the teen room button must open section 2, and the parent
        // room button, for section 1, must be refused with the section error.
        database.insertItem(2, "Lamp", "L2", -1);
        wifi(true);
        ActivityHome home = home();

        tap(home, R.id.ActHome_TeenRoom_Btn);
        Intent section = shadowOf(home).getNextStartedActivity();
        assertEquals(ActivitySection.class.getName(), section.getComponent().getClassName());
        // The section screen receives its section through the Section_ID extra; -1 is only the
        // fallback for a missing extra.
        assertEquals(2, section.getIntExtra("Section_ID", -1));

        tap(home, R.id.ActHome_ParentRoom_Btn);
        assertNull(started(home));
        assertTrue(snackbars(home).contains(text(R.string.text_section_err)));
    }

    @Test
    public void withoutWifiRoomsAndRemoteNeedSmsModeReReadOnFocus() {
        // Without wifi and with the default method, the garage and remote buttons must both be
        // refused with the connection error.
        database.insertItem(7, "Gate", "G7", -1);
        wifi(false);
        ActivityHome home = home();

        tap(home, R.id.ActHome_Garage_Btn);
        tap(home, R.id.ActHome_Remote_Btn);
        assertNull(started(home));
        assertTrue(snackbars(home).contains(text(R.string.text_connection_err)));

        // Switching the method to SMS takes effect only after focus is lost and regained. The same
        // two buttons then open their screens without wifi.
        TestSupport.settings().edit().putString("Method", "SMS").commit();
        controller.windowFocusChanged(false).windowFocusChanged(true);
        tap(home, R.id.ActHome_Garage_Btn);
        assertEquals(ActivitySection.class.getName(), started(home));
        tap(home, R.id.ActHome_Remote_Btn);
        assertEquals(ActivityRemote.class.getName(), started(home));
    }

    @Test
    public void cctvOpensItsAppElseItsWebsiteOnWifiElseRefuses() {
        // With no wifi and no CCTV app, the button is refused. With wifi, it opens
        // text_cctv_website through ACTION_VIEW. Once the app's package is installed, it launches
        // that package instead.
        ActivityHome home = home();
        tap(home, R.id.ActHome_CCTV_Btn);
        assertNull(started(home));
        assertTrue(snackbars(home).contains(text(R.string.text_connection_err)));

        wifi(true);
        tap(home, R.id.ActHome_CCTV_Btn);
        Intent website = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, website.getAction());
        assertEquals(text(R.string.text_cctv_website), website.getDataString());

        // Installing the package is not enough on its own: a launcher ResolveInfo is also
        // registered so that the package manager can resolve the package's launch intent.
        PackageInfo cctv = new PackageInfo();
        cctv.packageName = text(R.string.text_cctv_package);
        shadowOf(home.getPackageManager()).installPackage(cctv);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(cctv.packageName);
        android.content.pm.ResolveInfo info = new android.content.pm.ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = cctv.packageName;
        info.activityInfo.name = "Main";
        shadowOf(home.getPackageManager()).addResolveInfoForIntent(launch, info);
        tap(home, R.id.ActHome_CCTV_Btn);
        assertEquals(cctv.packageName, shadowOf(home).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void otherButtonsOpenTheirScreensOrSayWhy() {
        // The scenario button needs at least one item: it is refused with the item error on an
        // empty database and opens after one insert.
        ActivityHome home = home();
        tap(home, R.id.ActHome_Scenario_Btn);
        assertNull(started(home));
        assertTrue(snackbars(home).contains(text(R.string.text_item_err)));
        database.insertItem(1, "Lamp", "L1", -1);
        tap(home, R.id.ActHome_Scenario_Btn);
        assertEquals(ActivityScenario.class.getName(), started(home));

        // The usage button only shows the under-development snackbar. Settings is reached through
        // its menu item id.
        tap(home, R.id.ActHome_Usage_Btn);
        assertTrue(snackbars(home).contains(text(R.string.text_under_development)));
        tap(home, R.id.ActHome_Atron_Btn);
        assertEquals(ActivityAtron.class.getName(), started(home));
        tap(home, R.id.item_settings);
        assertEquals(ActivitySettings.class.getName(), started(home));

        // Back alone must not finish home; only the exit button does.
        home.onBackPressed();
        assertFalse(home.isFinishing());
        tap(home, R.id.ActHome_Exit_Btn);
        assertTrue(home.isFinishing());
    }

    /**
     * Long-presses the header to open the login dialog, fills both fields and presses the neutral
     * button. The dialog must close whether the login succeeds or not.
     */
    private void login(ActivityHome home, String user, String password) {
        home.findViewById(R.id.header).performLongClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.login_username)).setText(user);
        ((EditText) dialog.findViewById(R.id.login_password)).setText(password);
        dialog.getActionButton(DialogAction.NEUTRAL).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void headerLongPressLogsInToAdminOnlyWithTheRightNameAndPassword() {
        ActivityHome home = home();
        // A wrong password and empty fields both start nothing and show the login error; only the
        // matching name and password start ActivityAdmin.
        login(home, "admin_user", "wrong");
        login(home, "", "");
        assertNull(started(home));
        assertTrue(snackbars(home).contains(text(R.string.text_login_err)));

        login(home, "admin_user", "YOUR_ADMIN_PASSWORD");
        assertEquals(ActivityAdmin.class.getName(), started(home));
    }
}
