/*
 * Two click events, each carrying a row position: row or action.
 */
package ru.galbeto.messages.interfaces;

public interface LoginMultiClickListener {
    void onRowClicked(int position);

    void onActionClicked(int position);
}
