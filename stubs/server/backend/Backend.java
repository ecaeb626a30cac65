// Stands in for the app's backend (ServerIP and AdminServerIP/jmyg), which can't be had.
// A small HTTP server on 127.0.0.1 serving only the calls the app makes, from data.txt beside this file.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Backend {
	static final String DATA_FILE = "stubs/server/backend/data.txt";

	private final HttpServer server;
	private final ExecutorService executor;
	private final Path uploadDir;
	private final Map<String, String> config = new HashMap<>();
	private final Map<String, Path> files = new HashMap<>();              // url path -> file
	private final Map<String, List<String[]>> records = new HashMap<>();  // kind -> records
	private final Map<String, String[]> sessions = new ConcurrentHashMap<>(); // session -> {kind, id}
	private final Map<String, Path> uploads = new ConcurrentHashMap<>();  // stored name -> file

	private Backend(int port) throws IOException {
		Path data = Paths.get(DATA_FILE);
		for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
			if (line.trim().isEmpty() || line.trim().startsWith("#")) continue;
			String[] f = line.split("\\|", -1);
			for (int i = 0; i < f.length; i++) f[i] = f[i].trim();
			if (f[0].equals("config")) config.put(f[1], f[2]);
			else if (f[0].equals("file")) files.put(f[1], data.resolveSibling(f[2]));
			else records.computeIfAbsent(f[0], k -> new ArrayList<>()).add(f);
		}
		uploadDir = Files.createTempDirectory("backend-upload");
		executor = Executors.newFixedThreadPool(4);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setExecutor(executor);
		server.createContext("/", this::handle);
		server.start();
	}

	public static Backend start(int port) throws IOException {
		return new Backend(port);
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
		try {
			for (Path p : uploads.values()) Files.deleteIfExists(p);
			Files.deleteIfExists(uploadDir);
		} catch (IOException e) {
		}
	}

	public static void main(String[] args) throws IOException {
		Backend b = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		Runtime.getRuntime().addShutdownHook(new Thread(b::stop));
		System.out.println("Backend listening on 127.0.0.1:" + b.port());
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> q = parseQuery(ex.getRequestURI().getRawQuery());
			String json = null;
			switch (path) {
				case "/Mobile/Service/getAdvImage.do":
					json = "{\"result\":0,\"data\":[{\"url\":" + str(config.get("advUrl")) + "}]}";
					break;
				case "/Mobile/Service/update.do":
					if ("ANDROID_CLIENT".equals(q.get("Type")))
						json = "{\"result\":0,\"data\":[{\"version\":" + Double.parseDouble(config.get("clientVersion"))
								+ ",\"url\":" + str(config.get("apkName")) + "}]}";
					else
						json = "{\"result\":1,\"msg\":\"未知的客户端类型\"}";
					break;
				case "/Mobile/Service/login.do":
					json = loginMember(q.get("UserId"), q.get("Password"));
					break;
				case "/Mobile/Service/loginStore.do": {
					String[] s = find("store", q.get("UserId"), q.get("Password"));
					json = s == null ? "{\"result\":1,\"msg\":\"用户名或密码错误\"}"
							: "{\"result\":0,\"sessionStr\":" + str(newSession("store", s[3])) + ",\"mid\":" + str(s[3]) + "}";
					break;
				}
				case "/jmyg/mobile/ssologin.do": {
					String[] d = find("deptuser", q.get("loginId"), q.get("password"));
					json = d == null ? "{\"code\":1,\"msg\":\"用户名或密码错误\"}"
							: "{\"code\":0,\"sessionStr\":" + str(newSession("deptuser", d[3])) + ",\"userid\":" + Integer.parseInt(d[3]) + "}";
					break;
				}
				case "/Mobile/Service/userinfo.do":
					json = userInfo(q.get("sessionStr"));
					break;
				case "/Mobile/Service/activityNearList.do":
					json = nearList("activity", q, new String[] {"ID", "NAME", "ACTADDRESS", "PHONE", "LAT", "LNG", "TYPENAME", "COLOR"}, 5);
					break;
				case "/Mobile/Service/trainNearList.do":
					json = nearList("train", q, new String[] {"ID", "NAME", "ACTADDRESS", "PHONE", "LAT", "LNG", "TYPENAME", "COLOR"}, 5);
					break;
				case "/Mobile/Service/deptNearList.do":
					json = nearList("dept", q, new String[] {"NAME", "ADDRESS", "TEL", "LAT", "LNG", "TYPENAME", "COLOR"}, 4);
					break;
				case "/Mobile/Service/upload.do":
					json = upload(ex);
					break;
				default:
					Path file = files.get(path);
					if (file == null && path.startsWith("/upload/")) file = uploads.get(path.substring(8));
					if (file == null) {
						send(ex, 404, "text/plain; charset=UTF-8", "Not Found".getBytes(StandardCharsets.UTF_8));
					} else {
						send(ex, 200, contentType(file.getFileName().toString()), Files.readAllBytes(file));
					}
					return;
			}
			send(ex, 200, "application/json; charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
		} catch (RuntimeException e) {
			send(ex, 500, "text/plain; charset=UTF-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private String loginMember(String userId, String password) {
		List<String[]> hits = new ArrayList<>();
		for (String[] m : records.getOrDefault("member", List.of()))
			if (m[1].equals(userId) && m[2].equals(password)) hits.add(m);
		if (hits.size() > 1) return "{\"result\":2}";
		if (hits.isEmpty()) return "{\"result\":1,\"msg\":\"用户名或密码错误\"}";
		String mid = hits.get(0)[3];
		return "{\"result\":0,\"sessionStr\":" + str(newSession("member", mid)) + ",\"mid\":" + str(mid) + "}";
	}

	private String userInfo(String sessionStr) {
		String[] s = sessionStr == null ? null : sessions.get(sessionStr);
		if (s != null && s[0].equals("member")) {
			for (String[] m : records.getOrDefault("member", List.of())) {
				if (!m[3].equals(s[1])) continue;
				return "{\"result\":0,\"data\":[{\"RealName\":" + str(m[4]) + ",\"GyCardNo\":" + str(m[5])
						+ ",\"StarLevel\":" + Integer.parseInt(m[6]) + ",\"DeptName\":" + str(m[7])
						+ ",\"RemindCount\":" + str(m[8]) + ",\"CertificatesPhoto\":" + str(m[9]) + "}]}";
			}
		}
		return "{\"result\":1,\"msg\":\"登录已失效，请重新登录\"}";
	}

	// Records of one kind, nearest first from Lng/Lat; names label fields 1.. of each record
	// (LAT at latIndex, LNG after it); COLOR is written as a number, the others as strings.
	private String nearList(String kind, Map<String, String> q, String[] names, int latIndex) {
		double lng, lat;
		try {
			lng = Double.parseDouble(q.get("Lng"));
			lat = Double.parseDouble(q.get("Lat"));
		} catch (NullPointerException | NumberFormatException e) {
			return "{\"result\":1,\"msg\":\"经纬度参数无效\"}";
		}
		List<String[]> list = new ArrayList<>(records.getOrDefault(kind, List.of()));
		list.sort(Comparator.comparingDouble(r -> {
			double dy = Double.parseDouble(r[latIndex]) - lat, dx = Double.parseDouble(r[latIndex + 1]) - lng;
			return dx * dx + dy * dy;
		}));
		StringBuilder sb = new StringBuilder("{\"result\":0,\"data\":[");
		for (int i = 0; i < list.size(); i++) {
			String[] r = list.get(i);
			sb.append(i > 0 ? ",{" : "{");
			for (int j = 0; j < names.length; j++) {
				String v = names[j].equals("COLOR") ? String.valueOf(Integer.parseInt(r[j + 1])) : str(r[j + 1]);
				sb.append(j > 0 ? "," : "").append(str(names[j])).append(':').append(v);
			}
			sb.append('}');
		}
		return sb.append("]}").toString();
	}

	private String upload(HttpExchange ex) throws IOException {
		byte[] body = ex.getRequestBody().readAllBytes();
		String ct = ex.getRequestHeaders().getFirst("Content-Type");
		int bi = ct == null ? -1 : ct.indexOf("boundary=");
		if (bi < 0) return "{\"status\":0,\"msg\":\"请求格式错误\"}";
		String boundary = ct.substring(bi + 9).split(";")[0].trim().replace("\"", "");
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		String sessionStr = null, fileName = null;
		byte[] fileBytes = null;
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break; // closing delimiter
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), headEnd);
			if (headEnd < 0 || next < 0) break;
			String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
			byte[] content = java.util.Arrays.copyOfRange(body, headEnd + 4, next);
			String name = param(head, "name"), fname = param(head, "filename");
			if ("sessionStr".equals(name)) sessionStr = new String(content, StandardCharsets.UTF_8);
			else if ("Filedata".equals(name)) {
				fileBytes = content;
				fileName = fname == null ? "" : fname;
			}
			pos = next + 2;
		}
		if (sessionStr == null || !sessions.containsKey(sessionStr))
			return "{\"status\":0,\"msg\":\"登录已失效，请重新登录\"}";
		if (fileBytes == null) return "{\"status\":0,\"msg\":\"没有上传文件\"}";
		int dot = fileName.lastIndexOf('.');
		String ext = dot >= 0 ? fileName.substring(dot).replaceAll("[^A-Za-z0-9.]", "") : "";
		String stored = UUID.randomUUID().toString().replace("-", "") + ext;
		Path p = uploadDir.resolve(stored);
		Files.write(p, fileBytes);
		uploads.put(stored, p);
		return "{\"status\":1,\"url\":" + str("/upload/" + stored) + "}";
	}

	private String[] find(String kind, String id, String password) {
		for (String[] r : records.getOrDefault(kind, List.of()))
			if (r[1].equals(id) && r[2].equals(password)) return r;
		return null;
	}

	private String newSession(String kind, String id) {
		String s = UUID.randomUUID().toString().replace("-", "");
		sessions.put(s, new String[] {kind, id});
		return s;
	}

	private static String param(String head, String key) {
		int i = head.indexOf(" " + key + "=\"");
		if (i < 0) i = head.indexOf(";" + key + "=\"");
		if (i < 0) return null;
		int s = i + key.length() + 3;
		return head.substring(s, head.indexOf('"', s));
	}

	private static int indexOf(byte[] a, byte[] b, int from) {
		if (from < 0) return -1;
		outer:
		for (int i = from; i <= a.length - b.length; i++) {
			for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
			return i;
		}
		return -1;
	}

	private static Map<String, String> parseQuery(String raw) {
		Map<String, String> m = new HashMap<>();
		if (raw == null) return m;
		for (String kv : raw.split("&")) {
			int eq = kv.indexOf('=');
			String k = eq < 0 ? kv : kv.substring(0, eq), v = eq < 0 ? "" : kv.substring(eq + 1);
			m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
		return m;
	}

	private static String contentType(String name) {
		String n = name.toLowerCase();
		if (n.endsWith(".png")) return "image/png";
		if (n.endsWith(".gif")) return "image/gif";
		return "image/jpeg";
	}

	// A JSON string literal with proper escaping.
	static String str(String s) {
		StringBuilder sb = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			switch (c) {
				case '"': sb.append("\\\""); break;
				case '\\': sb.append("\\\\"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '\t': sb.append("\\t"); break;
				default:
					if (c < 0x20 || c == '\u2028' || c == '\u2029') sb.append(String.format("\\u%04x", (int) c));
					else sb.append(c);
			}
		}
		return sb.append('"').toString();
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}
}
