package org.garmero;

import org.apache.axis2.context.MessageContext;
import org.apache.axis2.handlers.AbstractHandler;

/**
 * Axis2 handler in the MessageOut phase, registered by GarmeRoLogger: hands each outgoing Axis2
 * context to GarmeRoLogger.emitMergedLog, so that responses no API handler sees are logged too.
 * It never stops or fails the flow.
 */
public class GarmeRoAxis2OutFlowHandler extends AbstractHandler {

    @Override
    public InvocationResponse invoke(MessageContext msgContext) {
        GarmeRoLogger logger = GarmeRoLogger.getInstance();
        // Without a logger instance the message passes unlogged; either way the flow continues.
        if (logger != null) {
            logger.emitMergedLog(msgContext);
        }
        return InvocationResponse.CONTINUE;
    }
}
