// Stand-in for the gym app's server (app-server.example), which can't be had here.
// It pages the packages in stubs/packages.txt (one JSON object a line) for the
// catalogue request and serves stubs/img.png for any .png path. The app reaches
// it as its HTTP proxy: -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>.
// Run: java stubs/AppServer.java <port> [data file]
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AppServer {
	static final int PAGE_SIZE = 4;
	// A mobile network's delay: the answer comes after the screen has been laid out.
	public static int latencyMs = 300;
	/** Query strings of the catalogue requests received, oldest first. */
	public static final List<String> requests = new CopyOnWriteArrayList<>();

	public static HttpServer start(int port, String data) throws IOException {
		List<String> rows = Files.readAllLines(Paths.get(data));
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", (HttpExchange ex) -> {
			byte[] body;
			if (ex.getRequestURI().getPath().endsWith(".png")) {
				body = Files.readAllBytes(Paths.get("stubs/img.png"));
			} else {
				String query = ex.getRequestURI().getQuery();
				requests.add(query);
				try {
					Thread.sleep(latencyMs);
				} catch (InterruptedException e) {
				}
				int page = Integer.parseInt(query.replaceAll(".*PageNo=(\\d+).*", "$1"));
				int from = Math.min((page - 1) * PAGE_SIZE, rows.size());
				String array = String.join(",", rows.subList(from, Math.min(from + PAGE_SIZE, rows.size())));
				body = ("[{\"T_Directions\":\"套餐说明\",\"T_PackageArray\":[" + array + "]}]")
						.getBytes(StandardCharsets.UTF_8);
				ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
			}
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "stubs/packages.txt");
	}
}
