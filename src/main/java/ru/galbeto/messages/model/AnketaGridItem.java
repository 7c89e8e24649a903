package ru.galbeto.messages.model;

/**
 * One title and body of a profile section.
 */
public class AnketaGridItem extends AlertDialogSimpleOption {

    public AnketaGridItem(String title, String body) {
        super(title, body);
    }
}
