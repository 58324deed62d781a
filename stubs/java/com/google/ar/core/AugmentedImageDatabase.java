// Stand-in for ARCore (com.google.ar.core), which can't be had here: a device that tracks its camera above a floor.
package com.google.ar.core;

/** A set of images to track; the stand-in tracks none. */
public class AugmentedImageDatabase {
}
