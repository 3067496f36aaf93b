// Stand-in for Flurry (com.flurry.android), an ad and analytics service that is not rebuilt:
// the ad size that the game asks for.
package com.flurry.android;

public enum FlurryAdSize {
    FULLSCREEN
}
