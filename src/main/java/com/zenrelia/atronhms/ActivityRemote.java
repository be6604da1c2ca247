/*
 * Shows a remote-control screen whose keypad sends stored codes for the chosen remote over a TCP
 * socket or by SMS, and lets the user add, pick and delete remotes from a sliding side panel.
 * onCreate reads the saved remote id and the settings, builds one tile per database row, and wires
 * every keypad view to one shared listener. The fields selectedRemoteId, selectedIconView,
 * headerTitle and editMode are shared state: the tiles, the add dialog and the save button change
 * them, and the keypad listener reads them to decide whether a tap records a code or sends one.
 * While editMode is true, swiping is off until the save button restores it, and Back asks before
 * deleting the unfinished remote.
 */
package com.zenrelia.atronhms;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.AppCompatTextView;
import android.telephony.SmsManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.andexert.library.RippleView;
import com.zenrelia.atronhms.Class.AppDatabaseHelper;
import com.zenrelia.atronhms.Class.ImageSpinnerAdapter;
import com.zenrelia.atronhms.Class.SwipeTouchListener;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.wunderlist.slidinglayer.SlidingLayer;

import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.SEND_SMS;

public class ActivityRemote extends AppCompatActivity {
    /**
     * Icons are indexed from zero in the same order as deviceNames, while stored icon ids are
     * one-based, so a stored id of 3 maps to index 2, the receiver icon.
     */
    private static final Integer[] remoteIcons = {
            R.drawable.img_remote_tv,
            R.drawable.img_remote_soundsystem,
            R.drawable.img_remote_receiver,
            R.drawable.img_remote_ac,
            R.drawable.img_remote_fan
    };

    private Typeface typeface;
    private LayoutInflater inflater;
    private SwipeTouchListener swipeListener;
    private Animation fadeInAnimation, fadeOutAnimation, slideOutAnimation;
    private SlidingLayer slidingLayer;

    private ViewGroup rootContainer, deviceContainer;
    private RippleView saveButton;
    private AppCompatTextView headerText;
    private AppCompatImageView selectedIconView;

    /**
     * Each snackbar is built once in onCreate with the custom typeface, so later handlers only
     * need to call show().
     */
    private Snackbar connectionErrorSnackbar, sendErrorSnackbar, entryErrorSnackbar, smsMethodSnackbar, noSelectionSnackbar;

    private AppDatabaseHelper remoteDatabase;
    private SharedPreferences remoteDataPrefs, settingsPrefs;

