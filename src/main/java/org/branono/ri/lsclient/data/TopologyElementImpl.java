package org.branono.ri.lsclient.data;

import java.net.URI;

import org.branono.lsclient.data.TopologyElement;

/**
 * A topology element named by its URN, e.g. urn:ogf:network:domain=example.net or
 * urn:ogf:network:node=192.0.2.1 (the forms TopologyElements turns into XML).
 */
public class TopologyElementImpl implements TopologyElement {

	private final URI uri;

	public TopologyElementImpl(URI uri) {
		this.uri = uri;
	}

	public URI getURI() {
		return uri;
	}

	@Override
	public String toString() {
		return String.valueOf(uri);
	}

	@Override
	public int hashCode() {
		// A null URI hashes to 0 and prints as "null".
		return uri == null ? 0 : uri.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		// Compares the URIs' text, so two spellings that URI.equals would accept as the same, such
		// as a differently cased scheme, do not match here.
		return obj instanceof TopologyElement && String.valueOf(uri).equals(String.valueOf(((TopologyElement) obj).getURI()));
	}
}
