/*
 * Shows the saved scenarios from the app database as tappable rows and lets the user build, save,
 * delete and run them. Two panels share one screen: the list panel and an edit panel whose
 * RecyclerView is filled from the admin items. A pair of fade animations swaps the panels, and the
 * `editing` flag sets which way each swap goes. Tapping a row adds a ScenarioFragment under the
 * tag "ScenarioRun", and that fragment reports back through onScenarioStart, onProgress and
 * onFinish, which drive a progress dialog. When the stored method is "SMS" and a permission is
 * missing, the list is filled only after the permission result arrives.
 */
package com.zenrelia.atronhms;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.zenrelia.atronhms.Class.AdminItem;
import com.zenrelia.atronhms.Class.AppDatabaseHelper;
import com.zenrelia.atronhms.Class.ScenarioItem;
import com.zenrelia.atronhms.Class.ScenarioSectionAdapter;
import com.zenrelia.atronhms.scenario.ScenarioFragment;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.util.ArrayList;
import java.util.List;

public class ActivityScenario extends AppCompatActivity implements ScenarioFragment.ScenarioCallback {

    private FragmentManager fragmentManager;
    /**
     * Steps of the scenario being built, public and static so code outside this instance can reach
     * it; the add button clears it, the save button writes each entry to the database, and
     * onCreate replaces it with a new list.
     */
    public static ArrayList<ScenarioItem> stepList;
    /**
     * True while the edit panel is shown or being faded in; both animation listeners read it when
     * they fire, so it must be set before the animation starts.
     */
    private boolean editing;
    private ViewGroup scenarioContainer, editContainer;
    private Snackbar existingTitleSnackbar, noTextSnackbar, noEntrySnackbar, ackSnackbar, connectionErrorSnackbar, methodErrorSnackbar;
    private Animation fadeInAnimation, fadeOutAnimation;
    private LayoutInflater inflater;
    private MaterialDialog progressDialog;
    private SharedPreferences settings;
    private Typeface typeface;
    /**
     * Transport read from the "Method" preference, defaulting to "WIFI"; only the exact value
     * "SMS" changes behaviour here.
     */
    private String method;
    private AppDatabaseHelper database;

