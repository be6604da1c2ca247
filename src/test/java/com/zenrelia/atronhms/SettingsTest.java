/*
 * Checks ActivitySettings against the Setting_Data preferences and a local TCP listener. The
 * listener's constructor has already written its own address and port there. Address and port are
 * typed and confirmed with Done. The voice row sends "spkr0" or "spkr1" and stores the Voice flag.
 * The method row switches to SMS and falls back to WIFI when a permission is refused. Lighting
 * mode can change offline, while a colour reset and voice need Wi-Fi.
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
import android.content.pm.PackageManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private TestSupport.Box box;
    private ActivitySettings activity;

    @Before
    public void setUp() throws Exception {
        box = new TestSupport.Box();
        wifi(true);
    }

    @After
    public void tearDown() throws Exception {
        box.close();
    }

    private ActivitySettings open() {
        activity = Robolectric.buildActivity(ActivitySettings.class).setup().get();
        return activity;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void type(int id, String value) {
        EditText field = activity.findViewById(id);
        field.requestFocus();
        field.setText(value);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    @Test
    public void newAddressIsStoredAndVoiceIsSwitchedAtIt() throws Exception {
        // The listener's port is kept before IP and Port are cleared, so the fields open empty and
        // typing the values back proves they are stored.
        String port = settings().getString("Port", null);
        settings().edit().putString("IP", "").putString("Port", "").commit();
        open();
        type(R.id.ActSettings_IP_ET, "127.0.0.1");
        type(R.id.ActSettings_Port_ET, port);
        assertEquals("127.0.0.1", settings().getString("IP", null));
        assertEquals(port, settings().getString("Port", null));

        // Voice starts on: the first tap sends "spkr0", stores false and shows off, and the second
        // sends "spkr1".
        activity.findViewById(R.id.ActSettings_Voice_Container).performClick();
        assertEquals("spkr0", box.next());
        assertFalse(settings().getBoolean("Voice", true));
        assertEquals(activity.getString(R.string.text_off), text(R.id.ActSettings_VoiceStatus_TV));
        activity.findViewById(R.id.ActSettings_Voice_Container).performClick();
        assertEquals("spkr1", box.next());
    }

    @Test
    public void methodSwitchesAndFallsBackToWifiWhenSmsIsRefused() {
        // A stored phone, partial lighting and voice off are shown as set. With no Method stored,
        // the screen shows WIFI.
        settings().edit().putString("Phone", "5550100").putBoolean("Lighting_Whole", false).putBoolean("Voice", false).commit();
        open();
        assertEquals("WIFI", text(R.id.ActSettings_ComStatus_TV));
        assertEquals("5550100", text(R.id.ActSettings_Phone_ET));
        assertEquals(activity.getString(R.string.text_partly), text(R.id.ActSettings_LightingMethodStatus_TV));
        assertEquals(activity.getString(R.string.text_off), text(R.id.ActSettings_VoiceStatus_TV));

        activity.findViewById(R.id.ActSettings_Com_Container).performClick();
        assertEquals("SMS", settings().getString("Method", null));
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.SEND_SMS}, asked);
        // Any denied permission reverts the stored and shown method to WIFI.
        activity.onRequestPermissionsResult(901, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals("WIFI", settings().getString("Method", null));
        assertEquals("WIFI", text(R.id.ActSettings_ComStatus_TV));

        shadowOf(activity.getApplication()).grantPermissions(asked);
        // With both permissions granted, the three taps go SMS, WIFI, SMS, so an odd count ends on
        // SMS.
        activity.findViewById(R.id.ActSettings_Com_Container).performClick();
        activity.findViewById(R.id.ActSettings_Com_Container).performClick();
        activity.findViewById(R.id.ActSettings_Com_Container).performClick();
        assertEquals("SMS", text(R.id.ActSettings_ComStatus_TV));
        assertEquals("SMS", settings().getString("Method", null));

        EditText phone = activity.findViewById(R.id.ActSettings_Phone_ET);
        phone.requestFocus();
        phone.setText("5550199");
        // The phone is edited without pressing Done, and the field is made the window's current
        // focus. Pressing back must still store the new number.
        shadowOf(activity).setCurrentFocus(phone);
        activity.onBackPressed();
        assertEquals("5550199", settings().getString("Phone", null));
    }

    @Test
    public void lightingSwitchesFreelyButResetAndVoiceNeedWifi() throws Exception {
        wifi(false);
        open();
        // Lighting mode switches with no Wi-Fi. Reset and voice are refused: Voice stays true, no
        // section colour is written, and the connection error is shown.
        activity.findViewById(R.id.ActSettings_LightingMethod_Container).performClick();
        assertFalse(settings().getBoolean("Lighting_Whole", true));
        activity.findViewById(R.id.ActSettings_LightingReset_Container).performClick();
        activity.findViewById(R.id.ActSettings_Voice_Container).performClick();
        assertTrue(settings().getBoolean("Voice", true));
        assertNull(settings().getString("Sec1_Color", null));
        assertTrue(snackbars(activity).contains(activity.getString(R.string.text_connection_err)));

        wifi(true);
        activity.findViewById(R.id.ActSettings_LightingReset_Container).performClick();
        // In partial mode, a reset sends white as "rgb255255255" and stores "#FFFFFF" for sections
        // 1 to 7 but not Whole_Color. In whole mode, the same reset stores Whole_Color.
        assertEquals("rgb255255255", box.next());
        for (int section = 1; section <= 7; section++)
            assertEquals("#FFFFFF", settings().getString("Sec" + section + "_Color", null));
        assertNull(settings().getString("Whole_Color", null));

        activity.findViewById(R.id.ActSettings_LightingMethod_Container).performClick();
        assertEquals(activity.getString(R.string.text_wholly), text(R.id.ActSettings_LightingMethodStatus_TV));
        activity.findViewById(R.id.ActSettings_LightingReset_Container).performClick();
        assertEquals("rgb255255255", box.next());
        assertEquals("#FFFFFF", settings().getString("Whole_Color", null));
    }
}
