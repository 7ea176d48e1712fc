// Stand-in billing server, not a billing service: it serves /api/addFundAPI.jsp on 127.0.0.1,
// records each query it gets and always answers that the voucher was not accepted, adding no funds.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class BillingServerStandIn {
	/** The raw query of each request, in arrival order. */
	public final BlockingQueue<String> queries = new LinkedBlockingQueue<>();
	private final HttpServer server;

	/** Starts serving on the given port of 127.0.0.1; 0 picks a free one. */
	public BillingServerStandIn(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/api/addFundAPI.jsp", this::addFund);
		server.start();
	}

	/** The URL the app's billingUrl setting takes. */
	public String baseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void addFund(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getRawQuery();
		queries.add(query == null ? "" : query);
		byte[] answer = ("Voucher " + param(query, "hiddenNumber") + " was not accepted. No funds added.")
				.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		exchange.sendResponseHeaders(200, answer.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(answer);
		}
	}

	private static String param(String query, String name) throws UnsupportedEncodingException {
		for (String pair : query == null ? new String[0] : query.split("&")) {
			if (pair.startsWith(name + "=")) {
				return URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
			}
		}
		return "";
	}

	/** Runs the stand-in on its own: java standin.BillingServerStandIn [port] */
	public static void main(String[] args) throws IOException {
		BillingServerStandIn standIn = new BillingServerStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("Billing server stand-in at " + standIn.baseUrl());
	}
}
