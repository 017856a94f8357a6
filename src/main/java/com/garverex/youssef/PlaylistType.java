/*
 * Names the kinds of playlist; an automatic playlist is the only kind.
 */
package com.garverex.youssef;

enum PlaylistType {
    AUTOMATIC
}
