package org.garmero;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.synapse.MessageContext;
import org.apache.synapse.SynapseHandler;

/**
 * Synapse handler that only acts on the response-out flow, where it passes the message to
 * GarmeRoLogger; every hook returns true, so this handler never stops a message.
 */
public class GarmeRoSynapseHandler implements SynapseHandler {

    private static final Log log =
            LogFactory.getLog(GarmeRoSynapseHandler.class);

    private String name = "GarmeRoSynapseHandler";

    /**
     * LinkedHashMap keeps properties in the order they were added; a repeated name overwrites the
     * earlier value in place.
     */
    private final Map<String, Object> properties = new LinkedHashMap<>();

    @Override public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    @Override public Map<String, Object> getProperties() { return properties; }

    @Override
    public void addProperty(String name, Object value) {
        properties.put(name, value);
    }

    @Override
    public boolean handleRequestInFlow(MessageContext mc) {
        return true;
    }

    @Override
    public boolean handleRequestOutFlow(MessageContext mc) {
        return true;
    }

    @Override
    public boolean handleResponseInFlow(MessageContext mc) {

        return true;
    }

    @Override
    public boolean handleResponseOutFlow(MessageContext mc) {
        try {
            // Logging failures never block the response; the flow always continues.
            GarmeRoLogger handler = GarmeRoLogger.getInstance();
            // A null instance only skips logging; returning true here still lets the response go
            // out.
            if (handler == null) {
                log.warn("GarmeRoLogger instance not available; skipping response-out log");
                return true;
            }
            handler.handleResponse(mc);
        } catch (Exception e) {
            log.error("GarmeRoSynapseHandler.handleResponseOutFlow failed", e);
        }
        return true;
    }
}
