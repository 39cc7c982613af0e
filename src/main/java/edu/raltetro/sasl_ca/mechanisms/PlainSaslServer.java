package edu.raltetro.sasl_ca.mechanisms;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.security.sasl.AuthenticationException;
import javax.security.sasl.AuthorizeCallback;
import javax.security.sasl.Sasl;
import javax.security.sasl.SaslException;
import javax.security.sasl.SaslServer;

/**
 * Implements the "PLAIN" SASL authentication mechanism.
 */

public class PlainSaslServer implements SaslServer {

    /** JAAS login context name, equates with JAAS configuration file. */
    public static final String jaasLoginContextName = "PLAIN";

    /** Basic implementation of a plain text callback handler. */
    private static class PlainCallbackHandler implements CallbackHandler {

        /** Username. */
        private String uname;

        /** Plain text password. */
        private String pass;

        /** Creates a handler for the given username and password. */
        public PlainCallbackHandler(String username, String password) {
            // Used for a single JAAS login, each of whose login modules may ask for the password. The
            // password is dropped from this handler once the login is done.
            uname = username;
            pass = password;
        }

        /**
         * Processes name and password callbacks.
         * 
         * {@inheritDoc}
         */
        public void handle(Callback[] callbacks) throws UnsupportedCallbackException {
            // we only care about NameCallback and PasswordCallback
            if (callbacks == null || callbacks.length == 0) {
                return;
            }

            for (Callback cb : callbacks) {
                if (cb instanceof NameCallback) {
                    NameCallback ncb = (NameCallback)cb;
                    ncb.setName(uname);
                } else if (cb instanceof PasswordCallback) {
                    PasswordCallback pcb = (PasswordCallback)cb;
                    pcb.setPassword(pass.toCharArray());
                } else {
                    // An unknown callback aborts the whole batch.
                    throw new UnsupportedCallbackException(cb,
                            "This class only handles NameCallback and PasswordCallback");
                }
            }
        }
    }

    /** Whether or not authentication is complete. */
    private boolean complete;

    /** Authorization ID. */
    private String authZid;

    /** Callback handler. */
    private CallbackHandler cbh;

    /** Default constructor. */
    public PlainSaslServer(CallbackHandler cbh) {
        complete = false;

        this.cbh = cbh;
    }

    /**
     * Evaluate the response by verify the presented password. If authorization is successful, get the authorization ID.
     * 
     * {@inheritDoc}
     */
    public byte[] evaluateResponse(byte[] response) throws SaslException {
        if (complete) {
            throw new SaslException("authentication already complete");
        }

        // Set before parsing, so any second call throws, even when this call fails.
        complete = true;

        // extract the different sections of the response, split at the NUL bytes; this works on the raw bytes so it
        // is not affected by the server's locale
        int offset1 = 0;
        int offset2 = 0;
        try {
            for (int i = 0; i < response.length; i++) {
                if (response[i] != (byte)0) {
                    continue;
                }

                offset1 = i;
                break;
            }

            for (int i = offset1 + 1; i < response.length; i++) {
                if (response[i] != (byte)0) {
                    continue;
                }

                offset2 = i;
                break;
            }

            // offsets can only be equal if the second delimiter wasn't found
            if (offset1 >= offset2) {
                throw new SaslException("response is malformed");
            }
        } catch (ArrayIndexOutOfBoundsException ex) {
            throw new SaslException("response is malformed");
        }

        String authNid = null;
        String password = null;
        String requestedZid = null;

        try {
            // offset1 is 0 only when the first byte is NUL, because the no-NUL case was rejected
            // above. This means the authzid is empty.
            if (offset1 == 0) {
                requestedZid = null;
            } else {
                requestedZid = new String(response, 0, offset1, "UTF-8");
            }
            authNid = new String(response, offset1 + 1, offset2 - offset1 - 1, "UTF-8");

            // for a more "default" experience, if no authorization ID is presented then use the authentication ID
            if (requestedZid == null) {
                requestedZid = authNid;
            }

            // The password is everything after the second NUL. It may be empty and may contain
            // further NUL bytes.
            password = new String(response, offset2 + 1, response.length - offset2 - 1, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            throw new SaslException("Unable to find UTF-8 encoder", ex);
        }

        PlainCallbackHandler handler = new PlainCallbackHandler(authNid, password);
        try {
            // check authentication
            LoginContext ctx = new LoginContext(jaasLoginContextName, handler);
            ctx.login();
        } catch (LoginException ex) {
            throw new AuthenticationException("Authentication failed", ex);
        } finally {
            password = null;
            handler.pass = null;
        }

        // now check authorization
        // Only reached after a successful login. The handler must allow the authenticated user
        // to act as the requested authorization ID, which then becomes the ID it authorized.
        AuthorizeCallback cb = new AuthorizeCallback(authNid, requestedZid);
        try {
            cbh.handle(new Callback[] { cb });
        } catch (UnsupportedCallbackException ex) {
            throw new SaslException("callback handler doesn't support AuthorizeCallback", ex);
        } catch (IOException ex) {
            throw new SaslException("IO error while checking authorization", ex);
        }
        if (!cb.isAuthorized()) {
            throw new AuthenticationException(authNid + " is not authorized to act as " + requestedZid);
        }
        authZid = cb.getAuthorizedID();

        // no further challenge is sent to the client
        return null;
    }

    /** {@inheritDoc} */
    public boolean isComplete() {
        return complete;
    }

    /**
     * Returns the authorization ID of the authenticated principal.
     * 
     * {@inheritDoc}
     */
    public String getAuthorizationID() throws IllegalStateException {
        // A failed exchange also counts as complete, because complete is set before
        // authentication.
        if (!complete) {
            throw new IllegalStateException("SASL server is not complete");
        }

        return authZid;
    }

    /**
     * Not implemented, this method always throws an illegal state exception since SASL PLAIN explicitly doesn't support
     * wrapping of data.
     * 
     * {@inheritDoc}
     */
    public byte[] wrap(byte[] outgoing, int offset, int len) throws SaslException, IllegalStateException {
        throw new IllegalStateException("SASL PLAIN mechanism doesn't support wrapping data");
    }

    /**
     * Not implemented, this method always throws an illegal state exception since SASL PLAIN explicitly doesn't support
     * unwrapping of data.
     * 
     * {@inheritDoc}
     */
    public byte[] unwrap(byte[] incoming, int offset, int len) throws SaslException, IllegalStateException {
        throw new IllegalStateException("SASL PLAIN mechanism doesn't support wrapping data");
    }

    /**
     * Returns the PLAIN mechanism name.
     * 
     * {@inheritDoc}
     */
    public String getMechanismName() {
        return "PLAIN";
    }

    /**
     * Returns the <code>javax.security.sasl.qop</code> property, but for the SASL PLAIN mechanism it always identifies
     * as 'auth'.
     * 
     * {@inheritDoc}
     */
    public Object getNegotiatedProperty(String propName) throws IllegalStateException {
        if (!complete) {
            throw new IllegalStateException("SASL server not complete");
        }

        // PLAIN offers no integrity or privacy protection, so the only quality of protection is
        // "auth". All other properties return null.
        if (propName.equals(Sasl.QOP)) {
            return "auth";
        }

        return null;
    }

    /** {@inheritDoc} */
    public void dispose() {
        // no-op implementation
    }
}
