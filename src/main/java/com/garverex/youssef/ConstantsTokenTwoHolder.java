/*
 * Holds one shared ConstantsTokenTwo, created when this class is initialized.
 */
package com.garverex.youssef;

final class ConstantsTokenTwoHolder {
    public static final ConstantsTokenTwo token = new ConstantsTokenTwo((byte) 0);
}
