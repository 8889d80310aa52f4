/*
 * Maps setting names to string values in an unsynchronized HashMap; a missing name reads as null.
 */
package com.raldemex.jdbc.sqlserverbase;

import java.util.HashMap;

// The connection's named settings.
public class ConnectionProperties
{
    private final HashMap<String, String> values = new HashMap<>();

    public String get(String name)
    {
        return values.get(name);
    }

    public void set(String name, String value)
    {
        values.put(name, value);
    }

    public char[] getPassword()
    {
        // With no password it returns an empty array, never null.
        String p = values.get("password");
        return p == null ? new char[0] : p.toCharArray();
    }
}
