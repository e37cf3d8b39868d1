package com.weltadex.dash.actclient;

/**
 * The units character is paired with the value for display.
 */
public interface IActStatsUpdateHandler {
	// method to call when stats info is to be displayed
    void statsUpdate(String statName, long value, char units);
}
