/*
 * Drives the scenario screen under Robolectric and checks three kinds of result: the commands a
 * local TCP listener (TestSupport.Box) receives, the item states stored in the database, and the
 * snackbars that appear. Before each test, setUp runs the splash activity, which StartTest shows
 * seeds seven sections and two scenarios, and then adds one item to section 1 and one to section
 * 2. Each test then calls open(), which fills the controller and activity fields. The helpers
 * edit, save and runToEnd act on that activity, and scenario rows are picked by their position in
 * the container.
 */
package com.zenrelia.atronhms;

import static com.zenrelia.atronhms.TestSupport.settings;
import static com.zenrelia.atronhms.TestSupport.snackbars;
import static com.zenrelia.atronhms.TestSupport.wifi;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.zenrelia.atronhms.Class.AppDatabaseHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ScenarioTest {

    /**
     * Built on the same application context the activities run in, so the test can seed items and
     * read back what the screens store.
     */
    private final AppDatabaseHelper database = new AppDatabaseHelper(RuntimeEnvironment.getApplication());
    private TestSupport.Box box;
    private ActivityController<ActivityScenario> controller;
    private ActivityScenario activity;

    @Before
    public void setUp() throws Exception {
        // The splash runs first so the seeded sections and scenarios exist before the two items
        // are added. State -1 is the value a later launch writes back in StartTest.
        Robolectric.buildActivity(ActivitySplash.class).setup();
        database.insertItem(1, "Lamp", "L11", -1);
        database.insertItem(2, "Desk", "L22", -1);
        box = new TestSupport.Box();
        // Reports a connected Wi-Fi network, so runs go over TCP to the box unless a test switches
        // that off.
        wifi(true);
    }

    @After
    public void tearDown() throws Exception {
        // Closing the listener ends its accept thread. Each test builds a fresh one on a new free
        // port.
        box.close();
    }

    private ViewGroup open() {
        // setup() takes the activity through create, start and resume. The controller is kept so a
        // test can recreate the activity mid-run.
        controller = Robolectric.buildActivity(ActivityScenario.class).setup();
        activity = controller.get();
        return activity.findViewById(R.id.ActScenario_Scenario_Container);
    }

    private View scenario(ViewGroup list, int index) {
        // Clicks and long clicks go to each row's inner view with id container, not to the row
        // itself.
        return list.getChildAt(index).findViewById(R.id.container);
    }

    /** Opens the editor and sets the toggles named by id, one per item row (0 leaves a row as it is). */
    private void edit(int... toggles) {
        // The add button opens the editor. Idling the main looper for a second lays out its item
        // list, so a view holder exists at each adapter position. For example, edit(R.id.on_btn,
        // R.id.off_btn) taps on in row 0 (Lamp) and off in row 1 (Desk). There must be at least as
        // many item rows as toggles.
        activity.findViewById(R.id.ActScenario_Add_FAB).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        RecyclerView items = activity.findViewById(R.id.ActScenario_List);
        for (int row = 0; row < toggles.length; row++)
            if (toggles[row] != 0) items.findViewHolderForAdapterPosition(row).itemView.findViewById(toggles[row]).performClick();
    }

    private Dialog save(String name) {
        // Save shows a Material dialog for the name. In these tests its neutral button confirms
        // it, and the dialog is returned so a caller can still look at it.
        activity.findViewById(R.id.ActScenario_Save_Btn).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.scenario_name)).setText(name);
        dialog.getActionButton(DialogAction.NEUTRAL).performClick();
        // Gives the main thread a second so the list already shows the saved scenario when callers
        // count its children.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return dialog;
    }

    /** Lets a started scenario run to its end on the background thread. */
    private void runToEnd() throws InterruptedException {
        // Polls up to 200 times with 50 ms sleeps (about ten seconds) while the ScenarioRun
        // fragment is attached. It idles the main looper between sleeps so work posted from the
        // run's thread is delivered. The final assertNull fails the test if the run never ends.
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < 200 && activity.getSupportFragmentManager().findFragmentByTag("ScenarioRun") != null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("ScenarioRun"));
    }

    private int state(int section) {
        Cursor items = database.getItemsBySection(section);
        // Reads column 4, the stored state, without moving the cursor first. This relies on
        // getItemsBySection returning it already on its first row.
        int state = items.getInt(4);
        items.close();
        return state;
    }

    @Test
    public void createdScenarioRunsItsStepsAtTheBox() throws Exception {
        ViewGroup list = open();
        // Only the two seeded scenarios are listed before one is created, so the new one lands at
        // index 2.
        assertEquals(2, list.getChildCount());
        edit(R.id.on_btn, R.id.off_btn);
        save("Evening");
        assertEquals(3, list.getChildCount());
        assertEquals("Evening", ((TextView) list.getChildAt(2).findViewById(R.id.title)).getText().toString());

        // Two taps in a row must still leave a single fragment, so the second tap does not start a
        // second run alongside the first.
        scenario(list, 2).performClick();
        ShadowLooper.idleMainLooper();
        scenario(list, 2).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, activity.getSupportFragmentManager().getFragments().size());
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        runToEnd();
        // Each step arrives as its own connection, in row order. The item code gets 1 appended for
        // on ("L11" gives "L111") and 0 for off ("L22" gives "L220"), and the stored states match.
        assertEquals("L111", box.next());
        assertEquals("L220", box.next());
        assertEquals(1, state(1));
        assertEquals(0, state(2));
        assertTrue(!progress.isShowing());
        assertTrue(snackbars(activity).contains(activity.getString(R.string.text_scenario_ack)));
    }

    @Test
    public void editorRefusesNoStepsEmptyOrTakenNamesAndCreatedScenariosCanBeDeleted() throws Exception {
        ViewGroup list = open();
        // Row 0 is then set to ignore and row 1's on is tapped a second time. The error that
        // follows shows this leaves no step at all, so saving is refused before any name is asked
        // for.
        edit(R.id.on_btn, R.id.on_btn);
        RecyclerView items = activity.findViewById(R.id.ActScenario_List);
        items.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.ignore_btn).performClick();
        items.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.on_btn).performClick();
        activity.findViewById(R.id.ActScenario_Save_Btn).performClick();
        assertTrue(snackbars(activity).contains(activity.getString(R.string.text_noentry_err)));

        // With row 1 set to off, an empty name is refused, and so is the title of the first seeded
        // scenario (column 1 of getScenarios). Neither adds a row.
        items.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.off_btn).performClick();
        save("");
        assertTrue(snackbars(activity).contains(activity.getString(R.string.text_notext_err)));
        save(database.getScenarios().getString(1));
        assertTrue(snackbars(activity).contains(activity.getString(R.string.text_existingtitle_err)));
        assertEquals(2, list.getChildCount());
        save("Night");
        assertEquals(3, list.getChildCount());
        // The saved scenario holds only Desk's step: code "L22" in column 2 and off (0) in column
        // 3. The ignored row is not stored.
        Cursor steps = database.getScenarioItems(database.getLastScenarioId());
        assertEquals(1, steps.getCount());
        assertEquals("L22", steps.getString(2));
        assertEquals(0, steps.getInt(3));
        steps.close();

        // A long click on a seeded scenario shows no new dialog, so seeded ones cannot be deleted.
        // On the created one, the positive button deletes it.
        Dialog before = ShadowDialog.getLatestDialog();
        scenario(list, 0).performLongClick();
        assertSame(before, ShadowDialog.getLatestDialog());
        scenario(list, 2).performLongClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(2, list.getChildCount());
        assertEquals(2, database.getScenarios().getCount());
        // No steps remain under id 3, the next id after the two seeded scenarios.
        assertEquals(0, database.getScenarioItems(3).getCount());
    }

    @Test
    public void seededScenariosSwitchEveryItemBySmsOrWifiAndOthersNeedWifi() throws Exception {
        // With SMS chosen but no permissions granted, opening the screen asks for them, and the
        // list stays empty until the answer comes.
        settings().edit().putString("Method", "SMS").putString("Phone", "5550100").commit();
        ViewGroup list = open();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(0, list.getChildCount());
        // Refusing both permissions switches the stored method back to WIFI, and the scenarios are
        // then listed.
        activity.onRequestPermissionsResult(901, asked, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("WIFI", settings().getString("Method", null));
        assertEquals(2, list.getChildCount());
        scenario(list, 1).performClick();
        ShadowLooper.idleMainLooper();
        // The activity is recreated while the run goes on, and the field is swapped so runToEnd
        // watches the new instance. The seeded all-off step "aloff" still reaches the box, and
        // both items end at 0.
        controller.recreate();
        activity = controller.get();
        runToEnd();
        assertEquals("aloff", box.next());
        assertEquals(0, state(1));
        assertEquals(0, state(2));

        // A third scenario is added with no steps. With both permissions granted, the screen opens
        // straight into SMS mode.
        database.insertScenario("Custom");
        settings().edit().putString("Method", "SMS").commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.SEND_SMS);
        list = open();
        // Under SMS only the seeded scenarios may run. The added one is refused with the method
        // error, while the first seeded one is sent as "allon" by SMS to the stored phone and sets
        // both items to 1.
        scenario(list, 2).performClick();
        assertTrue(snackbars(activity).contains(activity.getString(R.string.text_scenariomethod_err)));
        scenario(list, 0).performClick();
        runToEnd();
        assertEquals("allon", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
        assertEquals("5550100", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        assertEquals(1, state(1));
        assertEquals(1, state(2));

        settings().edit().putString("Method", "WIFI").commit();
        // With the method set to WIFI but a mobile network reported, tapping a scenario starts no
        // run and shows the connection error.
        wifi(false);
        list = open();
        scenario(list, 0).performClick();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("ScenarioRun"));
        assertTrue(snackbars(activity).contains(activity.getString(R.string.text_connection_err)));
    }
}
