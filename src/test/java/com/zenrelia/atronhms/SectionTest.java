/*
 * Exercises ActivitySection for section 3, which holds one item with code "L31", against a local
 * TCP listener. The tests cover several behaviours: taps and on/off buttons send the item's
 * command and store its state, the title is renamed in place, and a command the listener never
 * gets is rolled back. The toolbar's colour palette stores and sends a colour either for all
 * sections or for this one. SMS mode asks for permissions and sends texts instead. Each test opens
 * fresh activities through open(), and row() idles the looper first so the list's first view
 * holder exists.
 */
package com.zenrelia.atronhms;

import static com.zenrelia.atronhms.TestSupport.settings;
import static com.zenrelia.atronhms.TestSupport.snackbars;
import static com.zenrelia.atronhms.TestSupport.wifi;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.telephony.SmsManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.zenrelia.atronhms.Class.AppDatabaseHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SectionTest {

    private final AppDatabaseHelper database = new AppDatabaseHelper(RuntimeEnvironment.getApplication());
    private TestSupport.Box box;

    @Before
    public void setUp() throws Exception {
        Robolectric.buildActivity(ActivitySplash.class).setup();
        // One item in section 3, starting at state -1, so a failed send can be seen leaving it
        // unchanged.
        database.insertItem(3, "Lamp", "L31", -1);
        box = new TestSupport.Box();
        wifi(true);
    }

    @After
    public void tearDown() throws Exception {
        box.close();
    }

    private ActivitySection open() {
        // The Section_ID extra selects which section's items, header and colour the activity
        // shows.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivitySection.class).putExtra("Section_ID", 3);
        return Robolectric.buildActivity(ActivitySection.class, intent).setup().get();
    }

    private View row(ActivitySection section) {
        // Idling lets the adapter bind before position 0 is looked up.
        ShadowLooper.idleMainLooper();
        RecyclerView list = section.findViewById(R.id.ActSection_List);
        return list.findViewHolderForAdapterPosition(0).itemView;
    }

    private int state() {
        Cursor items = database.getItemsBySection(3);
        // Column 4 is the stored state. As in ScenarioTest, the cursor is assumed to come back on
        // its first row.
        int state = items.getInt(4);
        items.close();
        return state;
    }

    private int toolbarColor(ActivitySection section) {
        // The toolbar's background is a ColorDrawable, so its colour shows what was last picked or
        // loaded.
        return ((ColorDrawable) section.findViewById(R.id.toolbar).getBackground()).getColor();
    }

    @Test
    public void tapsSwitchTheItemOnAndOffAtTheBox() throws Exception {
        ActivitySection section = open();
        // The header is the seeded name of section 3.
        assertEquals("اتاق کودک", ((TextView) section.findViewById(R.id.header)).getText().toString());
        View row = row(section);
        assertEquals("Lamp", ((TextView) row.findViewById(R.id.title)).getText().toString());

        // Tapping the row toggles the item. The first tap sends "L31" with 1 appended and stores
        // 1, and the second sends it with 0 and stores 0.
        row.performClick();
        assertEquals("L311", box.next());
        assertEquals(1, state());
        row.performClick();
        assertEquals("L310", box.next());
        assertEquals(0, state());
    }

    @Test
    public void onAndOffButtonsSendOnlyAChangeAndTheTitleIsRenamedInPlace() throws Exception {
        View row = row(open());
        View on = row.findViewById(R.id.on_btn), off = row.findViewById(R.id.off_btn);
        on.performClick();
        assertEquals("L311", box.next());
        // Tapping on again while already on sends nothing: the next command the box gets is the
        // off from the following tap. The checked states then follow the last change.
        on.performClick();
        off.performClick();
        assertEquals("L310", box.next());
        assertTrue(((android.widget.Checkable) off).isChecked());
        assertFalse(((android.widget.Checkable) on).isChecked());

        EditText title = row.findViewById(R.id.title);
        title.requestFocus();
        title.setText("Reading lamp");
        // Done stores the edited title in column 2. The adapter is then rebound from scratch, and
        // the row must show the new title rather than the one it was first bound with.
        title.onEditorAction(EditorInfo.IME_ACTION_DONE);
        title.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Cursor items = database.getItemsBySection(3);
        assertEquals("Reading lamp", items.getString(2));
        items.close();

        RecyclerView list = row.getRootView().findViewById(R.id.ActSection_List);
        list.getAdapter().notifyDataSetChanged();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals("Reading lamp", ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void aCommandTheBoxDoesNotGetPutsTheSwitchBackAndSaysSo() throws Exception {
        View row = row(open());
        // Closing the listener makes the connection fail. The loop waits up to about two seconds
        // (200 times 10 ms) for the error toast. The state stays -1 and the on button stays
        // unchecked.
        box.close();
        row.performClick();
        for (int i = 0; i < 200 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.text_send_err), ShadowToast.getTextOfLatestToast());
        assertEquals(-1, state());
        assertFalse(((android.widget.Checkable) row.findViewById(R.id.on_btn)).isChecked());
    }

    @Test
    public void pickedColourIsStoredAndSentOnlyOnWifiAndNotBySms() throws Exception {
        ActivitySection section = open();
        View toolbar = section.findViewById(R.id.toolbar);
        View picker = section.findViewById(R.id.ActSection_Palette_Picker);

        // The first toolbar tap opens the palette and hides the list. Idling lays the palette out
        // so the touch lands at its centre, which picks cyan and shows it on the toolbar at once.
        toolbar.performClick();
        assertEquals(View.GONE, section.findViewById(R.id.ActSection_List).getVisibility());
        ShadowLooper.idleMainLooper();
        TestSupport.touch(picker);
        assertEquals(Color.CYAN, toolbarColor(section));
        // The second toolbar tap closes the palette and sends "rgb" with three 3-digit components,
        // here 000, 255, 255, for cyan. It stores "#00FFFF" under Whole_Color because whole-house
        // lighting is on.
        toolbar.performClick();
        assertEquals("rgb000255255", box.next());
        assertEquals("#00FFFF", settings().getString("Whole_Color", null));

        // With whole lighting off, the section starts white and keeps its own colour. After a
        // pick, reset brings white back, which is sent as "Sec3" with 255255255 and stored under
        // Sec3_Color.
        settings().edit().putBoolean("Lighting_Whole", false).commit();
        section = open();
        assertEquals(Color.WHITE, toolbarColor(section));
        section.findViewById(R.id.toolbar).performClick();
        ShadowLooper.idleMainLooper();
        TestSupport.touch(section.findViewById(R.id.ActSection_Palette_Picker));
        section.findViewById(R.id.item_reset).performClick();
        assertEquals(Color.WHITE, toolbarColor(section));
        section.findViewById(R.id.toolbar).performClick();
        assertEquals("Sec3255255255", box.next());
        assertEquals("#FFFFFF", settings().getString("Sec3_Color", null));

        // Whole lighting on again loads cyan from Whole_Color. Pressing back while the palette is
        // open closes it without applying the reset and without finishing the activity.
        settings().edit().putBoolean("Lighting_Whole", true).commit();
        section = open();
        assertEquals(Color.CYAN, toolbarColor(section));
        section.findViewById(R.id.toolbar).performClick();
        section.findViewById(R.id.item_reset).performClick();
        section.onBackPressed();
        assertEquals(Color.CYAN, toolbarColor(section));
        assertFalse(section.isFinishing());

        // Without Wi-Fi, closing the palette after a reset sends nothing, keeps both the toolbar
        // colour and the stored value, and shows the connection error. box.next() returns null
        // after its two-second wait.
        wifi(false);
        section.findViewById(R.id.toolbar).performClick();
        section.findViewById(R.id.item_reset).performClick();
        section.findViewById(R.id.toolbar).performClick();
        assertEquals(Color.CYAN, toolbarColor(section));
        assertEquals("#00FFFF", settings().getString("Whole_Color", null));
        assertTrue(snackbars(section).contains(section.getString(R.string.text_connection_err)));
        assertNull(box.next());
    }

    @Test
    public void smsModeAsksForPermissionsFallsBackToWifiOnRefusalOrSendsBySms() throws Exception {
        // SMS mode asks for both phone-state and send-SMS permissions and leaves the list without
        // an adapter until they are answered. One refusal out of two is enough to fall back to
        // WIFI.
        settings().edit().putString("Method", "SMS").putString("Phone", "5550100").commit();
        ActivitySection section = open();
        String[] asked = shadowOf(section).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.SEND_SMS}, asked);
        assertNull(((RecyclerView) section.findViewById(R.id.ActSection_List)).getAdapter());
        section.onRequestPermissionsResult(901, asked, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertEquals("WIFI", settings().getString("Method", null));
        row(section).performClick();
        assertEquals("L311", box.next());

        settings().edit().putString("Method", "SMS").commit();
        // With both permissions granted, a row tap goes out as an SMS to the stored phone rather
        // than to the box.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.SEND_SMS);
        section = open();
        row(section).performClick();
        assertEquals("5550100", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("sw10", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
        // Emptying the item's code changes the SMS text from "sw10" to "sw", so the stored code
        // shapes what is texted.
        database.updateItemTitleAndCode(database.getLastItemId(), "Lamp", "");
        section = open();
        row(section).performClick();
        assertEquals("sw", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());

        // Opening and closing the palette in SMS mode gives the SMS-method error instead of
        // sending a colour.
        section.findViewById(R.id.toolbar).performClick();
        section.findViewById(R.id.toolbar).performClick();
        assertTrue(snackbars(section).contains(section.getString(R.string.text_smsmethod_err)));
    }
}
