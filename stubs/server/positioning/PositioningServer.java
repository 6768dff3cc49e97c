/*
 * Stand-in for the positioning API behind OnlineEngine (the real service cannot be had): answers
 * POST /api/v1/position {"wifi_readings": {"MAC": dBm}, ...} with {"x", "y", "area_id"}, the
 * weighted centre of the known access points heard on the area whose readings are strongest
 * (each weighs 100 + dBm), and 404 when no access point heard is known.
 * Run: java -cp <android-all jar, for org.json> stubs/server/positioning/PositioningServer.java PORT ACCESS_POINTS.json
 * where ACCESS_POINTS.json is {"MAC": {"x": .., "y": .., "area_id": ".."}}. It listens on 127.0.0.1.
 */
package positioning;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PositioningServer {

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]), new File(args[1]));
    }

    /** Serves on 127.0.0.1:port (0 for a free port). */
    public static HttpServer start(int port, File accessPointsFile) throws IOException, JSONException {
        final JSONObject accessPoints = new JSONObject(new String(Files.readAllBytes(accessPointsFile.toPath()), StandardCharsets.UTF_8));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/v1/position", exchange -> {
            String answer;
            try {
                JSONObject readings = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                        .getJSONObject("wifi_readings");
                answer = locate(accessPoints, readings);
            } catch (JSONException e) {
                answer = null;
            }
            byte[] body = (answer == null ? "{}" : answer).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    private static String locate(JSONObject accessPoints, JSONObject readings) throws JSONException {
        Map<String, double[]> areas = new HashMap<>(); // area -> {weight, weighted x, weighted y}
        String strongest = null;
        for (Iterator<String> macs = readings.keys(); macs.hasNext(); ) {
            String mac = macs.next();
            JSONObject ap = accessPoints.optJSONObject(mac);
            if (ap == null) {
                continue;
            }
            double weight = Math.max(1, 100 + readings.getDouble(mac));
            String area = ap.getString("area_id");
            double[] sums = areas.computeIfAbsent(area, a -> new double[3]);
            sums[0] += weight;
            sums[1] += weight * ap.getDouble("x");
            sums[2] += weight * ap.getDouble("y");
            if (strongest == null || sums[0] > areas.get(strongest)[0]) {
                strongest = area;
            }
        }
        if (strongest == null) {
            return null;
        }
        double[] sums = areas.get(strongest);
        return new JSONObject().put("x", sums[1] / sums[0]).put("y", sums[2] / sums[0]).put("area_id", strongest).toString();
    }
}
