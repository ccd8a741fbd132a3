/*
 * Checked IOException subtype that carries only a message string.
 */
package cn.com.torbenia.bc.util.io;

import java.io.IOException;

public class StreamOverflowException
    extends IOException
{
    public StreamOverflowException(String s)
    {
        super(s);
    }
}
