package net.melrotec.edugain.base;

/**
 * Marks the servlets that answer eduGAIN requests.
 */
public interface Responder {
}
