package com.weltenix.aurapainter;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.weltenix.aurapainter.yeelight.YeelightHelper;

/**
 * One aura color over the whole screen with its title and description. Opened from the colors
 * list with the int extra "ColorID", the row's index into aura_colors.
 */
public class ColorsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_colors);

        int id = getIntent().getIntExtra("ColorID", 0);
        int color = Color.parseColor(getResources().getStringArray(R.array.aura_colors)[id]);
        findViewById(R.id.container).setBackgroundColor(color);

        TextView title = findViewById(R.id.title);
        title.setText(getResources().getStringArray(R.array.aura_colors_titles)[id]);
        TextView description = findViewById(R.id.description);
        description.setText(getResources().getStringArray(R.array.aura_colors_desc)[id]);

        SharedPreferences pr = PreferenceManager.getDefaultSharedPreferences(this);
        // As in the colors list, descriptions show only once the app is unlocked.
        if (!pr.getBoolean("is_unlocked", false)) {
            description.setVisibility(View.GONE);
        }

        // setLightsColor itself returns early when lights are disabled or none are saved.
        if (pr.getBoolean(YeelightHelper.PREF_KEY_AUTOMATIC, false)) {
            YeelightHelper.setLightsColor(this, color);
        }
    }
}
