/*
 * Declares the Kerberos operations used by the SSL code: getting client and server subjects and
 * service credentials for an access control context, naming principals, building service
 * permissions, and relating a subject to a principal.
 */
package cn.com.torbenia.security.jsse.ssl;

import java.security.AccessControlContext;
import java.security.Permission;
import java.security.Principal;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginException;

public interface Krb5Proxy {
    Subject getClientSubject(AccessControlContext acc) throws LoginException;

    Subject getServerSubject(AccessControlContext acc) throws LoginException;

    /**
     * Service credentials are returned as a plain Object, and getServerPrincipalName takes that
     * same object back.
     */
    Object getServiceCreds(AccessControlContext acc) throws LoginException;

    String getServerPrincipalName(Object serviceCreds);

    String getPrincipalHostName(Principal principal);

    Permission getServicePermission(String serverPrincipalName, String clientPrincipalName);

    boolean isRelated(Subject subject, Principal principal);
}
