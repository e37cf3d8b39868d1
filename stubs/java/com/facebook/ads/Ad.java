// Stand-in for Facebook Audience Network's Ad: the ad handed to listener events.
package com.facebook.ads;

public interface Ad {
}
