/*
 * Settings screen for smart bulbs. It has a master switch that enables bulb control, a second
 * switch for automatic applying, and a list of bulbs found by a 2-second search where each bulb
 * can be saved. Choices go to the default preferences under YeelightHelper's keys. Saving a bulb
 * turns the master switch on, and turning the master switch off erases every saved bulb.
 */
package com.weltenix.aurapainter.yeelight;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.weltenix.aurapainter.R;
import com.weltenix.yeelightandroidsdk.DevicesLookupListener;
import com.weltenix.yeelightandroidsdk.Yeelight;
import com.weltenix.yeelightandroidsdk.YeelightDevice;

public class YeelightActivity extends AppCompatActivity {

    private RecyclerView mRecyclerView;
    private Switch mSwitch;
    private Switch mAutoSwitch;
    private DevicesAdapter mAdapter;
    private View mProgress;
    private SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_yeelight);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);


        mSwitch = findViewById(R.id.enable_switch);
        mAutoSwitch = findViewById(R.id.automatic_switch);
        mRecyclerView = findViewById(R.id.devices);
        mProgress = findViewById(R.id.progressBar);

        // Set before its listener is attached, so restoring the stored value writes nothing back.
        mSwitch.setChecked(preferences.getBoolean(YeelightHelper.PREF_KEY_ENABLED, false));

        mAdapter = new DevicesAdapter(this);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.setDeviceCheckedChangeListener(new DevicesAdapter.DeviceCheckedChangeListener() {
            @Override
            public void onDeviceCheckedChange(YeelightDevice device, boolean isSaved) {
                // Switching on here goes through the master switch listener, which stores the
                // enabled flag.
                if (isSaved && !mSwitch.isChecked()) {
                    mSwitch.setChecked(true);
                }
            }
        });

        // This search is separate from LightDiscoveryService, which ColorsListActivity stops in
        // onPause when this screen is opened from the color list.
        Yeelight.init(this);
        mProgress.setVisibility(View.VISIBLE);
        Yeelight.getInstance().setDevicesLookupListener(new DevicesLookupListener() {
            @Override
            public void OnError(Exception e) {
                // Error, timeout and finish all hide the progress indicator, so whichever arrives
                // first ends it.
                mProgress.setVisibility(View.INVISIBLE);
                Toast.makeText(YeelightActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
            }

            @Override
            public void OnFoundNewDevice(YeelightDevice yeelightDevice) {
                if (yeelightDevice.supports("set_rgb")) {
                    mAdapter.addDevice(yeelightDevice);
                }
            }

            @Override
            public void onTimeout() {
                mProgress.setVisibility(View.INVISIBLE);
            }

            @Override
            public void OnFinish() {
                mProgress.setVisibility(View.INVISIBLE);
            }
        });

        // Stops any search still running before starting a new 2000 ms one.
        Yeelight.getInstance().stopSearching();
        Yeelight.getInstance().searchForDevices(2000);

        mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
               SharedPreferences.Editor prefEditor = preferences.edit();
               prefEditor.putBoolean(YeelightHelper.PREF_KEY_ENABLED, isChecked);
               // Disabling also forgets all saved bulbs, both the stored set and the adapter's
               // copy, so enabling again starts with none ticked.
               if (!isChecked) {
                   prefEditor.remove(YeelightHelper.PREF_KEY_SAVED);
                   mAdapter.clearSaved();
               }

               prefEditor.apply();
               // Automatic applying can only be changed while bulbs are enabled.
               mAutoSwitch.setEnabled(isChecked);
            }
        });

        mAutoSwitch.setEnabled(mSwitch.isChecked());
        mAutoSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor prefEditor = preferences.edit();
                prefEditor.putBoolean(YeelightHelper.PREF_KEY_AUTOMATIC, isChecked);
                prefEditor.apply();
            }
        });

        // Restored after its listener is attached, so a stored true goes through the listener and
        // rewrites the same value.
        mAutoSwitch.setChecked(preferences.getBoolean(YeelightHelper.PREF_KEY_AUTOMATIC, false));
    }
}
