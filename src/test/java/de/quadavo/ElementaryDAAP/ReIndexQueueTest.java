/*
 * Calls ReIndex.reIndex directly with header maps shaped like the route's and inspects
 * ReIndexPolling.queue, a static queue read here without a running service. It checks that a
 * request without tenantId queues nothing, that repeating an id does not add it twice, that the
 * remote address is taken from the servlet request, and that a reset header empties the queue. Its
 * first assertion expects the queue to start empty.
 */
package de.quadavo.ElementaryDAAP;

import static org.junit.Assert.assertEquals;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jetty.server.Request;
import org.junit.Test;

/**
 * What PUT /reIndex queues, called as the route calls it; no service runs here, so nothing takes
 * from the queue.
 */
public class ReIndexQueueTest {

    static Map<String, Object> headers(String... pairs) {
        // The request only carries the remote address that reIndex records as remoteAddr.
        Request request = new Request(null, null);
        request.setRemoteAddr(new InetSocketAddress("127.0.0.1", 40000));
        Map<String, Object> headers = new HashMap<>();
        // Camel's HTTP component keeps the servlet request under this key, where the route code
        // looks for it.
        headers.put("CamelHttpServletRequest", request);
        // Arguments are name-value pairs; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < pairs.length; i += 2) {
            headers.put(pairs[i], pairs[i + 1]);
        }
        return headers;
    }

    @Test
    public void aDocumentIsQueuedOncePerIdOnlyWithATenantAndResetClearsTheQueue() {
        ReIndex reIndex = new ReIndex();

        reIndex.reIndex(null, headers("id", "a", "remotePort", "8443"));
        assertEquals("no tenantId, nothing queued", 0, ReIndexPolling.queue.size());

        reIndex.reIndex(null, headers("id", "a", "tenantId", "t", "remotePort", "8443"));
        reIndex.reIndex(null, headers("id", "a", "tenantId", "t", "remotePort", "8443"));
        reIndex.reIndex(null, headers("id", "b", "tenantId", "t", "remotePort", "8443"));
        assertEquals(2, ReIndexPolling.queue.size());
        // Peek returns the head entry, the one queued first for id "a".
        assertEquals("127.0.0.1", ReIndexPolling.queue.peek().get("remoteAddr"));

        // A reset needs no id or tenant.
        reIndex.reIndex(null, headers("reset", "TRUE"));
        assertEquals(0, ReIndexPolling.queue.size());
    }
}
