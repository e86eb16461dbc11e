package app.util;

/**
 * Stub methods that do nothing.
 */
@SuppressWarnings("WeakerAccess,unused")
public class Stubs {
    public static void noOp() { }

    /**
     * Always returns false; nothing here ever reports a disabled state.
     */
    public static boolean isDisabled() {
        return false;
    }
}
