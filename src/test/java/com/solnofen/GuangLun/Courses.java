package com.solnofen.GuangLun;

import com.sun.net.httpserver.HttpServer;

import courseserver.CourseServer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Calendar;

import javax.net.ssl.HttpsURLConnection;

/**
 * The course server stand-in on a free local port, serving a folder of course months written
 * around today's date; the app is pointed at it through the api_base_url setting and trusts its
 * certificate.
 */
final class Courses {

	private static File folder;

	private Courses() {
	}

	/** Serves the months at these offsets from this month, and no others. */
	static void serve(int... offsets) throws IOException {
		if (folder == null) {
			folder = Files.createTempDirectory("courses").toFile();
			HttpServer server = CourseServer.start(folder, 0);
			HttpsURLConnection.setDefaultSSLSocketFactory(CourseServer.context(false).getSocketFactory());
			System.setProperty("api_base_url",
					"http://127.0.0.1:" + server.getAddress().getPort() + "/lamrim/api/v1/");
		}
		for (File f : folder.listFiles()) {
			f.delete();
		}
		for (int offset : offsets) {
			Calendar c = month(offset);
			int y = c.get(Calendar.YEAR), m = c.get(Calendar.MONTH) + 1;
			int last = c.getActualMaximum(Calendar.DAY_OF_MONTH);
			try (FileWriter w = new FileWriter(new File(folder, String.format("%d%02d.csv", y, m)))) {
				w.write(String.format("1,Course TW %d,Course CN %d,%d/%02d,%d/%02d%n", m, m, y, m, y, m));
				w.write(String.format("%d/%d/1,%d/%d/15,003A,0:30,003A,0:50,,2,1,1,2,1,3%n", y, m, y, m));
				w.write(String.format("%d/%d/16,%d/%d/%d,003B,0:10,003B,0:30,,2,2,1,2,2,5%n", y, m, y, m, last));
			}
		}
	}

	static Calendar month(int offset) {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.DAY_OF_MONTH, 1);
		c.add(Calendar.MONTH, offset);
		return c;
	}
}
