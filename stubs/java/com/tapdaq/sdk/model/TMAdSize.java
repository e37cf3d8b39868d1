// Stand-in for the Tapdaq SDK's TMAdSize: a banner size in dp with its name.
package com.tapdaq.sdk.model;

public class TMAdSize {
    public final int width;
    public final int height;
    public final String name;

    public TMAdSize(int width, int height, String name) {
        this.width = width;
        this.height = height;
        this.name = name;
    }
}
