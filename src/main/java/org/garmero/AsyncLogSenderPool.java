/*
 * Each constructor call makes a bounded queue and starts a fixed set of daemon workers that block
 * on it; queueLog is the only producer, and every worker runs sendQueuedLogs, taking one log at a
 * time and posting it through send. The worker threads and updateConfiguration share only the
 * volatile target, which is swapped as a whole, so a send uses either the old settings or the new
 * ones, never a mix. shutdown clears running and interrupts the workers, which then stop.
 */
package org.garmero;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Sends merged logs to the edge controller off the gateway's threads. queueLog puts a log on a
 * bounded queue and returns at once, dropping it when the queue is full; worker threads POST each
 * log as JSON, and a failed send is logged and dropped.
 */
public class AsyncLogSenderPool {

    private static final Log log = LogFactory.getLog(AsyncLogSenderPool.class);

    /** Where and how the next logs are sent; replaced as a whole by updateConfiguration. */
    private static final class Target {
        /**
         * A client is built per Target, so a new connect timeout only applies to sends made after
         * updateConfiguration.
         */
        final HttpClient client;
        final String uri;
        final Duration requestTimeout;

        Target(String uri, int connectTimeoutMs, int requestTimeoutMs) {
            this.client = HttpClient.newBuilder()
                    .connectTimeout(Duration.ofMillis(connectTimeoutMs))
                    .build();
            this.uri = uri;
            this.requestTimeout = Duration.ofMillis(requestTimeoutMs);
        }
    }

    private final BlockingQueue<String> queue;
    private final List<Thread> workers = new ArrayList<>();
    /**
     * Volatile so workers see a replaced Target without locking; send reads it once per log.
     */
    private volatile Target target;
    private volatile boolean running = true;

    public AsyncLogSenderPool(String uri, int connectTimeoutMs, int requestTimeoutMs,
                              int threads, int queueSizeLimit) {
        // LinkedBlockingQueue rejects a capacity of zero or less with IllegalArgumentException, so
        // queueSizeLimit must be at least 1.
        this.queue = new LinkedBlockingQueue<>(queueSizeLimit);
        this.target = new Target(uri, connectTimeoutMs, requestTimeoutMs);
        for (int i = 0; i < threads; i++) {
            Thread worker = new Thread(this::sendQueuedLogs, "GarmeRoLogSender-" + i);
            // Daemon threads parked in take() do not keep the JVM alive at exit.
            worker.setDaemon(true);
            worker.start();
            workers.add(worker);
        }
    }

    public void queueLog(String json) {
        // offer returns false at once when the queue is full, so the gateway thread calling
        // queueLog never waits on the edge controller.
        if (!queue.offer(json)) {
            log.warn("Log queue is full (" + queue.size() + " logs); dropping merged log");
        }
    }

    public void updateConfiguration(String uri, int connectTimeoutMs, int requestTimeoutMs) {
        this.target = new Target(uri, connectTimeoutMs, requestTimeoutMs);
    }

    public void shutdown() {
        running = false;
        for (Thread worker : workers) {
            worker.interrupt();
        }
    }

    private void sendQueuedLogs() {
        while (running) {
            String json;
            try {
                json = queue.take();
            } catch (InterruptedException e) {
                // An interrupt, as from shutdown, ends this worker; the log being waited for is
                // not taken.
                return;
            }
            send(json);
        }
    }

    private void send(String json) {
        // One snapshot keeps the URI, timeout, client and error message of a single send
        // consistent even if updateConfiguration runs meanwhile.
        Target current = target;
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create(current.uri))
                    .timeout(current.requestTimeout)
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(json))
                    .build();
            // The response body is discarded; only the status code decides success.
            int status = current.client.send(request, HttpResponse.BodyHandlers.discarding()).statusCode();
            // A 3xx also counts as failure here, since an HttpClient built without a redirect
            // policy follows no redirects.
            if (status < 200 || status > 299) {
                log.warn("Edge controller answered " + status + "; merged log dropped");
            }
        } catch (InterruptedException e) {
            // Restoring the flag makes the next take() throw at once, so the worker leaves its
            // loop.
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            // This also catches IllegalArgumentException from URI.create, so a malformed URI drops
            // each log but keeps the worker alive.
            log.warn("Sending merged log to " + current.uri + " failed; log dropped: " + e);
        }
    }
}
