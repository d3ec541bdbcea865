/*
 * Stand-in for the gateway's org.apache.synapse.rest.AbstractHandler, which no registry serves:
 * the base class of API handlers, on the real org.apache.synapse.rest.Handler.
 */
package org.apache.synapse.rest;

/**
 * Empty here, whereas Synapse's AbstractHandler implements addProperty and getProperties over a
 * property map.
 */
public abstract class AbstractHandler implements Handler {
}
