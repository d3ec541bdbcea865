package org.garmero;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.http.HttpClient;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.description.HandlerDescription;
import org.apache.axis2.engine.AxisConfiguration;
import org.apache.axis2.engine.Phase;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.synapse.commons.json.JsonUtil;
import org.apache.synapse.core.axis2.Axis2MessageContext;
import org.apache.synapse.rest.AbstractHandler;

public class GarmeRoLogger extends AbstractHandler {

    private static final Log log = LogFactory.getLog(GarmeRoLogger.class);
 
    private HttpClient httpClient;
    private String edgeControllerUri = "http://203.0.113.10:9004/mergedlog";
 
    // Configurable parameters
    private String skipHttpMethods = "OPTIONS,HEAD";
    private Set<String> skipHttpMethodsSet = new HashSet<>();
    
    private String collectContentTypes = "json,xml,form,graphql";
    private List<String> collectContentTypesList = new ArrayList<>();
    
    private String skipExtensions = "svg,txt,png,PNG,jpg,jpeg,io,tff,woff,woff2,ico,css,pdf,html,mp4,php,ajax,js,gif,tiff,ttf,docx,svg,wasm,aspx";
    private Set<String> skipExtensionsSet = new HashSet<>();
    private Pattern skipExtensionsPattern = null;
    
    private String skipUris = "";
    private List<String> skipUrisList = new ArrayList<>();
    private Pattern skipUrisPattern = null;
     
    private int maxPayloadSize = 16384;
    private int requestTimeoutMs = 500;
    private int connectTimeoutMs = 1000;
    
    private String instanceName = "wso2";
    private String hostname = "wso2-host";

    private int logSenderThreads = 2;
    private int logQueueSizeLimit = 500;

    // When > 0, overrides Response.status. When 0 (default), the handler reads
    // Synapse's HTTP_SC property; if HTTP_SC is missing or not a strict
    // integer, defaultResponseCode is applied instead.
    private int overrideResponseCode = 0;
    private int defaultResponseCode = 200;

    private AsyncLogSenderPool asyncLogSenderPool;

    // Holds the most recently constructed handler instance so the Axis2
    // MessageOut handler (GarmeRoAxis2OutFlowHandler) can reach
    // emitMergedLog. Null until a handler has been constructed.
    private static volatile GarmeRoLogger INSTANCE;

    /**
     * Null until the first handler has been constructed. Each new construction replaces the
     * previous instance.
     */
    public static GarmeRoLogger getInstance() {
        return INSTANCE;
    }

    // Process-wide flag: the Axis2 MessageOut handler is registered at most
    // once per JVM (checked again inside the synchronized registration method).
    private static volatile boolean axis2OutFlowHandlerRegistered = false;
 
    public void setInstanceName(String name) {
        if (name != null && !name.trim().isEmpty()) {
            this.instanceName = name.trim();
        }
        log.info("Instance name set to: " + this.instanceName);
    }
    
    public void setHostname(String host) {
        if (host != null && !host.trim().isEmpty()) {
            this.hostname = host.trim();
        }
        log.info("Hostname set to: " + this.hostname);
    }
    
    public void setRequestTimeoutMs(String timeout) {
        try {
            if (timeout != null && !timeout.trim().isEmpty()) {
                this.requestTimeoutMs = Integer.parseInt(timeout.trim());
                // The sender pool is updated only when one exists. During construction it does not
                // exist yet, so only the field changes.
                updateAsyncLogSenderConfiguration();
            }
        } catch (NumberFormatException e) {
            log.error("Invalid requestTimeoutMs value: " + timeout, e);
        }
        log.info("Request timeout set to: " + this.requestTimeoutMs + "ms");
    }
    
    public void setConnectTimeoutMs(String timeout) {
        try {
            if (timeout != null && !timeout.trim().isEmpty()) {
                this.connectTimeoutMs = Integer.parseInt(timeout.trim());
                updateAsyncLogSenderConfiguration();
            }
        } catch (NumberFormatException e) {
            log.error("Invalid connectTimeoutMs value: " + timeout, e);
        }
        log.info("Connect timeout set to: " + this.connectTimeoutMs + "ms");
    }
    
    public void setMaxPayloadSize(String size) {
        try {
            if (size != null && !size.trim().isEmpty()) {
                this.maxPayloadSize = Integer.parseInt(size.trim());
            }
        } catch (NumberFormatException e) {
            log.error("Invalid maxPayloadSize value: " + size, e);
        }
        log.info("Max payload size set to: " + this.maxPayloadSize);
    }
    
    public void setSkipHttpMethods(String methods) {
        if (methods != null && !methods.trim().isEmpty()) {
            this.skipHttpMethods = methods.trim();
        }
        this.skipHttpMethodsSet.clear();
        for (String m : skipHttpMethods.split(",")) {
            if (!m.trim().isEmpty()) {
                skipHttpMethodsSet.add(m.trim().toUpperCase());
            }
        }
        log.info("Skip HTTP Methods set to: " + this.skipHttpMethodsSet);
    }

    public void setCollectContentTypes(String types) {
        if (types != null && !types.trim().isEmpty()) {
            this.collectContentTypes = types.trim();
        }
        this.collectContentTypesList.clear();
        // An empty list means every content type is collected. Because blank input keeps the
        // previous value, the list is empty only when every entry is blank, as with ",".
        if (!collectContentTypes.isEmpty()) {
            for (String t : collectContentTypes.split(",")) {
                if (!t.trim().isEmpty()) {
                    collectContentTypesList.add(t.trim().toLowerCase());
                }
            }
        }
        log.info("Collect Content-Types set to: " + (collectContentTypesList.isEmpty() ? "ALL (universal capture)" : this.collectContentTypesList));
    }
    
