package foodcourt.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the app's servers, one small HTTP program (default port 18080, -Dstub.port=N): the shop server
 * (/FoodCourtCC/V1/Scripts/X.php, menu icons /FoodCourtCC/System/, help pages /FoodCourtCC/Help/, data files and uploads
 * /FoodCourtCC/Data/), the licence server (/Licence/Scripts/X.php, ShopCloud.php, ShopCals.php; it always refuses) and the
 * public-address service About asks (www.ip-api.com/json, reached when http.proxyHost/Port point here).
 * Data in an in-memory H2 database built from the SQL resources below; uploaded files in a temporary directory.
 */
public final class StubServer {

	/** One server script: form parameters in, reply body out. */
	public interface Script { String run(Map<String, String> p) throws Exception; }

	static final String ROOT = "/FoodCourtCC/", SHOP = ROOT + "V1/Scripts/", LICENCE = "/Licence/Scripts/";
	/** SQL resources (next to this class) run in this order at start. */
	static final String[] SQL = {"schema.sql", "seed.sql"};
	static final Map<String, Script> shop = new HashMap<String, Script>(), licence = new HashMap<String, Script>();
	/** Root of the served data files: Data/<database>/Images/... */
	static File files;
	private static boolean started;

	/** Starts the server once per JVM; when the port is taken, a server already runs there and is used as it is. */
	public static synchronized void start() {
		if (started) return;
		started = true;
		HttpServer server;
		try {
			server = HttpServer.create(new InetSocketAddress(Integer.getInteger("stub.port", 18080)), 0);
		} catch (BindException e) {
			return;
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		try {
			Db.con = DriverManager.getConnection(
					"jdbc:h2:mem:fcc;DB_CLOSE_DELAY=-1;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE");
			for (String f : SQL) Db.con.createStatement().execute("RUNSCRIPT FROM 'classpath:/foodcourt/stub/" + f + "' CHARSET 'UTF-8'");
			files = Files.createTempDirectory("fcc-data").toFile();
		} catch (Exception e) {
			server.stop(0);
			throw new IllegalStateException(e);
		}
		ShopScripts.register(shop);
		SetupScripts.register(shop);
		AdminScripts.register(shop);
		CardScripts.register(shop);
		CashierScripts.register(shop);
		SaleScripts.register(shop);
		ReportScripts.register(shop);
		LicenceScripts.register(licence);
		server.createContext("/", StubServer::handle);
		server.start();
	}

	public static void main(String[] args) {
		start();
		System.out.println("Stand-in servers on port " + Integer.getInteger("stub.port", 18080)
				+ (files == null ? ": the port is taken, a server already runs there" : ", data files in " + files));
	}

	private static void handle(HttpExchange x) throws IOException {
		int code = 200;
		String type = "text/html; charset=UTF-8";
		byte[] out;
		try {
			String path = x.getRequestURI().getPath(), host = x.getRequestURI().getHost();
			if (host == null) host = x.getRequestHeaders().getFirst("Host");
			byte[] in = readAll(x.getRequestBody());
			Script s = script(path);
			if (host != null && host.contains("ip-api.com") && path.equals("/json")) {
				// Only the query field is sent back, holding the caller's address as this server
				// sees it, unlike ip-api.com, whose JSON reply also carries a status field and the
				// location fields of that address.
				out = utf8(Json.object("query", x.getRemoteAddress().getAddress().getHostAddress()));
			} else if (s != null) {
				out = utf8(s.run(form(x.getRequestURI().getRawQuery(), new String(in, StandardCharsets.UTF_8))));
			} else if (path.startsWith(ROOT + "Data/") && path.endsWith(".php")) {
				out = utf8(dataScript(path.substring(ROOT.length()), x.getRequestHeaders().getFirst("Content-Type"), in));
			} else {
				out = file(path);
				String guess = URLConnection.guessContentTypeFromName(path);
				type = guess == null ? "application/octet-stream" : guess;
			}
			if (out == null) {
				System.err.println("stub server: nothing at " + path);
				code = 404;
				out = utf8("Not found: " + path);
			}
		} catch (Exception e) {
			e.printStackTrace();
			code = 500;
			out = utf8(String.valueOf(e));
		}
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
		x.getResponseBody().write(out);
		x.close();
	}

	/** The script a path names: shop, licence (and its pages), or the local-server /<database>/Scripts/GetDataUsage.php. */
	private static Script script(String path) {
		String n = path.substring(path.lastIndexOf('/') + 1).replaceFirst("\\.php$", "");
		if (path.equals(SHOP + n + ".php")) return shop.get(n);
		if (path.equals(LICENCE + n + ".php") || path.matches("(/Licence)?/Shop\\w+\\.php")) return licence.get(n);
		if (path.endsWith("/Scripts/GetDataUsage.php")) return shop.get(n);
		return null;
	}

	/** Form fields of the query and the url-encoded body; a name without '=' gets "". */
	static Map<String, String> form(String... parts) throws IOException {
		Map<String, String> p = new HashMap<String, String>();
		for (String s : parts) {
			if (s == null || s.isEmpty()) continue;
			for (String kv : s.split("&")) {
				int i = kv.indexOf('=');
				p.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), "UTF-8"), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
			}
		}
		return p;
	}

	/** Scripts under Data/<database>/: UploadX.php (multipart field filUpload) and Images/RemoveGalleryItem.php. */
	private static String dataScript(String rest, String contentType, byte[] in) throws IOException {
		File dir = new File(files, rest.substring(0, rest.lastIndexOf('/')));
		String n = rest.substring(rest.lastIndexOf('/') + 1);
		if (n.equals("RemoveGalleryItem.php")) {
			String f = form(new String(in, StandardCharsets.UTF_8)).get("sFileName");
			return f != null && !f.contains("..") && new File(dir, f).delete() ? "1" : "0";
		}
		if (!n.startsWith("Upload")) return null;
		String sub = n.substring(6, n.length() - 4);
		String s = new String(in, StandardCharsets.ISO_8859_1);
		int h = s.indexOf("name=\"filUpload\"");
		Matcher m = Pattern.compile("filename=\"([^\"]*)\"").matcher(s);
		if (contentType == null || !contentType.contains("boundary=") || h < 0 || !m.find(h))
			return Json.object("StatusID", "0", "Error", "No file in field filUpload");
		String boundary = "\r\n--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "").trim();
		int start = s.indexOf("\r\n\r\n", h) + 4, end = s.indexOf(boundary, start);
		String name = new String(m.group(1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
		name = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
		if (end < 0 || name.isEmpty() || name.equals("..")) return Json.object("StatusID", "0", "Error", "Broken upload");
		File f = new File(new File(dir, sub.equals("Video") ? "vdo" : sub), name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), Arrays.copyOfRange(in, start, end));
		return Json.object("StatusID", "1", "Error", "");
	}

	/** GET of System/, Help/ or Data/ under the root: an uploaded file, else a resource shipped next to this class. */
	private static byte[] file(String path) throws IOException {
		String rest = path.startsWith(ROOT) ? path.substring(ROOT.length()).replaceAll("/+", "/") : "";
		if (!rest.matches("(System|Help|Data)/.+") || rest.contains("..")) return null;
		File f = new File(files, rest);
		if (f.isFile()) return Files.readAllBytes(f.toPath());
		InputStream r = StubServer.class.getResourceAsStream(rest);
		return r == null ? null : readAll(r);
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
		in.close();
		return b.toByteArray();
	}

	private static byte[] utf8(String s) {
		return s == null ? null : s.getBytes(StandardCharsets.UTF_8);
	}
}
