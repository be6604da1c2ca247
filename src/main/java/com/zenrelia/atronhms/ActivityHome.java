/*
 * Builds the home screen of a room-control app. In onCreate, a ripple-complete listener is wired
 * to each toolbar, room, camera and action button; it checks a condition, then starts another
 * activity or shows a snackbar. Room and remote buttons proceed only when the device is on Wi-Fi
 * or the stored connection method is not "WIFI". onWindowFocusChanged reloads that method into
 * connectionMethod each time focus returns, so listeners rely on focus having been gained before a
 * click. A long press on the header opens a login dialog leading to the admin screen.
 */
package com.zenrelia.atronhms;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatTextView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.andexert.library.RippleView;
import com.zenrelia.atronhms.Class.AppDatabaseHelper;
import com.rengwuxian.materialedittext.MaterialEditText;

/**
 * Home activity; the room, remote and scenario listeners read accessManager or connectionMethod,
 * so both must be set before a click arrives.
 */
public class ActivityHome extends AppCompatActivity {

    /**
     * Database helper created once in onCreate; listeners ask it whether a section, or the whole
     * store, has any items before opening the matching screen.
     */
    private AppDatabaseHelper accessManager;
    /**
     * Connection method read from the "Method" key of the "Setting_Data" preferences, defaulting
     * to "WIFI" when nothing is stored; only the exact string "WIFI" makes the listeners require
     * an active Wi-Fi network.
     */
    private String connectionMethod;
    /**
     * Zoom-in animation loaded once and replayed on the body each time the window regains focus.
     */
    private Animation bodyAnimation;
    /**
     * Body view kept as a field because onWindowFocusChanged shows and hides it outside onCreate.
     */
    private ViewGroup bodyContainer;

    //region [Activity Override Methods]

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        accessManager = new AppDatabaseHelper(this);

        bodyAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.zoom_in);

        // Typeface loaded once from assets and applied to the header, every snackbar text and the
        // login fields; it is final so the listeners can capture it.
        final Typeface persian_koodak = Typeface.createFromAsset(getAssets(), "fonts/Persian Koodak.ttf");

        ViewGroup toolBarLayout = (ViewGroup) findViewById(R.id.ActHome_Toolbar_Layout);
        final AppCompatTextView header = (AppCompatTextView) toolBarLayout.findViewById(R.id.header);
        RippleView settings = (RippleView) toolBarLayout.findViewById(R.id.item_settings);
        header.setTypeface(persian_koodak);
        header.setText(getResources().getString(R.string.header_home));

        final ViewGroup layoutContainer = (ViewGroup) findViewById(R.id.ActHome_Container);
        bodyContainer = (ViewGroup) findViewById(R.id.ActHome_Body_Container);

        // Each snackbar is built once here and reused by the listeners; its message view is looked
        // up by the design library's snackbar_text id so the custom typeface can be applied.
        final Snackbar connectionError = Snackbar.make(layoutContainer, getResources().getString(R.string.text_connection_err), Snackbar.LENGTH_SHORT);
        ((TextView) connectionError.getView().findViewById(R.id.snackbar_text)).setTypeface(persian_koodak);
        final Snackbar loginErr = Snackbar.make(layoutContainer, getResources().getString(R.string.text_login_err), Snackbar.LENGTH_LONG);
        ((TextView) loginErr.getView().findViewById(R.id.snackbar_text)).setTypeface(persian_koodak);
        final Snackbar itemErr = Snackbar.make(layoutContainer, getResources().getString(R.string.text_item_err), Snackbar.LENGTH_SHORT);
        ((TextView) itemErr.getView().findViewById(R.id.snackbar_text)).setTypeface(persian_koodak);
        final Snackbar sectionErr = Snackbar.make(layoutContainer, getResources().getString(R.string.text_section_err), Snackbar.LENGTH_SHORT);
        ((TextView) sectionErr.getView().findViewById(R.id.snackbar_text)).setTypeface(persian_koodak);
        final Snackbar developmentErr = Snackbar.make(layoutContainer, getResources().getString(R.string.text_under_development), Snackbar.LENGTH_SHORT);
        ((TextView) developmentErr.getView().findViewById(R.id.snackbar_text)).setTypeface(persian_koodak);

        // Room buttons; each listener below passes a fixed section number, 1 through 7, as the
        // "Section_ID" extra.
        RippleView bedroom = (RippleView) findViewById(R.id.ActHome_ParentRoom_Btn);
        RippleView teenRoom = (RippleView) findViewById(R.id.ActHome_TeenRoom_Btn);
        RippleView childRoom = (RippleView) findViewById(R.id.ActHome_ChildRoom_Btn);
        RippleView hall = (RippleView) findViewById(R.id.ActHome_LivingRoom_Btn);
        RippleView cctv = (RippleView) findViewById(R.id.ActHome_CCTV_Btn);
        RippleView kitchen = (RippleView) findViewById(R.id.ActHome_Kitchen_Btn);
        RippleView store = (RippleView) findViewById(R.id.ActHome_StoreRoom_Btn);
        RippleView parking = (RippleView) findViewById(R.id.ActHome_Garage_Btn);

        RippleView remote = (RippleView) findViewById(R.id.ActHome_Remote_Btn);
        RippleView usage = (RippleView) findViewById(R.id.ActHome_Usage_Btn);
        RippleView scenario = (RippleView) findViewById(R.id.ActHome_Scenario_Btn);
        RippleView integrate = (RippleView) findViewById(R.id.ActHome_Atron_Btn);
        RippleView exit = (RippleView) findViewById(R.id.ActHome_Exit_Btn);

        settings.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onComplete(RippleView rippleView) {
                Intent settingsIntent = new Intent(ActivityHome.this, ActivitySettings.class);
                startActivity(settingsIntent);
            }
        });

        bedroom.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onComplete(RippleView rippleView) {
                // An empty section stops here with sectionErr, before any network check; a click
                // when section 1 has no items never reaches isOnWifi.
                if (!accessManager.sectionHasItems(1)) {
                    sectionErr.show();
                    return;
                }
                // Gate shared by the room and remote buttons: with method "WIFI" and the phone on
                // mobile data, isOnWifi is false and the method equals "WIFI", so connectionError
                // shows; with any other stored method the intent starts whatever the network.
                if (isOnWifi()|| !connectionMethod.equals("WIFI")) {
                    Intent firstIntent = new Intent(ActivityHome.this, ActivitySection.class);
                    // ActivitySection receives this extra as the room to show; the other room
                    // listeners differ only in this number.
                    firstIntent.putExtra("Section_ID",1);
                    startActivity(firstIntent);
                } else
                    connectionError.show();
            }
        });

        teenRoom.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onComplete(RippleView rippleView) {
                if (!accessManager.sectionHasItems(2)) {
                    sectionErr.show();
                    return;
                }
                if (isOnWifi() || !connectionMethod.equals("WIFI")) {
                    Intent firstIntent = new Intent(ActivityHome.this, ActivitySection.class);
                    firstIntent.putExtra("Section_ID",2);
                    startActivity(firstIntent);
                } else
                    connectionError.show();
            }
        });

        childRoom.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onComplete(RippleView rippleView) {
                if (!accessManager.sectionHasItems(3)) {
                    sectionErr.show();
                    return;
                }
                if (isOnWifi() || !connectionMethod.equals("WIFI")) {
                    Intent firstIntent = new Intent(ActivityHome.this, ActivitySection.class);
                    firstIntent.putExtra("Section_ID",3);
                    startActivity(firstIntent);
                } else
                    connectionError.show();
            }
        });

        hall.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onComplete(RippleView rippleView) {
                if (!accessManager.sectionHasItems(4)) {
                    sectionErr.show();
                    return;
                }
                if (isOnWifi() || !connectionMethod.equals("WIFI")) {
                    Intent firstIntent = new Intent(ActivityHome.this, ActivitySection.class);
                    firstIntent.putExtra("Section_ID",4);
                    startActivity(firstIntent);
                } else
                    connectionError.show();
            }
        });

        cctv.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onComplete(RippleView rippleView) {

                try {
                    // Launch intent for the camera package named in resources; if the lookup or
                    // the start throws, control moves to the catch below.
                    Intent intent = getPackageManager().getLaunchIntentForPackage(getResources().getString(R.string.text_cctv_package));
                    startActivity(intent);
                } catch (Exception ex) {
                    // CCTV app not available: fall back to its website
                    if (isOnWifi()) {
                        // The web fallback requires Wi-Fi regardless of connectionMethod, unlike
                        // the room buttons.
                        Intent cctvIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.text_cctv_website)));
                        startActivity(cctvIntent);
                    }
                    else
                        connectionError.show();
                }
            }
        });

        kitchen.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onComplete(RippleView rippleView) {
                if (!accessManager.sectionHasItems(5)) {
                    sectionErr.show();
                    return;
                }
                if (isOnWifi() || !connectionMethod.equals("WIFI")) {
                    Intent firstIntent = new Intent(ActivityHome.this, ActivitySection.class);
                    firstIntent.putExtra("Section_ID",5);
                    startActivity(firstIntent);
                } else
                    connectionError.show();
            }
        });

        store.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onComplete(RippleView rippleView) {
                if (!accessManager.sectionHasItems(6)) {
                    sectionErr.show();
                    return;
                }
                if (isOnWifi() || !connectionMethod.equals("WIFI")) {
                    Intent firstIntent = new Intent(ActivityHome.this, ActivitySection.class);
                    firstIntent.putExtra("Section_ID",6);
                    startActivity(firstIntent);
                } else
                    connectionError.show();
            }
        });

        parking.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onComplete(RippleView rippleView) {
                if (!accessManager.sectionHasItems(7)) {
                    sectionErr.show();
                    return;
                }
                if (isOnWifi() || !connectionMethod.equals("WIFI")) {
                    Intent firstIntent = new Intent(ActivityHome.this, ActivitySection.class);
                    firstIntent.putExtra("Section_ID",7);
                    startActivity(firstIntent);
                } else
                    connectionError.show();
            }
        });

        remote.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onComplete(RippleView rippleView) {
                // Same condition as the room buttons in negated form: connectionError only when
                // Wi-Fi is absent and the method is "WIFI"; no item check is made here.
                if (!isOnWifi() && connectionMethod.equals("WIFI"))
                    connectionError.show();
                else {
                    Intent remoteIntent = new Intent(ActivityHome.this, ActivityRemote.class);
                    startActivity(remoteIntent);
                }
            }
        });

        usage.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onComplete(RippleView rippleView) {
                // The usage button only reports that the feature is not available yet.
                developmentErr.show();
            }
        });

        scenario.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onComplete(RippleView rippleView) {
                // The scenario screen opens only when the helper reports at least one item
                // anywhere; no network check applies here.
                if (accessManager.hasItems()) {
                    Intent scenarioIntent = new Intent(ActivityHome.this, ActivityScenario.class);
                    startActivity(scenarioIntent);
                } else
                    itemErr.show();
            }
        });

        integrate.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onComplete(RippleView rippleView) {
                Intent integrateIntent = new Intent(ActivityHome.this, ActivityAtron.class);
                startActivity(integrateIntent);
            }
        });

        exit.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onComplete(RippleView rippleView) {
                // Finishes the activity outright, unlike the back key, which only moves the task
                // to the background.
                finish();
            }
        });

        // Long press on the header opens the admin login dialog
        header.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {

                // Dialog with a custom login layout and a single neutral button; the typeface name
                // passed here is resolved by the dialog library, separately from the Typeface
                // object above.
                MaterialDialog.Builder builder = new MaterialDialog.Builder(ActivityHome.this)
                        .typeface("Persian Koodak.ttf", "Persian Koodak.ttf")
                        .title(R.string.alertdialog_title_login)
                        .titleColor(ContextCompat.getColor(ActivityHome.this, R.color.primary))
                        .customView(R.layout.layout_dialog_login, true)
                        .neutralText(R.string.alertdialog_button_login)
                        .onNeutral(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                // Fields are looked up again from the dialog inside the callback
                                // to read what the user typed at the moment of the press.
                                MaterialEditText usernameET = (MaterialEditText) dialog.findViewById(R.id.login_username);
                                MaterialEditText passwordET = (MaterialEditText) dialog.findViewById(R.id.login_password);
                                String username = usernameET.getText().toString();
                                String password = passwordET.getText().toString();

                                // Entered username and password are compared by exact,
                                // case-sensitive equality with fixed literals; a match opens
                                // ActivityAdmin, anything else, including empty fields, shows
                                // loginErr.
                                if (username.equals("admin_user") && password.equals("YOUR_ADMIN_PASSWORD")) {
                                    Intent adminIntent = new Intent(ActivityHome.this, ActivityAdmin.class);
                                    startActivity(adminIntent);
                                } else {
                                    loginErr.show();
                                }
                                // The dialog is cancelled after either outcome, so a failed
                                // attempt needs another long press to retry.
                                dialog.cancel();
                            }
                        });

                // Built rather than shown at once so the edit fields of the custom view can get
                // the typeface before the dialog appears.
                MaterialDialog dialog = builder.build();

                MaterialEditText usernameET = (MaterialEditText) dialog.findViewById(R.id.login_username);
                MaterialEditText passwordET = (MaterialEditText) dialog.findViewById(R.id.login_password);
                usernameET.setTypeface(persian_koodak);
                passwordET.setTypeface(persian_koodak);
                usernameET.setAccentTypeface(persian_koodak);
                passwordET.setAccentTypeface(persian_koodak);
                dialog.show();

                // Returning true consumes the long press so no ordinary click handling follows it.
                return true;
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Sends the whole task to the background instead of finishing, so this activity and its
        // state survive the back key.
        moveTaskToBack(true);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            // Preferences are read on each focus gain, so a method changed in the settings screen
            // takes effect when the user returns here.
            SharedPreferences settings = getSharedPreferences("Setting_Data", Context.MODE_PRIVATE);
            connectionMethod = settings.getString("Method", "WIFI");
            // The body is made visible and animated on every focus gain, including when a dialog
            // that took focus closes.
            bodyContainer.setVisibility(View.VISIBLE);
            bodyContainer.startAnimation(bodyAnimation);
        }
        else{
            // Hiding the body on focus loss means the zoom-in animation plays from an invisible
            // state when focus returns.
            bodyContainer.setVisibility(View.INVISIBLE);
        }
    }

    //endregion

    //region [Activity Private Methods]

    private boolean isOnWifi() {
        // The connectivity service is queried on each call, so the answer reflects the network at
        // the moment of the click.
        ConnectivityManager connman = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connman.getActiveNetworkInfo();
        // A null active network, meaning no connection at all, fails this test and falls through
        // to false.
        if (activeNetwork != null && activeNetwork.isConnectedOrConnecting()) {
            // A connecting network counts as connected here; only the Wi-Fi type yields true, so
            // mobile data or any other type returns false.
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                return true;
            }
        }
        return false;
    }

    //endregion
}