    public void setSkipExtensions(String extensions) {
        if (extensions != null && !extensions.trim().isEmpty()) {
            this.skipExtensions = extensions.trim();
        }
        this.skipExtensionsSet.clear();
        this.skipExtensionsPattern = null;
        
        if (!skipExtensions.isEmpty()) {
            // Build regex pattern from extensions
            List<String> extensionsList = new ArrayList<>();
            for (String ext : skipExtensions.split(",")) {
                if (!ext.trim().isEmpty()) {
                    String extension = ext.trim().toLowerCase();
                    // Ensure extension starts with a dot
                    if (!extension.startsWith(".")) {
                        // "png" and ".png" are normalised to the same entry ".png".
                        extension = "." + extension;
                    }
                    skipExtensionsSet.add(extension);
                    // Strip the dot before adding to regex pattern (pattern already has \\.)
                    String extForRegex = extension.substring(1);
                    // Escape special regex characters in the extension
                    extForRegex = extForRegex.replaceAll("([\\[\\]{}()*+?.\\\\^$|])", "\\\\$1");
                    extensionsList.add(extForRegex);
                }
            }
            
            if (!extensionsList.isEmpty()) {
                // Create regex pattern: \.(ext1|ext2|ext3)(\?.*)?$
                // Matches .ext or .ext? or .ext?query
                String regexPattern = "\\.(" + String.join("|", extensionsList) + ")(\\?.*)?$";
                // For "png,js" this builds \.(png|js)(\?.*)?$, case-insensitive, which matches
                // "/img/logo.PNG" and "/app.js?v=2" but not "/json".
                skipExtensionsPattern = Pattern.compile(regexPattern, Pattern.CASE_INSENSITIVE);
                log.debug("Skip Extensions regex pattern: " + regexPattern);
            }
        }
        
        log.info("Skip Extensions set to: " + this.skipExtensionsSet);
    }
    
    private void ensureSkipExtensionsInitialized() {
        // If pattern wasn't built yet, initialize with defaults
        if (skipExtensionsPattern == null && !skipExtensions.isEmpty()) {
            log.debug("Initializing skip extensions with defaults");
            setSkipExtensions(null);
        }
    }

    public void setSkipUris(String uris) {
        if (uris == null) {
            // A null argument clears the skip list. This differs from the other list setters,
            // which keep the previous value on null or blank input.
            this.skipUris = "";
        } else {
            this.skipUris = uris.trim();
        }
        this.skipUrisList.clear();
        this.skipUrisPattern = null;

        if (skipUris.isEmpty()) {
            log.info("Skip URIs set to: NONE");
            return;
        }

        // Validate each regex pattern and keep only entries that compile.
        // Invalid entries are logged and skipped.
        for (String u : skipUris.split(",")) {
            String trimmed = u.trim();
            if (!trimmed.isEmpty()) {
                try {
                    Pattern.compile(trimmed);
                    this.skipUrisList.add(trimmed);
                } catch (PatternSyntaxException pse) {
                    log.error("Invalid regex pattern in skipUris (skipping this entry): '"
                        + trimmed + "' - " + pse.getDescription());
                }
            }
        }

        // Create single combined pattern as an alternation of the valid entries
        if (!skipUrisList.isEmpty()) {
            StringBuilder combined = new StringBuilder();
            for (int i = 0; i < skipUrisList.size(); i++) {
                if (i > 0) combined.append("|");
                combined.append(skipUrisList.get(i));
            }
            try {
                // Entries are joined unanchored and later tested with find(), so each entry
                // matches anywhere in the path unless it carries its own ^ or $. For
                // "^/health,/metrics" the combined pattern is ^/health|/metrics.
                this.skipUrisPattern = Pattern.compile(combined.toString());
                log.debug("Skip URIs combined regex: " + combined);
            } catch (PatternSyntaxException pse) {
                log.error("Failed to compile combined skipUris regex: " + pse.getMessage());
                // Each entry compiled on its own above, so a failure here disables every skipUris
                // entry, not just one.
                skipUrisPattern = null;  // Disable skipUris feature if combined compilation fails
            }
        }
        log.info("Skip URIs set to: " + (this.skipUrisList.isEmpty() ? "NONE" : this.skipUrisList));
    }
    
    private void ensureCollectContentTypesInitialized() {
        // If list wasn't built yet, initialize with defaults
        if (collectContentTypesList.isEmpty() && !collectContentTypes.isEmpty()) {
            log.debug("Initializing collect content types with defaults");
            setCollectContentTypes(null);
        }
    }

    public void setLogSenderThreads(String threads) {
        try {
            if (threads != null && !threads.trim().isEmpty()) {
                int n = Integer.parseInt(threads.trim());
                // The pool is rebuilt only for a positive value that differs from the current one.
                // Zero, negatives and repeats leave it unchanged.
                if (n > 0 && n != this.logSenderThreads) {
                    this.logSenderThreads = n;
                    recreateAsyncLogSenderPool();
                }
            }
        } catch (NumberFormatException e) {
            log.error("Invalid logSenderThreads value: " + threads, e);
        }
        log.info("Log sender threads set to: " + this.logSenderThreads);
    }
    
