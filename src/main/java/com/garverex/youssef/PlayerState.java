/*
 * The player's states, stored on each Playlist, which starts at Stopped.
 */
package com.garverex.youssef;

enum PlayerState {
    Stopped, Preparing, Playing, Paused
}
