/*
 * Declares an empty package-private class with no members.
 */
package edu.raltetro.sasl_ca.apps.server;

class SaslCaServerClosure {
}
