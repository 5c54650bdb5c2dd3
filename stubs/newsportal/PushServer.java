/*
 * Stand-in for the push server m.news-portal.example, which can't be had here. It listens on
 * 127.0.0.1 port 80 and answers the app's poll, index.php/Json/index?uid=U&type=T[&id=N], with
 * the first message for uid U whose id is above N, as {"id":"…","type":M,"message":"…"}, or a
 * line "0" when there is none. Any other path is a file of FOLDER, such as an update package.
 *
 * Start: java stubs/newsportal/PushServer.java MESSAGES [FOLDER]
 * MESSAGES holds one message a line: id|uid|send mode (the app's "type")|text
 */
package newsportal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PushServer {
	public static void main(String[] args) throws IOException {
		List<String[]> messages = new ArrayList<String[]>();
		for (String line : Files.readAllLines(new File(args[0]).toPath(), StandardCharsets.UTF_8)) {
			if (!line.isBlank()) {
				messages.add(line.split("\\|", 4));
			}
		}
		File folder = new File(args.length > 1 ? args[1] : ".");
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/index.php/Json/index", exchange -> {
			Map<String, String> query = new HashMap<String, String>();
			String raw = exchange.getRequestURI().getRawQuery();
			for (String pair : raw == null ? new String[0] : raw.split("&")) {
				String[] kv = pair.split("=", 2);
				query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
			long after = query.containsKey("id") ? Long.parseLong(query.get("id")) : -1;
			String reply = "0";
			for (String[] m : messages) {
				if (m[1].equals(query.get("uid")) && Long.parseLong(m[0]) > after) {
					reply = "{\"id\":\"" + m[0] + "\",\"type\":" + m[2] + ",\"message\":\""
							+ m[3].replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
					break;
				}
			}
			send(exchange, 200, reply.getBytes(StandardCharsets.UTF_8));
		});
		server.createContext("/", exchange -> {
			File file = new File(folder, exchange.getRequestURI().getPath());
			if (file.isFile()) {
				send(exchange, 200, Files.readAllBytes(file.toPath()));
			} else {
				send(exchange, 404, new byte[0]);
			}
		});
		server.start();
		System.out.println("push server on 127.0.0.1:80: " + messages.size() + " messages, files of "
				+ folder.getAbsolutePath());
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		System.out.println(exchange.getRequestURI() + " -> " + status + " "
				+ (body.length < 200 ? new String(body, StandardCharsets.UTF_8) : body.length + " bytes"));
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
