// Stand-in for ARCore (com.google.ar.core), which can't be had here: a device that tracks its camera above a floor.
package com.google.ar.core;

/** A point of the depth map; the stand-in device has no depth, so none is ever hit. */
public class DepthPoint implements Trackable {
    @Override
    public TrackingState getTrackingState() {
        return TrackingState.STOPPED;
    }
}
