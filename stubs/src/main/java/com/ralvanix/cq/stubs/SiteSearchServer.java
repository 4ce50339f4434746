package com.ralvanix.cq.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Stand-in for the outside site-search server that the search component calls: a small HTTP
 * server on localhost that answers /search/results.aspx?q=... with an XML list (url, title) of
 * the HTML files of a folder whose text holds every word of the query.
 *
 * <pre>
 * java -cp stubs/target/stubs-1.0.0-SNAPSHOT.jar com.ralvanix.cq.stubs.SiteSearchServer folder [port]
 * </pre>
 */
public final class SiteSearchServer {

	private static final Pattern TITLE = Pattern.compile("<title>(.*?)</title>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	private SiteSearchServer() {
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Paths.get(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8089);
		System.out.println("site search on http://localhost:" + server.getAddress().getPort() + "/search/results.aspx?");
	}

	/**
	 * Starts the server on the port (0 for any free one) of localhost.
	 */
	public static HttpServer start(Path folder, int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/search/results.aspx", exchange -> {
			String query = exchange.getRequestURI().getRawQuery();
			String words = "";
			for (String parameter : query == null ? new String[0] : query.split("&")) {
				if (parameter.startsWith("q=")) {
					words = URLDecoder.decode(parameter.substring(2), "UTF-8");
				}
			}
			byte[] body = results(folder, words).getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return server;
	}

	private static String results(Path folder, String query) throws IOException {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<results query=\"")
				.append(StringEscapeUtils.escapeXml(query)).append("\">\n");
		List<Path> pages;
		try (Stream<Path> files = Files.walk(folder)) {
			pages = files.filter(file -> file.toString().endsWith(".html")).sorted().collect(Collectors.toList());
		}
		for (Path page : pages) {
			String html = new String(Files.readAllBytes(page), StandardCharsets.UTF_8);
			String text = html.replaceAll("<[^>]*>", " ").toLowerCase(Locale.ENGLISH);
			boolean matches = !query.trim().isEmpty();
			for (String word : query.toLowerCase(Locale.ENGLISH).split("\\s+")) {
				matches &= text.contains(word);
			}
			if (matches) {
				Matcher title = TITLE.matcher(html);
				xml.append("\t<result>\n\t\t<url>/").append(StringEscapeUtils.escapeXml(folder.relativize(page).toString().replace('\\', '/')))
						.append("</url>\n\t\t<title>").append(StringEscapeUtils.escapeXml(title.find() ? title.group(1).trim() : ""))
						.append("</title>\n\t</result>\n");
			}
		}
		return xml.append("</results>\n").toString();
	}
}
