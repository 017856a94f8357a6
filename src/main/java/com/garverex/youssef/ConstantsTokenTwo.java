/*
 * Stateless token; outside code can create it only through the package-private byte constructor.
 */
package com.garverex.youssef;

public final class ConstantsTokenTwo {
    private ConstantsTokenTwo() {
    }

    ConstantsTokenTwo(byte ignored) {
        this();
    }
}
