package net.melrotec.edugain.meta.metadata;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The metadata of a federation: its name and its business entities.
 */
public class FederationMetaData implements Serializable {

    private static final long serialVersionUID = 1L;

    private String fedName;
    /**
     * Starts empty and is never null.
     */
    private ArrayList<BEMetaData> beMetaDataList = new ArrayList<BEMetaData>();

    public void setFedName(String fedName) {
        this.fedName = fedName;
    }

    /**
     * Returns the live list; entities are added through it.
     */
    public ArrayList<BEMetaData> getBeMetaDataList() {
        return beMetaDataList;
    }
}
