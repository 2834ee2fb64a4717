/*
 * Process-wide entry point that keeps the Android context and runs device searches, turning
 * UPnPDiscovery callbacks into DevicesLookupListener calls with a YeelightDevice built from each
 * reply. getInstance returns null until init has run. At most one search runs at a time:
 * searchForDevices does nothing while a client is set. The client is cleared when it finishes,
 * fails or is stopped.
 */
package com.weltenix.yeelightandroidsdk;

import android.content.Context;

import java.util.Set;

public class Yeelight {
    private static final int DEFAULT_DISCOVERY_TIMEOUT = 2000;
    private static Yeelight instance;
    private UPnPDiscovery mDiscoveryClient;
    private DevicesLookupListener mLookupListener;
    private final Context mContext;

    private Yeelight(Context context) {
        this.mContext = context;
    }
    public static void init(Context context) {
        // Later calls are ignored, so the first context stays in use.
        if (instance == null) instance = new Yeelight(context);
    }
    public static Yeelight getInstance() { return instance; }

    public void setDevicesLookupListener(DevicesLookupListener listener) {
        this.mLookupListener = listener;
    }
    public void searchForDevices() {
        searchForDevices(DEFAULT_DISCOVERY_TIMEOUT);
    }
    public void searchForDevices(int searchTimeout) {
        // While a search runs, the call is ignored, including its timeout.
        if (mDiscoveryClient == null) {
            // Kept as a final local so each callback can tell whether its task is still the
            // current client.
            final UPnPDiscovery client = new UPnPDiscovery(mContext);
            mDiscoveryClient = client;
            mDiscoveryClient.setListener(new UPnPDiscovery.DiscoveryListener() {
                @Override
                public void onDeviceDiscovered(String ip, String data) {
                    if (mLookupListener != null) mLookupListener.OnFoundNewDevice(new YeelightDevice(ip, data));
                }

                @Override
                public void onDeviceDiscoveryFinished(Set<String> ips) {
                    if (mLookupListener != null)  mLookupListener.OnFinish();
                    // Clearing the client lets the next searchForDevices start a fresh task,
                    // because an AsyncTask runs only once. The end of a stopped task keeps a newer
                    // one.
                    if (mDiscoveryClient == client) mDiscoveryClient = null;
                }

                @Override
                public void onDeviceDiscoveryTimeout() {
                    if (mLookupListener != null) mLookupListener.onTimeout();
                }

                @Override
                public void onDeviceDiscoveryError(Exception e) {
                    if (mLookupListener != null) mLookupListener.OnError(e);
                    if (mDiscoveryClient == client) mDiscoveryClient = null;
                }
            });
            // searchTimeout is the wait in milliseconds for each reply, not for the whole search.
            mDiscoveryClient.startDiscovering(searchTimeout);
        }
    }
    public void stopSearching(){
        if(mDiscoveryClient != null){
            mDiscoveryClient.stopDiscovering();
            // The old task may still deliver results until its receive times out.
            mDiscoveryClient = null;
        }
    }
}
