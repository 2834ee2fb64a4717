/*
 * Start screen that fades its content in over 2.5 seconds and offers a button into the color list.
 * It also has the same options menu as the color list, leading to smart bulb setup and settings.
 */
package com.weltenix.aurapainter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;

import com.weltenix.aurapainter.yeelight.YeelightActivity;

public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView, or Android throws an
        // AndroidRuntimeException.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        findViewById(R.id.choose_color).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(MainActivity.this, ColorsListActivity.class);
                startActivity(i);
                // This slide matches the reverse slide the color list plays when Back finishes it.
                overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
            }
        });

        // Alpha runs from 0 to 1 on a decelerating curve, so the fade starts quickly and slows
        // toward full opacity.
        Animation a = new AlphaAnimation(0, 1);
        a.setInterpolator(new DecelerateInterpolator());
        a.setDuration(2500);
        findViewById(R.id.container).startAnimation(a);



    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == R.id.action_smart_bulbs) {
            startActivity(new Intent(this, YeelightActivity.class));
        }
        if (item.getItemId() == R.id.action_settings) {
            // Uses the same request code 1233 as ColorsListActivity.
            startActivityForResult(new Intent(this, SettingsActivity.class), 1233);
        }

        return super.onOptionsItemSelected(item);
    }
}
