/*
 * Stand-in for the gateway's org.apache.synapse.commons.json.JsonUtil, which no registry serves:
 * the JSON payload that the gateway keeps on the Axis2 context as a stream under
 * JSON_INPUT_STREAM, with the two members that GarmeRoLogger calls.
 */
package org.apache.synapse.commons.json;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;

public final class JsonUtil {

    public static final String JSON_INPUT_STREAM = "org.apache.synapse.commons.json.JsonInputStream";

    private JsonUtil() {
    }

    public static boolean hasAJsonPayload(MessageContext messageContext) {
        return messageContext.getProperty(JSON_INPUT_STREAM) instanceof InputStream;
    }

    /** Writes the JSON payload to out and leaves it in place for the gateway to send. */
    public static void writeAsJson(MessageContext messageContext, OutputStream out) throws AxisFault {
        Object stream = messageContext.getProperty(JSON_INPUT_STREAM);
        if (!(stream instanceof InputStream)) {
            throw new AxisFault("No JSON payload in the message context");
        }
        try {
            byte[] json = ((InputStream) stream).readAllBytes();
            messageContext.setProperty(JSON_INPUT_STREAM, new ByteArrayInputStream(json));
            out.write(json);
        } catch (IOException e) {
            throw new AxisFault("Could not write the JSON payload", e);
        }
    }
}
