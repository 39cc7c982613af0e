package edu.raltetro.sasl_ca;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.sasl.AuthorizeCallback;

/**
 * The SASL servers' callback handler: a user is authorized to act only as himself, that is when
 * the authorization id equals the authentication id.
 */
public class PSUCallbackHandler implements CallbackHandler
{

    public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException
    {
        for (Callback cb : callbacks)
        {
            // Any other callback aborts the whole batch, but earlier callbacks in the array have
            // already been decided.
            if (!(cb instanceof AuthorizeCallback))
            {
                throw new UnsupportedCallbackException(cb, "only AuthorizeCallback is handled");
            }
            AuthorizeCallback acb = (AuthorizeCallback) cb;
            String authnID = acb.getAuthenticationID();
            // A null authentication or authorization id is refused. The match is case-sensitive,
            // so "Bob" cannot act as "bob".
            acb.setAuthorized(authnID != null && authnID.equals(acb.getAuthorizationID()));
        }
    }
}
