package com.weltenix.yeelightandroidsdk;

import java.util.List;

public interface YeelightDeviceListener {
    /**
     * Not called by the shown code.
     */
    void onYeelighDeviceDataUpdated(YeelightDevice device);

    void onYeelighDeviceCommand(YeelightDevice device,List<String> result);
    void onYeelighDeviceError(YeelightDevice device, Exception e);
}
