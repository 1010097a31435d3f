/*
 * Lists the placements, CONTENT and BANNER, passed to AdLoader.loadAd.
 */
package com.mivorio.dev842139.app982151;

/**
 * Stand-in for the ad SDK's settings: the placements the pages ask for.
 */
public class AdConfig {
    public enum AdPlacement {
        CONTENT, BANNER
    }
}
