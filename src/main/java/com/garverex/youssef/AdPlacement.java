package com.garverex.youssef;

/**
 * Where addToContainer puts an ad in its container. No network adds ads to a container, so no
 * place is named yet.
 */
enum AdPlacement {
}
