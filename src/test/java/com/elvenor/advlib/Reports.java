package com.elvenor.advlib;

import com.elvenor.advlib.stubs.LoopbackServer;

import static org.junit.Assert.fail;

/**
 * Reads the requests that reached the loopback server: those whose path and query hold every part.
 */
public final class Reports {

    public static int count(LoopbackServer server, String... parts) {
        int count = 0;
        for (LoopbackServer.Request request : server.requests) {
            String target = request.path + "?" + request.query;
            boolean all = true;
            for (int i = 0; all && i < parts.length; i++) {
                all = target.contains(parts[i]);
            }
            count += all ? 1 : 0;
        }
        return count;
    }

    /**
     * Waits up to five seconds for such a report.
     */
    public static void await(LoopbackServer server, String... parts) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            if (count(server, parts) > 0) {
                return;
            }
            Thread.sleep(50);
        }
        fail("no report with " + String.join(", ", parts));
    }
}
