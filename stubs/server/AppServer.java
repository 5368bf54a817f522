/*
 * Stand-in for the app's server, which can't be had here. A small HTTP server on 127.0.0.1 that
 * answers the calls the app makes, each answer computed from its data folder and the request:
 *   GET  /gethtmlpage.html?page=<name>&...      pages/<name>.html, 404 when there is none;
 *                                               logout and quicklogout give login and quicklogin
 *   GET  /Home/DownloadWwwUpdate?...            a zip of www/
 *   POST /Files/GetFileUrl?...&filePath=<path>  {"url":"/Files/Download/<name>"} for files/<name>
 *   GET  /Files/Download/<name>                 the bytes of files/<name>
 *   POST /Jobs/UploadFile?token&jobName&fileName   multipart part "file" kept as jobs/<jobName>/<fileName>
 *   POST /Files/UploadFile?token&fileName          multipart part "file" kept as uploads/<fileName>
 *   POST /Jobs/FinishJob?token&jobName&userName    {"result":0} when the job's files arrived and a form
 *        page pages/<id>.html exists whose id begins the job's name, {"result":2} when none does
 * An empty token is refused with 403. Start: java stubs/server/AppServer.java <port> <data folder>
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class AppServer {

	private final Path data;
	private final HttpServer http;

	public AppServer(int port, Path data) throws IOException {
		this.data = data;
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	public static void main(String[] args) throws IOException {
		AppServer server = new AppServer(Integer.parseInt(args[0]), Paths.get(args[1]));
		System.out.println("Server stand-in on http://127.0.0.1:" + server.port() + "/ serving " + args[1]);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
			if (path.equals("/gethtmlpage.html")) {
				// logging out ends the session on the login page it came from
				sendFile(exchange, data.resolve("pages").resolve(name(query.get("page")).replaceFirst("logout$", "login") + ".html"));
			} else if (path.equals("/Home/DownloadWwwUpdate")) {
				send(exchange, 200, zip(data.resolve("www")));
			} else if (path.equals("/Files/GetFileUrl")) {
				String name = name(query.get("filePath"));
				if (Files.isRegularFile(data.resolve("files").resolve(name))) {
					sendJson(exchange, 200, "{\"url\":\"/Files/Download/" + URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20") + "\"}");
				} else {
					sendJson(exchange, 404, "{\"error\":\"no such file\"}");
				}
			} else if (path.startsWith("/Files/Download/")) {
				sendFile(exchange, data.resolve("files").resolve(name(path)));
			} else if (query.getOrDefault("token", "").isEmpty()) {
				sendJson(exchange, 403, "{\"success\":false,\"result\":1}");
			} else if (path.equals("/Jobs/UploadFile")) {
				keep(exchange, data.resolve("jobs").resolve(name(query.get("jobName"))).resolve(name(query.get("fileName"))));
			} else if (path.equals("/Files/UploadFile")) {
				keep(exchange, data.resolve("uploads").resolve(name(query.get("fileName"))));
			} else if (path.equals("/Jobs/FinishJob")) {
				sendJson(exchange, 200, "{\"result\":" + finish(name(query.get("jobName"))) + "}");
			} else {
				sendJson(exchange, 404, "{\"error\":\"unknown call\"}");
			}
		} catch (Exception e) {
			sendJson(exchange, 500, "{\"error\":\"" + e.getClass().getSimpleName() + "\"}");
		}
	}

	private int finish(String jobName) {
		String[] jobFiles = data.resolve("jobs").resolve(jobName).toFile().list();
		if (jobFiles == null || jobFiles.length == 0) {
			return 1;
		}
		String[] pages = data.resolve("pages").toFile().list();
		for (String page : pages == null ? new String[0] : pages) {
			String id = page.replaceAll("\\.html$", "");
			if (!id.isEmpty() && jobName.startsWith(id)) {
				return 0;
			}
		}
		return 2;
	}

	/** Keeps the multipart part "file" of the request body. */
	private void keep(HttpExchange exchange, Path target) throws IOException {
		byte[] body = exchange.getRequestBody().readAllBytes();
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		byte[] boundary = ("--" + type.substring(type.indexOf("boundary=") + 9)).getBytes(StandardCharsets.ISO_8859_1);
		int start = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), indexOf(body, boundary, 0)) + 4;
		int end = indexOf(body, ("\r\n" + new String(boundary, StandardCharsets.ISO_8859_1)).getBytes(StandardCharsets.ISO_8859_1), start);
		if (start < 4 || end < 0) {
			sendJson(exchange, 400, "{\"success\":false}");
			return;
		}
		Files.createDirectories(target.getParent());
		Files.write(target, java.util.Arrays.copyOfRange(body, start, end));
		sendJson(exchange, 200, "{\"success\":true}");
	}

	private static int indexOf(byte[] haystack, byte[] needle, int from) {
		for (int i = Math.max(from, 0); i <= haystack.length - needle.length; i++) {
			int j = 0;
			while (j < needle.length && haystack[i + j] == needle[j]) {
				j++;
			}
			if (j == needle.length) {
				return i;
			}
		}
		return -1;
	}

	private static byte[] zip(Path folder) throws IOException {
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> files = Files.walk(folder)) {
			for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
				zip.putNextEntry(new ZipEntry(folder.relativize(file).toString().replace(File.separatorChar, '/')));
				zip.write(Files.readAllBytes(file));
				zip.closeEntry();
			}
		}
		return bytes.toByteArray();
	}

	/** The last name of a path, whether it is written with '/' or '\'. */
	private static String name(String path) {
		String name = path == null ? "" : path;
		return name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
	}

	private static Map<String, String> parseQuery(String rawQuery) {
		Map<String, String> query = new HashMap<>();
		for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return query;
	}

	private static void sendFile(HttpExchange exchange, Path file) throws IOException {
		if (Files.isRegularFile(file)) {
			send(exchange, 200, Files.readAllBytes(file));
		} else {
			sendJson(exchange, 404, "{\"error\":\"not found\"}");
		}
	}

	private static void sendJson(HttpExchange exchange, int code, String json) throws IOException {
		send(exchange, code, (json + "\n").getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
