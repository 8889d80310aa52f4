package com.raldemex.jdbc.sqlserver.tds;

// The type of TdsTokenReader.protocolHelper, which nothing reads yet.
public class TdsProtocolHelper
{
}
