package com.weltenix.yeelightandroidsdk;

import java.util.List;

public interface YeelightDeviceListener {
    /**
     * Not called yet: listenForUpdates does nothing so far.
     */
    void onYeelighDeviceDataUpdated(YeelightDevice device);

    void onYeelighDeviceCommand(YeelightDevice device,List<String> result);
    void onYeelighDeviceError(YeelightDevice device, Exception e);
}
