package com.weltadex.dash.actclient;

/**
 * The parameters are suggestions; the application decides how to present them.
 */
public interface IActNewReleaseAlertHandler {
	/**
	 * Called to notify application of a new release.
	 * @param upgradeLink  Suggested link for full release upgrade
	 * @param upgradeText  Suggested text for full release upgrade
	 */
    void alertNewRelease(String upgradeLink, String upgradeText);
}
