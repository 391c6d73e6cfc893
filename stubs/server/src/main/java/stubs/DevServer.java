// Stand-in for BukkitDev and Plugin Metrics: serves GET /<slug>/ as the jars in <folder>/<slug>/,
// newest first, a line each ("<name without .jar>\t<size>"), GET /<slug>/<file> as that file,
// and prints the body of each POST, a Metrics report.
// Usage: java -cp server.jar stubs.DevServer <port> <folder>
package stubs;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;

import com.sun.net.httpserver.HttpServer;

public class DevServer {
	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), new File(args[1]), System.out);
	}

	public static HttpServer start(int port, File folder, PrintStream out) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			File file = new File(folder, exchange.getRequestURI().getPath());
			byte[] body;
			if (exchange.getRequestMethod().equals("POST")) {
				out.println("Metrics report: " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				body = new byte[0];
			} else if (file.isDirectory()) {
				File[] jars = file.listFiles((dir, name) -> name.endsWith(".jar"));
				Arrays.sort(jars, Comparator.comparingLong(File::lastModified).reversed());
				StringBuilder list = new StringBuilder();
				for (File jar : jars) {
					list.append(jar.getName().replaceFirst("\\.jar$", "")).append('\t').append(jar.length()).append('\n');
				}
				body = list.toString().getBytes(StandardCharsets.UTF_8);
			} else if (file.isFile()) {
				body = Files.readAllBytes(file.toPath());
			} else {
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return server;
	}
}
