package com.weltenix.yeelightandroidsdk;

/**
 * Callbacks for a device search started through Yeelight; a search that ends because its wait ran
 * out calls onTimeout, then OnFinish.
 */
public interface DevicesLookupListener {
    void OnFoundNewDevice(YeelightDevice device);
    void OnFinish();
    void OnError(Exception e);
    void onTimeout();
}
