package net.melrotec.edugain.validation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.opensaml.common.SignableSAMLObject;
import org.opensaml.saml2.metadata.EntitiesDescriptor;
import org.opensaml.saml2.metadata.EntityDescriptor;
import org.opensaml.xml.XMLObject;

/**
 * An eduGAIN component name, urn:geant:edugain:component:&lt;federation&gt;[:&lt;entity&gt;]: the
 * namespace urn:geant:edugain:component, then the federation of the component and, for a component
 * of one entity, the entity's name within the federation. The values are the colon-separated parts
 * after the namespace.
 * <p>Built from a signed metadata root, the instance names the component whose certificate signed
 * it (the signature and certificate are checked with {@link Validator}), and the check methods
 * tell whether that signer speaks for the federation and entities of the metadata: a component of
 * a whole federation speaks for every entity of its federation, an entity's component only for that
 * entity. The entity names in metadata are the entityIDs of its EntityDescriptors.</p>
 */
public class eduGAINComponentID implements ComponentID {

    public static final String NAMESPACE = "urn:geant:edugain:component";

    private String urn;

    private String[] values;

    /** the signed metadata root, if built from one */
    private XMLObject root;

    /**
     * @param componentName the component name
     * @throws IllegalArgumentException if it is not an eduGAIN component name
     */
    public eduGAINComponentID(String componentName) {
        parse(componentName);
    }

    /**
     * Checks the signature of a metadata root and takes the name of its signer.
     * @param signedRoot an EntitiesDescriptor or EntityDescriptor
     * @throws ValidationException if the root is missing or unsigned, the signature or certificate
     * invalid, or the signer no eduGAIN component
     */
    public eduGAINComponentID(SignableSAMLObject signedRoot) throws ValidationException {
        if (signedRoot == null) {
            throw new ValidationException("no signed metadata to check");
        }
        ComponentID signer = new Validator().validate(signedRoot);
        try {
            parse(signer.getURN());
        } catch (IllegalArgumentException ex) {
            throw new ValidationException(ex.getMessage());
        }
        // The root is set only once the signer's name has parsed.
        root = signedRoot;
    }

    private void parse(String componentName) {
        // The colon is required, so the bare namespace, or a longer word that only begins with it,
        // is rejected.
        if (componentName == null || !componentName.startsWith(NAMESPACE + ":")) {
            throw new IllegalArgumentException("not an eduGAIN component name: " + componentName);
        }
        // The limit -1 keeps trailing empty strings, so a name ending in a colon fails the check
        // below instead of losing its last part. For example, "urn:geant:edugain:component:fed:e1"
        // gives {"fed", "e1"}, while "urn:geant:edugain:component:fed:" gives {"fed", ""} and is
        // rejected.
        values = componentName.substring(NAMESPACE.length() + 1).split(":", -1);
        for (String value : values) {
            if (value.length() == 0) {
                throw new IllegalArgumentException("empty part in component name: " + componentName);
            }
        }
        urn = componentName;
    }

    /**
     * Checks that the metadata, if it names its federation, is of the signer's federation.
     */
    public void checkFederationName() throws ValidationException {
        // A root that is an EntityDescriptor, or no root at all, has no federation name to
        // compare.
        if (root instanceof EntitiesDescriptor) {
            String name = ((EntitiesDescriptor) root).getName();
            if (name != null && !name.equals(values[0])) {
                throw new ValidationException("metadata of federation " + name + " signed by " + urn);
            }
        }
    }

    /**
     * Checks that the signer belongs to the given federation, and the metadata too.
     */
    public void checkFederationName(String federation) throws ValidationException {
        if (!values[0].equals(federation)) {
            throw new ValidationException(urn + " is not a component of federation " + federation);
        }
        checkFederationName();
    }

    /**
     * Checks that every entity of the metadata is of the signer's federation and, if the signer is
     * an entity, the signer itself.
     */
    public void checkEntityName() throws ValidationException {
        for (EntityDescriptor entity : entities(root, new ArrayList<EntityDescriptor>())) {
            String id = entity.getEntityID();
            // The trailing colon keeps federation "fed" from accepting entities of "fed2".
            if (id == null || !id.startsWith(NAMESPACE + ":" + values[0] + ":")) {
                throw new ValidationException("entity " + id + " is not of federation " + values[0]);
            }
            // More than one part means the signer is an entity, and it may only sign its own
            // descriptor.
            if (values.length > 1 && !id.equals(urn)) {
                throw new ValidationException("entity " + id + " signed by another entity, " + urn);
            }
        }
    }

    /**
     * Checks the entities as {@link #checkEntityName()} does, and that each is the named entity.
     */
    public void checkEntityName(String entity) throws ValidationException {
        // This runs first so that null entityIDs are rejected before equals is called below.
        checkEntityName();
        for (EntityDescriptor descriptor : entities(root, new ArrayList<EntityDescriptor>())) {
            if (!descriptor.getEntityID().equals(NAMESPACE + ":" + values[0] + ":" + entity)) {
                throw new ValidationException("metadata of " + descriptor.getEntityID() + ", not of entity " + entity);
            }
        }
    }

    /**
     * A null root, or any other object, yields no entities, so the checks pass for an instance
     * built from a name. Nested groups are collected before the group's own entities.
     */
    private static List<EntityDescriptor> entities(XMLObject object, List<EntityDescriptor> found) {
        if (object instanceof EntityDescriptor) {
            found.add((EntityDescriptor) object);
        } else if (object instanceof EntitiesDescriptor) {
            for (EntitiesDescriptor child : ((EntitiesDescriptor) object).getEntitiesDescriptors()) {
                entities(child, found);
            }
            found.addAll(((EntitiesDescriptor) object).getEntityDescriptors());
        }
        return found;
    }

    public String getNameSpace() {
        return NAMESPACE;
    }

    public String getURN() {
        return urn;
    }

    public String[] getValues() {
        // This returns a copy, so callers cannot alter the parsed parts.
        return Arrays.copyOf(values, values.length);
    }

    public String toString() {
        return urn;
    }
}
