// Stand-in for the V2Ray library's connection state, sent in the statistics broadcast (StatusReceiver reads its ordinal).
package dev.dev7.lib.v2ray;

public enum ConnectionState {
    CONNECTED,
    CONNECTING,
    DISCONNECTED
}
