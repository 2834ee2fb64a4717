/*
 * Background service that repeats a short bulb search on a timer and publishes the RGB-capable
 * bulbs it finds in the static connectedDevices list. YeelightHelper reads that list when sending
 * a color. The service starts searching as soon as it is created and, when destroyed, stops both
 * the timer and the current search.
 */
package com.weltenix.aurapainter.yeelight;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.weltenix.yeelightandroidsdk.DevicesLookupListener;
import com.weltenix.yeelightandroidsdk.Yeelight;
import com.weltenix.yeelightandroidsdk.YeelightDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class LightDiscoveryService extends Service {

    /**
     * Shared with YeelightHelper; reset to an empty list whenever an instance is constructed, and
     * replaced as a whole after later searches.
     */
    public static List<YeelightDevice> connectedDevices;

    /**
     * Milliseconds between search starts; each search is given 2000 ms, which leaves a gap before
     * the next one begins.
     */
    public static final int INTERVAL = 5000;
    private Timer mTimer = null;

    public LightDiscoveryService() {
        connectedDevices = new ArrayList<>();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // START_STICKY asks the system to recreate the service if it is killed while started.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {


        Yeelight.init(this);

        if (mTimer != null) {
            mTimer.cancel();
        } else {
            mTimer = new Timer();
        }
        // The first run starts at once, then one follows every INTERVAL ms on the Timer's own
        // background thread.
        mTimer.scheduleAtFixedRate(new DiscoveryTask(), 0, INTERVAL);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mTimer.cancel();
        Yeelight.getInstance().stopSearching();

    }

    class DiscoveryTask extends TimerTask {
        @Override
        public void run() {
            // Fill the shared list directly while it is empty, otherwise collect into a new one
            final List<YeelightDevice> devices;
            // An empty list is filled in place, so bulbs become usable as soon as the first search
            // finds them. After that, results go into a fresh list that replaces the shared one
            // only on timeout, and readers keep the previous full list during a search. For
            // example, the run at 0 ms fills the shared list directly, while the run at 5000 ms
            // builds a new list that is swapped in when its 2000 ms search times out.
            if (connectedDevices.size() == 0)
                devices = connectedDevices;
            else
                devices = new ArrayList<>();

            Yeelight.getInstance().setDevicesLookupListener(new DevicesLookupListener() {
                @Override
                public void OnError(Exception e) {
                }

                @Override
                public void OnFoundNewDevice(YeelightDevice yeelightDevice) {
                    // Only bulbs that accept set_rgb can show an arbitrary color.
                    if (yeelightDevice.supports("set_rgb")) {
                        devices.add(yeelightDevice);
                    }
                }

                @Override
                public void onTimeout() {
                    connectedDevices = devices;
                }

                @Override
                public void OnFinish() {

                }
            });
            Yeelight.getInstance().searchForDevices(2000);
        }
    }
}
