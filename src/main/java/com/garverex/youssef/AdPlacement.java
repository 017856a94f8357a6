package com.garverex.youssef;

/**
 * Where addToContainer puts an ad in its container.
 */
enum AdPlacement {
    TOP, BOTTOM
}
