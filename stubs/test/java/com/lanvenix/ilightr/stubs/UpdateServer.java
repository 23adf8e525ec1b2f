/*
 * Stand-in for the maker's case update server, which can't be had here: a small static file
 * server on this machine's loopback address over a folder, by default stubs/updates, which holds
 * index.txt (one file name a line), a case pack and its images. Start it from the project's root:
 *   java stubs/test/java/com/lanvenix/ilightr/stubs/UpdateServer.java [folder] [port]
 */
package com.lanvenix.ilightr.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class UpdateServer {

    /** the port of the app's default pref_update_url */
    public static final int DEFAULT_PORT = 8642;

    private final HttpServer server;

    public UpdateServer(final File root, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                File file = new File(root, exchange.getRequestURI().getPath());
                if (!file.isFile() || !file.getParentFile().equals(root)) {
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    byte[] body = Files.readAllBytes(file.toPath());
                    exchange.sendResponseHeaders(200, body.length);
                    OutputStream out = exchange.getResponseBody();
                    out.write(body);
                    out.close();
                }
                exchange.close();
            }
        });
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        File root = new File(args.length > 0 ? args[0] : "stubs/updates").getAbsoluteFile();
        int port = args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT;
        new UpdateServer(root, port);
        System.out.println("serving " + root + " at http://localhost:" + port + "/index.txt");
    }
}
