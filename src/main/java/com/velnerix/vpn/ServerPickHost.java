package com.velnerix.vpn;

/**
 * Host of ChooseServer's list: the screen and the service whose servers it lists.
 */
public final class ServerPickHost {

    public final ChooseServer activity;
    /**
     * service prefixes the keys the pick is stored under, for example
     * "<service>_LAST_SERVER_TITLE".
     */
    public final String service;

    public ServerPickHost(ChooseServer activity, String service) {
        this.activity = activity;
        this.service = service;
    }
}
