package ru.galbeto.messages.model;

/**
 * A key and the text shown for it.
 */
public class AlertDialogSimpleOption {

    private String key;
    private String value;

    public AlertDialogSimpleOption(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
