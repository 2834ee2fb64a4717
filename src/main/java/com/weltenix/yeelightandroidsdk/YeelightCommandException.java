/*
 * Checked exception for a failed command that keeps the device's numeric error code with its
 * message.
 */
package com.weltenix.yeelightandroidsdk;

class YeelightCommandException extends Exception {
    private final int errorCode;

    public int getErrorCode() {
        return errorCode;
    }

    public YeelightCommandException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }
}
