// Stand-in for the plug-in repository web API that `install` downloads from: serves <name>.jar or <name>.zip of a folder.
package com.lansazo.stubs;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpServer;

public class PluginRepository {

	public static HttpServer start(File folder, int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/api/plugin/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			File file = null;
			for (File f : folder.listFiles()) {
				String name = f.getName();
				if (name.matches(".+\\.(jar|zip)") && path.equalsIgnoreCase("/api/plugin/" + name.substring(0, name.length() - 4) + "/latest/download")) {
					file = f;
				}
			}
			if (file == null) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=" + file.getName());
				exchange.sendResponseHeaders(200, file.length());
				Files.copy(file.toPath(), exchange.getResponseBody());
			}
			exchange.close();
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		start(new File(args[0]), Integer.parseInt(args[1]));
	}
}
