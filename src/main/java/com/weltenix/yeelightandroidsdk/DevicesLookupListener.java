package com.weltenix.yeelightandroidsdk;

/**
 * Callbacks for a device search started through Yeelight; onTimeout is never called by the shown
 * code.
 */
public interface DevicesLookupListener {
    void OnFoundNewDevice(YeelightDevice device);
    void OnFinish();
    void OnError(Exception e);
    void onTimeout();
}
