/*
 * Boxes a primitive short into a Short by autoboxing through the cast.
 */
package cn.com.torbenia.bc.util;

public class Shorts
{
    public static Short valueOf(short value)
    {
        return (Short)value;
    }
}
