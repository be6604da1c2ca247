/*
 * Shows and edits the app's connection and device settings: onCreate loads each value from the
 * "Setting_Data" preferences, and each value is written back as soon as the user changes it. Text
 * fields save when they lose focus, and both the keyboard action and the back key cause that by
 * clearing focus. The connection-method, voice and lighting-mode toggles flip a field, save it and
 * update its label. Voice and lighting reset also push a command to the box over TCP through
 * sendCommand, but only while isWifiConnected reports Wi-Fi. Choosing SMS asks for phone-state and
 * SMS permissions under request code 901, and onRequestPermissionsResult falls back to Wi-Fi if
 * any of them is refused.
 */
package com.zenrelia.atronhms;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatTextView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.rengwuxian.materialedittext.MaterialEditText;

import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class ActivitySettings extends AppCompatActivity
{
    private SharedPreferences preferences;
    /**
     * Holds the current method label. The toggle compares it against the text_sms and text_wifi
     * strings, while the permission checks compare it against the literal "SMS".
     */
    private String connectionMethod;
    private String ipAddress;
    private String port;
    private String phone;
    private boolean voiceOn;
    private boolean lightingWhole;
    /**
     * Kept as a field because onRequestPermissionsResult relabels it outside onCreate.
     */
    private TextView comStatusText;
    /**
     * Both snackbars are built once in onCreate and reused; sendErrorSnackbar is shown from the
     * background send thread through runOnUiThread.
     */
    private Snackbar connectionErrorSnackbar;
    private Snackbar sendErrorSnackbar;

    /**
     * Returns true only when there is an active network that is connected or still connecting and
     * is of Wi-Fi type; with no active network, info is null and the result is false.
     */
    private boolean isWifiConnected()
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();

        return (info != null && info.isConnectedOrConnecting() && info.getType() == ConnectivityManager.TYPE_WIFI);
    }

    /**
     * Returns at once, so the caller's state change is already saved before delivery is known.
     * ipAddress and port are read when the thread runs, so they reflect the latest values saved by
     * the field listeners.
     */
    private void sendCommand(final String command)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try {
                    // Opens a new connection per command on a background thread, since socket I/O
                    // is not allowed on the main thread. A non-numeric or empty port throws here
                    // and the command is not sent.
                    Socket socket = new Socket(ipAddress, Integer.valueOf(port));
                    PrintWriter printWriter = new PrintWriter(socket.getOutputStream(), true);
                    printWriter.write(command);
                    printWriter.flush();
                    // Closing the writer also closes the socket's output stream, and the socket is
                    // closed after it.
                    printWriter.close();
                    socket.close();
                }catch (Exception e) {
                    // The box did not get the command: the user is told.
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            sendErrorSnackbar.show();
                        }
                    });
                }
            }
        }).start();
    }

    @Override
    public void onBackPressed() {
        // Clearing focus before leaving fires the focus-change listener of the field being edited,
        // so its text is saved and the keyboard hidden; either branch then closes the screen.
        View view = this.getCurrentFocus();
        if (view != null)
        {
            view.clearFocus();
            super.onBackPressed();
        }
        else
            super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // The defaults apply until a value is first saved: method "WIFI", the shown IP, port 8080,
        // an empty phone number, voice on and lightingWhole true.
        preferences = getSharedPreferences("Setting_Data", MODE_PRIVATE);
        connectionMethod = preferences.getString("Method","WIFI");
        ipAddress = preferences.getString("IP", "192.168.16.254");
        port = preferences.getString("Port", "8080");
        phone = preferences.getString("Phone", "");
        voiceOn = preferences.getBoolean("Voice", true);
        lightingWhole = preferences.getBoolean("Lighting_Whole", true);

        // One typeface is loaded here and applied to every label, edit text and snackbar below.
        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/Persian Koodak.ttf");

        ViewGroup toolbarLayout = (ViewGroup) findViewById(R.id.ActSettings_Toolbar_Layout);
        AppCompatTextView pt1TV = (AppCompatTextView) findViewById(R.id.ActSettings_Pt1_TV);
        AppCompatTextView pt2TV = (AppCompatTextView) findViewById(R.id.ActSettings_Pt2_TV);
        AppCompatTextView header = (AppCompatTextView) toolbarLayout.findViewById(R.id.header);
        header.setTypeface(typeface);
        header.setText(getResources().getString(R.string.header_settings));

        ViewGroup container = (ViewGroup) findViewById(R.id.ActSettings_Container);
        View comContainer = findViewById(R.id.ActSettings_Com_Container);
        View voiceContainer = findViewById(R.id.ActSettings_Voice_Container);
        View lightingMethodContainer = findViewById(R.id.ActSettings_LightingMethod_Container);
        View lightingResetContainer = findViewById(R.id.ActSettings_LightingReset_Container);

        TextView comTitle = (TextView) findViewById(R.id.ActSettings_ComTitle_TV);
        comStatusText = (TextView) findViewById(R.id.ActSettings_ComStatus_TV);
        TextView ipTitle = (TextView) findViewById(R.id.ActSettings_IPTitle_TV);
        final MaterialEditText ipEdit = (MaterialEditText) findViewById(R.id.ActSettings_IP_ET);
        TextView portTitle = (TextView) findViewById(R.id.ActSettings_PortTitle_TV);
        final MaterialEditText portEdit = (MaterialEditText) findViewById(R.id.ActSettings_Port_ET);
        TextView phoneTitle = (TextView) findViewById(R.id.ActSettings_PhoneTitle_TV);
        final MaterialEditText phoneEdit = (MaterialEditText) findViewById(R.id.ActSettings_Phone_ET);
        TextView voiceTitle = (TextView) findViewById(R.id.ActSettings_VoiceTitle_TV);
        final TextView voiceStatus = (TextView) findViewById(R.id.ActSettings_VoiceStatus_TV);
        TextView lightingMethodTitle = (TextView) findViewById(R.id.ActSettings_LightingMethodTitle_TV);
        final TextView lightingMethodStatus = (TextView) findViewById(R.id.ActSettings_LightingMethodStatus_TV);
        TextView lightingResetTitle = (TextView) findViewById(R.id.ActSettings_LightingResetTitle_TV);

        pt1TV.setTypeface(typeface);
        pt2TV.setTypeface(typeface);
        comTitle.setTypeface(typeface);
        comStatusText.setTypeface(typeface);
        ipTitle.setTypeface(typeface);
        ipEdit.setTypeface(typeface);
        portTitle.setTypeface(typeface);
        portEdit.setTypeface(typeface);
        phoneTitle.setTypeface(typeface);
        phoneEdit.setTypeface(typeface);
        voiceTitle.setTypeface(typeface);
        voiceStatus.setTypeface(typeface);
        phoneEdit.setAccentTypeface(typeface);
        lightingMethodTitle.setTypeface(typeface);
        lightingMethodStatus.setTypeface(typeface);
        lightingResetTitle.setTypeface(typeface);

        // The method is shown as the stored string itself.
        comStatusText.setText(connectionMethod);
        ipEdit.setText(ipAddress);
        portEdit.setText(port);
        phoneEdit.setText(phone);
        voiceStatus.setText(voiceOn ? getResources().getString(R.string.text_on) : getResources().getString(R.string.text_off));
        lightingMethodStatus.setText(lightingWhole ? getResources().getString(R.string.text_wholly) : getResources().getString(R.string.text_partly));

        // The text view of each snackbar is found through the support library's snackbar_text id
        // so the font can be applied to it.
        connectionErrorSnackbar = Snackbar.make(container,getResources().getString(R.string.text_connection_err),Snackbar.LENGTH_SHORT);
        ((TextView) connectionErrorSnackbar.getView().findViewById(R.id.snackbar_text)).setTypeface(typeface);
        sendErrorSnackbar = Snackbar.make(container,getResources().getString(R.string.text_send_err),Snackbar.LENGTH_SHORT);
        ((TextView) sendErrorSnackbar.getView().findViewById(R.id.snackbar_text)).setTypeface(typeface);

        //asking for permission
        boolean permissionReadState = (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED);
        boolean permissionSendSMS = (ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED);
        List<String> permissionsNeeded = new ArrayList<String>();
        // When the screen opens with SMS already chosen, any of the two permissions not yet
        // granted are requested together; the answer arrives in onRequestPermissionsResult under
        // code 901.
        if(connectionMethod.equals("SMS"))
        {
            if (!permissionReadState || !permissionSendSMS)
            {
                if(!permissionReadState) permissionsNeeded.add(Manifest.permission.READ_PHONE_STATE);
                if(!permissionSendSMS) permissionsNeeded.add(Manifest.permission.SEND_SMS);
                ActivityCompat.requestPermissions(this, permissionsNeeded.toArray(new String[0]), 901);
            }
        }

        comContainer.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                String smsConnection = getResources().getString(R.string.text_sms);
                String wifiConnection = getResources().getString(R.string.text_wifi);
                // Switches between the two localized labels; a stored value that matches neither
                // string makes the click do nothing.
                if(connectionMethod.equals(wifiConnection))
                {
                    connectionMethod = smsConnection;
                    // The new method is saved before permissions are asked, so a refusal has to be
                    // undone by onRequestPermissionsResult.
                    preferences.edit().putString("Method",connectionMethod).apply();
                    comStatusText.setText(connectionMethod);

                    //asking for permission
                    boolean permissionReadState = (ContextCompat.checkSelfPermission(ActivitySettings.this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED);
                    boolean permissionSendSMS = (ContextCompat.checkSelfPermission(ActivitySettings.this, Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED);
                    List<String> permissionsNeeded = new ArrayList<String>();
                    // This test uses the literal "SMS", so the request is only made when the
                    // text_sms string equals it.
                    if(connectionMethod.equals("SMS"))
                    {
                        if (!permissionReadState || !permissionSendSMS)
                        {
                            if(!permissionReadState) permissionsNeeded.add(Manifest.permission.READ_PHONE_STATE);
                            if(!permissionSendSMS) permissionsNeeded.add(Manifest.permission.SEND_SMS);
                            ActivityCompat.requestPermissions(ActivitySettings.this, permissionsNeeded.toArray(new String[0]), 901);
                        }
                    }

                }
                else if(connectionMethod.equals(smsConnection))
                {
                    connectionMethod = wifiConnection;
                    preferences.edit().putString("Method",connectionMethod).apply();
                    comStatusText.setText(connectionMethod);
                }
            }
        });

        // Saves on blur rather than on each keystroke. The raw text is stored as typed, so a port
        // that is not a number only shows up when sendCommand fails to parse it.
        ipEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus == false)
                {
                    ipAddress = ipEdit.getText().toString();
                    preferences.edit().putString("IP", ipAddress).apply();

                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Hides the keyboard using the window token of the field that lost focus.
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        });

        ipEdit.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // Clearing focus sends every keyboard action through the focus-change listener
                // above, which saves the value; returning false leaves the default action handling
                // in place.
                ipEdit.clearFocus();
                return false;
            }
        });

        // Same save-on-blur pattern as the IP field, stored under "Port".
        portEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus == false)
                {
                    port = portEdit.getText().toString();
                    preferences.edit().putString("Port", port).apply();

                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        });

        portEdit.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                portEdit.clearFocus();
                return false;
            }
        });

        // Same save-on-blur pattern, stored under "Phone"; the phone number is not used by any
        // command sent from this screen.
        phoneEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus == false)
                {
                    phone = phoneEdit.getText().toString();
                    preferences.edit().putString("Phone", phone).apply();

                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        });

        phoneEdit.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                phoneEdit.clearFocus();
                return false;
            }
        });

        voiceContainer.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Voice only changes while on Wi-Fi. For example, with voiceOn true and Wi-Fi
                // connected, it becomes false, is saved, is relabelled off and "spkr0" is sent.
                // Without Wi-Fi the value stays as it is and the connection error is shown.
                if((voiceOn == true) && isWifiConnected())
                {
                    voiceOn = false;
                    preferences.edit().putBoolean("Voice", voiceOn).apply();
                    voiceStatus.setText(getResources().getString(R.string.text_off));
                    // The label and preference change before the send, so a failed send shows
                    // sendErrorSnackbar but leaves the new value saved.
                    sendCommand("spkr0");
                }
                else if(((voiceOn == false) & isWifiConnected()))
                {
                    voiceOn = true;
                    preferences.edit().putBoolean("Voice", voiceOn).apply();
                    voiceStatus.setText(getResources().getString(R.string.text_on));
                    sendCommand("spkr1");
                }
                else if(!isWifiConnected())
                    connectionErrorSnackbar.show();
            }
        });

        // Changes only the local mode, with no command sent and no Wi-Fi check; the mode decides
        // which stored colors lighting reset overwrites.
        lightingMethodContainer.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(lightingWhole)
                {
                    lightingWhole = false;
                    lightingMethodStatus.setText(getResources().getString(R.string.text_partly));
                }
                else
                {
                    lightingWhole = true;
                    lightingMethodStatus.setText(getResources().getString(R.string.text_wholly));
                }
                preferences.edit().putBoolean("Lighting_Whole",lightingWhole).apply();
            }
        });
        lightingResetContainer.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Only while on Wi-Fi, stores "#FFFFFF" either under the single Whole_Color key
                // or, in partial mode, under Sec1_Color to Sec7_Color, then sends the reset
                // command.
                if(isWifiConnected())
                {
                    if(lightingWhole)
                        preferences.edit().putString("Whole_Color","#FFFFFF").apply();
                    else
                        for(int i=1 ; i<=7 ; i++)
                            preferences.edit().putString("Sec" + i + "_Color","#FFFFFF").apply();

                    sendCommand("rgb255255255");
                }
                else
                    connectionErrorSnackbar.show();
            }
        });

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only answers to this screen's own requests, which all use code 901, are handled.
        if (requestCode == 901)
        {
            // An empty grantResults, as from a cancelled request, counts as refused, so the
            // method is reverted.
            boolean permissionResult = grantResults.length > 0;
            // A single denial clears the flag; for example, SEND_SMS granted but READ_PHONE_STATE
            // denied still reverts the method.
            for(int result : grantResults)
            {
                if(result == PackageManager.PERMISSION_DENIED)
                    permissionResult = false;
            }
            if(permissionResult == false)
            {
                // Writes the Wi-Fi label to the field, the preferences and the screen so that all
                // three agree.
                connectionMethod = getResources().getString(R.string.text_wifi);
                preferences.edit().putString("Method",connectionMethod).apply();
                comStatusText.setText(connectionMethod);
            }
        }
    }
}
