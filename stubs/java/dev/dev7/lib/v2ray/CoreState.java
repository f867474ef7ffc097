// Stand-in for the V2Ray library's core state.
package dev.dev7.lib.v2ray;

public enum CoreState {
    STOPPED,
    RUNNING
}
