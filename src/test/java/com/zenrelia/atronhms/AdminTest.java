/*
 * Drives the admin screen through Robolectric as a user would. Items are added through the
 * floating button's dialog and then checked in the list, in the database, and on the section and
 * scenario screens. Empty entries must be refused with the entry error snackbar, and tapping a row
 * must allow editing or deleting the item. The helpers open a dialog, fill it, press a button and
 * idle the main looper so that posted work finishes before the assertions run.
 */
package com.zenrelia.atronhms;

import static com.zenrelia.atronhms.TestSupport.snackbars;
import static com.zenrelia.atronhms.TestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.andexert.library.RippleView;
import com.zenrelia.atronhms.Class.AppDatabaseHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AdminTest {

    /**
     * A second helper on the same application context, used to check what the screen actually
     * stored.
     */
    private final AppDatabaseHelper database = new AppDatabaseHelper(RuntimeEnvironment.getApplication());
    private ActivityAdmin admin;
    private RecyclerView list;

    @Before
    public void open() {
        // The splash screen is set up before the admin screen, which reads its sections in
        // onCreate; the spinner check in add expects seven of them.
        Robolectric.buildActivity(ActivitySplash.class).setup();
        admin = Robolectric.buildActivity(ActivityAdmin.class).setup().get();
        list = admin.findViewById(R.id.ActAdmin_List);
    }

    /**
     * Opens the add dialog, selects a spinner position rather than a section id, types both fields
     * and presses the positive button.
     */
    private void add(int sectionPosition, String title, String code) {
        admin.findViewById(R.id.ActAdmin_Add_FAB).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        Spinner sections = (Spinner) dialog.findViewById(R.id.item_section);
        assertEquals(7, sections.getCount());
        sections.setSelection(sectionPosition);
        ((EditText) dialog.findViewById(R.id.edit_name)).setText(title);
        ((EditText) dialog.findViewById(R.id.edit_code)).setText(code);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        // Runs pending main-thread work so that the list and the snackbar reflect the press before
        // the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Joins the row's title text and code text with one space. The assertions expect the code view
     * to show the code in parentheses, as in "Gate light (L71)".
     */
    private String row(int position) {
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return ((TextView) holder.itemView.findViewById(R.id.title)).getText() + " "
                + ((TextView) holder.itemView.findViewById(R.id.code)).getText();
    }

    /**
     * Returns a cursor's row count and closes it, so no cursor stays open between checks.
     */
    private int count(Cursor cursor) {
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    @Test
    public void addsItemsToChosenRoomsAndRefusesAnEmptyTitle() {
        add(3, "Chandelier", "L41");
        add(6, "Gate light", "L71");
        // Two adds give two rows, and the second one is at position 1 because new rows go to the
        // end.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Gate light (L71)", row(1));
        // Spinner position 3 must store section id 4, and position 6 section 7, with the code in
        // column 3 and the starting state -1 in column 4.
        assertEquals(1, count(database.getItemsBySection(4)));
        Cursor garage = database.getItemsBySection(7);
        assertEquals("L71", garage.getString(3));
        assertEquals(-1, garage.getInt(4));
        garage.close();

        // The added items must appear on other screens too: section 4 lists its one item, and
        // pressing the scenario screen's add button offers both items.
        Intent room = new Intent(admin, ActivitySection.class).putExtra("Section_ID", 4);
        RecyclerView roomList = Robolectric.buildActivity(ActivitySection.class, room).setup().get().findViewById(R.id.ActSection_List);
        assertEquals(1, roomList.getAdapter().getItemCount());
        ActivityScenario scenario = Robolectric.buildActivity(ActivityScenario.class).setup().get();
        scenario.findViewById(R.id.ActScenario_Add_FAB).performClick();
        assertEquals(2, ((RecyclerView) scenario.findViewById(R.id.ActScenario_List)).getAdapter().getItemCount());

        // An empty title at position 0 must add nothing. The list and the database both still hold
        // two items, and the entry error snackbar has been shown.
        add(0, "", "L11");
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(2, count(database.getItems()));
        assertTrue(snackbars(admin).contains(admin.getString(R.string.text_entry_err)));
    }

    /**
     * Taps the row's RippleView and returns the dialog that the tap opens.
     */
    private MaterialDialog openRow(int position) {
        tap((RippleView) list.findViewHolderForAdapterPosition(position).itemView);
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void tappingARowEditsOrDeletesTheItem() {
        add(0, "Lamp", "L11");
        add(1, "Desk", "L21");

        // The edit dialog opens prefilled with the row's title. Its positive button saves the new
        // title and code to the row and to section 1 in the database.
        MaterialDialog edit = openRow(0);
        assertEquals("Lamp", ((EditText) edit.findViewById(R.id.edit_name)).getText().toString());
        ((EditText) edit.findViewById(R.id.edit_name)).setText("Ceiling");
        ((EditText) edit.findViewById(R.id.edit_code)).setText("L12");
        edit.getActionButton(DialogAction.POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Ceiling (L12)", row(0));
        Cursor parent = database.getItemsBySection(1);
        assertEquals("Ceiling", parent.getString(2));
        assertEquals("L12", parent.getString(3));
        parent.close();

        // The negative button of the second row's dialog deletes that item: one row remains and
        // section 2 holds no items.
        openRow(1).getActionButton(DialogAction.NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(0, count(database.getItemsBySection(2)));
    }
}
