package org.branono.lsclient;

/** {@link LsClient} is the top level interface for talking with a {@link LookupService} */
public interface LsClient extends Level0LsClientInterface, Level1LsClientInterface, Level2LsClientInterface {
}
