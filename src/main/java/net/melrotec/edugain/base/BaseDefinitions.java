package net.melrotec.edugain.base;

import org.opensaml.XML;

/**
 * This class contains and exposes the definitions used by the eduGAIN protocol.
 */

public abstract class BaseDefinitions extends XML {
	
	/** The namespace of the eduGAIN XML protocol */
	public static final String 			EDUGAIN_NS = "urn:geant:edugain:protocol";

	/** The identifier of the eduGAIN XML Schema */
	public static final String			EDUGAIN_SCHEMA_ID = "eduGAIN-Schema.xsd";

	/** Identifier of the cache profile */
	public static final String 			EDUGAIN_REFERENCE_CACHE = "urn:geant:edugain:reference:cache";

	/** Identifier of the home location profile */
	public static final String 			EDUGAIN_REFERENCE_HOMELOCATOR = "urn:geant:edugain:reference:homelocator";

	/** Identifier of the attribute authority profile */
	public static final String 			EDUGAIN_REFERENCE_ATTRIBUTEAUTHORITY = "urn:geant:edugain:reference:attributeAuthority";
	
	/** The C-ID resolver URL */
	public static final String			EDUGAIN_CID_RESOLVER = "https://registry.edugain.org/resolver?urn=";
}
