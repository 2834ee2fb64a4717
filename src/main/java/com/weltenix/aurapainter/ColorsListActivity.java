/*
 * Shows the list of aura colors and routes each tap. In picker mode, started with the PICK_COLOR
 * action, a tap returns the chosen color string to the caller; otherwise a tap opens
 * ColorsActivity for that position and a long tap sends the color to saved smart bulbs. Color
 * descriptions stay hidden until the unlock dialog accepts a passphrase, which is recorded under
 * the is_unlocked preference. While the screen is resumed and bulbs are enabled, it keeps
 * LightDiscoveryService running so that the bulb list it fills is current when a long tap arrives.
 */
package com.weltenix.aurapainter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.weltenix.aurapainter.yeelight.LightDiscoveryService;
import com.weltenix.aurapainter.yeelight.YeelightActivity;
import com.weltenix.aurapainter.yeelight.YeelightHelper;

public class ColorsListActivity extends AppCompatActivity {

    private ListView mColorList;
    private ColorsListAdapter mColorAdapter;
    private Button mUnlockButton;
    /**
     * Read when a row is tapped, not when the listener is built, so setting it at the end of
     * onCreate still takes effect for every click.
     */
    private Boolean mIsPicker = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_colors_list);
        setTitle(R.string.title_activity_colors_list);

        mColorList = findViewById(R.id.listView);
        mUnlockButton = findViewById(R.id.unlock);

        mColorAdapter = new ColorsListAdapter(this);
        mColorAdapter.setListener(new ColorsListAdapter.onColorClickedListener() {
            @Override
            public void onColorClicked(String name, String description, int color, int id) {
                if (mIsPicker) {
                    Intent result = new Intent();
                    // Returns the raw string from the same aura_colors array the adapter parses,
                    // not the parsed int; id is the row position, so the two lookups agree only
                    // while both use that array's order.
                    result.putExtra("color", getResources().getStringArray(R.array.aura_colors)[id]);
                    setResult(RESULT_OK, result);
                    finish();
                } else {
                    Intent i = new Intent(ColorsListActivity.this, ColorsActivity.class);
                    // The row position doubles as the color id that ColorsActivity receives.
                    i.putExtra("ColorID", id);
                    startActivity(i);
                    overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
            }

            @Override
            public void onColorLongClicked(String name, String description, int color, int id) {
                if (!mIsPicker) {
                    // Does nothing unless bulbs are enabled and at least one is saved; see
                    // YeelightHelper.setLightsColor.
                    YeelightHelper.setLightsColor(ColorsListActivity.this, color);
                }
            }
        });
        mColorList.setAdapter(mColorAdapter);

        SharedPreferences pr = PreferenceManager.getDefaultSharedPreferences(this);
        if (!pr.getBoolean("is_unlocked", false)) {
            // The dialog pops up by itself only on the first locked launch; commit() writes the
            // flag synchronously, so it is stored before onCreate goes on.
            if (!pr.getBoolean("showed_dialog_once", false)) {
                showUnlockDialog();
                SharedPreferences.Editor ed = pr.edit();
                ed.putBoolean("showed_dialog_once", true);
                ed.commit();
            }

            mUnlockButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showUnlockDialog();
                }
            });
            mUnlockButton.setVisibility(View.VISIBLE);
            // In the locked state descriptions are hidden and the button stays available to reopen
            // the dialog at any time.
            mColorAdapter.setDescriptionsVisible(false);
        }

        // The null checks cover launches without an action; only this exact action string switches
        // to picker mode.
        if (getIntent() != null && getIntent().getAction() != null && getIntent().getAction().equals("com.weltenix.aurapainter.PICK_COLOR")) {
            mIsPicker = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Discovery runs only while this screen is resumed, because onPause stops the service,
        // which also happens when YeelightActivity is opened from the menu.
        if (YeelightHelper.isEnabled(this)) {
            startService(new Intent(this, LightDiscoveryService.class));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopService(new Intent(this, LightDiscoveryService.class));
    }

    private void showUnlockDialog() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View dialog_v = inflater.inflate(R.layout.dialog_unlock, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialog_v);

        final EditText editText = (EditText) dialog_v.findViewById(R.id.password);

        builder.setCancelable(true)
                .setPositiveButton("Unlock", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        String c = editText.getText().toString();
                        // On success the unlock is stored with apply() and the screen updates at
                        // once: descriptions are shown and the button is removed.
                        if (checkPassword(c)) {
                            SharedPreferences pr = PreferenceManager.getDefaultSharedPreferences(ColorsListActivity.this);
                            SharedPreferences.Editor ed = pr.edit();
                            ed.putBoolean("is_unlocked", true);
                            ed.apply();

                            mColorAdapter.setDescriptionsVisible(true);
                            mUnlockButton.setVisibility(View.GONE);

                        } else {
                            Toast.makeText(ColorsListActivity.this, "Invalid password", Toast.LENGTH_LONG).show();
                        }

                        // Dismissed on both outcomes, so after a wrong entry the user must tap the
                        // unlock button again.
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });


        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    private boolean checkPassword(String pass) {
        // Compares case-insensitively against two fixed spellings, so any mix of upper and lower
        // case is accepted.
        boolean isCorrectPassword = pass.equalsIgnoreCase("shambala")
                || pass.equalsIgnoreCase("shambhala");
        return isCorrectPassword;

    }

    @Override
    public void onBackPressed() {
        // finish() comes first so that the reverse slide animation applies to this activity's
        // exit.
        finish();
        overridePendingTransition(R.anim.left_slide_in, R.anim.left_slide_out);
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
            // Each matching item starts its screen and then falls through to the super call, whose
            // result is returned.
            startActivity(new Intent(this, YeelightActivity.class));
        }
        if (item.getItemId() == R.id.action_settings) {
            startActivityForResult(new Intent(this, SettingsActivity.class), 1233);
        }

        return super.onOptionsItemSelected(item);
    }


}
