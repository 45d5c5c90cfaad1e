// Stand-in for the ad platform and the download CDN, which can't be had here: a small HTTP server
// on 127.0.0.1 (a free port) that serves the bytes given to it, honours Range, and records each
// request. Tests and tries point the library's URLs at it.
package com.elvenor.advlib.stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

public class LoopbackServer {
    private final HttpServer mServer;
    private final Map<String, byte[]> mFiles = new ConcurrentHashMap<String, byte[]>();
    public final List<Request> requests = new CopyOnWriteArrayList<Request>();

    public static class Request {
        public final String path;
        public final String query;
        public final Headers headers;

        Request(String path, String query, Headers headers) {
            this.path = path;
            this.query = query;
            this.headers = headers;
        }
    }

    public LoopbackServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.setExecutor(Executors.newCachedThreadPool());
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        mServer.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + path;
    }

    /**
     * Serves data under path from now on.
     */
    public void put(String path, byte[] data) {
        mFiles.put(path, data);
    }

    public void stop() {
        mServer.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(new Request(path, exchange.getRequestURI().getRawQuery(), exchange.getRequestHeaders()));
        byte[] data = mFiles.get(path);
        if (data == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        int from = 0;
        int status = 200;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            from = Integer.parseInt(range.substring(6, range.indexOf('-')));
            status = 206;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
        }
        exchange.sendResponseHeaders(status, data.length - from > 0 ? data.length - from : -1);
        OutputStream ostream = exchange.getResponseBody();
        try {
            ostream.write(data, from, data.length - from);
        } catch (IOException e) {
            // the client went away before reading the whole body
        } finally {
            exchange.close();
        }
    }
}
