/*
 * Pairs a service name with a raw attribute map, from which the adapter reads count and flags.
 */
package com.velnerix.vpn;

import java.util.HashMap;
import java.util.Map;

public final class ServiceInfo {

    public final String name;
    public final Map attributes;

    public ServiceInfo(String name, HashMap attributes) {
        this.name = name;
        this.attributes = attributes;
    }
}
