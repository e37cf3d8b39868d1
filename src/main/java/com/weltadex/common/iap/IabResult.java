package com.weltadex.common.iap;

/**
 * Result of an in-app billing operation: the store's response code and a message for the user.
 */
public class IabResult {
    /**
     * Package-private. Outside the package, these are read only through the getters.
     */
    int mResponse;
    String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public int getResponse() {
        return mResponse;
    }

    public String getMessage() {
        return mMessage;
    }
}
