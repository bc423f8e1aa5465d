package com.mivorio.dev693312.app717373;

/**
 * Stand-in for the ad service's settings (not rebuilt here): the kinds of ad a screen may ask for.
 */
public final class AdConfig {
    private AdConfig() {
    }

    public enum AdType {
        NONE
    }
}
