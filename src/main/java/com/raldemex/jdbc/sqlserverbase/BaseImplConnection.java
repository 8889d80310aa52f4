/*
 * Holds the settings map and creates typed NULL value holders bound to valueContext, which
 * BaseConnection's constructor sets.
 */
package com.raldemex.jdbc.sqlserverbase;

// The protocol side of a connection: its settings and value holders.
public class BaseImplConnection
{
    public ConnectionProperties properties;
    public Object networkSettings;
    public Object securitySettings;
    public BaseConnection valueContext;

    public BaseImplConnection(ConnectionProperties properties)
    {
        this.properties = properties;
    }

    // A NULL holder for the type: a StreamValue for the large object types.
    public DataValue createValue(int type, ValueScope scope)
    {
        // Codes 14 and 18 (binary and character data in DataValue) get a StreamValue; a holder
        // made before valueContext is set carries null.
        DataValue v = type == 14 || type == 18 ? new StreamValue(valueContext) : new DataValue(valueContext);
        v.setNullOfType(type);
        return v;
    }
}
