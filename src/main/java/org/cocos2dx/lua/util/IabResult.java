/*
 * Holds one IabHelper outcome: isSuccess is true only for response 0, so every other code,
 * including 3 and all the negative ones, counts as failure, and toString formats the result for
 * the log.
 */
package org.cocos2dx.lua.util;

/**
 * The outcome of an in-app billing operation: a billing response code (0 is success) or one of
 * IabHelper's own negative codes, with a message for the log.
 */
public class IabResult {
    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public int getResponse() {
        return response;
    }

    public boolean isSuccess() {
        return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return message + " (response: " + response + ")";
    }
}
