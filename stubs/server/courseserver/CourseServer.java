/*
 * Stand-in for the course server that connects/ApiBase talks to (its host cannot be reached
 * here): serves the course schedules in a folder of YYYYMM.csv files.
 *
 *   POST .../getQuanGuangAll.php     -> {"error_type":"0","quanguang_start":"YYYYMM","quanguang_end":"YYYYMM"}
 *                                       (the first and last month the folder holds)
 *   POST .../getQuanGuangByDate.php  date=YYYYMM
 *                                    -> {"error_type":"0","quanguang_schedule_path":"127.0.0.1:port/courses/YYYYMM.csv"}
 *                                       or {"error_type":"1"} when the folder has no such month
 *   GET  /courses/YYYYMM.csv         -> the file, over HTTPS on a second, free port, with the
 *                                       self-signed certificate for 127.0.0.1 in localhost.p12
 *                                       (password "courses"), which the app's JVM must trust
 *
 * Run: java stubs/server/courseserver/CourseServer.java stubs/courses 8181
 * then point the app at it with -Dapi_base_url=http://127.0.0.1:8181/ and trust the certificate
 * with -Djavax.net.ssl.trustStore=stubs/server/courseserver/localhost.p12
 * -Djavax.net.ssl.trustStorePassword=courses
 */
package courseserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Arrays;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class CourseServer {

	public static final File KEYSTORE = new File("stubs/server/courseserver/localhost.p12");
	public static final char[] PASSWORD = "courses".toCharArray();

	/** Starts serving folder on this machine's loopback; port 0 takes a free one. */
	public static HttpServer start(File folder, int port) throws IOException {
		HttpsServer files = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		files.setHttpsConfigurator(new HttpsConfigurator(context(true)));
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		for (HttpServer s : new HttpServer[] { files, server }) {
			s.createContext("/", exchange -> {
				try {
					handle(folder, files.getAddress().getPort(), exchange);
				} finally {
					exchange.close();
				}
			});
			s.start();
		}
		return server;
	}

	/** A TLS context that holds the certificate's key (to serve) or trusts it (to fetch). */
	public static SSLContext context(boolean serve) throws IOException {
		try (InputStream in = new FileInputStream(KEYSTORE)) {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(in, PASSWORD);
			SSLContext ctx = SSLContext.getInstance("TLS");
			if (serve) {
				KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				kmf.init(ks, PASSWORD);
				ctx.init(kmf.getKeyManagers(), null, null);
			} else {
				TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				tmf.init(ks);
				ctx.init(null, tmf.getTrustManagers(), null);
			}
			return ctx;
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	private static String[] months(File folder) {
		String[] names = folder.list((dir, name) -> name.matches("\\d{6}\\.csv"));
		if (names == null) {
			return new String[0];
		}
		Arrays.sort(names);
		return names;
	}

	private static void handle(File folder, int files_port, HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if (path.endsWith("/getQuanGuangAll.php")) {
			String[] months = months(folder);
			if (months.length == 0) {
				reply(exchange, 200, "{\"error_type\":\"1\"}");
			} else {
				reply(exchange, 200, "{\"error_type\":\"0\",\"quanguang_start\":\""
						+ months[0].substring(0, 6) + "\",\"quanguang_end\":\""
						+ months[months.length - 1].substring(0, 6) + "\"}");
			}
		} else if (path.endsWith("/getQuanGuangByDate.php")) {
			String date = "";
			for (String pair : read(exchange.getRequestBody()).split("&")) {
				if (pair.startsWith("date=")) {
					date = URLDecoder.decode(pair.substring(5), "UTF-8");
				}
			}
			if (date.matches("\\d{6}") && new File(folder, date + ".csv").isFile()) {
				reply(exchange, 200, "{\"error_type\":\"0\",\"quanguang_schedule_path\":\"127.0.0.1:"
						+ files_port + "/courses/" + date + ".csv\"}");
			} else {
				reply(exchange, 200, "{\"error_type\":\"1\"}");
			}
		} else if (path.matches("/courses/\\d{6}\\.csv") && new File(folder, path.substring(9)).isFile()) {
			byte[] body = Files.readAllBytes(new File(folder, path.substring(9)).toPath());
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(body);
			}
		} else {
			reply(exchange, 404, "not found");
		}
	}

	private static String read(InputStream in) throws IOException {
		return new String(in.readAllBytes(), StandardCharsets.UTF_8);
	}

	private static void reply(HttpExchange exchange, int status, String text) throws IOException {
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		File folder = new File(args.length > 0 ? args[0] : "stubs/courses");
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 8181;
		HttpServer server = start(folder, port);
		System.out.println("Course server for " + folder.getAbsolutePath() + " on http://127.0.0.1:"
				+ server.getAddress().getPort() + "/");
	}
}
