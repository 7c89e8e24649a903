package ru.galbeto.messages.model;

/**
 * The date divider row of a conversation.
 */
public class ConversationDate {

    private String date;

    public ConversationDate(String date) {
        this.date = date;
    }

    public String getDate() {
        return date;
    }
}
