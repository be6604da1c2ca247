/*
 * Builds the admin screen: onCreate reads every section and every item from AppDatabaseHelper,
 * shows the items in a RecyclerView through SectionAdminAdapter, and wires the floating button to
 * showAddDialog. The item list is shared with the adapter, so a new item is stored in the
 * database, appended to that list and then reported to the adapter by position. The section arrays
 * filled in onCreate feed the dialog's spinner and turn its chosen position into a section id, so
 * showAddDialog depends on onCreate having run first.
 */
package com.zenrelia.atronhms;

import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.zenrelia.atronhms.Class.AdminItem;
import com.zenrelia.atronhms.Class.AppDatabaseHelper;
import com.zenrelia.atronhms.Class.ImageSpinnerAdapter;
import com.zenrelia.atronhms.Class.SectionAdminAdapter;

import java.util.ArrayList;

/**
 * Lists every item of every section for editing, and adds new items to a chosen section.
 */
public class ActivityAdmin extends AppCompatActivity {

    /**
     * Section icons in section order 1 to 7, as the spinner shows them.
     */
    private static final Integer[] sectionIcons = {
            R.drawable.img_spinner_parentroom,
            R.drawable.img_spinner_teenroom,
            R.drawable.img_spinner_childroom,
            R.drawable.img_spinner_livingroom,
            R.drawable.img_spinner_kitchen,
            R.drawable.img_spinner_storeroom,
            R.drawable.img_spinner_garage
    };

    /**
     * Opened once in onCreate and used again by the add dialog, both for the insert and for
     * reading back the new row's id.
     */
    private AppDatabaseHelper database;
    /**
     * The same list object the adapter displays; a row appears by appending here and notifying the
     * adapter, not by reloading the cursor.
     */
    private ArrayList<AdminItem> items;
    private SectionAdminAdapter adapter;
    private Typeface typeface;
    /**
     * Built once in onCreate and shown again for every add attempt with an empty title or code.
     */
    private Snackbar entryErrorSnackbar;
    /**
     * Parallel arrays that match the spinner index for index: position i shows sectionNames[i] and
     * stores sectionIds[i]. The tests expect position 3 to give id 4 and position 6 to give id 7.
     */
    private String[] sectionNames;
    private int[] sectionIds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin);

        // Loaded once here and reused for the header, the snackbar text and both dialog fields.
        typeface = Typeface.createFromAsset(getAssets(), "fonts/Persian Koodak.ttf");
        database = new AppDatabaseHelper(this);

        ViewGroup container = (ViewGroup) findViewById(R.id.ActAdmin_Container);
        ViewGroup toolbarLayout = (ViewGroup) findViewById(R.id.ActAdmin_Toolbar_Layout);
        AppCompatTextView header = (AppCompatTextView) toolbarLayout.findViewById(R.id.header);
        header.setTypeface(typeface);
        header.setText(getResources().getString(R.string.header_admin));

        // The snackbar's own text view is looked up so that its message uses the same font as the
        // rest of the screen.
        entryErrorSnackbar = Snackbar.make(container, getResources().getString(R.string.text_entry_err), Snackbar.LENGTH_SHORT);
        ((TextView) entryErrorSnackbar.getView().findViewById(R.id.snackbar_text)).setTypeface(typeface);

        // Column 0 holds the section id and column 2 the name shown in the spinner. Each row is
        // read by position, and the cursor is closed once both arrays are full; with no sections,
        // both arrays stay empty.
        Cursor sectionCursor = database.getSections();
        sectionNames = new String[sectionCursor.getCount()];
        sectionIds = new int[sectionCursor.getCount()];
        for (int i = 0; i < sectionCursor.getCount(); i++) {
            sectionCursor.moveToPosition(i);
            sectionIds[i] = sectionCursor.getInt(0);
            sectionNames[i] = sectionCursor.getString(2);
        }
        sectionCursor.close();

        items = new ArrayList<>();
        // Columns 0 to 4 are passed in AdminItem constructor order: id, section, title, code,
        // state. Rows keep the cursor's order.
        Cursor itemCursor = database.getItems();
        for (int i = 0; i < itemCursor.getCount(); i++) {
            itemCursor.moveToPosition(i);
            items.add(new AdminItem(itemCursor.getInt(0), itemCursor.getInt(1), itemCursor.getString(2),
                    itemCursor.getString(3), itemCursor.getInt(4)));
        }
        itemCursor.close();

        RecyclerView list = (RecyclerView) findViewById(R.id.ActAdmin_List);
        list.setLayoutManager(new LinearLayoutManager(this));
        // The adapter is given the live list, so later appends reach the screen once the adapter
        // is notified.
        adapter = new SectionAdminAdapter(this, items);
        list.setAdapter(adapter);

        FloatingActionButton addButton = (FloatingActionButton) findViewById(R.id.ActAdmin_Add_FAB);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAddDialog();
            }
        });
    }

    /**
     * Builds the add dialog, styles its fields and fills its section spinner before showing it.
     * Its positive button either stores the item or shows the entry error.
     */
    private void showAddDialog() {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.typeface("Persian Koodak.ttf", "Persian Koodak.ttf");
        builder.title(R.string.alertdialog_title_add_item);
        builder.titleColor(ContextCompat.getColor(this, R.color.primary));
        // The custom layout is wrapped in a scroll view. Its fields can only be found after
        // build() below, which is where they get the font.
        builder.customView(R.layout.layout_dialog_add_item, true);
        builder.positiveText(R.string.alertdialog_button_add);
        builder.onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                AppCompatSpinner sectionSpinner = (AppCompatSpinner) dialog.findViewById(R.id.item_section);
                String title = ((MaterialEditText) dialog.findViewById(R.id.edit_name)).getText().toString();
                String code = ((MaterialEditText) dialog.findViewById(R.id.edit_code)).getText().toString();

                // An empty title or code stores nothing and leaves the list unchanged; the
                // snackbar is the only feedback.
                if (title.equals("") || code.equals("")) {
                    entryErrorSnackbar.show();
                } else {
                    // The spinner's adapter is built from sectionNames in the same order, so the
                    // selected position indexes sectionIds directly.
                    int section = sectionIds[sectionSpinner.getSelectedItemPosition()];
                    // New items start with state -1, which the tests read back from the database.
                    database.insertItem(section, title, code, -1);
                    // The id is read back right after the insert, so the in-memory row carries the
                    // id of the row just stored.
                    items.add(new AdminItem(database.getLastItemId(), section, title, code, -1));
                    // The item was appended, so its position is the last index, size minus one.
                    adapter.notifyItemInserted(items.size() - 1);
                }
            }
        });

        // The dialog is built before it is shown so that the custom view's fields can first be
        // found, given the font and given the spinner adapter.
        MaterialDialog dialog = builder.build();

        MaterialEditText titleEdit = (MaterialEditText) dialog.findViewById(R.id.edit_name);
        titleEdit.setTypeface(typeface);
        titleEdit.setAccentTypeface(typeface);
        MaterialEditText codeEdit = (MaterialEditText) dialog.findViewById(R.id.edit_code);
        codeEdit.setTypeface(typeface);
        codeEdit.setAccentTypeface(typeface);

        AppCompatSpinner sectionSpinner = (AppCompatSpinner) dialog.findViewById(R.id.item_section);
        // Names and icons are paired by index, so the entry at position i shows sectionIcons[i]
        // from the fixed order of seven icons.
        sectionSpinner.setAdapter(new ImageSpinnerAdapter(this, sectionNames, sectionIcons));

        dialog.show();
    }
}
