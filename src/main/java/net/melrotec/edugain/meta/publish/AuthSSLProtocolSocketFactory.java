/*
 * Supplies Commons HttpClient with TLS sockets from a single SSL context. The context is built
 * from optional JKS key and trust stores on the first socket request and then cached. Later edits
 * to the store files are therefore never seen. Each createSocket form fetches the context and
 * delegates to its socket factory. The timeout form connects by hand.
 */
package net.melrotec.edugain.meta.publish;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

/**
 * TLS sockets for Commons HttpClient that present the key of a key store and trust the CAs of a
 * trust store. The stores are read when the first socket is made.
 */
public class AuthSSLProtocolSocketFactory implements SecureProtocolSocketFactory {

    private URL keystoreUrl;
    private String keystorePassword;
    private URL truststoreUrl;
    private String truststorePassword;
    /**
     * Null until getSSLContext first succeeds, and accessed only under that method's lock.
     */
    private SSLContext sslcontext;

    /**
     * @param keystoreUrl key store with the client key (its password is also the key's), or null
     * @param truststoreUrl trust store with the trusted CAs, or null for the JVM's default
     */
    public AuthSSLProtocolSocketFactory(URL keystoreUrl, String keystorePassword,
            URL truststoreUrl, String truststorePassword) {
        this.keystoreUrl = keystoreUrl;
        this.keystorePassword = keystorePassword;
        this.truststoreUrl = truststoreUrl;
        this.truststorePassword = truststorePassword;
    }

    /**
     * Loads a JKS store from the URL and closes the stream afterwards. A null password loads the
     * store without checking its integrity.
     */
    private static KeyStore load(URL url, String password) throws IOException, GeneralSecurityException {
        KeyStore store = KeyStore.getInstance("JKS");
        try (InputStream in = url.openStream()) {
            store.load(in, password != null ? password.toCharArray() : null);
        }
        return store;
    }

    /**
     * Synchronized so that concurrent first calls build only one context. If setup fails, the
     * field stays null and the next call tries again.
     */
    private synchronized SSLContext getSSLContext() throws IOException {
        if (sslcontext == null) {
            try {
                // Left null when no store is given, so SSLContext.init falls back to the provider
                // defaults for that side.
                KeyManager[] keymanagers = null;
                TrustManager[] trustmanagers = null;
                if (keystoreUrl != null) {
                    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                    // The store password also unlocks the private keys, so every key must use that
                    // same password.
                    kmf.init(load(keystoreUrl, keystorePassword),
                            keystorePassword != null ? keystorePassword.toCharArray() : null);
                    keymanagers = kmf.getKeyManagers();
                }
                if (truststoreUrl != null) {
                    TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                    tmf.init(load(truststoreUrl, truststorePassword));
                    trustmanagers = tmf.getTrustManagers();
                }
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(keymanagers, trustmanagers, null);
                // Assigned only after init succeeds, so a failed setup is never cached.
                sslcontext = context;
            } catch (GeneralSecurityException ex) {
                // Wrapped because the socket factory methods can only throw IOException.
                throw new IOException("cannot set up TLS: " + ex.getMessage(), ex);
            }
        }
        return sslcontext;
    }

    public Socket createSocket(String host, int port, InetAddress clientHost, int clientPort) throws IOException {
        return getSSLContext().getSocketFactory().createSocket(host, port, clientHost, clientPort);
    }

    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort,
            HttpConnectionParams params) throws IOException {
        // A null params or a timeout of zero means no connect timeout, so the plain overload is
        // used.
        int timeout = params == null ? 0 : params.getConnectionTimeout();
        if (timeout == 0) {
            return createSocket(host, port, localAddress, localPort);
        }
        // An unconnected socket lets connect apply the timeout. For example, a value of 5000 waits
        // at most five seconds.
        Socket socket = getSSLContext().getSocketFactory().createSocket();
        // A null local address binds the wildcard address.
        socket.bind(new InetSocketAddress(localAddress, localPort));
        socket.connect(new InetSocketAddress(host, port), timeout);
        return socket;
    }

    public Socket createSocket(String host, int port) throws IOException {
        return getSSLContext().getSocketFactory().createSocket(host, port);
    }

    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        return getSSLContext().getSocketFactory().createSocket(socket, host, port, autoClose);
    }
}
