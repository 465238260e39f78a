/*
 * Stand-in for DeLite's two update servers, www.appvendor.example (the app) and
 * upgrade.firmware.example (bulb firmware), on the JDK's HTTP server at 127.0.0.1 port 80; the
 * hosts file beside it points both names there. It serves the newest firmware-<version>.hex and
 * delite-<versioncode>.apk found in its folder.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class UpdateServer {
	private final File folder;
	private final HttpServer server;

	public UpdateServer(File folder) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 80), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/** The newest file named prefix + version + suffix, by its version's numbers. */
	private File newest(String prefix, String suffix) {
		File best = null;
		for (File f : folder.listFiles((d, n) -> n.startsWith(prefix) && n.endsWith(suffix)))
			if (best == null || version(f, prefix, suffix) > version(best, prefix, suffix))
				best = f;
		return best;
	}

	private static double version(File f, String prefix, String suffix) {
		String n = f.getName();
		return Double.parseDouble(n.substring(prefix.length(), n.length() - suffix.length()));
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath(), query = exchange.getRequestURI().getQuery();
		File served = new File(folder, path.substring(path.lastIndexOf('/') + 1));
		String answer = null;
		byte[] file = null;
		if (path.equals("/") && query != null && query.startsWith("SN=")) {
			File fw = newest("firmware-", ".hex");
			int checksum = 0;
			for (char c : new String(Files.readAllBytes(fw.toPath()), StandardCharsets.ISO_8859_1).toCharArray())
				if (c != '\n' && c != '\r')
					checksum += c;
			String name = fw.getName();
			answer = String.format("[{\"version\":\"%s\",\"checksum\":%d,\"download_url\":\"http://upgrade.firmware.example/%s\"}]",
					name.substring(9, name.length() - 4), checksum, name);
		} else if (path.equals("/app/") && query != null && query.startsWith("json=")) {
			File apk = newest("delite-", ".apk");
			answer = String.format("{\"versioncode\":%d,\"url\":\"http://www.appvendor.example/app/%s\"}",
					(int) version(apk, "delite-", ".apk"), apk.getName());
		} else if (path.matches("/(app/)?[\\w.-]+") && served.isFile()) {
			file = Files.readAllBytes(served.toPath());
		}
		if (answer != null)
			file = answer.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(file == null ? 404 : 200, file == null ? -1 : file.length);
		if (file != null)
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(file);
			}
		exchange.close();
	}
}
