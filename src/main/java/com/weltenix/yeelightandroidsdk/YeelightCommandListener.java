/*
 * Callback for a single sendCommand call that receives either the result strings or the exception.
 */
package com.weltenix.yeelightandroidsdk;

import java.util.List;

public interface YeelightCommandListener {
    void onYeelighDeviceCommand(YeelightDevice device,List<String> result);
    void onYeelighDeviceError(YeelightDevice device,Exception e);
}
