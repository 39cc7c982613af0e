/*
 * Serializable bean gathering one entity's metadata: its identifiers, at most one object for each
 * of four roles, its organisation, its contact and a list of patterns. Roles an entity lacks stay
 * null, so callers must test each role getter before use.
 */
package net.melrotec.edugain.meta.metadata;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The metadata of a business entity: its component name, its roles (identity provider, attribute
 * authority, service provider, online CA), its organisation, contact and home locator patterns.
 */
public class BEMetaData implements Serializable {

    /**
     * Serialization also writes the role, organisation and contact objects, so each of those
     * classes must be serializable for writeObject to succeed.
     */
    private static final long serialVersionUID = 1L;

    private String componentID;
    private String id;
    /**
     * Each role field is null until its setter is called, and a null role means the entity was
     * given no such role.
     */
    private IDPInterface idpInterface;
    private AAInterface aaInterface;
    private SPInterface spInterface;
    private CAInterface caInterface;
    private Organisation organisation;
    private Contact contact;
    /**
     * Created empty and never replaced; with no setter, patterns are added through getHLPatterns,
     * which hands out this list itself.
     */
    private ArrayList<HLPattern> hlPatterns = new ArrayList<HLPattern>();

    public String getComponentID() {
        return componentID;
    }

    public void setComponentID(String componentID) {
        this.componentID = componentID;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public IDPInterface getIDPInterface() {
        return idpInterface;
    }

    public void setIDPInterface(IDPInterface idpInterface) {
        this.idpInterface = idpInterface;
    }

    public AAInterface getAAInterface() {
        return aaInterface;
    }

    public void setAAInterface(AAInterface aaInterface) {
        this.aaInterface = aaInterface;
    }

    public SPInterface getSPInterface() {
        return spInterface;
    }

    public void setSPInterface(SPInterface spInterface) {
        this.spInterface = spInterface;
    }

    public CAInterface getCAInterface() {
        return caInterface;
    }

    public void setCAInterface(CAInterface caInterface) {
        this.caInterface = caInterface;
    }

    public Organisation getOrganisation() {
        return organisation;
    }

    public void setOrganisation(Organisation organisation) {
        this.organisation = organisation;
    }

    public Contact getContact() {
        return contact;
    }

    public void setContact(Contact contact) {
        this.contact = contact;
    }

    public ArrayList<HLPattern> getHLPatterns() {
        return hlPatterns;
    }
}
