/*
 * Serializable bean for an entity's technical contact: given name, surname, email address and
 * telephone number, each a plain string.
 */
package net.melrotec.edugain.meta.metadata;

import java.io.Serializable;

/**
 * The technical contact of a business entity.
 */
public class Contact implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Every field starts null and is stored exactly as passed to its setter; no format check is
     * made on the email address or telephone number.
     */
    private String name;
    private String surname;
    private String email;
    private String telNumber;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSurname() {
        return surname;
    }

    public void setSurname(String surname) {
        this.surname = surname;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getTelNumber() {
        return telNumber;
    }

    public void setTelNumber(String telNumber) {
        this.telNumber = telNumber;
    }
}
