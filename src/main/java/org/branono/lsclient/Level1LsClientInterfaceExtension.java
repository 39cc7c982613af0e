/*
 * Declares no methods of its own; it adds only a subtype of Level1LsClientInterface, which
 * LsExtendedClient extends.
 */
package org.branono.lsclient;

public interface Level1LsClientInterfaceExtension extends Level1LsClientInterface {
}
