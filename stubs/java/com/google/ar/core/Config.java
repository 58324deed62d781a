// Stand-in for ARCore (com.google.ar.core), which can't be had here: a device that tracks its camera above a floor.
package com.google.ar.core;

public class Config {

    public enum InstantPlacementMode {
        DISABLED, LOCAL_Y_UP
    }

    private AugmentedImageDatabase augmentedImageDatabase;
    private InstantPlacementMode instantPlacementMode = InstantPlacementMode.DISABLED;

    public Config(Session session) {
    }

    public Config setAugmentedImageDatabase(AugmentedImageDatabase database) {
        augmentedImageDatabase = database;
        return this;
    }

    public Config setInstantPlacementMode(InstantPlacementMode mode) {
        instantPlacementMode = mode;
        return this;
    }
}
