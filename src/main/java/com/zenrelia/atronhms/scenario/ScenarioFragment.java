package com.zenrelia.atronhms.scenario;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.telephony.SmsManager;

import com.zenrelia.atronhms.Class.AppDatabaseHelper;

import java.io.PrintWriter;
import java.net.Socket;

/**
 * Fragment to store the scenario functions
 */
public class ScenarioFragment extends Fragment {

    private ScenarioCallback listener;   // Event Listener

    // Scenario Variables
    private int scenarioId;
    private String method;
    private String ip;
    private String port;
    private String phone;

    public ScenarioFragment() {
    }

    /**
     * Creating the ScenarioFragment from this method
     *
     * @param scenarioId Scenario ID
     * @return  ScenarioFragment
     */
    public static ScenarioFragment newInstance(int scenarioId) {
        ScenarioFragment fragment = new ScenarioFragment();
        Bundle args = new Bundle();
        args.putInt("Scenario_ID", scenarioId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The hosting context has to implement ScenarioCallback, or this cast throws.
        listener = (ScenarioCallback) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initializing app settings
        SharedPreferences sp = getContext().getSharedPreferences("Setting_Data", Context.MODE_PRIVATE);

        // The scenario id must be passed through newInstance; without that argument bundle this
        // throws.
        scenarioId = getArguments().getInt("Scenario_ID");
        method = sp.getString("Method", "WIFI");
        ip = sp.getString("IP", "192.168.16.254");
        port = sp.getString("Port", "8080");
        phone = sp.getString("Phone", "");

        setRetainInstance(true);
        new ScenarioTask().execute();
    }

    /**
     * Scenario framework to run scenario commands and update switch status
     */
    private class ScenarioTask extends AsyncTask<Void, Integer, Void> {

        @Override
        protected void onPreExecute() {
            if (listener != null)
                listener.onScenarioStart();
        }

        @Override
        protected Void doInBackground(Void... params) {
            AppDatabaseHelper database = new AppDatabaseHelper(getContext());
            Cursor scenario = database.getScenarioItems(scenarioId);

            int lastPercent = 1;
            for (int i = 0; i < scenario.getCount(); i++) {
                scenario.moveToPosition(i);
                try {
                    // Commands are spaced 700 ms apart, so a scenario of 10 rows takes at least 7
                    // seconds.
                    Thread.sleep(700);
                    // Column 0 decides the row kind: a positive id sends the code from column 2
                    // joined with the state from column 3 for that one switch; -1 and -2 send the
                    // stored command and mark every switch on or off.
                    if (scenario.getInt(0) > 0) {
                        // Single-switch rows always go over Wi-Fi, even when SMS is the chosen
                        // method; only the all-on and all-off commands follow the setting.
                        sendOverWifi(scenario.getString(2) + scenario.getInt(3));
                        database.updateItemState(scenario.getInt(0), scenario.getInt(3));
                    } else if (scenario.getInt(0) == -1) {
                        // Turn every switch on
                        sendCommand(scenario.getString(2));
                        Cursor items = database.getItems();
                        for (int j = 0; j < items.getCount(); j++) {
                            items.moveToPosition(j);
                            database.updateItemState(items.getInt(0), 1);
                        }
                        items.close();
                    } else if (scenario.getInt(0) == -2) {
                        // Turn every switch off
                        sendCommand(scenario.getString(2));
                        Cursor items = database.getItems();
                        for (int j = 0; j < items.getCount(); j++) {
                            items.moveToPosition(j);
                            database.updateItemState(items.getInt(0), 0);
                        }
                        items.close();
                    }
                } catch (Exception e) {
                }
                // Progress is based on i before the row counts as done, so with 4 rows it reaches
                // 0, 25, 50, 75 and never publishes 100; every whole percent passed is sent once,
                // in order.
                double per = ((double) i / scenario.getCount()) * 100;
                while (per >= lastPercent) {
                    lastPercent++;
                    publishProgress(lastPercent - 1);
                }
            }
            scenario.close();
            database.close();

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            if (listener != null)
                listener.onProgress(values[0]);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (listener != null)
                listener.onFinish();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the listener on detach lets the task keep running while its callbacks, guarded
        // by null checks, become no-ops.
        listener = null;
    }

    /**
     * Sending simply the SwitchID and Its Power State thought WiFi or SMS
     * depending on user settings, in one string
     *
     * @param commandString Command string
     */
    private void sendCommand(String commandString) {
        switch (method) {
            case "WIFI": {
                sendOverWifi(commandString);
                break;
            }
            case "SMS": {
                SmsManager.getDefault().sendTextMessage(phone, null, commandString, null, null);
                break;
            }
        }
    }

    /**
     * Sending simply the SwitchID and Its Power State thought WiFi
     * depending on user settings, in one string
     *
     * @param commandString Command string
     */
    private void sendOverWifi(String commandString) {
        try {
            // This runs on the task's background thread; a failure to connect or a bad port is
            // passed on, so the row that sent it is not recorded as done.
            Socket socket = new Socket(ip, Integer.valueOf(port));
            PrintWriter printWriter = new PrintWriter(socket.getOutputStream(), true);
            printWriter.write(commandString);
            printWriter.flush();
            printWriter.close();
            socket.close();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Interface methods for the callback client
     */
    public interface ScenarioCallback {
        public void onScenarioStart();      // Method called when scenario starts

        public void onProgress(int progress);       // Method for updating progress

        public void onFinish();     // Method for callback when scenario finishes
    }

}
