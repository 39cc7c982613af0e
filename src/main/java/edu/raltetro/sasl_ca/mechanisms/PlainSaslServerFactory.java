package edu.raltetro.sasl_ca.mechanisms;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.security.auth.callback.CallbackHandler;
import javax.security.sasl.Sasl;
import javax.security.sasl.SaslException;
import javax.security.sasl.SaslServer;
import javax.security.sasl.SaslServerFactory;

/**
 * Generates an instance of the {@link PlainSaslServer} class.
 * 
 */
public class PlainSaslServerFactory implements SaslServerFactory {

    /** Returns the SASL PLAIN mechanism if the properties do not contain any policy requests. */
    public String[] getMechanismNames(Map<String, ?> props) {
        // Any policy value must be a String. parseBoolean treats null or anything but "true"
        // (ignoring case) as false. An empty map skips the loop and offers PLAIN.
        if (props == null) { return new String[] { "PLAIN" }; }

        // @formatter:off
        /*
         * The 'props' field can be null or can be a collection of key/value pairs. If any of the
         * following policies is set to true, no mechanism is returned:
         * javax.security.sasl.policy.forward
         * javax.security.sasl.policy.noactive
         * javax.security.sasl.policy.nodictionary
         * javax.security.sasl.policy.noplaintext
         * javax.security.sasl.policy.credentials
         * 
         * Since the SASL PLAIN authentication mechanism is transmitted in plain text it will automatically fail
         * these checks.
         */
        // @formatter:on
        Set<String> keys = props.keySet();
        for (Iterator<String> itr = keys.iterator(); itr.hasNext();) {
            String key = itr.next();

            // a mechanism can only forward if it is transferred securely which is impossible with SASL/PLAIN, so fail
            // this check inherently
            if (Boolean.parseBoolean((String)props.get(Sasl.POLICY_FORWARD_SECRECY))) { return new String[0]; }

            // a mechanism can only be passive since it transmits info with plain text, so fail this check inherently
            if (Boolean.parseBoolean((String)props.get(Sasl.POLICY_NOACTIVE))) { return new String[0]; }

            // fail if we make it known that we use passwords in the auth process
            if (Boolean.parseBoolean((String)props.get(Sasl.POLICY_NODICTIONARY))) { return new String[0]; }

            // fail if we don't allow plain text mechanisms
            if (Boolean.parseBoolean((String)props.get(Sasl.POLICY_NOPLAINTEXT))) { return new String[0]; }

            // fail if credentials are required to be passed on
            if (Boolean.parseBoolean((String)props.get(Sasl.POLICY_PASS_CREDENTIALS))) { return new String[0]; }
        }

        return new String[] { "PLAIN" };
    }

    /**
     * Creates a new instance of the SASL PLAIN mechanism.
     * 
     * {@inheritDoc}
     */
    public SaslServer createSaslServer(String mechanism, String protocol, String serverName, Map<String, ?> props,
            CallbackHandler cbh) throws SaslException {
        // @formatter:off
        // Check against null.
        // "PLAIN" is the only supported mechanism so fail if the mechanism is not what we think it should be.
        // Check that the creator hooked up a callback handler.
        // @formatter:on
        if (mechanism == null) { throw new SaslException("mechanism is null"); }

        // The handler is required because authorization is delegated to it through
        // AuthorizeCallback.
        if (cbh == null) { throw new SaslException("No CallbackHandler specified"); }

        // The order of checks matters: a null mechanism is rejected before equals could be called
        // on it.
        if (!mechanism.equals("PLAIN")) { throw new SaslException(
                "Invalid mechanism specified; this server only supports PLAIN"); }

        // check the properties for the fail conditions as each of them is reached
        if (props != null) {
            // Every key present must be either the no-anonymous policy set to true or a QOP of
            // "auth", ignoring case. Any other key, or another value for those keys, returns null
            // instead of throwing. A null or empty map is accepted.
            Set<String> keys = props.keySet();
            for (Iterator<String> itr = keys.iterator(); itr.hasNext();) {
                String key = itr.next();
                if ((key.equals(Sasl.POLICY_NOANONYMOUS) && Boolean.parseBoolean((String)props.get(key)) == true)
                        || (key.equals(Sasl.QOP) && "auth".equalsIgnoreCase((String)props.get(key)))) {
                    // no-op, the condition is fine
                    continue;
                }

                // not an acceptable condition
                return null;
            }
        }

        // everything looks fine
        return new PlainSaslServer(cbh);
    }
}
