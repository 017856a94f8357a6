/*
 * Tells the player what caused the move to another track.
 */
package com.garverex.youssef;

// MANUAL is the next button, AUTOMATIC the end of a track: only the latter repeats one track.
enum TrackAdvance {
    MANUAL, AUTOMATIC
}
