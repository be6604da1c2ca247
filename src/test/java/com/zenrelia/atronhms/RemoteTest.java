/*
 * Tests the remote control screen through Robolectric. A remote is added from the tile without a
 * tag, its keys are taught codes through dialogs, it is saved, and pressing a key then sends the
 * stored code. With wifi, the sent code is read from TestSupport.Box, which each test opens in
 * setUp and closes in tearDown; in SMS mode it is read from the shadow SmsManager. Other tests
 * cover refused entries, replaced codes, a saved selection surviving a reopen, deleting remotes by
 * long press, abandoning an unsaved remote with back, and moving the sliding layer by swiping.
 */
package com.zenrelia.atronhms;

import static com.zenrelia.atronhms.TestSupport.settings;
import static com.zenrelia.atronhms.TestSupport.snackbars;
import static com.zenrelia.atronhms.TestSupport.wifi;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.os.SystemClock;
import android.telephony.SmsManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.andexert.library.RippleView;
import com.wunderlist.slidinglayer.SlidingLayer;
import com.zenrelia.atronhms.Class.AppDatabaseHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RemoteTest {

    private final AppDatabaseHelper database = new AppDatabaseHelper(RuntimeEnvironment.getApplication());
    /**
     * Receives what the screen sends; next() returns the next code sent.
     */
    private TestSupport.Box box;
    private ActivityRemote remote;

    @Before
    public void setUp() throws Exception {
        box = new TestSupport.Box();
        wifi(true);
    }

    @After
    public void tearDown() throws Exception {
        box.close();
    }

    private ActivityRemote open() {
        remote = Robolectric.buildActivity(ActivityRemote.class).setup().get();
        return remote;
    }

    private ViewGroup tiles() {
        return remote.findViewById(R.id.ActRemote_Device_Container);
    }

    private String header() {
        // Runs a second's worth of posted main-looper work first, so the header text reflects any
        // delayed update.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return ((TextView) remote.findViewById(R.id.ActRemote_Header_TV)).getText().toString();
    }

    /**
     * Clicks every tile without a tag, which these tests treat as the add tile, then fills the
     * dialog that opens and presses its neutral button. Comparing against the previously latest
     * dialog proves that the click opened a new one.
     */
    private void addRemote(String name) {
        Dialog before = ShadowDialog.getLatestDialog();
        for (int i = 0; i < tiles().getChildCount(); i++) {
            if (tiles().getChildAt(i).getTag() == null) {
                tiles().getChildAt(i).performClick();
            }
        }
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog != before && dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.remote_name)).setText(name);
        dialog.getActionButton(DialogAction.NEUTRAL).performClick();
    }

    /**
     * For a remote not yet saved, pressing a key opens a dialog for its code, and the neutral
     * button stores what was typed.
     */
    private void teach(int key, String code) {
        remote.findViewById(key).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.remotebutton_code)).setText(code);
        dialog.getActionButton(DialogAction.NEUTRAL).performClick();
    }

    /**
     * Idles the looper through header() before tapping save, so that earlier work has finished.
     */
    private void save() {
        header();
        TestSupport.tap((RippleView) remote.findViewById(R.id.ActRemote_ItemSave_Btn));
    }

    /**
     * Sends down, move and up events 5 pixels above the bottom of the root view, moving
     * horizontally from fromX through the midpoint to toX within 40 ms.
     */
    private void swipe(float fromX, float toX) {
        View root = remote.findViewById(R.id.ActRemote_Container);
        float y = root.getHeight() - 5;
        long time = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, fromX, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(time, time + 40, MotionEvent.ACTION_UP, toX, y, 0));
    }

    @Test
    public void addedRemoteLearnsKeysAndSendsTheirCodes() throws Exception {
        open();
        addRemote("TV");
        // A new remote shows the new-remote header and the save button until it is saved; after
        // that, the header shows its name.
        assertEquals(remote.getString(R.string.text_new_remote), header());
        assertEquals(View.VISIBLE, remote.findViewById(R.id.ActRemote_ItemSave_Btn).getVisibility());
        teach(R.id.ActRemote_Power_Btn, "ab101");
        teach(R.id.ActRemote_Num1_Btn, "ab102");
        save();
        assertEquals("TV", header());

        // After saving, pressing a taught key sends its code: Power gives ab101 and 1 gives ab102.
        remote.findViewById(R.id.ActRemote_Power_Btn).performClick();
        assertEquals("ab101", box.next());
        remote.findViewById(R.id.ActRemote_Num1_Btn).performClick();
        assertEquals("ab102", box.next());
    }

    @Test
    public void refusesEmptyEntriesReplacesCodesAndNeedsASelectionAndWifi() throws Exception {
        open();
        // An empty name adds no tile, leaving only the add tile, and shows the entry error. A key
        // press with nothing selected shows the no-selection message.
        addRemote("");
        assertEquals(1, tiles().getChildCount());
        assertTrue(snackbars(remote).contains(remote.getString(R.string.text_entry_err)));
        remote.findViewById(R.id.ActRemote_Power_Btn).performClick();
        assertTrue(snackbars(remote).contains(remote.getString(R.string.text_no_selection)));

        addRemote("Fan");
        // An empty code is not stored, so the test finds no entry for Mute, checked as key 18.
        // Teaching Up twice keeps only the last code, ab202, which the test reads under key 24.
        teach(R.id.ActRemote_Mute_Btn, "");
        teach(R.id.ActRemote_Up_Btn, "ab201");
        teach(R.id.ActRemote_Up_Btn, "ab202");
        save();
        // The saved remote's id is read from the Remote_Data preferences, where the screen keeps
        // its selection.
        int fan = remote.getSharedPreferences("Remote_Data", Context.MODE_PRIVATE).getInt("Remote_ID", -1);
        assertFalse(database.remoteItemExists(fan, 18));
        assertEquals("ab202", database.getIrCode(fan, 24));

        // Reopening restores the selection, with header Fan and two tiles. The same key is refused
        // with the connection error while wifi is off and sends ab202 once wifi is back.
        open();
        assertEquals("Fan", header());
        assertEquals(2, tiles().getChildCount());
        wifi(false);
        remote.findViewById(R.id.ActRemote_Up_Btn).performClick();
        assertTrue(snackbars(remote).contains(remote.getString(R.string.text_connection_err)));
        wifi(true);
        remote.findViewById(R.id.ActRemote_Up_Btn).performClick();
        assertEquals("ab202", box.next());
    }

    @Test
    public void tilesSelectAndDeleteBackAbandonsANewRemoteSwipesMoveTheLayer() throws Exception {
        open();
        addRemote("TV");
        save();
        addRemote("AC");
        teach(R.id.ActRemote_Power_Btn, "ab301");
        save();
        // Tile 0 is the add tile, so TV and AC are at positions 1 and 2 in the order they were
        // added.
        View tv = tiles().getChildAt(1), ac = tiles().getChildAt(2);

        tv.performClick();
        assertEquals("TV", header());
        // Deleting the selected remote through the long-press dialog resets the header to the
        // default title and the saved Remote_ID to -1, leaving one remote.
        tv.performLongClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(remote.getString(R.string.text_remote_control), header());
        assertEquals(-1, remote.getSharedPreferences("Remote_Data", Context.MODE_PRIVATE).getInt("Remote_ID", 0));
        assertEquals(1, database.getRemotes().getCount());

        // The tag holds the remote's id, read before deletion so the test can check that the
        // remote's key codes are gone too.
        int acId = (int) ac.getTag();
        ac.performLongClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(0, database.getRemotes().getCount());
        assertFalse(database.remoteItemExists(acId, 1));

        addRemote("Receiver");
        teach(R.id.ActRemote_Power_Btn, "ab401");
        // Pressing back with a new, unsaved remote asks first; the negative button finishes the
        // screen without keeping the remote.
        remote.onBackPressed();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        assertTrue(remote.isFinishing());
        assertEquals(0, database.getRemotes().getCount());

        // On a fresh screen, a leftward swipe from 250 to 50 opens the sliding layer, and the
        // opposite swipe closes it.
        open();
        SlidingLayer layer = remote.findViewById(R.id.ActRemote_Sliding_Container);
        swipe(250, 50);
        assertTrue(layer.isOpened());
        swipe(50, 250);
        assertTrue(layer.isClosed());
    }

    @Test
    public void smsModeSendsTheCodeFromItsThirdCharacter() {
        // SMS mode is set with a saved phone number, the phone-state and SMS permissions are
        // granted and wifi is off, so codes go out as text messages.
        settings().edit().putString("Method", "SMS").putString("Phone", "5550100").commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.SEND_SMS);
        wifi(false);
        open();
        addRemote("Receiver");
        teach(R.id.ActRemote_OK_Btn, "ab505");
        teach(R.id.ActRemote_Num5_Btn, "5");
        save();
        // The message is "sw" followed by the code from its third character onward: ab505 sends
        // sw505, and the one-character code 5 sends just sw, in both cases to the saved phone
        // number.
        remote.findViewById(R.id.ActRemote_OK_Btn).performClick();
        assertEquals("sw505", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
        remote.findViewById(R.id.ActRemote_Num5_Btn).performClick();
        assertEquals("sw", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
        assertEquals("5550100", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
    }
}
