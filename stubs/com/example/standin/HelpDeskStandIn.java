package com.example.standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

/**
 * Stand-in for the help desk servers the library talks to, which can't be had here: one small
 * HTTP server on this machine that keeps what it is sent in memory and answers from it. Each
 * flavour's API is served by its own handler class in this package. Usage: HelpDeskStandIn
 * [PORT] (default: the standin.port setting, else 8085); PORT 0 picks a free port.
 */
public class HelpDeskStandIn {

	private final HttpServer server;

	public HelpDeskStandIn(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		server.createContext("/sdpapi/admin/", new AdminV1(System.getProperty("standin.key", "standin-key")));
		server.createContext(ApiV3.PREFIX, new ApiV3(System.getProperty("standin.key", "standin-key")));
		CmdbV3Servlets cmdbV3Servlets = new CmdbV3Servlets(System.getProperty("standin.key", "standin-key"));
		server.createContext("/api/v3/IntegrationRuleServlet", cmdbV3Servlets);
		server.createContext("/api/v3/IntegrationRelationshipServlet", cmdbV3Servlets);
		server.createContext("/api/cmdb/", new CmdbXml(System.getProperty("standin.key", "standin-key")));
		server.createContext("/api/now", new ServiceNowApi(System.getProperty("standin.user", "admin"), System.getProperty("standin.key", "standin-key")));
	}

	public HelpDeskStandIn start() {
		server.start();
		return this;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("standin.port", "8085"));
		HelpDeskStandIn standIn = new HelpDeskStandIn(port).start();
		System.out.println("Help desk stand-in listening on localhost:" + standIn.getPort());
	}
}
