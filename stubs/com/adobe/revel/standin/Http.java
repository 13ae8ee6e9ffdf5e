/*
 * Part of the stand-ins for the Oz and IMS servers: starts them on this machine and writes their
 * answers.
 */
package com.adobe.revel.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;

public final class Http {
    private static HttpServer sOz;
    private static HttpServer sIms;
    public static final ImsStandIn IMS = new ImsStandIn();
    public static final OzStandIn OZ = new OzStandIn(IMS);

    private Http() {
    }

    /** Starts both servers if they are not running. */
    public static synchronized void start() throws IOException {
        if (sIms == null) {
            sIms = serve(ImsStandIn.PORT, IMS);
        }
        if (sOz == null) {
            sOz = serve(OzStandIn.PORT, OZ);
        }
    }

    /** Stops both servers, as when the service is down. */
    public static synchronized void stop() {
        sOz.stop(0);
        sIms.stop(0);
        sOz = null;
        sIms = null;
    }

    private static HttpServer serve(int port, com.sun.net.httpserver.HttpHandler handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", handler);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    static void send(HttpExchange exchange, int status, Object json) throws IOException {
        byte[] body = json == null ? new byte[0] : json.toString().getBytes(StandardCharsets.UTF_8);
        if (json != null) {
            exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
