package com.raldemex.sqlserverutil;

import java.text.MessageFormat;
import java.util.ResourceBundle;

// A failure inside the driver, identified by a message code.
public class UtilException extends Exception
{
    public final int code;
    public final boolean fatal;

    public UtilException(int code, boolean fatal)
    {
        super(message(code, null));
        this.code = code;
        this.fatal = fatal;
    }

    // The text for code from the messages resource, with params filled in.
    public static String message(int code, String[] params)
    {
        String pattern = ResourceBundle.getBundle("com.raldemex.sqlserverutil.messages").getString(Integer.toString(code));
        return MessageFormat.format(pattern, (Object[]) params);
    }
}
