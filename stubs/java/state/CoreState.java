// Stand-in for the V2Ray library's core state.
package state;

public enum CoreState {
    STOPPED,
    RUNNING
}
