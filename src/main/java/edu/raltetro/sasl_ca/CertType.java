/*
 * Lists four certificate kinds as enum constants, with no fields or behaviour.
 */
package edu.raltetro.sasl_ca;

public enum CertType {
    opaque,
    identity,
    peerserver,
    edugain,
}
