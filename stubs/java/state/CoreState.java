package state;

// Stand-in for the V2Ray library's core state.
public enum CoreState {
    STOPPED,
    RUNNING
}
