/*
 * Sends metadata key and utilization requests to one measurement endpoint and turns the replies
 * into lists of interface parameter maps or into chart datasets. Instances are shared per endpoint
 * through a static registry, and each one pairs a RequestGenerator and a ResponseParser built from
 * the endpoint's schema. Both request kinds make up to MAX_ATTEMPTS tries and treat the response
 * text N/A as a failed try. Asynchronous use is a start-then-retrieve pair: start returns a
 * thread, which the caller should join before retrieving the result. While the static
 * asyncRequests flag is false, the runners of one maker take turns through a FIFO queue instead of
 * overlapping.
 */
package org.branono.perfsonarui.links;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeriesCollection;
import org.branono.perfsonarui.AbstractUserData;
import org.branono.perfsonarui.UserDataResponseListener;
import org.branono.perfsonarui.plugins.IBranonoRequest;
import org.branono.perfsonarui.plugins.IUserData;
import org.branono.perfsonarui.plugins.MAEndpoint;

public class RequestMaker {

    /**
     * Passed to setTimeout on each request before it is sent.
     */
    private final static int TIMEOUT = 10000;
    /**
     * Number of tries per request. When every try answers N/A, the caller gets an empty list or an
     * empty dataset.
     */
    private final static int MAX_ATTEMPTS = 3;

    private MAEndpoint endpoint;
    private RequestGenerator requestGenerator;
    private ResponseParser responseParser;

    /**
     * Copy of the last metadata key result. Null means there is no cached answer, and
     * setCacheRequests(false) sets it back to null.
     */
    private ArrayList<Map<String, String>> metadataKeyRequestCache;

    /**
     * Both maps link each started thread to its runner so that retrieve can read the runner's
     * result. An entry is removed when its result is retrieved.
     */
    private Map<Thread, MetadataKeyRequestRunner> asyncMetadataKeyRequestMap;
    private Map<Thread, UtilizationRequestRunner> asyncUtilizationRequestMap;

    // Runners wait here for their turn when requests are not allowed to run concurrently
    private Queue runQueue;

    /**
     * Holds one maker per endpoint, found through the endpoint's equals and hashCode.
     * createInstance adds entries, and nothing in this class removes them.
     */
    private static Map<MAEndpoint, RequestMaker> cachedRequestMakers = new HashMap<MAEndpoint, RequestMaker>();
    private static boolean cacheRequests = true;
    /**
     * False by default, which makes runners queue up and run one at a time per maker.
     */
    private static boolean asyncRequests = false;

    /**
     * Returns the maker registered for this endpoint, creating and registering one on the first
     * call. All callers for an endpoint therefore share its cache and its queue.
     */
    public static RequestMaker createInstance(MAEndpoint endpoint) {
        RequestMaker maker = cachedRequestMakers.get(endpoint);
        if (maker != null) {
            return maker;
        }

        maker = new RequestMaker(endpoint);
        cachedRequestMakers.put(endpoint, maker);
        return maker;
    }

    public static boolean getCacheRequests() {
        return cacheRequests;
    }

    public static void setCacheRequests(boolean nCacheRequests) {
        // Only a switch from true to false clears caches, and it clears them on every registered
        // maker. Switching back to true leaves them null until the next metadata key request fills
        // them.
        if (cacheRequests && !nCacheRequests) {
            Iterator<Map.Entry<MAEndpoint, RequestMaker>> i = cachedRequestMakers.entrySet().iterator();
            while (i.hasNext()) {
                Map.Entry<MAEndpoint, RequestMaker> e = i.next();
                e.getValue().metadataKeyRequestCache = null;
            }
        }

        cacheRequests = nCacheRequests;
    }

    public static boolean getAsyncRequests() {
        return asyncRequests;
    }

    public static void setAsyncRequests(boolean nAsyncRequests) {
        asyncRequests = nAsyncRequests;
    }

