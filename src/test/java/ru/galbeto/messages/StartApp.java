package ru.galbeto.messages;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

/**
 * The start: the server stand-in and the app (AppController, MainActivity) under Robolectric as its
 * host, pointed at that server; prints what the first screen shows. Run by the README's command only
 * (its name is outside the test patterns).
 */
public class StartApp extends AppTest {

    @Test
    public void start() {
        System.out.println("Server stand-in at " + server().baseUrl());
        MainActivity activity = start(null);
        System.out.println("First screen: " + screen(activity).getClass().getSimpleName());
        print(screen(activity).getView());
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
