package org.branono.lsclient;

/** The extended {@link LsClient} adds some functionality not available in the standard client. */
public interface LsExtendedClient extends LsClient, Level1LsClientInterfaceExtension, Level2LsClientInterfaceExtension {
}
