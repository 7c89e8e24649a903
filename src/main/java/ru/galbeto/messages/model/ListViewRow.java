package ru.galbeto.messages.model;

/**
 * A row of the conversation list: its type and its index in the list of that type.
 */
public class ListViewRow {

    private int index;
    private int type;

    public ListViewRow(int index, int type) {
        this.index = index;
        this.type = type;
    }

    public int getIndex() {
        return index;
    }

    public int getType() {
        return type;
    }
}
