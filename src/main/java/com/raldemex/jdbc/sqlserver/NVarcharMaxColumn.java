/*
 * Sent as PLP chunks, so read and skip take the chunked paths; any typeId other than 77 gets wire
 * type -15.
 */
package com.raldemex.jdbc.sqlserver;

import com.raldemex.jdbc.sqlserverbase.BaseConnection;

// An nvarchar(max) column, or xml read as text.
public class NVarcharMaxColumn extends TdsColumnValue implements LobColumnValue
{
    public NVarcharMaxColumn(BaseConnection context, int typeId)
    {
        // typeId 77 is nvarchar(max), 80 and 81 are xml
        super(context, 18, (byte) (typeId == 77 ? -25 : -15), 0, null, 0, true);
    }
}
