/*
 * PrivilegedAction that reports whether the named system property is set to true, using
 * Boolean.getBoolean.
 */
package cn.com.torbenia.security.action;

import java.security.PrivilegedAction;

public class GetBooleanAction implements PrivilegedAction<Boolean>
{
    private String theProp;

    public GetBooleanAction(String theProp)
    {
        this.theProp = theProp;
    }

    public Boolean run()
    {
        // Boolean.getBoolean gives true only when the property exists and equals "true" ignoring
        // case, and false otherwise.
        return Boolean.getBoolean(this.theProp);
    }
}
