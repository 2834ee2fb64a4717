package com.weltenix.aurapainter;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ColorsActivityTest {

    private static Activity open(int colorId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ColorsActivity.class);
        return Robolectric.buildActivity(ColorsActivity.class, intent.putExtra("ColorID", colorId)).setup().get();
    }

    @Test
    public void showsTheColorWithItsTitleAndItsDescriptionOnlyOnceUnlocked() {
        Activity locked = open(4);
        assertEquals(Color.parseColor("#1976D2"),
                ((ColorDrawable) locked.findViewById(R.id.container).getBackground()).getColor());
        assertEquals("Blue", ((TextView) locked.findViewById(R.id.title)).getText().toString());
        assertEquals(View.GONE, locked.findViewById(R.id.description).getVisibility());

        PreferenceManager.getDefaultSharedPreferences(locked).edit().putBoolean("is_unlocked", true).commit();
        TextView description = open(4).findViewById(R.id.description);
        assertEquals(View.VISIBLE, description.getVisibility());
        assertEquals(RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.aura_colors_desc)[4],
                description.getText().toString());
    }
}
