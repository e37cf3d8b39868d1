package com.weltadex.dash.actclient;

/**
 * Receives the text of an error raised in ACT.
 */
public interface IActGenericAlertHandler {
	// method to call when Error occurs in ACT
    void showAlert(String description);
}
