/*
 * Throws a NullPointerException that names the argument when it is null.
 */
package com.evvodor.game.sdk.passport;

/** Argument checks. */
public final class Validate {
    public static void notNull(Object arg, String name) {
        if (arg == null) {
            throw new NullPointerException("Argument '" + name + "' cannot be null");
        }
    }
}
