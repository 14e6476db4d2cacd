/*
 * Names the only way podcast episodes are played: streaming.
 */
package com.zenvinia.quranpage30;

/** How podcast episodes are played; streaming is the one way the app offers. */
public enum PlayerType {
    STREAM
}
