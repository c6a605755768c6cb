/*
 * Translates an action id that is a single set bit into its matching ActionKeys constant;
 * mapAction just forwards to the private lookup.
 */
package actions;

import app.res.ActionKeys;

public final class ActionMapper {
    public static final int mapAction(int actionId) {
        return lookupAction(actionId);
    }

    private static final int lookupAction(int actionId) {
        // Only nine values are accepted: bits 0 and 1, then every fourth bit up to 28. Zero,
        // combined bits such as 0x3, or any other id throw.
        switch (actionId) {
            case 0x00000001: return ActionKeys.actionBit0;
            case 0x00000002: return ActionKeys.actionBit1;
            case 0x00000010: return ActionKeys.actionBit4;
            case 0x00000100: return ActionKeys.actionBit8;
            case 0x00001000: return ActionKeys.actionBit12;
            case 0x00010000: return ActionKeys.actionBit16;
            case 0x00100000: return ActionKeys.actionBit20;
            case 0x01000000: return ActionKeys.actionBit24;
            case 0x10000000: return ActionKeys.actionBit28;
            default:
                throw new IllegalArgumentException("Unknown action id");
        }
    }
}
