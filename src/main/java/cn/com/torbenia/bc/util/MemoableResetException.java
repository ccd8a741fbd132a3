/*
 * Unchecked ClassCastException subtype that carries only a message string.
 */
package cn.com.torbenia.bc.util;

public class MemoableResetException extends ClassCastException
{
    public MemoableResetException(String msg)
    {
        super(msg);
    }
}
