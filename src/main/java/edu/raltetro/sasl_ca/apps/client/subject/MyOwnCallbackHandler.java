/*
 * Supplies a fixed user name and password to any code that asks for them through NameCallback and
 * PasswordCallback, so a client can authenticate without prompting anyone.
 */
package edu.raltetro.sasl_ca.apps.client.subject;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * Answers name and password callbacks with the user name and password it was made with.
 */
public class MyOwnCallbackHandler implements CallbackHandler {
    /**
     * Both credentials are fixed at construction, so every call to handle gives the same pair.
     */
    private final String user;
    private final String password;

    public MyOwnCallbackHandler(String user, String password) {
        this.user = user;
        this.password = password;
    }

    /**
     * Callbacks are answered in array order, so when an unsupported one is met, those before it
     * have already been filled in and those after it are left untouched.
     */
    public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
        for (Callback callback : callbacks) {
            if (callback instanceof NameCallback) {
                ((NameCallback) callback).setName(user);
            } else if (callback instanceof PasswordCallback) {
                ((PasswordCallback) callback).setPassword(password.toCharArray());
            } else {
                throw new UnsupportedCallbackException(callback);
            }
        }
    }
}
