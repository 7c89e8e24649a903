/*
 * One method with no arguments or result, named showAlertDialog.
 */
package ru.galbeto.messages.interfaces;

public interface ShowAlertDialog {
    void showAlertDialog();
}
