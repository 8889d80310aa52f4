package com.raldemex.sqlserverutil;

import java.util.ArrayList;

// A list of objects.
public class ObjectList extends ArrayList<Object>
{
}
