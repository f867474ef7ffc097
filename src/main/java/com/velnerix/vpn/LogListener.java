/*
 * A marker interface that declares no methods.
 */
package com.velnerix.vpn;

public interface LogListener {
}