    private RequestMaker(MAEndpoint endpoint) {
        this.endpoint = endpoint;
        // Generator and parser are built from the same schema, so requests and the parsing of
        // their replies agree on format.
        this.requestGenerator = new RequestGenerator(endpoint.getSchema());
        this.responseParser = new ResponseParser(endpoint.getSchema());
        this.asyncMetadataKeyRequestMap = new HashMap<Thread, MetadataKeyRequestRunner>();
        this.asyncUtilizationRequestMap = new HashMap<Thread, UtilizationRequestRunner>();

        this.metadataKeyRequestCache = null;

        runQueue = new LinkedList();
    }

    public MAEndpoint getEndpoint() {
        return endpoint;
    }

    public ArrayList<Map<String, String>> metadataKeyRequest() {
        // A cache hit returns a clone of the list, so callers can add or remove entries without
        // touching the cache. The maps inside are the same objects and stay shared.
        if (metadataKeyRequestCache != null) {
            return (ArrayList<Map<String, String>>) metadataKeyRequestCache.clone();
        }

        IUserData userData = new AbstractUserData();
        IBranonoRequest perfRequest = new SimpleRequest();

        perfRequest.setTimeout(TIMEOUT);

        userData.setEndpoint(endpoint);

        userData.setQuery(AbstractUserData.DOCUMENT_QUERY,
                requestGenerator.metaDataKeyRequest());

        ArrayList<Map<String, String>> result = new ArrayList<Map<String, String>>();

        // The response is read from userData right after each makeRequest call. N/A means the try
        // failed and the loop sends again; anything else is parsed and ends the loop.
        for (int i = 0; i < MAX_ATTEMPTS; i++) {
            perfRequest.makeRequest(userData, "MetadataKeyRequest",
                    new UserDataResponseListener(userData) {
            }, false);

            if (!userData.getResponse(AbstractUserData.DOCUMENT_RESPONSE).equals("N/A")) {
                result = responseParser.parseMetadataKeyRequest(
                        userData.getResponse(AbstractUserData.DOCUMENT_RESPONSE));
                break;
            }
        }

        // The result is cached even when all tries failed. That empty list is then returned from
        // the cache until caching is switched off.
        if (cacheRequests) {
            metadataKeyRequestCache = (ArrayList<Map<String, String>>) result.clone();
        }

        return result;
    }

    /**
     * Follows the same retry scheme as metadataKeyRequest but is never cached. Each call builds a
     * fresh message from the given interfaces and time parameters.
     */
    public XYDataset utilizationRequest(ArrayList<Map<String, String>> interfaceParameters, String startTime, String endTime, String consolidationFunction, String resolution) {
        IUserData userData = new AbstractUserData();
        IBranonoRequest perfRequest = new SimpleRequest();
        perfRequest.setTimeout(TIMEOUT);

        userData.setEndpoint(endpoint);

        userData.setQuery(AbstractUserData.DOCUMENT_QUERY,
                requestGenerator.utilizationRequest(interfaceParameters, startTime, endTime,
                consolidationFunction, resolution));

        XYDataset result = new XYSeriesCollection();

        for (int i = 0; i < MAX_ATTEMPTS; i++) {
            perfRequest.makeRequest(userData, "MetadataKeyRequest",
                    new UserDataResponseListener(userData) {
            }, false);

            if (!userData.getResponse(AbstractUserData.DOCUMENT_RESPONSE).equals("N/A")) {
                result = responseParser.parseUtilizationRequest(
                        userData.getResponse(AbstractUserData.DOCUMENT_RESPONSE));
                break;
            }
        }

        return result;
    }

    public Thread startAsyncMetadataKeyRequest() {
        MetadataKeyRequestRunner r = new MetadataKeyRequestRunner();
        Thread newThread = new Thread(r);
        // The runner is registered before the thread starts, so retrieve can find it as soon as
        // the thread is handed back.
        asyncMetadataKeyRequestMap.put(newThread, r);
        newThread.start();

        return newThread;
    }

