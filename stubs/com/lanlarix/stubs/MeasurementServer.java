/*
 * Stands in for the measurement server, which can't be had here. It checks the three photos that
 * the app sends and keeps their sizes, with the device size, as the user's latest analysis; it
 * measures no body. Runs alone too: java stubs/com/lanlarix/stubs/MeasurementServer.java [port]
 */
package com.lanlarix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import javax.imageio.ImageIO;

public class MeasurementServer {

    public static final int DEFAULT_PORT = 8089;

    private final HttpServer server;
    private volatile String latestAnalysis;

    public static void main(String[] args) throws IOException {
        MeasurementServer server = new MeasurementServer(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("Measurement server stand-in listening on 127.0.0.1:" + server.getPort());
    }

    public MeasurementServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/analyze", this::analyze);
        server.createContext("/measurements", this::measurements);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getLatestAnalysis() {
        return latestAnalysis;
    }

    public void stop() {
        server.stop(0);
    }

    private void analyze(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] keyAndValue = pair.split("=", 2);
            if (keyAndValue.length == 2) {
                form.put(keyAndValue[0], URLDecoder.decode(keyAndValue[1], StandardCharsets.UTF_8));
            }
        }
        StringBuilder analysis = new StringBuilder("{");
        for (String name : new String[]{"ref", "front", "side"}) {
            BufferedImage photo = decode(form.get(name));
            if (photo == null) {
                answer(exchange, 400, error("11001", "The " + name + " photo is missing or is not an image"));
                return;
            }
            if (isOneColour(photo)) {
                answer(exchange, 400, error("11003", "There is nothing to measure in the " + name + " photo. Please retake it"));
                return;
            }
            analysis.append(String.format("\"%s\":{\"width\":%d,\"height\":%d},", name, photo.getWidth(), photo.getHeight()));
        }
        int width = positive(form.get("width"));
        int height = positive(form.get("height"));
        if (width == 0 || height == 0) {
            answer(exchange, 400, error("11001", "The device width and height must be positive"));
            return;
        }
        latestAnalysis = analysis.append(String.format("\"device\":{\"width\":%d,\"height\":%d}}", width, height)).toString();
        answer(exchange, 200, latestAnalysis);
    }

    private void measurements(HttpExchange exchange) throws IOException {
        String analysis = latestAnalysis;
        if (analysis == null) {
            answer(exchange, 404, error("11004", "No photos have been analysed yet"));
        } else {
            answer(exchange, 200, analysis);
        }
    }

    private static BufferedImage decode(String base64) throws IOException {
        if (base64 == null) {
            return null;
        }
        try {
            return ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode(base64)));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static boolean isOneColour(BufferedImage image) {
        int first = image.getRGB(0, 0);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                if (image.getRGB(x, y) != first) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Returns 0 for a missing, unreadable or non-positive number. */
    private static int positive(String number) {
        try {
            return Math.max(0, Integer.parseInt(number));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String error(String code, String message) {
        return String.format("{\"error_code\":\"%s\",\"error_msg\":\"%s\"}", code, message);
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
