/*
 * Gives callers two ad hooks, prepare and refresh, whose bodies are empty, so calling them has no
 * effect.
 */
package com.solroro.lagugenhalilintarr;

/**
 * Stand-in for the ad service: this build shows no ads, so preparing and refreshing do nothing.
 */
public final class AdHelper {
    private AdHelper() {
    }

    public static void prepare() {
    }

    public static void refresh() {
    }
}
