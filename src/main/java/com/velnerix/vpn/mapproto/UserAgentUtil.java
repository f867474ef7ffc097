package com.velnerix.vpn.mapproto;

/**
 * The four TLS agents as R8 unboxed their enum: value n stands for ordinal n - 1 (0 is null).
 */
public final class UserAgentUtil {

    public static int[] values(int count) {
        int[] values = new int[count];
        for (int i = 0; i < count; i++) {
            // values(4) gives {1, 2, 3, 4}; ordinal(1) gives 0.
            values[i] = i + 1;
        }
        return values;
    }

    public static int ordinal(int value) {
        return value - 1;
    }
}
