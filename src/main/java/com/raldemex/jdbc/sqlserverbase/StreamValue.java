package com.raldemex.jdbc.sqlserverbase;

// The value holder of the large object types (14 and 18).
public class StreamValue extends DataValue
{
    public StreamValue(BaseConnection context)
    {
        super(context);
    }
}
