package com.mivorio.dev693312.app717373;

/**
 * Stand-in for the ad service's banner (not rebuilt here): the side a banner slides in from.
 */
public final class AdBanner {
    private AdBanner() {
    }

    public enum Direction {
        UP
    }
}
