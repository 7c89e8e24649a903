package ru.galbeto.messages;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {

    @Test
    public void startShowsEntryScreen() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        MainActivity activity = controller.get();
        assertNotNull(activity.getSupportFragmentManager().findFragmentById(R.id.frame_container));
        System.out.println(activity.getSupportFragmentManager().findFragmentById(R.id.frame_container));
    }
}