    public void setLogQueueSizeLimit(String queueSize) {
        try {
            if (queueSize != null && !queueSize.trim().isEmpty()) {
                int n = Integer.parseInt(queueSize.trim());
                // Same rule as logSenderThreads: only a positive, changed value rebuilds the pool.
                if (n > 0 && n != this.logQueueSizeLimit) {
                    this.logQueueSizeLimit = n;
                    recreateAsyncLogSenderPool();
                }
            }
        } catch (NumberFormatException e) {
            log.error("Invalid logQueueSizeLimit value: " + queueSize, e);
        }
        log.info("Log queue size limit set to: " + this.logQueueSizeLimit);
    }

    public void setOverrideResponseCode(String value) {
        if (value != null && !value.trim().isEmpty()) {
            try {
                int n = Integer.parseInt(value.trim());
                // Zero is accepted and means no override. Negative values are rejected and the
                // previous value is kept.
                if (n < 0) {
                    log.error("Invalid overrideResponseCode value: '" + value + "' (must be >= 0)");
                } else {
                    this.overrideResponseCode = n;
                }
            } catch (NumberFormatException nfe) {
                log.error("Invalid overrideResponseCode value: '" + value
                    + "' (expected integer status code, e.g. 200)");
            }
        }
        log.info("overrideResponseCode set to: " + this.overrideResponseCode
            + (this.overrideResponseCode == 0 ? " (disabled)" : " (forces status=" + this.overrideResponseCode + ")"));
    }

    public void setDefaultResponseCode(String value) {
        if (value != null && !value.trim().isEmpty()) {
            try {
                int n = Integer.parseInt(value.trim());
                if (n < 0) {
                    log.error("Invalid defaultResponseCode value: '" + value + "' (must be >= 0)");
                } else {
                    this.defaultResponseCode = n;
                }
            } catch (NumberFormatException nfe) {
                log.error("Invalid defaultResponseCode value: '" + value
                    + "' (expected integer status code, e.g. 200)");
            }
        }
        log.info("defaultResponseCode set to: " + this.defaultResponseCode);
    }

    private void updateAsyncLogSenderConfiguration() {
        if (asyncLogSenderPool != null) {
            asyncLogSenderPool.updateConfiguration(edgeControllerUri, connectTimeoutMs, requestTimeoutMs);
            log.debug("Updated AsyncLogSenderPool configuration");
        }
    }
    
    /**
     * Recreates the AsyncLogSenderPool with updated thread count and queue size.
     * This is called when logSenderThreads or logQueueSizeLimit are changed.
     */
    private void recreateAsyncLogSenderPool() {
        if (asyncLogSenderPool != null) {
            // The old pool is shut down before it is replaced, so that pool's worker threads are
            // not left running alongside the new ones.
            asyncLogSenderPool.shutdown();
        }
        asyncLogSenderPool = new AsyncLogSenderPool(
            edgeControllerUri, 
            connectTimeoutMs, 
            requestTimeoutMs,
            logSenderThreads,
            logQueueSizeLimit
        );
        log.info("Recreated AsyncLogSenderPool with " + logSenderThreads + " threads, queue size limit: " + logQueueSizeLimit);
    }

    // Constructor
    public GarmeRoLogger() {
        // Initialize HTTP client with the default connect timeout
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofMillis(this.connectTimeoutMs))
                .build();
                
        // Initialize edge controller URI from system properties or environment
        initializeEdgeControllerUri();
        
        // Read configuration from system properties
        setSkipHttpMethods(System.getProperty("skipHttpMethods", this.skipHttpMethods));
        setCollectContentTypes(System.getProperty("collectContentTypes", this.collectContentTypes));
        setSkipExtensions(System.getProperty("skipExtensions", this.skipExtensions));
        setSkipUris(System.getProperty("skipUris", this.skipUris));
        setMaxPayloadSize(System.getProperty("maxPayloadSize", String.valueOf(this.maxPayloadSize)));
        setRequestTimeoutMs(System.getProperty("requestTimeoutMs", String.valueOf(this.requestTimeoutMs)));
        setConnectTimeoutMs(System.getProperty("connectTimeoutMs", String.valueOf(this.connectTimeoutMs)));
        setInstanceName(System.getProperty("instanceName", this.instanceName));
        setHostname(System.getProperty("hostname", this.hostname));
        
        // "wso2-host" acts as the "not configured" marker, so setting hostname explicitly to that
        // value still triggers auto-detection.
        if (this.hostname.equals("wso2-host")) {
            try {
                this.hostname = InetAddress.getLocalHost().getHostName();
                log.info("Auto-detected hostname: " + this.hostname);
            } catch (Exception e) {
                this.hostname = "wso2-host";
                log.error("Failed to detect hostname, using default: " + this.hostname, e);
            }
        }

        setLogSenderThreads(System.getProperty("logSenderThreads", String.valueOf(this.logSenderThreads)));
        setLogQueueSizeLimit(System.getProperty("logQueueSizeLimit", String.valueOf(this.logQueueSizeLimit)));
        setOverrideResponseCode(System.getProperty("overrideResponseCode", String.valueOf(this.overrideResponseCode)));
        setDefaultResponseCode(System.getProperty("defaultResponseCode", String.valueOf(this.defaultResponseCode)));

