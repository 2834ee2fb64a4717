package com.weltenix.aurapainter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void chooseColorOpensTheColorsList() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.findViewById(R.id.choose_color).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ColorsListActivity.class.getName(), next.getComponent().getClassName());
    }
}
