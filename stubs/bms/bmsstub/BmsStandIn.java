/*
 * Stand-in for the beacon management server (BMS), the maker's server, which can't be had here.
 * Written for this project from the SDK's requests and parsers; not the server's own code. It
 * serves one account read from a JSON file: "apikey" and the Beacons, Rules, Communications and
 * UUIDs lists in the field names the SDK parses. Run: BmsStandIn <account file> [port], port 80
 * unless told another; it listens on 127.0.0.1 and prints one line for each request it handled.
 */
package bmsstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BmsStandIn {
    private final JSONObject account;
    private final HttpServer server;
    private final Map<String, JSONObject> devices = new LinkedHashMap<String, JSONObject>();
    private final List<JSONObject> logs = new ArrayList<JSONObject>();
    private final List<String> commands = new ArrayList<String>();

    public BmsStandIn(String accountFile, int port) throws IOException, JSONException {
        account = new JSONObject(new String(Files.readAllBytes(Paths.get(accountFile)), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws Exception {
        new BmsStandIn(args[0], args.length > 1 ? Integer.parseInt(args[1]) : 80);
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized Map<String, JSONObject> getDevices() { return new LinkedHashMap<String, JSONObject>(devices); }

    public synchronized List<JSONObject> getLogs() { return new ArrayList<JSONObject>(logs); }

    public synchronized List<String> getCommands() { return new ArrayList<String>(commands); }

    private void handle(HttpExchange exchange) throws IOException {
        String answer;
        try {
            answer = answer(new JSONObject(read(exchange.getRequestBody()))).toString();
        } catch (JSONException e) {
            answer = "{\"meta\":{\"code\":400,\"status\":\"FALSE\",\"message\":\"not JSON\"}}";
            System.out.println("BMS bad request: " + e.getMessage());
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    synchronized JSONObject answer(JSONObject request) throws JSONException {
        String command = request.optString("Command");
        commands.add(command);
        boolean knownKey = account.getString("apikey").equals(request.optString("apikey"));
        if (command.equals("TRIGGER RETRIEVAL")) {
            if (!knownKey) {
                System.out.println("BMS TRIGGER RETRIEVAL: unknown API key, code 893");
                return meta(893, "FALSE", "Unknown API key");
            }
            JSONObject data = new JSONObject();
            StringBuilder sent = new StringBuilder("BMS TRIGGER RETRIEVAL: sent");
            for (String list : new String[]{"Beacons", "Rules", "Communications", "UUIDs"}) {
                JSONArray items = account.getJSONArray(list);
                data.put(list, items);
                sent.append(' ').append(list);
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.optJSONObject(i);
                    sent.append(i == 0 ? " " : ",").append(item == null ? items.getString(i) : item.optString("ID"));
                }
            }
            System.out.println(sent);
            return meta(200, "TRUE", "OK").put("data", data);
        }
        if (!knownKey) {
            System.out.println("BMS " + command + ": unknown API key");
            return meta(401, "FALSE", "Unknown API key");
        }
        if (command.equals("UPDATE DEVICE")) {
            devices.put(request.optString("deviceuuid"), request);
            System.out.println("BMS UPDATE DEVICE: kept " + request);
            return meta(200, "TRUE", "Device updated");
        }
        if (command.equals("DETECT BEACON")) {
            JSONArray received = request.getJSONArray("logs");
            for (int i = 0; i < received.length(); i++) {
                logs.add(received.getJSONObject(i));
            }
            System.out.println("BMS DETECT BEACON: kept " + received);
            return meta(200, "TRUE", "Logs saved");
        }
        if (command.equals("GET LIVE COMMUNICATION")) {
            JSONObject data = liveCommunication(request.optString("ruleid"));
            if (data == null) {
                System.out.println("BMS GET LIVE COMMUNICATION: no rule " + request.optString("ruleid"));
                return meta(404, "FALSE", "No such live rule");
            }
            System.out.println("BMS GET LIVE COMMUNICATION: sent " + data);
            return meta(200, "TRUE", "OK").put("data", data);
        }
        System.out.println("BMS " + command + ": unknown command");
        return meta(400, "FALSE", "Unknown command");
    }

    /**
     * The rule's communication, with a beacon whose RuleIDs hold the rule; null when either is
     * missing.
     */
    private JSONObject liveCommunication(String ruleId) throws JSONException {
        JSONObject rule = findById("Rules", ruleId);
        if (rule == null) {
            return null;
        }
        JSONObject communication = findById("Communications", rule.optString("CommunicationID"));
        JSONArray beacons = account.getJSONArray("Beacons");
        for (int i = 0; i < beacons.length() && communication != null; i++) {
            JSONArray ruleIds = beacons.getJSONObject(i).getJSONArray("RuleIDs");
            for (int j = 0; j < ruleIds.length(); j++) {
                if (ruleIds.optString(j).equals(ruleId)) {
                    JSONObject sent = new JSONObject()
                            .put("Type", communication.optString("Type"))
                            .put("Attributes", communication.optString("Attributes"));
                    return new JSONObject()
                            .put("BeaconID", beacons.getJSONObject(i).optString("ID"))
                            .put("RuleID", ruleId)
                            .put("Communication", new JSONArray().put(sent));
                }
            }
        }
        return null;
    }

    private JSONObject findById(String list, String id) throws JSONException {
        JSONArray items = account.getJSONArray(list);
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).optString("ID").equals(id)) {
                return items.getJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject meta(int code, String status, String message) throws JSONException {
        JSONObject meta = new JSONObject().put("code", code).put("status", status).put("message", message);
        return new JSONObject().put("meta", meta);
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
