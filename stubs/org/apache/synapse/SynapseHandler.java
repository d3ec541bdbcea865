/*
 * Stand-in for the gateway's org.apache.synapse.SynapseHandler, which no registry serves: the
 * global handler interface, with the members that GarmeRoSynapseHandler overrides.
 */
package org.apache.synapse;

import java.util.Map;

public interface SynapseHandler {

    String getName();

    Map<String, Object> getProperties();

    void addProperty(String name, Object value);

    boolean handleRequestInFlow(MessageContext synCtx);

    boolean handleRequestOutFlow(MessageContext synCtx);

    boolean handleResponseInFlow(MessageContext synCtx);

    boolean handleResponseOutFlow(MessageContext synCtx);
}
