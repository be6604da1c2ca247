package com.zenrelia.atronhms.Class;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.telephony.SmsManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrelia.atronhms.R;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.io.PrintWriter;
import java.net.Socket;
import java.util.List;

import net.colindodd.toggleimagebutton.ToggleImageButton;

/**
 * Adapter class for storing switch data to the view
 */
public class SwitchAdapter extends RecyclerView.Adapter<SwitchAdapter.SwitchViewHolder> {

    private Context context;
    private List<AdminItem> items;

    private String method;
    private String ip;
    private String port;
    private String phone;
    private boolean editing;
    private View focusedView;

    private Typeface typeface;

    /**
     * Constructor class to init the local class variables
     *
     * @param context Context
     * @param items   List of all AdminItems objects to bind into view
     */
    public SwitchAdapter(Context context, List<AdminItem> items) {
        this.context = context;
        this.items = items;
        typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Persian Koodak.ttf");

        // Connection settings are read once here, so changes saved later are not seen by this
        // adapter until it is recreated.
        SharedPreferences sp = context.getSharedPreferences("Setting_Data", Context.MODE_PRIVATE);
        method = sp.getString("Method", "WIFI");
        ip = sp.getString("IP", "192.168.16.254");
        port = sp.getString("Port", "8080");
        phone = sp.getString("Phone", "");
        editing = false;
        focusedView = null;
    }

    /**
     * Sending simply the SwitchID and Its Power State thought WiFi or SMS
     * depending on user settings, in one string
     *
     * @param command Command made of the switch code and its power state
     * @param holder  Row of the switch, set back when the command does not reach the box
     * @param item    Switch, whose state is still the one before this command
     */
    private void sendCommand(final String command, final SwitchViewHolder holder, final AdminItem item) {
        final int previous = item.state;
        // Only "WIFI" and "SMS" act; any other stored method sends nothing and fails silently.
        switch (method) {
            case "WIFI": {
                // The socket is opened off the UI thread because Android forbids network I/O on
                // the main thread; the click handler returns before the send completes or fails.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The port is kept as a string, so a non-numeric value throws here, the
                            // same as a connection failure.
                            Socket socket = new Socket(ip, Integer.valueOf(port));
                            PrintWriter printWriter = new PrintWriter(socket.getOutputStream(), true);
                            printWriter.write(command);
                            printWriter.flush();
                            printWriter.close();
                            socket.close();
                        } catch (Exception e) {
                            // The box did not get the command: the switch goes back to its state
                            // before the tap, in the database and in the row, and the user is told.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    new AppDatabaseHelper(context).updateItemState(item.id, previous);
                                    item.state = previous;
                                    holder.onButton.setChecked(previous == 1);
                                    holder.offButton.setChecked(previous == 0);
                                    Toast.makeText(context, R.string.text_send_err, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                }).start();
                break;
            }
            case "SMS": {
                // The SMS form drops the first two characters of the command and prefixes "sw", so
                // a command of "ab12" goes out as "sw12"; a shorter command is replaced whole.
                SmsManager.getDefault().sendTextMessage(phone, null, "sw" + command.substring(Math.min(2, command.length())), null, null);
                break;
            }
        }
    }

    public SwitchViewHolder createHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.layout_switch_item, parent, false);
        SwitchViewHolder holder = new SwitchViewHolder(v);
        return holder;
    }

    public void bindHolder(final SwitchViewHolder holder, int position) {
        final AdminItem item = items.get(position);
        // A new database helper is made on every bind and captured by all listeners of this row.
        final AppDatabaseHelper db = new AppDatabaseHelper(context);

        holder.title.setTypeface(typeface);
        holder.title.setText(item.title);
        // States other than 1, 0 and -1 leave both buttons as the recycled view had them.
        if (item.state == 1) {
            holder.onButton.setChecked(true);
            holder.offButton.setChecked(false);
        } else if (item.state == 0) {
            holder.onButton.setChecked(false);
            holder.offButton.setChecked(true);
        } else if (item.state == -1) {
            holder.onButton.setChecked(false);
            holder.offButton.setChecked(false);
        }

        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the focus first lets the title's focus listener save any pending rename
                // before the state change.
                if (focusedView != null) {
                    editing = false;
                    focusedView.clearFocus();
                    focusedView = null;
                }
                // A tap on the row toggles 0 and 1, and treats the unknown state -1 as off, so the
                // first tap always turns the switch on.
                if (item.state == 0) {
                    db.updateItemState(item.id, 1);
                    sendCommand(item.code + "1", holder, item);
                    holder.onButton.setChecked(true);
                    holder.offButton.setChecked(false);
                    item.state = 1;
                } else if (item.state == 1) {
                    db.updateItemState(item.id, 0);
                    sendCommand(item.code + "0", holder, item);
                    holder.onButton.setChecked(false);
                    holder.offButton.setChecked(true);
                    item.state = 0;
                } else if (item.state == -1) {
                    db.updateItemState(item.id, 1);
                    sendCommand(item.code + "1", holder, item);
                    holder.onButton.setChecked(true);
                    holder.offButton.setChecked(false);
                    item.state = 1;
                }
            }
        });
        holder.onButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pressing on while already on still lets the button flip its own checked state,
                // so the else branch toggles it back to keep it checked.
                if (item.state == 0 || item.state == -1) {
                    db.updateItemState(item.id, 1);
                    sendCommand(item.code + "1", holder, item);
                    holder.onButton.setChecked(true);
                    holder.offButton.setChecked(false);
                    item.state = 1;
                } else {
                    ToggleImageButton btn = (ToggleImageButton) v;
                    btn.toggle();
                }
            }
        });
        holder.offButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same as the on button: pressing off while already off re-toggles the button so
                // it stays checked.
                if (item.state == 1 || item.state == -1) {
                    db.updateItemState(item.id, 0);
                    sendCommand(item.code + "0", holder, item);
                    holder.onButton.setChecked(false);
                    holder.offButton.setChecked(true);
                    item.state = 0;
                } else {
                    ToggleImageButton btn = (ToggleImageButton) v;
                    btn.toggle();
                }
            }
        });

        holder.title.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    String newName = holder.title.getText().toString();
                    db.updateItemTitle(item.id, newName);
                    item.title = newName;
                    // The keyboard is hidden only when editing has ended; a focus loss while still
                    // editing leaves it open.
                    if (!editing) {
                        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                } else {
                    editing = true;
                    focusedView = v;
                }
            }
        });
        holder.title.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                editing = false;
                // focusedView is set only in the focus listener, so it is null when the title
                // never got focus or when an earlier action has already cleared it.
                if (focusedView != null) {
                    focusedView.clearFocus();
                    focusedView = null;
                }
                return true;
            }
        });
    }

    @Override
    public SwitchViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(SwitchViewHolder holder, int position) {
        bindHolder(holder, position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    class SwitchViewHolder extends RecyclerView.ViewHolder {
        View container;
        MaterialEditText title;
        ToggleImageButton onButton;
        ToggleImageButton offButton;

        SwitchViewHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.container);
            title = (MaterialEditText) itemView.findViewById(R.id.title);
            onButton = (ToggleImageButton) itemView.findViewById(R.id.on_btn);
            offButton = (ToggleImageButton) itemView.findViewById(R.id.off_btn);
        }
    }

}
