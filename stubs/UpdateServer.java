/*
 * Builds the JSON release record once at start, then serves it for the exact path /update.json;
 * any other path gets 404 with no body.
 */
package com.example.fireworkjumptv;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the app's update server, on this machine only: GET /update.json answers the release
 * note for the release it is given, every other path 404.
 * Run: java stubs/UpdateServer.java <port> <versionCode> <versionName> [notes]
 */
public class UpdateServer {
    public static void main(String[] args) throws IOException {
        HttpServer s = start(Integer.parseInt(args[0]), Integer.parseInt(args[1]), args[2], args.length > 3 ? args[3] : "");
        System.out.println("http://localhost:" + s.getAddress().getPort() + "/update.json");
    }

    static HttpServer start(int port, int versionCode, String versionName, String notes) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        String url = "http://localhost:" + server.getAddress().getPort() + "/fireworkjumptv-" + versionName + ".apk";
        byte[] body = String.format("{\"versionCode\": %d, \"versionName\": \"%s\", \"url\": \"%s\", \"notes\": \"%s\"}",
                versionCode, json(versionName), url, json(notes)).getBytes(StandardCharsets.UTF_8);
        server.createContext("/", ex -> {
            boolean found = ex.getRequestURI().getPath().equals("/update.json");
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            if (found) ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        return server;
    }

    private static String json(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n");
    }
}
