/*
 * Stand-in for the kiosk's remote SOAP web services (the .asmx services the app calls), which
 * cannot be reached here. A small program on the JDK's HTTP server: it routes each SOAP 1.1
 * POST by its .asmx path and method, answers from the data files in stubs/server/data and from
 * the request, and keeps what a run changes (logins, payments, balances, transactions) in memory.
 * Start alone: java -cp target/test-classes stubserver.KioskServer [port] (default 8099).
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

public class KioskServer {

	/** One web method: its answer (the Result element's text) from the request's parameters. */
	public interface Method {
		String answer(Map<String, String> p) throws Exception;
	}

	private final HttpServer http;
	private final Map<String, Method> routes = new HashMap<>();
	private final Map<String, List<Map<String, String>>> tables = new HashMap<>();
	/** Every request answered, in order: its parameters plus "method". */
	public final List<Map<String, String>> requests = new ArrayList<>();
	/** Kiosk balances by ChannelID, and transactions by id as '#'-separated records. */
	public final Map<String, Double> balances = new HashMap<>();
	public final Map<String, String> transactions = new LinkedHashMap<>();
	private int sequence = 1000;

	public KioskServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::handle);
		for (Map<String, String> k : table("kiosks"))
			balances.put(k.get("ChannelID"), Double.valueOf(k.get("Balance")));
		for (Map<String, String> t : table("transactions"))
			transactions.put(t.get("TransactionID"), t.get("Record"));
		KioskServices.register(this);
		EpgServices.register(this);
		ReligiousServices.register(this);
		BillServices.register(this);
		RechargeServices.register(this);
		ChallanServices.register(this);
	}

	public static void main(String[] args) throws IOException {
		KioskServer s = new KioskServer(args.length > 0 ? Integer.parseInt(args[0]) : 8099);
		s.start();
		System.out.println("Kiosk stand-in services on http://127.0.0.1:" + s.port());
	}

	public void start() {
		http.start();
	}

	public void stop() {
		http.stop(0);
	}

	public int port() {
		return http.getAddress().getPort();
	}

	/** The base the app's setting services.url takes for this server. */
	public String url() {
		return "http://127.0.0.1:" + port();
	}

	/** Adds a method at an .asmx path (matched without regard to case). */
	public void route(String path, String method, Method m) {
		routes.put(path.toLowerCase() + "#" + method, m);
	}

	/** Rows of stubs/server/data/NAME.tsv: a header line, then tab-separated values. */
	public synchronized List<Map<String, String>> table(String name) {
		return tables.computeIfAbsent(name, n -> {
			List<Map<String, String>> rows = new ArrayList<>();
			try {
				List<String> lines = Files.readAllLines(Paths.get(System.getProperty("server.data", "stubs/server/data"), n + ".tsv"));
				String[] head = lines.get(0).split("\t");
				for (String line : lines.subList(1, lines.size())) {
					if (line.isEmpty()) continue;
					String[] v = line.split("\t", -1);
					Map<String, String> row = new LinkedHashMap<>();
					for (int i = 0; i < head.length; i++) row.put(head[i], i < v.length ? v[i] : "");
					rows.add(row);
				}
			} catch (IOException e) {
				throw new IllegalStateException("no data file " + n, e);
			}
			return rows;
		});
	}

	/** The first row of a table whose column holds the value, or null. */
	public Map<String, String> find(String table, String column, String value) {
		for (Map<String, String> row : table(table))
			if (row.get(column).equalsIgnoreCase(value == null ? "" : value.trim())) return row;
		return null;
	}

	/** The parameters of the requests made to a method, oldest first. */
	public synchronized List<Map<String, String>> requests(String method) {
		List<Map<String, String>> found = new ArrayList<>();
		for (Map<String, String> r : requests)
			if (method.equals(r.get("method"))) found.add(r);
		return found;
	}

	public synchronized String nextId(String prefix) {
		return prefix + (++sequence);
	}

	/** {"name":[{k:v,...},...]} from rows of keys and values. */
	@SafeVarargs
	public static String json(String name, Map<String, String>... rows) {
		StringBuilder b = new StringBuilder("{\"").append(name).append("\":[");
		for (int i = 0; i < rows.length; i++) {
			b.append(i > 0 ? ",{" : "{");
			int j = 0;
			for (Map.Entry<String, String> e : rows[i].entrySet())
				b.append(j++ > 0 ? "," : "").append('"').append(e.getKey()).append("\":\"")
						.append(e.getValue().replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
			b.append('}');
		}
		return b.append("]}").toString();
	}

	/** An ordered map from alternating keys and values. */
	public static Map<String, String> row(String... kv) {
		Map<String, String> m = new LinkedHashMap<>();
		for (int i = 0; i + 1 < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
		return m;
	}

	private void handle(HttpExchange ex) throws IOException {
		String method = "", ns = "http://tempuri.org/";
		int status = 200;
		String body;
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(ex.getRequestBody().readAllBytes()));
			Element call = firstElement(doc.getElementsByTagNameNS("http://schemas.xmlsoap.org/soap/envelope/", "Body").item(0));
			method = call.getLocalName();
			ns = call.getNamespaceURI() == null ? "" : call.getNamespaceURI();
			Map<String, String> params = new LinkedHashMap<>();
			for (Node n = call.getFirstChild(); n != null; n = n.getNextSibling())
				if (n instanceof Element) params.put(n.getLocalName(), n.getTextContent());
			Method m = routes.get(ex.getRequestURI().getPath().toLowerCase() + "#" + method);
			if (m == null) throw new IllegalArgumentException("Unknown method " + method + " at " + ex.getRequestURI().getPath());
			Map<String, String> logged = new LinkedHashMap<>(params);
			logged.put("method", method);
			String result;
			synchronized (this) {
				requests.add(logged);
				result = m.answer(params);
			}
			body = "<" + method + "Response xmlns=\"" + ns + "\"><" + method + "Result>" + escape(result)
					+ "</" + method + "Result></" + method + "Response>";
		} catch (Exception e) {
			status = 500;
			body = "<soap:Fault><faultcode>soap:Server</faultcode><faultstring>" + escape(String.valueOf(e.getMessage()))
					+ "</faultstring></soap:Fault>";
		}
		byte[] out = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
				+ body + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		ex.sendResponseHeaders(status, out.length);
		try (OutputStream o = ex.getResponseBody()) {
			o.write(out);
		}
	}

	private static Element firstElement(Node parent) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element) return (Element) n;
		throw new IllegalArgumentException("no method element");
	}

	private static String escape(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
