package com.zenrelia.atronhms.Class;

/**
 * One row of the Item table: a switch of a section, with its device code and last known state.
 */
public class AdminItem {

    public int id;
    public int section;
    public String title;
    public String code;
    public int state;

    /**
     * Items added on the admin screen are created with state -1.
     */
    public AdminItem(int id, int section, String title, String code, int state) {
        this.id = id;
        this.section = section;
        this.title = title;
        this.code = code;
        this.state = state;
    }
}
