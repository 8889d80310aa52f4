/*
 * Throws IllegalStateException with the given message whenever an expected condition is false.
 */
package com.raldemex.sqlserverutil;

// Internal consistency checks.
public class Checks
{
    public static void check(String message, boolean condition)
    {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }
}