        // Initialize AsyncLogSenderPool AFTER all parameters are set; a pool that a setter above
        // already built is shut down first, so its worker threads are not left running.
        if (this.asyncLogSenderPool != null) {
            this.asyncLogSenderPool.shutdown();
        }
        this.asyncLogSenderPool = new AsyncLogSenderPool(
            this.edgeControllerUri, 
            this.connectTimeoutMs, 
            this.requestTimeoutMs,
            this.logSenderThreads,
            this.logQueueSizeLimit
        );

        // Register this object as the active handler so the Axis2 OutFlow
        // MessageOut handler can reach emitMergedLog.
        INSTANCE = this;

        log.info("CustomAPIAuthenticationHandler initialized successfully with URI: " + edgeControllerUri);
    }
    
    /**
     * Initialize the Edge Controller URI from system properties or environment variables.
     * Priority order:
     * 1. System property: edgeControllerUri
     * 2. Environment variable: EDGE_CONTROLLER_URI  
     * 3. Default value (if none found)
     */
    private void initializeEdgeControllerUri() {
        // Check system property first
        String configuredUri = System.getProperty("edgeControllerUri");
        
        // A blank system property falls through to the environment variable, the same as an absent
        // one.
        if (configuredUri == null || configuredUri.trim().isEmpty()) {
            // Check environment variable as fallback
            configuredUri = System.getenv("EDGE_CONTROLLER_URI");
        }
        
        if (configuredUri != null && !configuredUri.trim().isEmpty()) {
            this.edgeControllerUri = addDefaultQueryParams(configuredUri.trim());
            log.info("Edge controller URI configured from system/environment: " + this.edgeControllerUri);
        } else {
            // Keep default value but log it
            this.edgeControllerUri = addDefaultQueryParams(this.edgeControllerUri);
            log.info("Using default edge controller URI: " + this.edgeControllerUri);
        }
    }
    
    // Setter for edge controller URI (WSO2 property injection)
    public void setEdgeControllerUri(String uri) {
        if (uri != null && !uri.trim().isEmpty()) {
            // Check if query parameters already exist, append accordingly
            this.edgeControllerUri = addDefaultQueryParams(uri.trim());
            // Update AsyncLogSenderPool configuration when URI changes
            updateAsyncLogSenderConfiguration();
            log.info("Edge controller URI set via WSO2 property injection: " + this.edgeControllerUri);
        }
    }
    
    /**
     * Helper method to get transport headers from Axis2MessageContext.
     * The TRANSPORT_HEADERS property is stored as Object, so we need a cast.
     * 
     * @param axisMC The Axis2MessageContext to extract headers from
     * @return The transport headers map, typically Map<String, Object>
     */
    @SuppressWarnings("unchecked")
    private Map getTransportHeaders(MessageContext axisMC) {
        // Null when the context carries no transport headers. Callers differ in whether they check
        // for this.
        return (Map) axisMC.getProperty("TRANSPORT_HEADERS");
    }
    
    /**
     * Adds default query parameters (sensor=wso2 and cap=nohb) to the URI if not already present.
     * Handles both scenarios: URI with existing query params and URI without query params.
     * 
     * @param uri The URI string to process
     * @return URI with default query parameters appended
     */
    private String addDefaultQueryParams(String uri) {
        if (uri == null || uri.trim().isEmpty()) {
            return uri;
        }
        
        // Check if sensor and cap parameters are already present
        String trimmedUri = uri.trim();
        boolean hasSensor = trimmedUri.contains("sensor=wso2");
        boolean hasCap = trimmedUri.contains("cap=nohb");      
        // If both parameters are present, return as-is
        if (hasSensor && hasCap) {
            return trimmedUri;
        }
        
        // Build the URI with missing parameters
        StringBuilder uriBuilder = new StringBuilder(trimmedUri);
        
        // Check if URI already has query parameters
        boolean hasQueryParams = trimmedUri.contains("?");
          
        // Add sensor parameter if missing
        if (!hasSensor) {
            if (!hasQueryParams) {
                uriBuilder.append("?sensor=wso2");
                // Set after the first parameter is added, so cap is joined with '&' rather than a
                // second '?'.
                hasQueryParams = true; // Update flag since we just added the first param
            } else {
                uriBuilder.append("&sensor=wso2");
            }
        }
          
        // Add cap parameter if missing
        if (!hasCap) {
            if (!hasQueryParams) {
                uriBuilder.append("?cap=nohb");
            } else {
                uriBuilder.append("&cap=nohb");
            }
        }      
        return uriBuilder.toString();
    }
    
    // Thread-local so truncation flags from one request
    // don't leak to another when requests run concurrently.
    private ThreadLocal<Boolean> payloadTruncated = ThreadLocal.withInitial(() -> false);

    // Helper method to get payload from Axis2MessageContext
    private byte[] getPayload(MessageContext axis2MC) {
        // Ensure Collect Content-Types filter is initialized
        ensureCollectContentTypesInitialized();
        
        // Check content-type against filter list
        if (!collectContentTypesList.isEmpty()) {
            Map headers = getTransportHeaders(axis2MC);
            String contentType = null;
            if (headers != null) {
                Object ct = headers.get("Content-Type");
                if (ct == null) ct = headers.get("content-type");
                if (ct != null) contentType = ct.toString().toLowerCase();
            }

            if (contentType != null) {
                boolean shouldCollect = false;
                for (String filter : collectContentTypesList) {
                    // Filters match by substring, so "json" also matches
                    // "application/problem+json". The first filter that matches ends the loop.
                    if (contentType.contains(filter)) {
                        shouldCollect = true;
                        break;
                    }
                }
                if (!shouldCollect) {
                    log.debug("Skipping payload collection due to content-type filter: " + contentType);
                    payloadTruncated.set(false);
                    // Returning before touching the pipe leaves the body for the normal
                    // pass-through flow.
                    return null;  // Return null so buffer is NOT consumed
                }
            }
        }

        // Extract payload from passthrough pipe
        byte[] payloadBytes = null;

        try {
            // Get the pass-through pipe
            Object pipeObj = axis2MC.getProperty("pass-through.pipe");
            if (pipeObj != null) {
                // Get the pipe's buffer via reflection
                Class<?> pipeClass = pipeObj.getClass();
                Method getBufferMethod = pipeClass.getMethod("getBuffer");
                Object bufferObj = getBufferMethod.invoke(pipeObj);

                if (bufferObj != null) {
                    // Find position() method
                    Class<?> bufferClass = bufferObj.getClass();
                    Method positionMethod = bufferClass.getMethod("position");
                    Integer position = (Integer) positionMethod.invoke(bufferObj);

                    // The pipe's own position() gives the count of bytes buffered so far. A zero
                    // or missing position means nothing was buffered, so no payload is taken.
                    if (position != null && position > 0) {
                        // Find the ByteBuffer field by type using reflection
                        Field[] fields = bufferClass.getDeclaredFields();
                        // Takes the first declared field of type ByteBuffer on the buffer class
                        // and relies on it holding the buffered bytes.
                        for (Field field : fields) {
                            if (field.getType() == ByteBuffer.class) {
                                field.setAccessible(true);
                                Object byteBufferObj = field.get(bufferObj);
                                if (byteBufferObj instanceof ByteBuffer) {
                                    ByteBuffer bb = (ByteBuffer) byteBufferObj;
                                    // Bounded by the ByteBuffer limit as well, so bb.get never
                                    // reads past the readable region even if the pipe reports a
                                    // larger position.
                                    int dataSize = Math.min(position, bb.limit());

                                    if (dataSize > 0) {
                                        // Check if data size would hit buffer capacity (preserve buffer if so)
                                        boolean hitBufferLimit = (dataSize >= bb.capacity());
                                        // Check if data size >= maxPayloadSize
                                        boolean exceedsMaxPayloadSize = (dataSize >= maxPayloadSize);

                                        if (!hitBufferLimit && !exceedsMaxPayloadSize) {
                                            // Read the data
                                            int bbPos = bb.position();
                                            // The buffer is read from index 0 and its position is
                                            // then restored, so the pipe's own reader sees the
                                            // buffer unchanged.
                                            bb.position(0);
                                            payloadBytes = new byte[dataSize];
                                            bb.get(payloadBytes);
                                            bb.position(bbPos);
                                            payloadTruncated.set(false);
                                            log.debug("Extracted payload from pass-through pipe, size: " + payloadBytes.length);
                                            return payloadBytes;
                                        } else {
                                            if (hitBufferLimit) {
                                                log.debug("Payload size (" + dataSize + ") hits buffer limit (" + bb.capacity() + "). Skipping collection.");
                                            }
                                            if (exceedsMaxPayloadSize) {
                                                log.debug("Payload size (" + dataSize + ") exceeds maxPayloadSize (" + maxPayloadSize + "). Skipping collection.");
                                            }
                                            payloadTruncated.set(true);
                                            // Marks the body as skipped for size; handleRequest
                                            // turns this flag into the x-as-req-truncated-body
                                            // header.
                                            return null;  // Return null so buffer is NOT consumed
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Return whatever we found
            if (payloadBytes != null) {
                payloadTruncated.set(false);
                return payloadBytes;
            }

            // No payload found - return null to avoid consuming the upstream stream
            payloadTruncated.set(false);
            log.debug("No payload found using any extraction method (upstream payload preserved)");
            return null;

        } catch (Exception e) {
            log.debug("Payload extraction failed: " + e.getMessage());
            payloadTruncated.set(false);
            return null;
        }
    }

    /**
     * Extracts the response payload from the Axis2MessageContext.
     * 
     * If the context is not marked as the inbound one, the payload is read from the
     * passthrough pipe like getPayload(); otherwise it is taken from the envelope.
     */
    private byte[] getResponsePayload(MessageContext axisMC) {
        // Ensure Collect Content-Types filter is initialized
        ensureCollectContentTypesInitialized();
        
        // Check content-type against filter list for response
        if (!collectContentTypesList.isEmpty()) {
            String contentType = null;
            // For responses the content type is taken from message context properties rather than
            // from transport headers.
            Object mt = axisMC.getProperty("messageType");
            if (mt == null) mt = axisMC.getProperty("ContentType");
            if (mt != null) {
                contentType = mt.toString().toLowerCase();
            }

            if (contentType != null) {
                boolean shouldCollect = false;
                for (String filter : collectContentTypesList) {
                    if (contentType.contains(filter)) {
                        shouldCollect = true;
                        break;
                    }
                }
                if (!shouldCollect) {
                    log.debug("Skipping response payload collection due to content-type filter: " + contentType);
                    payloadTruncated.set(false);
                    return null;
                }
            }
        }

        // handleRequest() marks the inbound message context with "as_inbound_axis_mc".
        // For any other context, read from the pass-through pipe; for the inbound
        // one, read the payload from the envelope.
        boolean sameAsInbound = Boolean.TRUE.equals(axisMC.getProperty("as_inbound_axis_mc"));
        // Contexts without the inbound marker are read from the pass-through pipe, using the
        // request-side content-type check and size limits.
        if (!sameAsInbound) {
            return getPayload(axisMC);
        }

        try {
            // For JSON responses, use JsonUtil - check hasAJsonPayload first
            if (JsonUtil.hasAJsonPayload(axisMC)) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                JsonUtil.writeAsJson(axisMC, baos);
                byte[] bytes = baos.toByteArray();
                // The limit is exclusive: a body exactly maxPayloadSize bytes long is skipped and
                // flagged.
                if (bytes.length >= maxPayloadSize) {
                    log.debug("Response payload (JSON) size (" + bytes.length + ") exceeds maxPayloadSize (" + maxPayloadSize + "). Skipping collection.");
                    payloadTruncated.set(true);
                    return null;
                }
                payloadTruncated.set(false);
                log.debug("Extracted response payload from envelope (JSON), size: " + bytes.length);
                return bytes;
            }
            
            // For non-JSON responses, get payload from envelope
            SOAPEnvelope env = axisMC.getEnvelope();
            if (env != null && env.getBody() != null && env.getBody().getFirstElement() != null) {
                String bodyStr = env.getBody().getFirstElement().toString();
                byte[] bytes = bodyStr.getBytes(StandardCharsets.UTF_8);
                if (bytes.length >= maxPayloadSize) {
                    log.debug("Response payload size (" + bytes.length + ") exceeds maxPayloadSize (" + maxPayloadSize + "). Skipping collection.");
                    payloadTruncated.set(true);
                    return null;
                }
                payloadTruncated.set(false);
                log.debug("Extracted response payload from envelope (non-JSON), size: " + bytes.length);
                return bytes;
            }
            
            payloadTruncated.set(false);
            log.debug("No response payload found in envelope");
            return null;
            
        } catch (Exception e) {
            log.debug("Response payload extraction failed: " + e.getMessage());
            payloadTruncated.set(false);
            return null;
        }
    }

    /**
     * Register our Axis2 OutFlow handler in the MessageOut phase of both the OutFlow
     * and OutFaultFlow phases on the global Axis2 AxisConfiguration, once per JVM.
     * If registration fails or no MessageOut phase is found, it is not retried.
     */
    private static synchronized void registerAxis2OutFlowHandlerOnce(org.apache.synapse.MessageContext mc) {
        // The volatile flag is checked before this synchronized method is entered and again inside
        // it, so concurrent first requests register the handler only once.
        if (axis2OutFlowHandlerRegistered) return;
        try {
            MessageContext axisMC = ((Axis2MessageContext) mc).getAxis2MessageContext();
            AxisConfiguration axisCfg = axisMC.getConfigurationContext().getAxisConfiguration();
            int registered = 0;
            registered += addToMessageOutPhase(axisCfg.getOutFlowPhases(), "OutFlow");
            registered += addToMessageOutPhase(axisCfg.getOutFaultFlowPhases(), "OutFaultFlow");
            if (registered == 0) {
                log.error("GarmeRoAxis2OutFlowHandler NOT registered: no MessageOut phase"
                    + " found in OutFlow or OutFaultFlow. <call>+<respond/>, plain <respond/>"
                    + " and fault responses will not be logged.");
            }
            // The flag is set even when no phase was found, so registration is attempted only once
            // per JVM.
            axis2OutFlowHandlerRegistered = true;
        } catch (Throwable t) {
            // A failure is also final: the flag is set so later requests do not retry
            // registration.
            axis2OutFlowHandlerRegistered = true;
            log.error("GarmeRoAxis2OutFlowHandler registration FAILED. <call>+<respond/>,"
                + " plain <respond/> and fault responses will not be logged.", t);
        }
    }

    private static int addToMessageOutPhase(List<Phase> phases, String flowName) throws AxisFault {
        if (phases == null) return 0;
        Phase msgOut = null;
        for (Phase p : phases) {
            if (p != null && "MessageOut".equals(p.getName())) {
                msgOut = p;
                break;
            }
        }
        if (msgOut == null) return 0;
        for (Object h : msgOut.getHandlers()) {
            // The check compares class names rather than using instanceof, so an existing handler
            // is still detected when it was loaded by another class loader.
            if (h != null && "org.garmero.GarmeRoAxis2OutFlowHandler".equals(h.getClass().getName())) {
                log.info("GarmeRoAxis2OutFlowHandler already present in "
                    + flowName + " MessageOut phase; skipping re-registration.");
                // Counts as registered so the caller does not log the "NOT registered" error for a
                // handler that is already present.
                return 1;
            }
        }
        GarmeRoAxis2OutFlowHandler handler = new GarmeRoAxis2OutFlowHandler();
        HandlerDescription hd = new HandlerDescription("AppSentinelsAxis2OutFlowHandler");
        handler.init(hd);
        msgOut.addHandler(handler);
        log.info("GarmeRoAxis2OutFlowHandler registered in " + flowName + " MessageOut phase.");
        return 1;
    }
    
    public boolean handleRequest(org.apache.synapse.MessageContext messageContext) {
        // Register the Axis2 MessageOut handler lazily on the first request
        if (!axis2OutFlowHandlerRegistered) {
            registerAxis2OutFlowHandlerOnce(messageContext);
        }
        try {
            MessageContext axisMC = ((Axis2MessageContext) messageContext).getAxis2MessageContext();

            // Check if HTTP method should be skipped
            String httpMethod = String.valueOf(axisMC.getProperty("HTTP_METHOD"));
            if (skipHttpMethodsSet.contains(httpMethod.toUpperCase())) {
                log.debug("Skipping handler for HTTP method: " + httpMethod);
                return true; // Skip all processing
            }
            
            // Set arrival timestamp for request-side logging.
            String t1 = String.valueOf(System.currentTimeMillis());
            // The arrival time is stored on both contexts. emitMergedLog reads it back from the
            // Axis2 context, and handleResponse copies it from the Synapse context when the Axis2
            // one lacks it.
            axisMC.setProperty("T1_REQUEST_IN", t1);
            messageContext.setProperty("T1_REQUEST_IN", t1);

            // Mark this message context as the inbound one
            axisMC.setProperty("as_inbound_axis_mc", Boolean.TRUE);

            Map<String, Object> request_log = new HashMap<String, Object>();

            log.debug("handleRequest: Custom API Authentication Handler initiated");
 
            String requestURI = (String) messageContext.getProperty("REST_FULL_REQUEST_PATH");
            
            // Check if request URI should be skipped (static file extensions)
            ensureSkipExtensionsInitialized();
            // Skip checks run after T1 and the inbound marker are set. A skipped request stores no
            // as_request_context, so emitMergedLog later emits nothing for it.
            if (skipExtensionsPattern != null && requestURI != null) {
                // Use pre-compiled regex pattern to match URI with optional query string
                if (skipExtensionsPattern.matcher(requestURI).find()) {
                    log.debug("Skipping handler for static file extension in URI: " + requestURI);
                    return true; // Skip all processing
                }
            }
            
            // Check URIs against regex patterns
            if (skipUrisPattern != null && requestURI != null) {
                if (skipUrisPattern.matcher(requestURI).find()) {
                    log.debug("Skipping handler for URI matching skipUris regex: " + requestURI);
                    return true;
                }
            }
            
            request_log.put("Uri", requestURI);
            request_log.put("Method", httpMethod);
            request_log.put("Version", "HTTP 1.1");

            log.debug("Processing request - Method: " + httpMethod + ", URI: " + requestURI);

            // Extract request payload
            byte[] payload = getPayload(axisMC);
            String encoded_req_body;
            if (payload != null) {
                encoded_req_body = Base64.getEncoder().encodeToString(payload);
            } else {
                // Filtered out, too large or not found
                encoded_req_body = "";
            }
            
            request_log.put("Body64", encoded_req_body);

            // Get request headers from Axis2MessageContext
            Map req_headers = getTransportHeaders(axisMC);

            // A missing TRANSPORT_HEADERS map throws here. The exception is caught below, the
            // request goes on unlogged, and no as_request_context is stored.
            log.debug("Request headers: " + req_headers.toString());

            // Manually convert headers to the expected format
            HashMap<String, Object> req_header_hashmap = new HashMap<String, Object>();
            // Reads the thread-local flag set by getPayload on this same thread just above, so the
            // call order here must stay as it is.
            if (payloadTruncated.get()) {
                req_header_hashmap.put("x-as-req-truncated-body", "true");
            }
            for (Object key : req_headers.keySet()) {
                String headerKey = (String) key;
                // Values are cast to String, so a non-String header value throws and is handled by
                // the outer catch.
                String headerValue = (String) req_headers.get(key);
                req_header_hashmap.put(headerKey, headerValue);
            }
            request_log.put("Headers", req_header_hashmap);

            log.debug("Request log: " + request_log.toString());
            
            // Store request log for later when we have response data
            axisMC.setProperty("as_request_context", request_log);
            messageContext.setProperty("as_request_context", request_log);
            
            // Extract and store client IP for later logging
            String clientIp = (String) axisMC.getProperty("REMOTE_ADDR");
            log.debug("Processing request from Client IP: " + clientIp);
            axisMC.setProperty("as_client_ip", clientIp);
            messageContext.setProperty("as_client_ip", clientIp);
            
            return true;

        } catch (Exception ex) {
            log.error("Error occurred in handleRequest - continuing with request processing", ex);
            return true;
        }
    }

    // Copies the request context from the Synapse message context to the Axis2
    // message context if it is missing there, then emits the merged log.
    public boolean handleResponse(org.apache.synapse.MessageContext messageContext) {
        log.debug("AS_HANDLER_RESPONSE_ENTERED messageId=" + messageContext.getMessageID());
        MessageContext axisMC = ((Axis2MessageContext) messageContext).getAxis2MessageContext();
        // No-op when axisMC already has the request context
        if (axisMC.getProperty("as_request_context") == null && messageContext.getProperty("as_request_context") != null) {
            axisMC.setProperty("as_request_context", messageContext.getProperty("as_request_context"));
            axisMC.setProperty("as_client_ip", messageContext.getProperty("as_client_ip"));
            axisMC.setProperty("T1_REQUEST_IN", messageContext.getProperty("T1_REQUEST_IN"));
        }
        emitMergedLog(axisMC);
        return true;
    }

    // Builds the merged log from axisMC + queues it for async send. Idempotent
    // via the "as_response_logged" guard so repeated calls for the same message
    // don't produce duplicate merged logs.
    public void emitMergedLog(MessageContext axisMC) {

        try {
            // Guard against null as_request_context (duplicate responses, missing request context)
            if (axisMC.getProperty("as_request_context") == null) {
                log.debug("Skipping log emission: as_request_context not found in axisMC");
                return;
            }
            
            // Guard against duplicate logging
            if (Boolean.TRUE.equals(axisMC.getProperty("as_response_logged"))) {
                log.debug("Skipping log emission: already logged for this message");
                return;
            }

            Map<String, Object> response_log = new HashMap<String, Object>();

            HashMap<String, Object> resp_header_hashmap = new HashMap<String, Object>();
            Map resp_headers = getTransportHeaders(axisMC);
            if (resp_headers != null) {
                for (Object key : resp_headers.keySet()) {
                    String headerKey = (String) key;
                    // String.valueOf is used instead of a cast, so non-String response header
                    // values are accepted here.
                    String headerValue = String.valueOf(resp_headers.get(key));
                    resp_header_hashmap.put(headerKey, headerValue);
                }
            }

            // If no Content-Type transport header is present, fall back to the
            // message context's ContentType / messageType property.
            if (!resp_header_hashmap.containsKey("Content-Type") && !resp_header_hashmap.containsKey("content-type")) {
                Object ct = axisMC.getProperty("ContentType");
                if (ct == null) ct = axisMC.getProperty("messageType");
                if (ct != null) {
                    resp_header_hashmap.put("Content-Type", String.valueOf(ct));
                }
            }

            // Add metadata headers at the end
            resp_header_hashmap.put("X-As-Sensor-Instance", instanceName);
            resp_header_hashmap.put("X-As-Sensor-Hostname", hostname);

            response_log.put("Headers", resp_header_hashmap);

            log.debug("Response headers: " + resp_header_hashmap);

            // Resolve status code. If overrideResponseCode != 0 it unconditionally
            // wins for every response; its value lands in `status` AND is surfaced
            // under x-as-resp-override-response-code. Otherwise read HTTP_SC and
            // apply defaultResponseCode when HTTP_SC is missing, non-numeric or 0.
            int statusInt;
            // Any non-zero value, including one outside the usual status range, replaces HTTP_SC
            // for every response.
            if (overrideResponseCode != 0) {
                statusInt = overrideResponseCode;
                resp_header_hashmap.put("x-as-resp-override-response-code",
                    String.valueOf(overrideResponseCode));
            } else {
                String rawStatus = String.valueOf(axisMC.getProperty("HTTP_SC"));
                try {
                    statusInt = Integer.parseInt(rawStatus);
                } catch (NumberFormatException nfe) {
                    log.debug("HTTP_SC is not a valid integer (raw='" + rawStatus
                        + "') for messageID=" + axisMC.getMessageID()
                        + "; will apply defaultResponseCode=" + defaultResponseCode + ".");
                    statusInt = 0;
                }
                // A parse failure and a literal 0 both end up as defaultResponseCode. For example,
                // a missing HTTP_SC gives the string "null", then 0, then 200 by default.
                if (statusInt == 0) statusInt = defaultResponseCode;
            }
            response_log.put("status", statusInt);
            
            // Extract response payload
            byte[] respPayload = getResponsePayload(axisMC);
            String encoded_resp_body;
            if (respPayload != null) {
                encoded_resp_body = Base64.getEncoder().encodeToString(respPayload);
            } else {
                // Filtered out, too large or empty
                encoded_resp_body = "";
            }
            response_log.put("Body64", encoded_resp_body);

            // If response payload was skipped due to size limits, mark it
            if (payloadTruncated.get()) {
                resp_header_hashmap.put("x-as-resp-truncated-body", "true");
            }
            
            // Build merged log
            Map<String, Object> merged_log = new HashMap<>();
            merged_log.put("Response", response_log);

            // Request arrival time, set in handleRequest()
            long t1RequestArrival = Long.parseLong(axisMC.getProperty("T1_REQUEST_IN").toString());
            merged_log.put("Started_at", t1RequestArrival);
            
            // Calculate latencies: total time from request arrival to response departure at gateway
            long t4ResponseDeparture = System.currentTimeMillis();
            Map<String, Object> latencies = new HashMap<>();
            // Latency in milliseconds from request arrival to now. For example, arrival at 1000
            // and emission at 1250 gives 250.
            latencies.put("request", t4ResponseDeparture - t1RequestArrival);
            merged_log.put("latencies", latencies);

            // Request log saved by handleRequest() under "as_request_context"
            Map<String, Object> request_log = (Map<String, Object>) axisMC.getProperty("as_request_context");
            merged_log.put("Request", request_log);

            String client_ip = (String) axisMC.getProperty("as_client_ip");
            merged_log.put("client_ip", client_ip);
            
            log.debug("Merged log data: " + merged_log);
            log.debug("Queueing API log for async request processing completed in " + (t4ResponseDeparture-t1RequestArrival) + "ms");
            
            // Serialize and queue the merged log data for async sending
            String json = new ObjectMapper().writeValueAsString(merged_log);
            asyncLogSenderPool.queueLog(json);

            axisMC.setProperty("as_response_logged", Boolean.TRUE);
        } catch (Exception ex) {
            log.error("Error occurred in emitMergedLog", ex);
        }
    }

}
