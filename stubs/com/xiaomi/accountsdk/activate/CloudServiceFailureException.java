/*
 * Stand-in for the account SDK's failure of a cloud service request, with its error code.
 */
package com.xiaomi.accountsdk.activate;

public class CloudServiceFailureException extends Exception {
    private final int errorCode;

    public CloudServiceFailureException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
