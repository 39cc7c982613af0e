/*
 * Turns a topology element's URN of the form urn:ogf:network:...:type=value into a short XML
 * fragment. toSummerisedXml checks the URI and takes its last colon-separated type=value pair.
 * getXmlFor then maps the type through TopologyType to a fragment; only domain and node produce
 * output, while link, port and service throw UnsupportedOperationException.
 */
package org.branono.ri.lsclient.level1;

import java.net.URI;

import org.branono.lsclient.data.TopologyElement;

public class TopologyElements {

	enum TopologyType {
		DOMAIN("domain"), NODE("node"), LINK("link"), PORT("port"), SERVICE(
				"service");
		private final String stringRepresentation;

		private TopologyType(String name) {
			this.stringRepresentation = name;
		}

		/**
		 * Matches the lowercase names case-sensitively and returns null rather than throwing when
		 * nothing matches, so callers must check the result.
		 */
		public static TopologyType getByName(String stringRepresentation) {
			for (TopologyType value : TopologyType.values()) {
				if (value.stringRepresentation.equals(stringRepresentation))
					return value;
			}
			// possible replacement of Enum.valueOf
			return null;
		}
	}

	public static String toSummerisedXml(TopologyElement topologyElement) {
		URI uri = topologyElement.getURI();

		// What we want is in the scheme specific part so let's extract it
		if (!(uri.getScheme() != null && uri.getScheme().equalsIgnoreCase("urn")))
			throw new IllegalArgumentException("Scheme of the URI must be 'urn'");
		// The raw scheme-specific part of urn:ogf:network:domain=x is "ogf:network:domain=x";
		// unlike the scheme test above, the checks on it are case-sensitive.
		String URN = uri.getRawSchemeSpecificPart();
		if (!(URN.length()>=8
				&& URN.substring(0, 3).equals("ogf") && URN.substring(4, 11)
				.equals("network")))
			throw new IllegalArgumentException(
					"The Namespace Identifier must be 'ogf' and the Namespace Specific String must start with 'network:'");
		// The first 12 characters ("ogf:network:") are checked above

		String elementDescription = URN.substring(12, URN.length());
		String[] keyValuePairs = elementDescription.split(":");

		String mostSignificantBit = lastEllement(keyValuePairs);

		int index = mostSignificantBit.lastIndexOf("=");

		String key = mostSignificantBit.substring(0, index);
		// The value runs from just after the last '=' to the end of the pair.
		String value = mostSignificantBit.substring(index + 1, mostSignificantBit
				.length());

		return getXmlFor(key, value);
	}

	private static String getXmlFor(String key, String value) {
		TopologyType type = TopologyType.getByName(key);
		if (type == null)
			throw new IllegalArgumentException("Unkown topology type");

		switch (type) {
		case DOMAIN:
			return new StringBuilder()
					.append(
							"<nmtb:domain xmlns:nmtb=\"http://ogf.org/schema/network/topology/base/20070828/\"><nmtb:name type=\"dns\">")
					.append(value).append("</nmtb:name>").append("</nmtb:domain>")
					.toString();
		case LINK:
			throw new UnsupportedOperationException("Case Link is not implemented");
		case NODE:
			String[] tmp = value.split("\\.", 5);
			if (tmp.length == 4) // IPv4
				return "<nmtb:address xmlns:nmtb=\"http://ogf.org/schema/network/topology/base/20070828/\" type=\"ipv4\">"
						+ value + "</nmtb:address>";
			else
				// ipv6
				return "<nmtb:address xmlns:nmtb=\"http://ogf.org/schema/network/topology/base/20070828/\" type=\"ipv6\">"
						+ value + "</nmtb:address>";
		case PORT:
			throw new UnsupportedOperationException("Case Port is not implemented");
		case SERVICE:
			throw new UnsupportedOperationException(
					"Case Service is not implemented");

		default:
			throw new java.lang.AssertionError("Should be unreachable");
		}

	}

	private static <E> E lastEllement(E[] keyValuePairs) {
		return keyValuePairs[keyValuePairs.length - 1];
	}
}
