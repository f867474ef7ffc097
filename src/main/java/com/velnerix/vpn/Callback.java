/*
 * An interface with one method that takes no arguments and returns nothing, for use as a callback.
 */
package com.velnerix.vpn;

public interface Callback {
    void onComplete();
}