    /**
     * method picks the transport in sendCommand ("WIFI" or "SMS"); host and port are used only by
     * the WIFI branch and phone only by the SMS branch. headerTitle is the text the header shows
     * once slideOutAnimation ends.
     */
    private String method, host, port, phone, headerTitle;
    /**
     * True while a newly added remote is being set up; keypad taps then open the code dialog
     * instead of sending a command.
     */
    private boolean editMode;
    private String[] deviceNames;
    /**
     * Database id of the chosen remote, or -1 when none is chosen; it is persisted under
     * "Remote_ID" so the choice survives a restart.
     */
    private int selectedRemoteId;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remote);

        // set device names based on the current locale
        deviceNames = new String[]{
                getResources().getString(R.string.text_tv),
                getResources().getString(R.string.text_soundsystem),
                getResources().getString(R.string.text_receiver),
                getResources().getString(R.string.text_ac),
                getResources().getString(R.string.text_fan)
        };

        // initiate some objects, variables, ...
        inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        typeface = Typeface.createFromAsset(getAssets(), "fonts/Persian Koodak.ttf");
        editMode = false;

        // obtain some preferences
        remoteDataPrefs = getSharedPreferences("Remote_Data", Context.MODE_PRIVATE);
        // -1 is the "no remote" value that the keypad listener checks before sending anything.
        selectedRemoteId = remoteDataPrefs.getInt("Remote_ID", -1);

        settingsPrefs = getSharedPreferences("Setting_Data", Context.MODE_PRIVATE);
        method = settingsPrefs.getString("Method", "WIFI");
        host = settingsPrefs.getString("IP", "192.168.16.254");
        port = settingsPrefs.getString("Port", "8080");
        phone = settingsPrefs.getString("Phone", "");

        // get some views
        rootContainer = (ViewGroup) findViewById(R.id.ActRemote_Container);
        slidingLayer = (SlidingLayer) findViewById(R.id.ActRemote_Sliding_Container);
        deviceContainer = (ViewGroup) findViewById(R.id.ActRemote_Device_Container);
        headerText = (AppCompatTextView) findViewById(R.id.ActRemote_Header_TV);

        // set typeface for some views
        headerText.setTypeface(typeface);

        // generate some snackbars
        connectionErrorSnackbar = Snackbar.make(rootContainer,
                getResources().getString(R.string.text_connection_err), Snackbar.LENGTH_SHORT);
        ((TextView) connectionErrorSnackbar.getView().findViewById(R.id.snackbar_text)).setTypeface(typeface);

        sendErrorSnackbar = Snackbar.make(rootContainer,
                getResources().getString(R.string.text_send_err), Snackbar.LENGTH_SHORT);
        ((TextView) sendErrorSnackbar.getView().findViewById(R.id.snackbar_text)).setTypeface(typeface);

        entryErrorSnackbar = Snackbar.make(rootContainer,
                getResources().getString(R.string.text_entry_err), Snackbar.LENGTH_SHORT);
        ((TextView) entryErrorSnackbar.getView().findViewById(R.id.snackbar_text)).setTypeface(typeface);

        smsMethodSnackbar = Snackbar.make(rootContainer,
                getResources().getString(R.string.text_method_sms), Snackbar.LENGTH_SHORT);
        ((TextView) smsMethodSnackbar.getView().findViewById(R.id.snackbar_text)).setTypeface(typeface);

        noSelectionSnackbar = Snackbar.make(rootContainer,
                getResources().getString(R.string.text_no_selection), Snackbar.LENGTH_SHORT);
        ((TextView) noSelectionSnackbar.getView().findViewById(R.id.snackbar_text)).setTypeface(typeface);

        // create some animations
        fadeInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
        fadeOutAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);
        // The save button is hidden only when its fade-out ends, so it stays on screen while the
        // animation plays.
        fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                saveButton.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        slideOutAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_out_top);
        // The header changes in two steps: the old title slides out, then this callback sets
        // headerTitle and fades it back in, so headerTitle must be assigned before this animation
        // starts. The save button is also revealed here when editing has just begun.
        slideOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                headerText.setText(headerTitle);
                headerText.startAnimation(fadeInAnimation);

                if (editMode) {
                    saveButton.setVisibility(View.VISIBLE);
                    saveButton.startAnimation(fadeInAnimation);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // open the remote database
        remoteDatabase = new AppDatabaseHelper(this);

        // query through a cursor to read the table
        final Cursor cursor = remoteDatabase.getRemotes();

        // findViewById
        saveButton = (RippleView) findViewById(R.id.ActRemote_ItemSave_Btn);

        // some onClick/onTouch listeners
        saveButton.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onComplete(RippleView rippleView) {
                // Saving ends edit mode: the id is persisted, the header returns to the remote's
                // title from the database, and the swipe listener that the add dialog removed is
                // attached again.
                remoteDataPrefs.edit().putInt("Remote_ID", selectedRemoteId).apply();

                editMode = false;
                headerTitle = remoteDatabase.getRemoteTitle(selectedRemoteId);

                headerText.startAnimation(slideOutAnimation);
                saveButton.startAnimation(fadeOutAnimation);

                rootContainer.setOnTouchListener(swipeListener);
                slidingLayer.setOnTouchListener(swipeListener);
            }
        });
        // Assigned after the save listener above; that works because the save callback reads this
        // field only when it runs. Each swipe checks the panel state first, so a repeated swipe in
        // the same direction does nothing.
        swipeListener = new SwipeTouchListener(this) {
            @Override
            public void onSwipeLeft() {
                if (slidingLayer.isClosed()) {
                    slidingLayer.openLayer(true);
                }
            }

            @Override
            public void onSwipeRight() {
                if (slidingLayer.isOpened()) {
                    slidingLayer.closeLayer(true);
                }
            }
        };

        // Both the screen and the panel get the listener so a swipe over either one opens or
        // closes the panel.
        rootContainer.setOnTouchListener(swipeListener);
        slidingLayer.setOnTouchListener(swipeListener);

        // variable holding the view where the remote keys are
        List<View> remoteButtons = new ArrayList<>();

        // get remote keys and store them in an arraylist
        remoteButtons.add(findViewById(R.id.ActRemote_Power_Btn));
        remoteButtons.add(findViewById(R.id.ActRemote_Mode_Btn));
        remoteButtons.add(findViewById(R.id.ActRemote_Source_Btn));
        remoteButtons.add(findViewById(R.id.ActRemote_Num1_Btn));
        remoteButtons.add(findViewById(R.id.ActRemote_Num2_Btn));
        remoteButtons.add(findViewById(R.id.ActRemote_Num3_Btn));
        remoteButtons.add(findViewById(R.id.ActRemote_Num4_Btn));
        remoteButtons.add(findViewById(R.id.ActRemote_Num5_Btn));
        remoteButtons.add(findViewById(R.id.ActRemote_Num6_Btn));
        remoteButtons.add(findViewById(R.id.ActRemote_Num7_Btn));
        remoteButtons.add(findViewById(R.id.ActRemote_Num8_Btn));
        remoteButtons.add(findViewById(R.id.ActRemote_Num9_Btn));
        remoteButtons.add(findViewById(R.id.ActRemote_Return_Btn));
        remoteButtons.add(findViewById(R.id.ActRemote_Num0_Btn));
        remoteButtons.add(findViewById(R.id.ActRemote_Exit_Btn));
        remoteButtons.add(findViewById(R.id.ActRemote_VolumeUp_Btn));
        remoteButtons.add(findViewById(R.id.ActRemote_VolumeDown_Btn));
        remoteButtons.add(findViewById(R.id.ActRemote_Mute_Btn));
        remoteButtons.add(findViewById(R.id.ActRemote_Menu_Btn));
        remoteButtons.add(findViewById(R.id.ActRemote_ChannelUp_Btn));
        remoteButtons.add(findViewById(R.id.ActRemote_ChannelDown_Btn));
        remoteButtons.add(findViewById(R.id.ActRemote_OK_Btn));
        remoteButtons.add(findViewById(R.id.ActRemote_Left_Btn));
        remoteButtons.add(findViewById(R.id.ActRemote_Up_Btn));
        remoteButtons.add(findViewById(R.id.ActRemote_Right_Btn));
        remoteButtons.add(findViewById(R.id.ActRemote_Down_Btn));

        // set tag for all of the keys to a distinct integer, starting at 1
        int tagCounter = 0;
        // Tags are list positions counted from 1: power is 1, mode 2, source 3, and so on down to
        // the down arrow at 26. These numbers are the keys stored with each code in the database,
        // so reordering the list would remap codes already saved.
        for (View view : remoteButtons) {
            tagCounter++;
            view.setTag(tagCounter);

            // the listener either edits the button code or sends its command
            view.setOnClickListener(buttonClickListener);
        }

        // query for permissions and store result
        boolean hasReadPhoneStatePermission = ContextCompat.checkSelfPermission(this, READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
        boolean hasSendSmsPermission = ContextCompat.checkSelfPermission(this, SEND_SMS) == PackageManager.PERMISSION_GRANTED;

        // check permissions
        List<String> permissions = new ArrayList<String>();
        // Permissions are requested only in SMS mode and only for the ones missing; the answer
        // comes back to onRequestPermissionsResult under request code 901.
        if (method.equals("SMS") && (!hasReadPhoneStatePermission || !hasSendSmsPermission)) {
            // add needed permissions
            if (!hasReadPhoneStatePermission) {
                permissions.add(READ_PHONE_STATE);
            }
            if (!hasSendSmsPermission) {
                permissions.add(SEND_SMS);
            }
            // request permission(s)
            ActivityCompat.requestPermissions(ActivityRemote.this, permissions.toArray(new String[0]), 901);
        } else if (method.equals("SMS")) {
            // When both permissions are already granted, the SMS notice is shown after a 500 ms
            // delay instead of at once.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    smsMethodSnackbar.show();
                }
            }, 500);
        }

        // generate device views if there is any
        if (cursor.getCount() > 0) {
            // iterate through content of cursor
            for (int i = 0; i < cursor.getCount(); i++) {

                // set position of cursor to the desired index
                cursor.moveToPosition(i);

                // in case the current device is not selected
                if (cursor.getInt(0) != selectedRemoteId) {
                    // Column 0 is the remote id and column 2 its one-based icon id, so 1 is
                    // subtracted to index remoteIcons; only the row whose id equals the saved id
                    // is drawn highlighted and sets the header.
                    addDeviceView(cursor.getInt(0), cursor.getInt(2) - 1, false);
                } else {
                    addDeviceView(cursor.getInt(0), cursor.getInt(2) - 1, true);
                }
            }

        } else if (cursor.getCount() == 0) {
            // With no remotes the selection is reset to -1 in memory and the header shows the
            // generic title.
            selectedRemoteId = -1;
            headerTitle = getResources().getString(R.string.text_remote_control);
            headerText.setText(headerTitle);
        }
        // Closed only after every row has been read into tiles.
        cursor.close();

        // add a view to add a new device
        ViewGroup newDevice = (ViewGroup) inflater.inflate(R.layout.layout_remote_device_add, deviceContainer, false);
        // The add tile is appended after the existing tiles; tiles created later by addDeviceView
        // are appended after it.
        deviceContainer.addView(newDevice);

        AppCompatImageView addIcon = (AppCompatImageView) newDevice.findViewById(R.id.image);
        addIcon.setColorFilter(ContextCompat.getColor(this, R.color.white));
        addIcon.setImageResource(R.drawable.img_item_add);

        View addContainer = newDevice.findViewById(R.id.container);
        addContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The panel is closed before the dialog opens.
                slidingLayer.closeLayer(true);

                MaterialDialog.Builder addRemoteDialog = new MaterialDialog.Builder(ActivityRemote.this);
                addRemoteDialog.typeface("Persian Koodak.ttf", "Persian Koodak.ttf");

                addRemoteDialog.title(R.string.alertdialog_title_add_remote);
                addRemoteDialog.titleColor(ContextCompat.getColor(ActivityRemote.this, R.color.primary));
                addRemoteDialog.customView(R.layout.layout_dialog_add_remote, true);
                addRemoteDialog.neutralText(R.string.alertdialog_button_add);
                addRemoteDialog.onNeutral(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        MaterialEditText remoteNameEditText = (MaterialEditText) dialog.findViewById(R.id.remote_name);
                        AppCompatSpinner remoteIconSpinner = (AppCompatSpinner) dialog.findViewById(R.id.remote_icon);
                        String remoteName = remoteNameEditText.getText().toString();
                        // Spinner positions are zero-based, so 1 is added to store a one-based
                        // icon id, matching the 1 subtracted when tiles are drawn; picking the
                        // third item stores 3.
                        int remoteIconId = remoteIconSpinner.getSelectedItemPosition() + 1;


                        // An empty name only shows the error and adds nothing; the dialog is
                        // dismissed in both cases.
                        if (remoteName.equals("")) {
                            entryErrorSnackbar.show();

                        } else {
                            remoteDatabase.insertRemote(remoteName, remoteIconId);

                            // The previous highlight is cleared before the new tile takes it over.
                            if (selectedIconView != null) {
                                selectedIconView.setColorFilter(ContextCompat.getColor(ActivityRemote.this, R.color.white));
                            }
                            // The new row's id is read back from the database and becomes the
                            // selection at once.
                            selectedRemoteId = remoteDatabase.getLastRemoteId();
                            addDeviceView(selectedRemoteId, remoteIconId - 1, true);

                            // Entering edit mode slides the header to the "new remote" title, the
                            // save button fades in when the slide ends, and clearing both touch
                            // listeners turns swiping off until save is pressed.
                            editMode = true;
                            headerTitle = getResources().getString(R.string.text_new_remote);
                            headerText.startAnimation(slideOutAnimation);

                            rootContainer.setOnTouchListener(null);
                            slidingLayer.setOnTouchListener(null);
                        }

                        dialog.dismiss();
                    }
                });


                // create dialog
                MaterialDialog dialog = addRemoteDialog.build();

                // apply typeface for some views
                MaterialEditText remoteNameEditText = (MaterialEditText) dialog.findViewById(R.id.remote_name);
                remoteNameEditText.setTypeface(typeface);
                remoteNameEditText.setAccentTypeface(typeface);

                // make some views ready for customizing
                AppCompatSpinner remoteIconSpinner = (AppCompatSpinner) dialog.findViewById(R.id.remote_icon);
                // The adapter pairs deviceNames and remoteIcons by index, so the spinner position
                // lines up with the icon order.
                remoteIconSpinner.setAdapter(new ImageSpinnerAdapter(ActivityRemote.this, deviceNames, remoteIcons));


                dialog.show();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // 901 is the value that has been given to request code for permission in this activity
        if (requestCode == 901) {
            // check permissions
            // A cancelled request gives no results, and counts as refused.
            boolean granted = grantResults.length > 0;
            // A single denial marks the whole request as refused.
            for (int result : grantResults) {
                if (result == PackageManager.PERMISSION_DENIED) {
                    granted = false;
                }
            }

            if (granted) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        smsMethodSnackbar.show();
                    }
                }, 500);

            } else {
                // On refusal the method becomes the text_wifi string resource and is saved to the
                // settings, so it is also used on later starts.
                method = getResources().getString(R.string.text_wifi);
                settingsPrefs.edit().putString("Method", method).apply();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // During edit mode Back asks for confirmation instead of leaving. The negative button
        // carries the "yes" label and deletes the new remote with its codes before finishing; the
        // positive button carries "no" and only closes the dialog.
        if (editMode) {
            MaterialDialog.Builder cancelTheProcessDialog = new MaterialDialog.Builder(this);
            cancelTheProcessDialog.typeface("Persian Koodak.ttf", "Persian Koodak.ttf");

            cancelTheProcessDialog.content(R.string.alertdialog_content_are_you_sure);
            cancelTheProcessDialog.negativeText(R.string.alertdialog_button_yes);
            cancelTheProcessDialog.positiveText(R.string.alertdialog_button_no);
            cancelTheProcessDialog.onNegative(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog dialog, DialogAction which) {
                    // Codes for the remote are removed before the remote row itself.
                    remoteDatabase.deleteRemoteItems(selectedRemoteId);
                    remoteDatabase.deleteRemote(selectedRemoteId);
                    finish();
                }
            });
            cancelTheProcessDialog.onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog dialog, DialogAction which) {
                    dialog.dismiss();
                }
            });

            cancelTheProcessDialog.build().show();

        } else {
            super.onBackPressed();
        }
    }

    /**
     * Inflates one tile for a remote and tags its container with deviceId; a click selects the
     * remote and a long click offers to delete it. iconId is a zero-based index into remoteIcons.
     * With isSelected true it highlights the tile and sets the header without animation, using
     * selectedRemoteId, so the caller must set that field first.
     */
    private void addDeviceView(final int deviceId, final int iconId, boolean isSelected) {
        // add device view
        ViewGroup newDevice = (ViewGroup) inflater.inflate(R.layout.layout_remote_device, deviceContainer, false);
        deviceContainer.addView(newDevice);

        // make some views ready for customizing
        final AppCompatImageView icon = (AppCompatImageView) newDevice.findViewById(R.id.image);
        icon.setColorFilter(ContextCompat.getColor(this, R.color.white));
        icon.setImageResource(remoteIcons[iconId]);

        View container = newDevice.findViewById(R.id.container);
        container.setTag(deviceId);
        // set listeners for the views
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicking the tile that is already selected skips the selection work and only
                // closes the panel.
                if (selectedRemoteId != (int) view.getTag()) {
                    // no icon is highlighted when no remote is selected
                    if (selectedIconView != null) {
                        selectedIconView.setColorFilter(ContextCompat.getColor(ActivityRemote.this, R.color.white));
                    }

                    selectedRemoteId = (int) view.getTag();
                    headerTitle = remoteDatabase.getRemoteTitle(selectedRemoteId);

                    // The new selection is persisted at once, not on leaving the screen.
                    remoteDataPrefs.edit().putInt("Remote_ID", selectedRemoteId).apply();

                    selectedIconView = icon;
                    selectedIconView.setColorFilter(ContextCompat.getColor(ActivityRemote.this, R.color.primary));

                    headerText.startAnimation(slideOutAnimation);
                }

                slidingLayer.closeLayer(true);
            }
        });
        container.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                MaterialDialog.Builder deleteDeviceConfirmationDialog = new MaterialDialog.Builder(ActivityRemote.this);
                deleteDeviceConfirmationDialog.typeface("Persian Koodak.ttf", "Persian Koodak.ttf");

                deleteDeviceConfirmationDialog.title(R.string.alertdialog_title_delete_remote);
                deleteDeviceConfirmationDialog.titleColor(ContextCompat.getColor(ActivityRemote.this, R.color.primary));
                deleteDeviceConfirmationDialog.content(R.string.alertdialog_content_delete_remote);
                deleteDeviceConfirmationDialog.positiveText(R.string.alertdialog_button_yes);
                deleteDeviceConfirmationDialog.negativeText(R.string.alertdialog_button_no);
                deleteDeviceConfirmationDialog.onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // The id comes from the tag of the long-pressed container, set when the
                        // tile was built.
                        int clickedDeviceId = (int) view.getTag();

                        // Deleting the selected remote clears the selection: -1 in memory and in
                        // preferences, no highlighted icon, and the generic header title.
                        if (selectedRemoteId == clickedDeviceId) {
                            selectedRemoteId = -1;
                            headerTitle = getResources().getString(R.string.text_remote_control);
                            selectedIconView = null;

                            headerText.startAnimation(slideOutAnimation);

                            remoteDataPrefs.edit().putInt("Remote_ID", -1).apply();
                        }

                        // remove the buttons associated with the remote
                        remoteDatabase.deleteRemoteItems(clickedDeviceId);

                        // remove the remote from the database
                        remoteDatabase.deleteRemote(clickedDeviceId);

                        // remove device view from screen
                        deviceContainer.removeView(view);
                    }
                });
                deleteDeviceConfirmationDialog.onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.cancel();
                    }
                });

                deleteDeviceConfirmationDialog.build().show();

                return true;
            }
        });


        // set items as selected if there is any
        if (isSelected) {
            headerTitle = remoteDatabase.getRemoteTitle(selectedRemoteId);

            selectedIconView = icon;

            headerText.setText(headerTitle);
            icon.setColorFilter(ContextCompat.getColor(this, R.color.primary));
        }
    }

    /**
     * One listener serves every keypad key, told apart by the tag set in onCreate. In edit mode it
     * opens a dialog that stores a code for the pair of selected remote and tag; otherwise it
     * sends the code already stored for that pair.
     */
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Read before the dialog is built because the save callback below runs later and needs
            // the same key.
            final int tag = (int) view.getTag();

            if (editMode) {
                MaterialDialog.Builder addRemoteButtonDialog = new MaterialDialog.Builder(ActivityRemote.this);
                addRemoteButtonDialog.typeface("Persian Koodak.ttf", "Persian Koodak.ttf");

                addRemoteButtonDialog.title(R.string.alertdialog_title_btn_code);
                addRemoteButtonDialog.titleColor(ContextCompat.getColor(ActivityRemote.this, R.color.primary));
                addRemoteButtonDialog.customView(R.layout.layout_dialog_add_remote_btn, true);
                addRemoteButtonDialog.neutralText(R.string.alertdialog_button_save);
                addRemoteButtonDialog.onNeutral(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // get the button code from user input
                        MaterialEditText buttonCodeEditText = (MaterialEditText) dialog.findViewById(R.id.remotebutton_code);
                        String buttonCode = buttonCodeEditText.getText().toString();

                        // do not save empty button codes
                        if (buttonCode.equals("")) {
                            entryErrorSnackbar.show();

                        } else {
                            // in case the selected button already exists, delete it
                            if (remoteDatabase.remoteItemExists(selectedRemoteId, tag)) {
                                remoteDatabase.deleteRemoteItem(selectedRemoteId, tag);
                            }

                            // add button associated with the selected remote
                            remoteDatabase.insertRemoteItem(selectedRemoteId, tag, buttonCode);
                        }
                    }
                });

                // create dialog
                MaterialDialog dialog = addRemoteButtonDialog.build();

                // apply typeface for some views
                MaterialEditText buttonCodeEditText = (MaterialEditText) dialog.findViewById(R.id.remotebutton_code);
                buttonCodeEditText.setTypeface(typeface);
                buttonCodeEditText.setAccentTypeface(typeface);

                dialog.show();

            } else {
                // guide user to get a device under control
                if (selectedRemoteId == -1) {
                    noSelectionSnackbar.show();

                } else {
                    // check wifi connection in case wifi method is selected
                    if (method.equals("WIFI") && !isWifiConnected()) {
                        connectionErrorSnackbar.show();

                    } else {
                        // in case remote button exists in database
                        if (remoteDatabase.remoteItemExists(selectedRemoteId, tag)) {

                            // send the respective command through one of the available methods
                            sendCommand(remoteDatabase.getIrCode(selectedRemoteId, tag));
                        }
                    }
                }
            }
        }
    };

    /**
     * Sends a stored code by the current method; any value of method other than "WIFI" or "SMS"
     * sends nothing.
     */
    private void sendCommand(final String command) {
        switch (method) {
            case "WIFI" :
                // The socket work runs on a new thread because Android forbids network access on
                // the main thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Socket socket;
                        try {
                            // The port is kept as text and parsed on every send; a non-numeric
                            // port throws here and lands in the same catch as a failed connection.
                            socket = new Socket(host, Integer.valueOf(port));
                            PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
                            out.write(command);
                            out.flush();
                            out.close();
                            socket.close();
                        } catch (final Exception e) {
                            // The box did not get the code: the user is told.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    sendErrorSnackbar.show();
                                }
                            });
                        }
                    }
                }).start();
                break;

            case "SMS" :
                // The first two characters of the code are replaced with "sw". For example,
                // "ab105" is sent as "sw105". A code shorter than two characters is replaced whole.
                String message = "sw" + command.substring(Math.min(2, command.length()));
                // The text message is handed to the system on the calling thread, with no sent or
                // delivery callbacks.
                SmsManager.getDefault().sendTextMessage(phone, null, message, null, null);
                break;
        }
    }

    /**
     * Returns true only when an active network exists, is connected or connecting, and is of Wi-Fi
     * type; an active mobile-data connection gives false.
     */
    private boolean isWifiConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        return ((networkInfo != null) && networkInfo.isConnectedOrConnecting()) &&
                networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

}
