package net.melrotec.edugain.meta.metadata;

import java.io.Serializable;

/**
 * A home locator pattern published by a business entity: the home locator type it applies to, the
 * matching algorithm and the pattern itself.
 */
public class HLPattern implements Serializable {

    private static final long serialVersionUID = 1L;

    private String hlType;
    private String matchingAlgo;
    private String value;

    /**
     * Fixed once built, since there are no setters. Null arguments are stored as they are.
     */
    public HLPattern(String type, String matchingAlgo, String value) {
        this.hlType = type;
        this.matchingAlgo = matchingAlgo;
        this.value = value;
    }

    public String getHlType() {
        return hlType;
    }

    public String getMatchingAlgo() {
        return matchingAlgo;
    }

    public String getValue() {
        return value;
    }
}
