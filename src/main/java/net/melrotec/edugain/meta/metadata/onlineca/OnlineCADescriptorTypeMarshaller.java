package net.melrotec.edugain.meta.metadata.onlineca;

import org.opensaml.saml2.metadata.impl.RoleDescriptorMarshaller;

/**
 * Marshalls {@link OnlineCADescriptorType}: the role attributes as for any role descriptor; the
 * online CA services are marshalled as children.
 */
public class OnlineCADescriptorTypeMarshaller extends RoleDescriptorMarshaller {
}
