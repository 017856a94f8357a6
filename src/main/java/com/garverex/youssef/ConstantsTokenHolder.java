/*
 * Holds one shared ConstantsToken, created when this class is initialized.
 */
package com.garverex.youssef;

final class ConstantsTokenHolder {
    public static final ConstantsToken token = new ConstantsToken((byte) 0);
}