    /**
     * Reads the runner's result field, so call it after joining the thread; until the run finishes
     * the result is still null. The entry is removed, so each thread can be retrieved only once.
     */
    public ArrayList<Map<String, String>> retrieveAsyncMetadataKeyRequest(Thread t) {
        MetadataKeyRequestRunner r = asyncMetadataKeyRequestMap.get(t);
        asyncMetadataKeyRequestMap.remove(t);
        return r.result;
    }

    public Thread startAsyncUtilizationRequest(ArrayList<Map<String, String>> interfaceParameters, String startTime, String endTime, String consolidationFunction, String resolution) {
        UtilizationRequestRunner r = new UtilizationRequestRunner(interfaceParameters, startTime, endTime, consolidationFunction, resolution);
        Thread newThread = new Thread(r);
        asyncUtilizationRequestMap.put(newThread, r);
        newThread.start();

        return newThread;
    }

    public XYDataset retrieveAsyncUtilizationRequest(Thread t) {
        UtilizationRequestRunner r = asyncUtilizationRequestMap.get(t);
        asyncUtilizationRequestMap.remove(t);
        return r.result;
    }

    /**
     * Runs metadataKeyRequest on its own thread and keeps the answer in result.
     */
    private class MetadataKeyRequestRunner implements Runnable {
        public ArrayList<Map<String, String>> result;

        public MetadataKeyRequestRunner() {
        }

        @Override
        public void run() {
            if (!asyncRequests) {
                // In queued mode the endpoint's monitor is held for the whole wait and run. Other
                // metadata runners on the same endpoint object therefore block here before they
                // even join the queue.
                synchronized (endpoint) {
                    synchronized (runQueue) {
                        runQueue.offer(this);
                    }
                    // Polls every 10 ms until this runner is at the head. An empty queue means the
                    // entry was already taken off, and the run then ends with result left null.
                    while (true) {
                        synchronized (runQueue) {
                            if (runQueue.isEmpty()) {
                                return;
                            }
                            if (runQueue.peek() == this) {
                                break;
                            }
                        }
                        try {
                            Thread.currentThread().sleep(10);
                        } catch (Exception e) {
                        }
                    }
                    try {
                        result = metadataKeyRequest();
                    } finally {
                        synchronized (runQueue) {
                            // Removes the head, which is this runner because only the head runs.
                            // The finally block frees the queue even when the request throws.
                            runQueue.remove();
                        }
                    }
                    return;
                }
            }
            // With asyncRequests on, the request runs at once with no queueing.
            result = metadataKeyRequest();
        }
    }

    /**
     * Holds the utilization arguments from construction and runs utilizationRequest on its own
     * thread. It takes its turn in the same queue as metadata runners but does not lock the
     * endpoint.
     */
    private class UtilizationRequestRunner implements Runnable {
        public XYDataset result;
        private ArrayList<Map<String, String>> interfaces;
        private String startTime;
        private String endTime;
        private String consolidationFunction;
        private String resolution;

        public UtilizationRequestRunner(ArrayList<Map<String, String>> interfaces, String startTime, String endTime, String consolidationFunction, String resolution) {
            this.interfaces = interfaces;
            this.startTime = startTime;
            this.endTime = endTime;
            this.consolidationFunction = consolidationFunction;
            this.resolution = resolution;
        }

        @Override
        public void run() {
            if (!asyncRequests) {
                synchronized (runQueue) {
                    runQueue.offer(this);
                }
                while (true) {
                    synchronized (runQueue) {
                        if (runQueue.isEmpty()) {
                            return;
                        }
                        if (runQueue.peek() == this) {
                            break;
                        }
                    }
                    try {
                        Thread.currentThread().sleep(10);
                    } catch (Exception e) {
                    }
                }
                try {
                    result = utilizationRequest(interfaces, startTime, endTime, consolidationFunction, resolution);
                } finally {
                    synchronized (runQueue) {
                        runQueue.remove();
                    }
                }
                return;
            }
            result = utilizationRequest(interfaces, startTime, endTime, consolidationFunction, resolution);
        }
    }
}
