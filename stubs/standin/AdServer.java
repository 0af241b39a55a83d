package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.daum.mobilead.protocol.AdCommon;

/**
 * Stand-in for the ad server and the LIA (location) server that the ad SDK talks to: ad services
 * are not rebuilt here. It listens on this machine at the address of the SDK's settings, keeps
 * each client's location consent and answers in the JSON that AdCommand and MobileAdView read.
 * Alone: java -cp target/classes standin.AdServer
 */
public class AdServer {
	/** The last parameters sent to each request name, such as "collectLocInfo.do". */
	public static final Map<String, Map<String, String>> received = new ConcurrentHashMap<>();
	private static final Map<String, Boolean> consent = new ConcurrentHashMap<>();
	private static HttpServer server;

	public static void main(String[] args) throws IOException {
		start();
		System.out.println("AdServer listening on " + server.getAddress());
	}

	/** Starts the server on the settings' port; later calls find it running. */
	public static synchronized void start() throws IOException {
		if (server == null) {
			int port = URI.create(AdCommon.get("cmd_protocol") + AdCommon.get("cmd_host")).getPort();
			server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
			server.createContext("/", AdServer::handle);
			server.start();
		}
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String name = path.substring(path.lastIndexOf('/') + 1);
		Map<String, String> params = new HashMap<>();
		for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		received.put(name, params);
		System.out.println("AdServer: " + path + " " + params);

		String client = params.getOrDefault("client", "");
		String answer;
		if (client.isEmpty()) {
			answer = "{\"result\":400,\"message\":\"No client id\"}";
		} else if (name.equals("getAd.do")) {
			answer = "{\"result\":200,\"text\":\"Ad for " + client.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
		} else if (name.equals("checkLocInfoAgree.do") || name.equals("collectLocInfo.do")) {
			answer = consentCommand(client);
		} else if (name.equals("mergeLocInfoAgree.do")) {
			consent.put(client, Boolean.valueOf(params.get("agree")));
			answer = consentCommand(client);
		} else if (name.equals("withdrawal.do")) {
			consent.remove(client);
			answer = "{\"result\":200,\"actionType\":3,\"message\":\"Your location consent is withdrawn\"}";
		} else {
			answer = "{\"result\":404,\"message\":\"Unknown request\"}";
		}
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** Asks for agreement (1) until the client answers; then collects (2) on yes, sends nothing (3) on no. */
	private static String consentCommand(String client) {
		Boolean agreed = consent.get(client);
		if (agreed == null) {
			return "{\"result\":200,\"actionType\":1,\"msgAgree\":\"May ads use this device's location?\"}";
		}
		if (!agreed) {
			return "{\"result\":200,\"actionType\":3}";
		}
		return "{\"result\":200,\"actionType\":2,\"parameters\":[\"gps\"],\"interval\":60,"
				+ "\"cmdParameters\":\"consent=yes\",\"impParameters\":\"located=yes\","
				+ "\"canWithdrawal\":true,\"msgWithdrawal\":\"Withdraw your location consent?\"}";
	}
}
