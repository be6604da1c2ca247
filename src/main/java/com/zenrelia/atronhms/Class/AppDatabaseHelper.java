/*
 * Keeps the app's local SQLite store: items grouped by numbered sections, scenarios with one step
 * row per item, and remotes with one code row per button. SQLiteOpenHelper runs onCreate to build
 * the tables the first time the database file is opened. Each data method opens the database
 * through getReadableDatabase or getWritableDatabase and runs one query, insert, update or delete.
 * Getters that return a Cursor leave it on its first row, and the caller must close it. The
 * boolean getters and the single-value getters close their own cursors. The getLast...Id methods
 * read back the highest ID in a table, so the key SQLite gave a row just inserted can be fetched
 * right after the insert.
 */
package com.zenrelia.atronhms.Class;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class AppDatabaseHelper extends SQLiteOpenHelper {

    public AppDatabaseHelper(Context context) {
        // The file name and schema version 1 are fixed here. onUpgrade has an empty body, so
        // raising the version alters no tables.
        super(context, "InAppDatabase", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {

        // Item, Scenario and Remote declare ID INTEGER PRIMARY KEY, so SQLite fills in ID itself
        // when an insert leaves it out, as insertItem, insertScenario and insertRemote do.
        database.execSQL("CREATE TABLE Item (ID INTEGER PRIMARY KEY, Section INTEGER, Title TEXT, Code TEXT, State INTEGER);");
        // Section has no primary key. Inserting the same ID twice stores two rows, and getSection
        // returns a cursor over both.
        database.execSQL("CREATE TABLE Section (ID INTEGER, Title TEXT, Name TEXT);");
        database.execSQL("CREATE TABLE Scenario (ID INTEGER PRIMARY KEY, Title TEXT);");
        // S_Item has no key of its own: ID carries an Item ID and Scenario_ID the owning scenario,
        // so one item can appear in many scenarios.
        database.execSQL("CREATE TABLE S_Item (ID INTEGER, Scenario_ID INTEGER, Code TEXT, State INTEGER);");
        database.execSQL("CREATE TABLE Remote (ID INTEGER PRIMARY KEY, Title TEXT, Image_Code INTEGER);");
        // R_Item ties a Remote ID and a button code to a stored code string. The schema allows
        // duplicate pairs, and remoteItemExists lets a caller check a pair before inserting it.
        database.execSQL("CREATE TABLE R_Item (Remote_ID INTEGER, Button_Code INTEGER, IR_Code TEXT);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    }

    /**
     * Reports whether any R_Item row matches both the remote and the button. A query that throws
     * is reported as false instead of being passed on.
     */
    public boolean remoteItemExists(int remote_id, int button_code) {

        String whereClause = "Remote_ID = " + remote_id + " AND Button_Code = " + button_code;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor;

        try {
            cursor = db.query("R_Item", null, whereClause, null, null, null, null);
        } catch (Exception e) {
            return false;
        }

        // Only the row count matters, so the cursor is closed on both branches before returning.
        if (cursor.getCount() == 0) {
            cursor.close();
            return false;
        } else {
            cursor.close();
            return true;
        }
    }

    /**
     * The returned cursor is already on its first row, and the caller owns and must close it. When
     * no row matches, moveToFirst returns false and the cursor is empty.
     */
    public Cursor getSection(int id) {
        String whereClause = "ID = " + id;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query("Section", null, whereClause, null, null, null, null);
        cursor.moveToFirst();
        return cursor;
    }

    public Cursor getSections() {
        SQLiteDatabase db = this.getReadableDatabase();
        // Sorting by ID returns sections in the order of their numeric IDs.
        Cursor cursor = db.query("Section", null, null, null, null, null, "ID");
        cursor.moveToFirst();
        return cursor;
    }

    /**
     * True when at least one Item has its Section column equal to sectionID. It counts and closes
     * the cursor the same way remoteItemExists does.
     */
    public boolean sectionHasItems(int sectionID) {

        String whereClause = "Section = " + sectionID;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor;

        try {
            cursor = db.query("Item", null, whereClause, null, null, null, null);
        } catch (Exception e) {
            return false;
        }

        if (cursor.getCount() == 0) {
            cursor.close();
            return false;
        } else {
            cursor.close();
            return true;
        }
    }

    /**
     * True when the Item table holds any row at all.
     */
    public boolean hasItems() {

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor;

        try {
            cursor = db.query("Item", null, null, null, null, null, null);
        } catch (Exception e) {
            return false;
        }

        if (cursor.getCount() == 0) {
            cursor.close();
            return false;
        } else {
            cursor.close();
            return true;
        }
    }

    /**
     * Reads column 2 of the first matching R_Item row, which in the table layout is IR_Code. The
     * pair must exist, for example as checked with remoteItemExists, because getString on an empty
     * cursor throws.
     */
    public String getIrCode(int remote_id, int button_code) {
        String whereClause = "Remote_ID = " + remote_id + " AND Button_Code = " + button_code;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query("R_Item", null, whereClause, null, null, null, null);
        cursor.moveToFirst();
        String code = cursor.getString(2);
        cursor.close();
        return code;
    }

    /**
     * The title is passed as a bound ? argument, so it matches exactly and quotes in it need no
     * escaping.
     */
    public boolean scenarioExists(String title) {

        String whereClause = "Title = ?";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor;

        try {
            cursor = db.query("Scenario", null, whereClause, new String[]{title}, null, null, null);
        } catch (Exception e) {
            return false;
        }

        if (cursor.getCount() == 0) {
            cursor.close();
            return false;
        } else {
            cursor.close();
            return true;
        }
    }

    /**
     * The caller's ID is stored as given, since Section has no key that SQLite assigns.
     */
    public void insertSection(int ID, String Title, String Name) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("ID", ID);
        values.put("Title", Title);
        values.put("Name", Name);
        db.insert("Section", null, values);
    }

    /**
     * Removes every R_Item row for this remote and button pair, duplicates included.
     */
    public void deleteRemoteItem(int remote_id, int button_code) {
        String whereClause = "Remote_ID = " + remote_id + " AND Button_Code = " + button_code;
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("R_Item", whereClause, null);
    }

    /**
     * The cursor over the section's items is left on its first row, and the caller must close it.
     */
    public Cursor getItemsBySection(int sectionID) {
        String whereClause = "Section = " + sectionID;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query("Item", null, whereClause, null, null, null, null);
        cursor.moveToFirst();
        return cursor;
    }

    /**
     * Selects the row whose ID equals the table maximum and returns its column 0, which is ID.
     * With IDs 1, 2 and 5 present, it returns 5. Called right after insertItem, it gives the key
     * SQLite just assigned. The table must hold a row, or getInt on the empty cursor throws.
     */
    public int getLastItemId() {
        String whereClause = "ID = (SELECT MAX(ID) FROM Item)";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query("Item", null, whereClause, null, null, null, null);
        cursor.moveToFirst();
        int ID = cursor.getInt(0);
        cursor.close();
        return ID;
    }

    /**
     * ID is left out so SQLite assigns it, and getLastItemId can read it back.
     */
    public void insertItem(int Section, String Title, String Code, int State) {

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("Section", Section);
        values.put("Title", Title);
        values.put("Code", Code);
        values.put("State", State);

        db.insert("Item", null, values);
    }

    /**
     * Changes only Title and Code for this ID, leaving Section and State unchanged. An ID with no
     * row updates nothing.
     */
    public void updateItemTitleAndCode(int ID, String Title, String Code) {

        String whereClause = "ID = " + ID;
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("Title", Title);
        values.put("Code", Code);

        db.update("Item", values, whereClause, null);
    }

    public void updateItemTitle(int ID, String Title) {

        String whereClause = "ID = " + ID;
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("Title", Title);

        db.update("Item", values, whereClause, null);
    }

    /**
     * item_id goes into S_Item.ID, which ties the step to an Item row. Within one scenario, its
     * steps are told apart only by this ID.
     */
    public void insertScenarioItem(int item_id, int scenario_id, String code, int state) {

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("ID", item_id);
        values.put("Scenario_ID", scenario_id);
        values.put("Code", code);
        values.put("State", state);

        db.insert("S_Item", null, values);
    }

    public void insertRemoteItem(int remote_id, int button_code, String code) {

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("Remote_ID", remote_id);
        values.put("Button_Code", button_code);
        values.put("IR_Code", code);

        db.insert("R_Item", null, values);
    }

    /**
     * Writes only State. An ID with no row updates nothing.
     */
    public void updateItemState(int ID, int State) {

        String whereClause = "ID = " + ID;
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("State", State);

        db.update("Item", values, whereClause, null);
    }

    /**
     * Deletes only the Item row. S_Item rows that carry the same ID stay in their table.
     */
    public void deleteItem(int ID) {
        String whereClause = "ID = " + ID;
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("Item", whereClause, null);
    }

    public Cursor getItems() {
        SQLiteDatabase db = this.getReadableDatabase();
        // Sorting by Section keeps the items of one section together in the result.
        Cursor cursor = db.query("Item", null, null, null, null, null, "Section");
        cursor.moveToFirst();
        return cursor;
    }

    public Cursor getScenarios() {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query("Scenario", null, null, null, null, null, "ID");
        cursor.moveToFirst();
        return cursor;
    }

    /**
     * Deletes the Scenario row only. Its S_Item steps are removed by deleteScenarioItems, which is
     * a separate call.
     */
    public void deleteScenario(int ID) {
        String whereClause = "ID = " + ID;
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("Scenario", whereClause, null);
    }

    /**
     * Works the same way as getLastItemId, on Scenario. With no scenario stored, getInt on the
     * empty cursor throws.
     */
    public int getLastScenarioId() {
        String whereClause = "ID = (SELECT MAX(ID) FROM Scenario)";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query("Scenario", null, whereClause, null, null, null, null);
        cursor.moveToFirst();
        int ID = cursor.getInt(0);
        cursor.close();
        return ID;
    }

    /**
     * The cursor over this scenario's steps is left on its first row. No ORDER BY is given, so the
     * row order is not set.
     */
    public Cursor getScenarioItems(int scenarioId) {
        String whereClause = "Scenario_ID = " + scenarioId;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query("S_Item", null, whereClause, null, null, null, null);
        cursor.moveToFirst();
        return cursor;
    }

    public void insertScenario(String Title) {

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("Title", Title);

        db.insert("Scenario", null, values);
    }

    public Cursor getRemotes() {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query("Remote", null, null, null, null, null, "ID");
        cursor.moveToFirst();
        return cursor;
    }

    public void deleteScenarioItems(int scenarioId) {
        String whereClause = "Scenario_ID = " + scenarioId;
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("S_Item", whereClause, null);
    }

    /**
     * Works the same way as getLastItemId, on Remote. It reads back the ID SQLite gave the remote
     * last inserted by insertRemote.
     */
    public int getLastRemoteId() {

        String whereClause = "ID = (SELECT MAX(ID) FROM Remote)";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query("Remote", null, whereClause, null, null, null, null);
        cursor.moveToFirst();
        int ID = cursor.getInt(0);
        cursor.close();

        return ID;
    }

    public void insertRemote(String Title, int ImageCode) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("Title", Title);
        values.put("Image_Code", ImageCode);
        db.insert("Remote", null, values);
    }

    /**
     * Returns column 1, Title, of the matching Remote row. The ID must exist, or getString fails
     * on the empty cursor.
     */
    public String getRemoteTitle(int remoteId) {
        String whereClause = "ID = " + remoteId;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query("Remote", null, whereClause, null, null, null, null);
        cursor.moveToFirst();
        String title = cursor.getString(1);
        cursor.close();
        return title;
    }

    /**
     * Removes only the Remote row. Its R_Item rows are cleared by deleteRemoteItems.
     */
    public void deleteRemote(int remoteId) {
        String whereClause = "ID = " + remoteId;
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("Remote", whereClause, null);
    }

    public void deleteRemoteItems(int remoteId) {
        String whereClause = "Remote_ID = " + remoteId;
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("R_Item", whereClause, null);
    }
}