    /**
     * Adds one list row and wires its tap and long-press; called for every stored scenario on load
     * and once for each newly saved scenario.
     */
    private void addScenarioItem(int scenarioId, String scenarioTitle) {
        ViewGroup item = (ViewGroup) inflater.inflate(R.layout.layout_scenario_main_item, scenarioContainer, false);
        scenarioContainer.addView(item);

        TextView title = (TextView) item.findViewById(R.id.title);
        title.setTypeface(typeface);
        title.setText(scenarioTitle);

        View interactionView = item.findViewById(R.id.container);
        // The scenario id is kept on the view's tag, so both listeners read it back from the view
        // they receive.
        interactionView.setTag(scenarioId);
        interactionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                int clickedScenarioId = (int) view.getTag();
                // Over SMS only scenarios 1 and 2 can be run; every scenario needs Wi-Fi otherwise
                if (method.equals("SMS") && (clickedScenarioId == 1 || clickedScenarioId == 2)) {
                    // A second run starts only when no fragment with this tag exists; onFinish
                    // removes it, so taps during a run are ignored.
                    if (fragmentManager.findFragmentByTag("ScenarioRun") == null)
                        fragmentManager.beginTransaction()
                                .add(ScenarioFragment.newInstance((int) view.getTag()), "ScenarioRun")
                                .commit();
                } else if (method.equals("SMS")) {
                    // Example: method "SMS" and id 3 lands here, so only the error snackbar shows
                    // and nothing runs.
                    methodErrorSnackbar.show();
                } else if (!isWifiConnected()) {
                    // Any method other than "SMS" needs an active Wi-Fi connection, or only the
                    // connection error shows.
                    connectionErrorSnackbar.show();
                } else {
                    if (fragmentManager.findFragmentByTag("ScenarioRun") == null)
                        fragmentManager.beginTransaction()
                                .add(ScenarioFragment.newInstance((int) view.getTag()), "ScenarioRun")
                                .commit();
                }
            }
        });
        // Returning true in every branch consumes the long-press, so the short-click listener does
        // not also run.
        interactionView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(final View view) {
                final int clickedScenarioId = (int) view.getTag();
                // Scenarios 1 and 2 cannot be deleted
                if (clickedScenarioId == 1 || clickedScenarioId == 2)
                    return true;

                MaterialDialog.Builder deleteDialogBuilder = new MaterialDialog.Builder(ActivityScenario.this)
                        .typeface("Persian Koodak.ttf", "Persian Koodak.ttf")
                        .title(R.string.alertdialog_title_delete)
                        .titleColor(ContextCompat.getColor(ActivityScenario.this, R.color.primary))
                        .content(R.string.alertdialog_content_delete)
                        .positiveText(R.string.alertdialog_button_yes)
                        .negativeText(R.string.alertdialog_button_no)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                // The scenario's step rows are deleted before the scenario row
                                // itself, and only after the user confirms.
                                database.deleteScenarioItems(clickedScenarioId);
                                database.deleteScenario(clickedScenarioId);
                                // The row's parent view is dropped from the list right away, so it
                                // vanishes without reloading the cursor.
                                scenarioContainer.removeView((View) view.getParent());
                            }
                        })
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                dialog.cancel();
                            }
                        });
                deleteDialogBuilder.build().show();

                return true;
            }
        });
    }

    /**
     * True only when an active network exists, is connected or connecting, and is of Wi-Fi type;
     * mobile data or no network gives false.
     */
    private boolean isWifiConnected() {
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo wifi = connManager.getActiveNetworkInfo();
        if (wifi != null && wifi.isConnectedOrConnecting() && wifi.getType() == ConnectivityManager.TYPE_WIFI)
            return true;
        else return false;
    }

    /**
     * The reported value is ignored; each call adds one step to a bar whose maximum is 100, so 100
     * calls fill it.
     */
    @Override
    public void onProgress(int progress) {
        progressDialog.incrementProgress(1);
    }

    @Override
    public void onScenarioStart() {
        // The screen stays on for the whole run, until onFinish clears the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The dialog cannot be cancelled by the user, so only onFinish closes it; the arguments
        // make it a determinate bar from 0 to 100.
        progressDialog = new MaterialDialog.Builder(this)
                .typeface("Persian Koodak.ttf", "Persian Koodak.ttf")
                .cancelable(false)
                .content(R.string.alertdialog_content_scenario_running)
                .progress(false, 100, false)
                .build();
        progressDialog.show();
    }

    @Override
    public void onFinish() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Removing the finished fragment makes the tag lookup return null again, which lets the
        // next tap start a new run.
        ScenarioFragment frag = (ScenarioFragment) fragmentManager.findFragmentByTag("ScenarioRun");
        fragmentManager.beginTransaction().remove(frag).commit();
        progressDialog.cancel();
        ackSnackbar.show();
    }

    @Override
    public void onBackPressed() {
        // In edit mode, back returns to the list instead of leaving the activity; the flag is
        // cleared before the fade so the listener goes toward the list.
        if (!editing)
            super.onBackPressed();
        else {
            editing = false;
            editContainer.startAnimation(fadeOutAnimation);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scenario);

        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        fragmentManager = getSupportFragmentManager();
        // The same preferences file is written in onRequestPermissionsResult when SMS permissions
        // are refused.
        settings = getSharedPreferences("Setting_Data", Context.MODE_PRIVATE);
        method = settings.getString("Method", "WIFI");
        stepList = new ArrayList<>();
        editing = false;
        typeface = Typeface.createFromAsset(getAssets(), "fonts/Persian Koodak.ttf");

        ViewGroup container = (ViewGroup) findViewById(R.id.ActScenario_Container);
        final ViewGroup mainContainer = (ViewGroup) findViewById(R.id.ActScenario_Main_Container);
        scenarioContainer = (ViewGroup) findViewById(R.id.ActScenario_Scenario_Container);
        editContainer = (ViewGroup) findViewById(R.id.ActScenario_Edit_Container);
        ViewGroup toolbarLayout = (ViewGroup) findViewById(R.id.ActScenario_Toolbar_Layout);
        final RecyclerView recyclerView = (RecyclerView) findViewById(R.id.ActScenario_List);
        final FloatingActionButton addButton = (FloatingActionButton) findViewById(R.id.ActScenario_Add_FAB);
        AppCompatButton saveButton = (AppCompatButton) findViewById(R.id.ActScenario_Save_Btn);
        AppCompatTextView header = (AppCompatTextView) toolbarLayout.findViewById(R.id.header);

        header.setTypeface(typeface);
        header.setText(getResources().getString(R.string.header_scenario));

        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        saveButton.setTypeface(typeface);

        database = new AppDatabaseHelper(this);

        // Admin items are read once by column index (0 to 3), and the same list is handed to a new
        // adapter each time the add button is pressed.
        final Cursor cursor = database.getItems();
        final ArrayList<AdminItem> adminItems = new ArrayList<>();
        for (int i = 0; i < cursor.getCount(); i++) {
            cursor.moveToPosition(i);
            adminItems.add(new AdminItem(cursor.getInt(0), cursor.getInt(1), cursor.getString(2), cursor.getString(3), -1));
        }
        cursor.close();

        // Each snackbar is built once, anchored to the root container, with its text set in the
        // app font.
        existingTitleSnackbar = Snackbar.make(container, getResources().getString(R.string.text_existingtitle_err), Snackbar.LENGTH_SHORT);
        ((TextView) existingTitleSnackbar.getView().findViewById(R.id.snackbar_text)).setTypeface(typeface);

        noTextSnackbar = Snackbar.make(container, getResources().getString(R.string.text_notext_err), Snackbar.LENGTH_SHORT);
        ((TextView) noTextSnackbar.getView().findViewById(R.id.snackbar_text)).setTypeface(typeface);

        noEntrySnackbar = Snackbar.make(container, getResources().getString(R.string.text_noentry_err), Snackbar.LENGTH_SHORT);
        ((TextView) noEntrySnackbar.getView().findViewById(R.id.snackbar_text)).setTypeface(typeface);

        ackSnackbar = Snackbar.make(container, getResources().getString(R.string.text_scenario_ack), Snackbar.LENGTH_SHORT);
        ((TextView) ackSnackbar.getView().findViewById(R.id.snackbar_text)).setTypeface(typeface);

        connectionErrorSnackbar = Snackbar.make(container, getResources().getString(R.string.text_connection_err), Snackbar.LENGTH_SHORT);
        ((TextView) connectionErrorSnackbar.getView().findViewById(R.id.snackbar_text)).setTypeface(typeface);

        methodErrorSnackbar = Snackbar.make(container, getResources().getString(R.string.text_scenariomethod_err), Snackbar.LENGTH_SHORT);
        ((TextView) methodErrorSnackbar.getView().findViewById(R.id.snackbar_text)).setTypeface(typeface);

        fadeInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
        fadeOutAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);
        // Trace of entering edit mode: add sets editing true, the main panel fades out, the FAB
        // hides at the start, the main panel goes GONE at the end, and the edit panel fades in.
        // Leaving runs the same listener with editing false, so the edit panel goes GONE and the
        // main panel fades in.
        fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if (editing) {
                    addButton.hide();
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (editing) {
                    mainContainer.setVisibility(View.GONE);
                    editContainer.startAnimation(fadeInAnimation);
                } else {
                    editContainer.setVisibility(View.GONE);
                    mainContainer.startAnimation(fadeInAnimation);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The panel is made visible as its fade-in starts, since the fade-out listener set
                // the other one to GONE; returning to the list also brings the FAB back.
                if (editing)
                    editContainer.setVisibility(View.VISIBLE);
                else {
                    mainContainer.setVisibility(View.VISIBLE);
                    addButton.show();
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        boolean phone, sms;
        phone = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
        sms = ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED;

        List<String> perm = new ArrayList<>();
        // Only SMS mode needs phone-state and SMS permissions. When one is missing, the request
        // (code 901) goes out and the list is filled in onRequestPermissionsResult instead, so
        // each row is added once.
        if (method.equals("SMS") && (!phone || !sms)) {
            if (!phone) perm.add(Manifest.permission.READ_PHONE_STATE);
            if (!sms) perm.add(Manifest.permission.SEND_SMS);
            ActivityCompat.requestPermissions(this, perm.toArray(new String[0]), 901);
        } else {
            Cursor scenarioCursor = database.getScenarios();
            for (int i = 0; i < scenarioCursor.getCount(); i++) {
                scenarioCursor.moveToPosition(i);
                addScenarioItem(scenarioCursor.getInt(0), scenarioCursor.getString(1));
            }
            scenarioCursor.close();
        }


        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Steps from an earlier, unsaved edit are cleared before the edit panel appears,
                // and a fresh adapter is set over the same admin items.
                stepList.clear();
                editing = true;
                mainContainer.startAnimation(fadeOutAnimation);
                ScenarioSectionAdapter scenarioSectionAdapter = new ScenarioSectionAdapter(ActivityScenario.this, adminItems);
                recyclerView.setAdapter(scenarioSectionAdapter);
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A scenario with no steps cannot be saved; only the snackbar shows and no dialog
                // opens.
                if (stepList.size() == 0)
                    noEntrySnackbar.show();
                else {
                    MaterialDialog.Builder alertDialogBuilder = new MaterialDialog.Builder(ActivityScenario.this)
                            .typeface("Persian Koodak.ttf", "Persian Koodak.ttf")
                            .title(R.string.alertdialog_title_scenario)
                            .titleColor(ContextCompat.getColor(ActivityScenario.this, R.color.primary))
                            .customView(R.layout.layout_dialog_scenario, true)
                            .neutralText(R.string.alertdialog_button_save)
                            .onNeutral(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    // The title comes from the dialog's custom layout; an empty
                                    // string shows the no-text snackbar and nothing is written.
                                    String title = ((MaterialEditText) dialog.findViewById(R.id.scenario_name)).getText().toString();
                                    if (title.equals(""))
                                        noTextSnackbar.show();
                                    else {
                                        // Titles must be unique. The new scenario's id is taken
                                        // from the last inserted scenario, and each step is stored
                                        // under it with its own id, code and state.
                                        if (!database.scenarioExists(title)) {
                                            database.insertScenario(title);
                                            int scenarioId = database.getLastScenarioId();
                                            ScenarioItem item;
                                            for (int i = 0; i < stepList.size(); i++) {
                                                item = stepList.get(i);
                                                database.insertScenarioItem(item.id, scenarioId, item.code, item.state);
                                            }

                                            // The new row is appended to the list without
                                            // reloading, then the flag is cleared and the edit
                                            // panel fades out toward the list.
                                            addScenarioItem(scenarioId, title);

                                            editing = false;
                                            editContainer.startAnimation(fadeOutAnimation);
                                        } else
                                            existingTitleSnackbar.show();
                                    }
                                }
                            });
                    MaterialDialog materialDialog = alertDialogBuilder.build();
                    // The text box is looked up on the built dialog before it is shown, so the app
                    // font is applied before it first appears.
                    MaterialEditText textBox = (MaterialEditText) materialDialog.findViewById(R.id.scenario_name);
                    textBox.setTypeface(typeface);
                    textBox.setAccentTypeface(typeface);

                    materialDialog.show();
                }
            }
        });

        // A scenario still running when the activity is recreated, as on rotation, reports to
        // this activity from now on, so it gets its progress dialog again.
        if (fragmentManager.findFragmentByTag("ScenarioRun") != null)
            onScenarioStart();
    }

    /**
     * Example: results [GRANTED, DENIED] leave granted false, and so does an empty array.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // A cancelled request gives no results, and counts as refused.
        boolean granted = grantResults.length > 0;
        for (int res : grantResults) {
            if (res == PackageManager.PERMISSION_DENIED) {
                granted = false;
            }
        }

        // On refusal the method falls back to the Wi-Fi string and is saved to "Method", so later
        // reads of the preference get the fallback.
        if (requestCode == 901) {
            if (!granted) {
                method = getResources().getString(R.string.text_wifi);
                settings.edit().putString("Method", method).apply();
            }

            // The scenario list that onCreate skipped is filled here whether or not the
            // permissions were granted.
            Cursor scenarioCursor = database.getScenarios();
            for (int i = 0; i < scenarioCursor.getCount(); i++) {
                scenarioCursor.moveToPosition(i);
                addScenarioItem(scenarioCursor.getInt(0), scenarioCursor.getString(1));
            }
            scenarioCursor.close();
        }
    }

}
