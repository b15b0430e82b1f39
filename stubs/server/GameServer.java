/*
 * Stand-in for the game's own server (not part of this project), not a rebuild: it answers the
 * requests of SDK and AFSDK with JSON computed from the query. Start: java stubs/server/GameServer.java PORT
 */
package server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class GameServer {

	/** What the server logged, newest last. */
	public static final List<String> log = new CopyOnWriteArrayList<>();

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]));
	}

	/** Listens on 127.0.0.1; port 0 takes a free port. */
	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			byte[] body = answer(exchange.getRequestURI().getPath(), query(exchange.getRequestURI().getRawQuery()))
					.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		log("listening on " + server.getAddress());
		return server;
	}

	static String answer(String path, Map<String, String> query) {
		String operation = query.getOrDefault("operation", "");
		String accountId = query.get("accountId");
		if (operation.equals("GET_SID")) {
			String sid = query.get("sid");
			return sid == null || sid.isEmpty() ? "{\"status\":0}"
					: "{\"status\":1,\"data\":{\"accountId\":\"acc-" + md5(sid).substring(0, 16) + "\"}}";
		}
		if (operation.equals("SEND_IMEI")) {
			log("SEND_IMEI imei=" + query.get("imei") + " accountId=" + accountId);
			return "{\"status\":1}";
		}
		if (path.equals("/get_sign") && accountId != null && query.get("money") != null) {
			return "{\"status\":1,\"data\":{\"sign\":\"" + md5(query.toString()) + "\",\"signType\":\"MD5\"}}";
		}
		return "{\"status\":0}";
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> query = new TreeMap<>();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			String[] kv = pair.split("=", 2);
			query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
					kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		return query;
	}

	private static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void log(String line) {
		System.out.println("GameServer: " + line);
		log.add(line);
	}
}
