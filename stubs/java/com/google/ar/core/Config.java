// Stand-in for ARCore (com.google.ar.core), which can't be had here: a device that tracks its camera above a floor.
package com.google.ar.core;

public class Config {

    public enum InstantPlacementMode {
        DISABLED
    }

    public Config(Session session) {
    }

    public Config setAugmentedImageDatabase(AugmentedImageDatabase database) {
        return this;
    }

    public Config setInstantPlacementMode(InstantPlacementMode mode) {
        return this;
    }
}
