// Stand-in for the ad delivery server (not to be had here): a small JDK HTTP server on 127.0.0.1
// that answers every call the SDK makes (session keys, content lists, images, clicks, jumps,
// conversions, mediation settings) from ads.tsv and mediation.tsv beside it. Its port is the one
// that BASE_URL names in jp/maru/mrd/Config.properties on the classpath.
package adserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class StandInAdServer {

	/** One ad of ads.tsv. */
	private static class Ad {
		String[] media;
		String key, title, promotion, landing, icon, spot, popup;
		boolean rollup;
	}

	/** One request as the server saw it. */
	public static class Request {
		public final String path;
		public final Map<String, List<String>> query;
		public final Headers headers;

		Request(String path, Map<String, List<String>> query, Headers headers) {
			this.path = path;
			this.query = query;
			this.headers = headers;
		}

		public String param(String name) {
			List<String> values = query.get(name);
			return values == null ? null : values.get(0);
		}
	}

	private static StandInAdServer _instance;

	private final String _base;
	private final List<Ad> _ads = new ArrayList<Ad>();
	private final Map<String, StringBuilder> _mediation = new HashMap<String, StringBuilder>();
	private final AtomicInteger _sessions = new AtomicInteger();
	/** session key -> the ads clicked in it, and for each whether its conversion was reported */
	private final Map<String, Map<Ad, Boolean>> _clicks = new HashMap<String, Map<Ad, Boolean>>();
	private final List<String> _conversions = new ArrayList<String>();
	private final List<Request> _requests = Collections.synchronizedList(new ArrayList<Request>());

	/** Starts the server once, on the port of the SDK's BASE_URL. */
	public static synchronized StandInAdServer start() throws IOException {
		if (_instance == null) {
			Properties config = new Properties();
			InputStream in = StandInAdServer.class.getResourceAsStream("/jp/maru/mrd/Config.properties");
			config.load(in);
			in.close();
			_instance = new StandInAdServer(config.getProperty("BASE_URL"));
		}
		return _instance;
	}

	private StandInAdServer(String base) throws IOException {
		_base = base;
		for (String[] row : table("ads.tsv")) {
			Ad ad = new Ad();
			ad.media = row[0].split(",");
			ad.key = row[1];
			ad.title = row[2];
			ad.promotion = row[3];
			ad.landing = row[4].equals("-") ? null : base + row[4];
			ad.icon = row[5];
			ad.spot = row[6];
			ad.popup = row[7].equals("-") ? null : row[7];
			ad.rollup = row[8].equals("yes");
			_ads.add(ad);
		}
		for (String[] row : table("mediation.tsv")) {
			StringBuilder lines = _mediation.get(row[0]);
			if (lines == null) {
				_mediation.put(row[0], lines = new StringBuilder());
			}
			for (int i = 1; i < row.length; i++) {
				lines.append(row[i]).append(i + 1 < row.length ? "\t" : "\n");
			}
		}
		URI uri = URI.create(base);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", uri.getPort()), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", this::handle);
		server.start();
	}

	public String baseUrl() {
		return _base;
	}

	/** The requests whose path ends with the given text, oldest first. */
	public List<Request> requests(String pathEnd) {
		List<Request> found = new ArrayList<Request>();
		synchronized (_requests) {
			for (Request r : _requests) {
				if (r.path.endsWith(pathEnd)) {
					found.add(r);
				}
			}
		}
		return found;
	}

	/** The conversions reported so far, each as "promotion/session key". */
	public synchronized List<String> conversions() {
		return new ArrayList<String>(_conversions);
	}

	/** The ads shown to a media, in the order of ads.tsv. */
	private List<Ad> adsOf(String media) {
		List<Ad> found = new ArrayList<Ad>();
		for (Ad ad : _ads) {
			for (String m : ad.media) {
				if (m.equals(media)) {
					found.add(ad);
				}
			}
		}
		return found;
	}

	/** The ad that a media shows at a content index. */
	private Ad adAt(String media, int idx) {
		List<Ad> ads = adsOf(media);
		return ads.isEmpty() ? null : ads.get(idx % ads.size());
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Request req = new Request(path, query(ex.getRequestURI().getRawQuery()), ex.getRequestHeaders());
		_requests.add(req);
		String[] parts = path.substring(1).split("/");
		String last = parts[parts.length - 1];
		if (path.startsWith("/getsess/")) {
			send(ex, 200, "text/plain", ("sess" + _sessions.incrementAndGet() + "x" + Long.toHexString(System.nanoTime())).getBytes("UTF-8"));
		} else if (path.startsWith("/img/")) {
			InputStream in = StandInAdServer.class.getResourceAsStream(last);
			if (in == null) {
				send(ex, 404, "text/plain", new byte[0]);
				return;
			}
			byte[] image = in.readAllBytes();
			in.close();
			send(ex, 200, last.endsWith(".gif") ? "image/gif" : "image/png", image);
		} else if (path.startsWith("/lp/")) {
			send(ex, 200, "text/html", ("<html><body>landing page " + last + "</body></html>").getBytes("UTF-8"));
		} else if (parts.length == 3 && parts[0].equals("mediation") && parts[2].equals("a")) {
			StringBuilder lines = _mediation.get(parts[1]);
			send(ex, lines == null ? 404 : 200, "text/plain", (lines == null ? "" : lines.toString()).getBytes("UTF-8"));
		} else if (parts.length == 2 && last.equals("mbget.cgi")) {
			contentList(ex, parts[0], req);
		} else if (parts.length == 2 && last.equals("click.cgi")) {
			Ad ad = adAt(parts[0], Integer.parseInt(req.param("idx")));
			if (ad == null || ad.landing == null) {
				send(ex, 404, "text/plain", new byte[0]);
				return;
			}
			synchronized (this) {
				Map<Ad, Boolean> clicked = _clicks.get(req.param("ucd"));
				if (clicked == null) {
					_clicks.put(req.param("ucd"), clicked = new HashMap<Ad, Boolean>());
				}
				if (!clicked.containsKey(ad)) {
					clicked.put(ad, false);
				}
			}
			redirect(ex, ad.landing);
		} else if (parts.length == 2 && last.equals("jump.cgi")) {
			redirect(ex, req.param("url"));
		} else if (parts.length == 2 && last.equals("click2nd.cgi")) {
			send(ex, 200, "text/plain", "OK".getBytes("UTF-8"));
		} else if (parts.length == 2 && last.equals("affi.cgi")) {
			ex.getResponseHeaders().add("X-Mrd-Conversion-Status", conversion(parts[0], cookie(req, "ucd")));
			send(ex, 200, "text/plain", new byte[0]);
		} else {
			send(ex, 404, "text/plain", new byte[0]);
		}
	}

	/** Lists one content per requested index (404 for a media without ads); spot images by absolute URL. */
	private void contentList(HttpExchange ex, String media, Request req) throws IOException {
		if (adsOf(media).isEmpty()) {
			send(ex, 404, "text/plain", new byte[0]);
			return;
		}
		boolean icon = "73x75".equals(req.param("size"));
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<contents>\n");
		xml.append("<imgbase href=\"").append(_base).append("img/\"/>\n");
		List<String> indices = req.query.get("idx");
		for (String idx : indices == null ? new ArrayList<String>() : indices) {
			Ad ad = adAt(media, Integer.parseInt(idx));
			xml.append("<content idx=\"").append(idx).append("\" key=\"").append(ad.key).append("\">");
			if (icon) {
				xml.append("<path>").append(ad.icon).append("</path><text>").append(ad.title).append("</text>");
			} else {
				xml.append("<path name=\"imgSmall\">").append(_base).append("img/").append(ad.spot).append("</path>");
				if (ad.popup != null) {
					xml.append("<path name=\"r300x250\">").append(ad.popup).append("</path>");
				}
				xml.append("<text name=\"title\">").append(ad.title).append("</text>");
				xml.append("<text name=\"alt\">").append(ad.title).append("</text>");
				if (ad.rollup) {
					xml.append("<effect class=\"paper_rollup\" for=\"spot\"/>");
				}
			}
			xml.append("</content>\n");
		}
		xml.append("</contents>\n");
		send(ex, 200, "text/xml; charset=UTF-8", xml.toString().getBytes("UTF-8"));
	}

	private synchronized String conversion(String promotion, String ucd) {
		boolean known = false;
		for (Ad ad : _ads) {
			known |= ad.promotion.equals(promotion);
		}
		if (!known) {
			return "NG:'PROMOTION STOPPED'";
		}
		Map<Ad, Boolean> clicked = _clicks.get(ucd);
		for (Map.Entry<Ad, Boolean> e : clicked == null ? new HashMap<Ad, Boolean>().entrySet() : clicked.entrySet()) {
			if (e.getKey().promotion.equals(promotion)) {
				if (e.getValue()) {
					return "NG:'ALREADY FINISHED'";
				}
				e.setValue(true);
				_conversions.add(promotion + "/" + ucd);
				return "OK:'" + e.getKey().key + "'";
			}
		}
		return "NG:'HISTORY NOT FOUND'";
	}

	private static String cookie(Request req, String name) {
		List<String> cookies = req.headers.get("Cookie");
		for (String header : cookies == null ? new ArrayList<String>() : cookies) {
			for (String pair : header.split(";")) {
				String[] kv = pair.trim().split("=", 2);
				if (kv.length == 2 && kv[0].equals(name)) {
					return kv[1];
				}
			}
		}
		return null;
	}

	private static Map<String, List<String>> query(String raw) throws IOException {
		Map<String, List<String>> query = new HashMap<String, List<String>>();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			String[] kv = pair.split("=", 2);
			List<String> values = query.get(kv[0]);
			if (values == null) {
				query.put(kv[0], values = new ArrayList<String>());
			}
			values.add(kv.length < 2 ? "" : URLDecoder.decode(kv[1], "UTF-8"));
		}
		return query;
	}

	private static List<String[]> table(String name) throws IOException {
		List<String[]> rows = new ArrayList<String[]>();
		BufferedReader in = new BufferedReader(new InputStreamReader(StandInAdServer.class.getResourceAsStream(name), "UTF-8"));
		for (String line; (line = in.readLine()) != null;) {
			if (!line.isEmpty() && !line.startsWith("#")) {
				rows.add(line.split("\t"));
			}
		}
		in.close();
		return rows;
	}

	private static void redirect(HttpExchange ex, String location) throws IOException {
		ex.getResponseHeaders().add("Location", location);
		send(ex, 302, "text/plain", new byte[0]);
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().add("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}
}
