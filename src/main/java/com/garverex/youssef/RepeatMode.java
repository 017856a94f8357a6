/*
 * The three repeat settings: none, the current track again, or the whole list.
 */
package com.garverex.youssef;

enum RepeatMode {
    OFF, ONE_TRACK, ALL_TRACKS
}
