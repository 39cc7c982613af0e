/*
 * Declares no methods of its own; it adds only a subtype of Level2LsClientInterface, which
 * LsExtendedClient extends.
 */
package org.branono.lsclient;

public interface Level2LsClientInterfaceExtension extends Level2LsClientInterface {
}
