package com.zenrelia.atronhms.Class;

/**
 * One step of a scenario: the item it switches, that item's code and the state to send.
 */
public class ScenarioItem {

    public int id;
    public String code;
    public int state;

    public ScenarioItem(int id, String code, int state) {
        this.id = id;
        this.code = code;
        this.state = state;
    }
}
