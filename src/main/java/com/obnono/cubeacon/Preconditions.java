/*
 * Null guard that hands its argument back, so a check and an assignment fit in one expression.
 */
package com.obnono.cubeacon;

class Preconditions {

    /**
     * Gives the reference back, or throws NullPointerException with the message when it is null.
     */
    static <T> T checkNotNull(T reference, String message) {
        if (reference == null) {
            throw new NullPointerException(message);
        }
        return reference;
    }
}
