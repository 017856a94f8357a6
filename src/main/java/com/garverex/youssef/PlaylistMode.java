/*
 * Two-constant enum for a playlist's order: sequential or shuffled.
 */
package com.garverex.youssef;

enum PlaylistMode {
    SEQUENTIAL, SHUFFLE
}
