/*
 * PrivilegedAction that reads a java.security Security property and reports true only when its
 * value equals "true" ignoring case; an absent property gives false.
 */
package cn.com.torbenia.security.action;

import java.security.PrivilegedAction;
import java.security.Security;

public class GetBooleanSecurityPropertyAction implements PrivilegedAction<Boolean>
{
    private String theProp;

    public GetBooleanSecurityPropertyAction(String theProp)
    {
        this.theProp = theProp;
    }

    public Boolean run()
    {
        boolean result = false;

        // Security.getProperty throws NullPointerException for a null name; that case is swallowed
        // and the result stays false.
        try
        {
            String value = Security.getProperty(this.theProp);
            result = value != null && value.equalsIgnoreCase("true");
        }
        catch (NullPointerException e)
        {
        }

        return result;
    }
}
