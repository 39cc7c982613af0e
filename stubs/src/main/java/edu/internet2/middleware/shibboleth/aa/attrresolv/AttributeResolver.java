/*
 * Stand-in for Shibboleth 1.x's edu.internet2.middleware.shibboleth.aa.attrresolv.AttributeResolver,
 * which no package registry serves; the real one reads an XML file of attribute definitions and
 * data connectors (usually LDAP). This one reads a plain text file (saslca.ResolverFile), UTF-8:
 *
 *   # comment
 *   attributes=<name> <name> ...          the attributes it defines, space separated
 *   <user>.<attribute>=<value>|<value>    a user's values of a defined attribute
 *
 * Each line splits at its first '='; blank lines and lines starting with '#' are skipped.
 */
package edu.internet2.middleware.shibboleth.aa.attrresolv;

import edu.internet2.middleware.shibboleth.aa.AAAttribute;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Principal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class AttributeResolver {
    private final Map<String, String> lines = new HashMap<String, String>();
    private final String[] definitions;

    public AttributeResolver(String configFileUri) throws IOException {
        for (String line : Files.readAllLines(Paths.get(URI.create(configFileUri)), StandardCharsets.UTF_8)) {
            int eq = line.indexOf('=');
            if (line.trim().length() > 0 && !line.trim().startsWith("#") && eq > 0) {
                lines.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
        }
        String defined = lines.get("attributes");
        definitions = defined == null || defined.length() == 0 ? new String[0] : defined.split("\\s+");
    }

    public String[] listRegisteredAttributeDefinitionPlugIns() {
        return definitions.clone();
    }

    /** Fills each defined attribute of the set with the principal's values from the file. */
    public void resolveAttributes(Principal principal, String requester, String responder, ResolverAttributeSet attributes) {
        ResolverAttributeSet.ResolverAttributeIterator it = attributes.resolverAttributeIterator();
        while (it.hasNext()) {
            ResolverAttribute attribute = it.nextResolverAttribute();
            String values = lines.get(principal.getName() + "." + attribute.getName());
            if (values != null && Arrays.asList(definitions).contains(attribute.getName())
                    && attribute instanceof AAAttribute) {
                for (String value : values.split("\\|")) {
                    ((AAAttribute) attribute).addValue(value.trim());
                }
            }
        }
    }

    public void destroy() {
        lines.clear();
    }
}
