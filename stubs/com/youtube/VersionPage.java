// Stand-in for the page at www.youtube.com/oembed that MainActivity.checkForUpdate reads: a local HTTP server
// whose oembed xml reply holds the latest version, given when it starts, between A1b2A markers.
package com.youtube;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class VersionPage implements AutoCloseable {

	private final HttpServer server;

	private VersionPage(HttpServer server) {
		this.server = server;
	}

	/** Serves GET /oembed on this machine's loopback at port, with version as the latest. */
	public static VersionPage start(int port, String version) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/oembed", exchange -> {
			byte[] body = ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<oembed><type>video</type><title>A1b2A"
					+ version + "A1b2A</title></oembed>\n").getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return new VersionPage(server);
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
