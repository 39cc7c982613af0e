package net.melrotec.edugain.meta.metadata.onlineca;

import org.opensaml.saml2.metadata.impl.EndpointMarshaller;

/**
 * Marshalls {@link OnlineCAService}: the endpoint attributes; name and description are children.
 */
public class OnlineCAServiceMarshaller extends EndpointMarshaller {
}
