// Stand-in for ExoPlayer's cast extension's session listener: never called, since no cast
// device ever appears.
package com.google.android.exoplayer2.ext.cast;

public interface SessionAvailabilityListener {
    void onCastSessionAvailable();

    void onCastSessionUnavailable();
}
