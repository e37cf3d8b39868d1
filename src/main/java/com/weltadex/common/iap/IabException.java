package com.weltadex.common.iap;

/**
 * Exception thrown when something goes wrong with in-app billing
 */
public class IabException extends Exception {

    private static final long serialVersionUID = 1L;
    IabResult mResult;

    /**
     * Chains with a null cause so every constructor ends in the one that stores the result.
     */
    public IabException(IabResult r) {
        this(r, null);
    }

    public IabException(int response, String message) {
        this(new IabResult(response, message));
    }

    public IabException(IabResult r, Exception cause) {
        // The exception message is taken from the result, so getMessage matches the billing result
        // text.
        super(r.getMessage(), cause);
        mResult = r;
    }

    public IabException(int response, String message, Exception cause) {
        this(new IabResult(response, message), cause);
    }

    /**
     * Returns the result of a purchase operation
     *
     * @return the result of a purchase operation
     */
    public IabResult getResult() {
        return mResult;
    }
}
