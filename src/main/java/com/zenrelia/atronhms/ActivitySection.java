/*
 * Shows one section's items as a list under a toolbar tinted with that section's lighting colour,
 * and lets the user pick a new colour and send it to a server. onCreate reads the method, ip,
 * port, lighting mode and stored colour from the "Setting_Data" preferences, and takes the section
 * name and items from AppDatabaseHelper. A first toolbar tap swaps the list for the palette.
 * Palette touches and the reset item only change the preview in pickedColor. A second tap either
 * saves the colour and sends it through sendCommand on a background thread, or restores the
 * committed colour and shows an error. In SMS mode the list waits until onRequestPermissionsResult
 * has the permission answer.
 */
package com.zenrelia.atronhms;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.ColorUtils;
import android.support.v4.widget.ImageViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.andexert.library.RippleView;
import com.zenrelia.atronhms.Class.AdminItem;
import com.zenrelia.atronhms.Class.AppDatabaseHelper;
import com.zenrelia.atronhms.Class.ColorPicker;
import com.zenrelia.atronhms.Class.SwitchAdapter;

import jp.wasabeef.recyclerview.animators.FadeInAnimator;
import jp.wasabeef.recyclerview.animators.adapters.AlphaInAnimationAdapter;

import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class ActivitySection extends AppCompatActivity {
    /**
     * Read from the "Section_ID" extra, or -1 when the extra is absent. It selects the section row
     * and its items. When lighting is per section, it also builds the "Sec<id>_Color" key and the
     * command prefix.
     */
    private int sectionId;
    private ArrayList<AdminItem> items;

    private View toolbar;
    private RippleView resetItem;
    private AppCompatImageView resetImage;
    private View paletteContainer;
    private ColorPicker colorPicker;
    private RecyclerView sectionList;
    private AppCompatTextView headerText;

    /**
     * All four are built once in onCreate and reused. sendCommand's worker thread shows
     * sendErrorSnackbar, so it must exist before any command can be sent.
     */
    private Snackbar methodSnackbar;
    private Snackbar connectionSnackbar;
    private Snackbar sendErrorSnackbar;
    private Snackbar smsErrorSnackbar;

    /**
     * Assigned only on Lollipop and above, and every use sits behind the same version check, so it
     * is never read while still null.
     */
    private Window window;
    /**
     * True while the palette is shown and the list is hidden; the toolbar click and the back press
     * both flip it.
     */
    private boolean editing;
    private String colorHex, method, ip, port;
    private boolean lightingWhole;
    private SharedPreferences settings;
    /**
     * pickedColor and pickedStatusBarColor hold the preview while editing. currentColor and
     * statusBarColor hold the last committed colour and take the picked values only when a command
     * is sent.
     */
    private int pickedColor, currentColor;
    private int pickedStatusBarColor, statusBarColor;

    /**
     * Returns true only when there is an active network that is Wi-Fi and connected or connecting.
     * Mobile data or no network gives false, which blocks applying a new colour.
     */
    private boolean isWifiConnected() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null &&
                info.isConnectedOrConnecting() &&
                info.getType() == ConnectivityManager.TYPE_WIFI;

    }

    /**
     * Each call builds a fresh SwitchAdapter over items, wrapped so that rows fade in over 500 ms.
     * items must already be filled, and onCreate fills it before either path reaches this.
     */
    private void loadItems() {
        SwitchAdapter adapter = new SwitchAdapter(ActivitySection.this, items);
        AlphaInAnimationAdapter wrapperAdapter = new AlphaInAnimationAdapter(adapter);
        wrapperAdapter.setDuration(500);
        sectionList.setAdapter(wrapperAdapter);
    }

    //interact with server
    private void sendCommand(final String message) {
        // The socket work runs on a new thread because Android forbids network access on the main
        // thread. Each call opens its own connection, writes the message with no line ending and
        // closes.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The port is stored as a string, so a non-numeric value throws here, like
                    // any socket failure, and the command is not sent.
                    Socket socket = new Socket(ip, Integer.valueOf(port));
                    PrintWriter output = new PrintWriter(socket.getOutputStream(), true);

                    // PrintWriter's autoflush only acts on println, so after write the explicit
                    // flush is what pushes the bytes out.
                    output.write(message);
                    output.flush();

                    output.close();
                    socket.close();
                } catch (Exception e) {
                    // The box did not get the colour: the user is told.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            sendErrorSnackbar.show();
                        }
                    });
                }
            }
        }).start();
    }

    @Override
    public void onBackPressed() {
        // Back while editing cancels the edit instead of leaving the screen. pickedColor is
        // discarded, and the committed colour is painted back onto the header, icon, toolbar,
        // status bar and picker.
        if (editing) {
            editing = false;

            sectionList.setVisibility(View.VISIBLE);
            resetItem.setVisibility(View.GONE);
            paletteContainer.setVisibility(View.GONE);

            // Luminance below 0.5 gets white text and icon, otherwise black; for example #FFFFFF
            // has luminance 1.0 and gets black.
            if (ColorUtils.calculateLuminance(currentColor) < 0.5) {
                headerText.setTextColor(getResources().getColor(R.color.white_primary_text));
                ImageViewCompat.setImageTintList(resetImage, ColorStateList.valueOf(getResources().getColor(R.color.white)));
            } else {
                headerText.setTextColor(getResources().getColor(R.color.black_primary_text));
                ImageViewCompat.setImageTintList(resetImage, ColorStateList.valueOf(getResources().getColor(R.color.black)));
            }

            toolbar.setBackgroundColor(currentColor);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.setStatusBarColor(statusBarColor);
            }

            colorPicker.setColor(currentColor);
            colorPicker.invalidate();

        } else super.onBackPressed();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_section);
        editing = false;

        Intent intent = getIntent();
        sectionId = intent.getIntExtra("Section_ID", -1);

        settings = getSharedPreferences("Setting_Data", Context.MODE_PRIVATE);
        method = settings.getString("Method", "WIFI");
        ip = settings.getString("IP", "192.168.16.254");
        port = settings.getString("Port", "8080");
        lightingWhole = settings.getBoolean("Lighting_Whole", true);
        // With lightingWhole one shared key is used; otherwise the per-section key, for section 3
        // "Sec3_Color". Both default to white.
        colorHex = lightingWhole ? settings.getString("Whole_Color", "#FFFFFF") :
                settings.getString("Sec" + sectionId + "_Color", "#FFFFFF");
        currentColor = Color.parseColor(colorHex);
        // The status bar is the toolbar colour at 80 percent per channel, rounded: 255 * 0.8 + 0.5
        // = 204.5, so white gives 204 on each channel, #CCCCCC.
        statusBarColor = Color.rgb(
                (int) (Color.red(currentColor) * 0.8 + 0.5),
                (int) (Color.green(currentColor) * 0.8 + 0.5),
                (int) (Color.blue(currentColor) * 0.8 + 0.5));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window = getWindow();
            // This flag is needed for setStatusBarColor to take effect.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }

        Typeface typeFace = Typeface.createFromAsset(getAssets(), "fonts/Persian Koodak.ttf");
        ViewGroup container = (ViewGroup) findViewById(R.id.ActSection_Container);
        ViewGroup toolbarLayout = (ViewGroup) findViewById(R.id.ActSection_Toolbar_Layout);

        toolbar = toolbarLayout.findViewById(R.id.toolbar);
        resetItem = (RippleView) toolbarLayout.findViewById(R.id.item_reset);
        resetImage = (AppCompatImageView) toolbarLayout.findViewById(R.id.image_reset);
        paletteContainer = findViewById(R.id.ActSection_Palette_Container);
        colorPicker = (ColorPicker) findViewById(R.id.ActSection_Palette_Picker);
        sectionList = (RecyclerView) findViewById(R.id.ActSection_List);

        AppDatabaseHelper db = new AppDatabaseHelper(ActivitySection.this);
        Cursor sectionCursor = db.getSection(this.sectionId);
        Cursor itemCursor = db.getItemsBySection(sectionId);

        headerText = (AppCompatTextView) toolbarLayout.findViewById(R.id.header);
        headerText.setTypeface(typeFace);
        // Column 2 of the section row becomes the title, and the cursor is closed right after.
        headerText.setText(sectionCursor.getString(2));

        sectionCursor.close();
        if (ColorUtils.calculateLuminance(currentColor) < 0.5) {
            headerText.setTextColor(getResources().getColor(R.color.white_primary_text));
            ImageViewCompat.setImageTintList(resetImage, ColorStateList.valueOf(getResources().getColor(R.color.white)));
        } else {
            headerText.setTextColor(getResources().getColor(R.color.black_primary_text));
            ImageViewCompat.setImageTintList(resetImage, ColorStateList.valueOf(getResources().getColor(R.color.black)));
        }

        toolbar.setBackgroundColor(currentColor);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(statusBarColor);
        }

        colorPicker.setColor(currentColor);
        colorPicker.invalidate();

        sectionList.setLayoutManager(new LinearLayoutManager(this));
        FadeInAnimator itemAnimator = new FadeInAnimator();

        itemAnimator.setAddDuration(500L);
        itemAnimator.setRemoveDuration(500L);
        itemAnimator.setMoveDuration(500L);

        sectionList.setItemAnimator(itemAnimator);
        items = new ArrayList<>();
        // One AdminItem is built per row, passing columns 0 to 4 in order.
        for (int i = 0; i < itemCursor.getCount(); i++) {   //get the section's items from db
            itemCursor.moveToPosition(i);

            items.add(new AdminItem(itemCursor.getInt(0),
                    itemCursor.getInt(1),
                    itemCursor.getString(2),
                    itemCursor.getString(3),
                    itemCursor.getInt(4)));
        }
        itemCursor.close();

        //Snackbar Objects
        smsErrorSnackbar = Snackbar.make(container, getResources().getString(R.string.text_smsmethod_err), Snackbar.LENGTH_SHORT);
        ((TextView) smsErrorSnackbar.getView().findViewById(android.support.design.R.id.snackbar_text)).setTypeface(typeFace);

        connectionSnackbar = Snackbar.make(container, getResources().getString(R.string.text_connection_err), Snackbar.LENGTH_SHORT);
        ((TextView) connectionSnackbar.getView().findViewById(android.support.design.R.id.snackbar_text)).setTypeface(typeFace);

        sendErrorSnackbar = Snackbar.make(container, getResources().getString(R.string.text_send_err), Snackbar.LENGTH_SHORT);
        ((TextView) sendErrorSnackbar.getView().findViewById(android.support.design.R.id.snackbar_text)).setTypeface(typeFace);

        methodSnackbar = Snackbar.make(container, getResources().getString(R.string.text_method_sms), Snackbar.LENGTH_SHORT);
        ((TextView) methodSnackbar.getView().findViewById(android.support.design.R.id.snackbar_text)).setTypeface(typeFace);

        boolean readPhoneState = (ContextCompat.checkSelfPermission(ActivitySection.this,
                android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED);
        boolean sendSms = (ContextCompat.checkSelfPermission(ActivitySection.this,
                android.Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED);
        List<String> permissionQueue = new ArrayList<>();

        // In SMS mode the list is not loaded until both permissions are answered.
        // onRequestPermissionsResult with code 901 then calls loadItems.
        if (method.equals("SMS") && (!readPhoneState || !sendSms)) {
            if (!readPhoneState) permissionQueue.add(android.Manifest.permission.READ_PHONE_STATE);
            if (!sendSms) permissionQueue.add(android.Manifest.permission.SEND_SMS);
            // Only the missing permissions are requested, under code 901, which
            // onRequestPermissionsResult matches.
            ActivityCompat.requestPermissions(ActivitySection.this, permissionQueue.toArray(new String[]{}), 901);

        } else {
            // In SMS mode with both permissions already held, the SMS notice appears after a 500
            // ms delay and the list loads at once.
            if (method.equals("SMS")) new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    methodSnackbar.show();
                }
            }, 500);
            loadItems();
        }

        // The first tap opens the palette. The second tap closes it and then either commits the
        // picked colour or reverts.
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!editing) {
                    editing = true;
                    // start from the current color so closing without picking keeps it
                    pickedColor = currentColor;
                    pickedStatusBarColor = statusBarColor;
                    sectionList.setVisibility(View.GONE);
                    resetItem.setVisibility(View.VISIBLE);
                    paletteContainer.setVisibility(View.VISIBLE);

                } else {
                    editing = false;
                    sectionList.setVisibility(View.VISIBLE);
                    resetItem.setVisibility(View.GONE);
                    paletteContainer.setVisibility(View.GONE);

                    // A commit happens only on Wi-Fi in a mode other than SMS. No repaint is
                    // needed here, because the touch listener or the reset item already showed the
                    // picked colour.
                    if (isWifiConnected() && !method.equals("SMS")) {
                        currentColor = pickedColor;
                        statusBarColor = pickedStatusBarColor;

                        // The alpha byte is masked off, and each channel is padded to three
                        // digits. For example, 0xFF0578FF gives colorHex "#0578FF", red "005",
                        // green "120" and blue "255".
                        colorHex = String.format("#%06X", (0xFFFFFF & currentColor));
                        String red = String.format("%3s", Color.red(currentColor)).replace(' ', '0');
                        String green = String.format("%3s", Color.green(currentColor)).replace(' ', '0');
                        String blue = String.format("%3s", Color.blue(currentColor)).replace(' ', '0');

                        // Whole lighting sends "rgb005120255"; section 3 sends "Sec3005120255".
                        // The colour is saved before sending, so the stored value changes even
                        // when the send fails.
                        if (lightingWhole) {
                            settings.edit().putString("Whole_Color", colorHex).apply();
                            sendCommand("rgb" + red + green + blue);

                        } else {
                            settings.edit().putString("Sec" + sectionId + "_Color", colorHex).apply();
                            sendCommand("Sec" + sectionId + red + green + blue);
                        }

                    } else {
                        // Reverting drops the preview, repaints the committed colour and resets
                        // the picker. The snackbar then says either that SMS cannot apply it or
                        // that there is no connection.
                        if (ColorUtils.calculateLuminance(currentColor) < 0.5) {
                            headerText.setTextColor(getResources().getColor(R.color.white_primary_text));
                            ImageViewCompat.setImageTintList(resetImage, ColorStateList.valueOf(getResources().getColor(R.color.white)));
                        } else {
                            headerText.setTextColor(getResources().getColor(R.color.black_primary_text));
                            ImageViewCompat.setImageTintList(resetImage, ColorStateList.valueOf(getResources().getColor(R.color.black)));
                        }

                        toolbar.setBackgroundColor(currentColor);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                            window.setStatusBarColor(statusBarColor);
                        colorPicker.setColor(currentColor);
                        colorPicker.invalidate();

                        (method.equals("SMS") ? smsErrorSnackbar : connectionSnackbar).show();
                    }
                }
            }
        });

        resetItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reset previews white without committing: the header turns black because white's
                // luminance is above 0.5, and the status bar becomes #CCCCCC. It is applied only
                // by the next toolbar tap.
                pickedColor = Color.parseColor("#FFFFFF");
                pickedStatusBarColor = Color.rgb(
                        (int) (Color.red(pickedColor) * 0.8 + 0.5),
                        (int) (Color.green(pickedColor) * 0.8 + 0.5),
                        (int) (Color.blue(pickedColor) * 0.8 + 0.5));

                headerText.setTextColor(getResources().getColor(R.color.black_primary_text));
                ImageViewCompat.setImageTintList(resetImage, ColorStateList.valueOf(getResources().getColor(R.color.black)));

                toolbar.setBackgroundColor(pickedColor);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    window.setStatusBarColor(pickedStatusBarColor);
                colorPicker.setColor(pickedColor);
                colorPicker.invalidate();
            }
        });

        colorPicker.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Only down and move events update the preview; the last move already holds the
                // final colour.
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN || motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                    pickedColor = colorPicker.getColor();
                    pickedStatusBarColor = Color.rgb(
                            (int) (Color.red(pickedColor) * 0.8 + 0.5),
                            (int) (Color.green(pickedColor) * 0.8 + 0.5),
                            (int) (Color.blue(pickedColor) * 0.8 + 0.5));

                    if (ColorUtils.calculateLuminance(pickedColor) < 0.5) {
                        headerText.setTextColor(getResources().getColor(R.color.white_primary_text));
                        ImageViewCompat.setImageTintList(resetImage, ColorStateList.valueOf(getResources().getColor(R.color.white)));
                    } else {
                        headerText.setTextColor(getResources().getColor(R.color.black_primary_text));
                        ImageViewCompat.setImageTintList(resetImage, ColorStateList.valueOf(getResources().getColor(R.color.black)));
                    }

                    toolbar.setBackgroundColor(pickedColor);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        window.setStatusBarColor(pickedStatusBarColor);
                }
                // Returning false passes the event on, so the ColorPicker still handles the touch
                // itself.
                return false;
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 901:
                // An empty grantResults array, which happens when the request is cancelled, counts
                // as refused.
                boolean permissionsGranted = grantResults.length > 0;
                for (int permission : grantResults) {
                    if (permission == PackageManager.PERMISSION_DENIED) permissionsGranted = false;
                }

                if (permissionsGranted) new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        methodSnackbar.show();
                    }
                }, 500);
                else {
                    // On refusal the method falls back to the text_wifi resource string and is
                    // saved under "Method", so later launches skip the request.
                    method = getResources().getString(R.string.text_wifi);
                    settings.edit().putString("Method", method).apply();
                }
                // The list loads whichever way the request ends, so the screen never stays empty
                // after the answer.
                loadItems();
                break;
        }
    }
}
