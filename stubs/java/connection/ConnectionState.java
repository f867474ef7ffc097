// Stand-in for the V2Ray library's connection state, sent in the statistics broadcast (StatusReceiver reads its ordinal).
package connection;

public enum ConnectionState {
    CONNECTED,
    CONNECTING,
    DISCONNECTED
}
