/*
 * One-value enum naming streaming through the app's own player service.
 */
package com.solroro.lagugenhalilintarr;

/**
 * How audio is played; this app streams through its own player service.
 */
public enum PlayerType {
    STREAM
}
