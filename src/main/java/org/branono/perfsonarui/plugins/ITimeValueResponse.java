package org.branono.perfsonarui.plugins;

/**
 * Marks a holder of time/value series taken from answers.
 */
public interface ITimeValueResponse {
}
