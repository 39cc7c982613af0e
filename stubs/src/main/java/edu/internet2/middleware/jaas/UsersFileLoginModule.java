/*
 * Stand-in for a site's sign-in service behind the SASL CA's JAAS entry "PLAIN" (at real sites a
 * Kerberos or LDAP LoginModule, which needs a KDC or a directory server). This JAAS LoginModule
 * checks the name and password it is given against a users file of "user=password" lines
 * (java.util.Properties format), named by the option file="...".
 */
package edu.internet2.middleware.jaas;

import com.sun.security.auth.UserPrincipal;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

public class UsersFileLoginModule implements LoginModule {
    private Subject subject;
    private CallbackHandler handler;
    private String file;
    private UserPrincipal user;

    public void initialize(Subject subject, CallbackHandler handler, Map<String, ?> sharedState, Map<String, ?> options) {
        this.subject = subject;
        this.handler = handler;
        this.file = (String) options.get("file");
    }

    public boolean login() throws LoginException {
        NameCallback name = new NameCallback("user: ");
        PasswordCallback password = new PasswordCallback("password: ", false);
        Properties users = new Properties();
        try {
            handler.handle(new Callback[] { name, password });
            InputStream in = new FileInputStream(file);
            try {
                users.load(in);
            } finally {
                in.close();
            }
        } catch (IOException | UnsupportedCallbackException | RuntimeException ex) {
            throw new LoginException("cannot check the password: " + ex);
        }
        String expected = name.getName() == null ? null : users.getProperty(name.getName());
        char[] given = password.getPassword();
        password.clearPassword();
        if (expected == null || given == null || !Arrays.equals(expected.toCharArray(), given)) {
            throw new FailedLoginException("wrong user name or password");
        }
        user = new UserPrincipal(name.getName());
        return true;
    }

    public boolean commit() {
        if (user != null) {
            subject.getPrincipals().add(user);
        }
        return user != null;
    }

    public boolean abort() {
        user = null;
        return true;
    }

    public boolean logout() {
        subject.getPrincipals().remove(user);
        user = null;
        return true;
    }
}
