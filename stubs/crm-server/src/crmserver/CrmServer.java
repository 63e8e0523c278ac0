// Stand-in for the CRM server, which is not available here. It answers the web service of
// shared/PROTOCOL.md (POST <any prefix>/api, form-urlencoded, JSON answers) for real, in memory,
// from one data file (stubs/crm-server/data.json; its "_comment" describes the format).
// Tests start it in-process: CrmServer.start(0, pageSize, file), url(), delete(id), save(...), stop().
// From the command line: --port (8089), --page-size (50), --data (stubs/crm-server/data.json).
package crmserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;

public class CrmServer {
	static final ObjectMapper JSON = new ObjectMapper();
	static final Set<Integer> REFERENCE_UITYPES = Set.of(10, 26, 50, 51, 52, 53, 57, 58, 59, 66, 68, 73, 75, 76, 77, 78, 80, 81, 101, 116, 117, 357);
	static final Pattern RELATIVE_DATE = Pattern.compile("today([+-]\\d+)?( \\d\\d:\\d\\d:\\d\\d)?");
	static final Pattern QUERY = Pattern.compile("(?is)\\s*SELECT\\s+\\*\\s+FROM\\s+(\\w+)\\s+WHERE\\s+(.*?);?\\s*");
	static final Pattern LIKE = Pattern.compile("(?i)(\\w+)\\s+LIKE\\s+'((?:[^']|'')*)'");
	static final int QUERY_PAGE_SIZE = 50;

	static class Rec { String id, module; long counter; final Map<String, String> values = new LinkedHashMap<>(); }
	static class Deletion { String id, module; long counter; }
	static class ApiError extends RuntimeException {
		final String code;
		ApiError(String code, String message) { super(message); this.code = code; }
	}

	final HttpServer http;
	final int pageSize;
	final JsonNode data;
	final Map<String, JsonNode> modules = new LinkedHashMap<>();	// by name
	final Map<String, Rec> records = new LinkedHashMap<>();
	final List<Deletion> deletions = new ArrayList<>();
	final Map<String, JsonNode> sessions = new HashMap<>();	// session -> user
	final Map<String, String> devices = new HashMap<>();	// device -> token
	long counter, lastId;

	public static CrmServer start(int port, int syncPageSize, File dataFile) throws IOException {
		return new CrmServer(port, syncPageSize, dataFile);
	}

	CrmServer(int port, int syncPageSize, File dataFile) throws IOException {
		pageSize = syncPageSize;
		data = JSON.readTree(dataFile);
		for (JsonNode m : data.get("modules")) modules.put(m.get("name").asText(), m);
		String now = now();
		for (JsonNode r : data.get("records")) {
			Rec rec = new Rec();
			rec.id = r.get("id").asText();
			rec.module = moduleOf(rec.id);
			rec.counter = ++counter;
			lastId = Math.max(lastId, Long.parseLong(rec.id.substring(rec.id.indexOf('x') + 1)));
			for (String name : fields(rec.module).keySet()) rec.values.put(name, relativeDate(r.path(name).asText()));
			if (rec.values.get("createdtime").isEmpty()) rec.values.put("createdtime", now);
			if (rec.values.get("modifiedtime").isEmpty()) rec.values.put("modifiedtime", now);
			records.put(rec.id, rec);
		}
		http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	public String url() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

	public void stop() { http.stop(0); }

	/** Deletes a record as if a CRM user had; sync then lists its id under "deleted". */
	public synchronized void delete(String id) {
		Rec rec = records.remove(id);
		if (rec == null) throw new ApiError("RECORD_NOT_FOUND", "Record " + id + " not found");
		Deletion d = new Deletion();
		d.id = id; d.module = rec.module; d.counter = ++counter;
		deletions.add(d);
	}

	/** Creates (recordId "") or changes a record as if admin had; references as ids. Returns the record id. */
	public synchronized String save(String module, String recordId, Map<String, String> values) {
		return save(module, recordId, JSON.valueToTree(values), "19x1").id;
	}

	// ---- HTTP

	void handle(HttpExchange ex) throws IOException {
		ObjectNode answer = JSON.createObjectNode();
		try {
			Map<String, String> p = new HashMap<>();
			for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) p.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
			JsonNode result;
			synchronized (this) { result = operation(p); }
			answer.put("success", true);
			answer.put("result", result);
		} catch (Exception e) {
			answer.put("success", false);
			ObjectNode error = answer.putObject("error");
			error.put("code", e instanceof ApiError ? ((ApiError) e).code : "INVALID_REQUEST");
			error.put("message", String.valueOf(e.getMessage()));
		}
		byte[] body = JSON.writeValueAsBytes(answer);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream out = ex.getResponseBody()) { out.write(body); }
	}

	JsonNode operation(Map<String, String> p) throws Exception {
		String op = p.getOrDefault("operation", "");
		if (op.equals("login")) return login(p.getOrDefault("username", ""), p.getOrDefault("password", ""));
		JsonNode user = sessions.get(p.getOrDefault("session", ""));
		if (user == null) throw new ApiError("AUTH_REQUIRED", "Please log in again");
		switch (op) {
		case "describe": return describe(p.get("module"), user);
		case "fetchRecord": return render(record(p.get("record")));
		case "sync": return sync(p.get("module"), number(p.get("syncToken")), (int) number(p.get("page")));
		case "saveRecord": return render(save(p.get("module"), p.get("record"), JSON.readTree(p.getOrDefault("values", "{}")), user.get("id").asText()));
		case "query": return query(p.getOrDefault("query", ""), (int) number(p.get("page")));
		case "alerts": {
			ArrayNode list = JSON.createArrayNode();
			for (JsonNode a : data.get("alerts")) list.add(alert(a));
			return list;
		}
		case "alertDetails": return alert(alertDefinition(p.get("alertid")));
		case "alertRecords": {
			ArrayNode list = JSON.createArrayNode();
			for (Rec r : matching(alertDefinition(p.get("alertid")))) list.add(render(r));
			return list;
		}
		case "owners": {
			ObjectNode owners = JSON.createObjectNode();
			for (String kind : new String[] { "users", "groups" }) {
				ArrayNode list = owners.putArray(kind);
				for (JsonNode o : data.get(kind)) list.add(reference(o.get("id").asText()));
			}
			return owners;
		}
		case "companyDetails": return data.get("company");
		case "notifications": return data.get("notifications");
		case "registerDevice":
			devices.put(p.getOrDefault("device", ""), p.getOrDefault("token", ""));
			return JSON.getNodeFactory().booleanNode(true);
		case "unregisterDevice": return JSON.getNodeFactory().booleanNode(devices.remove(p.getOrDefault("device", "")) != null);
		case "scanImage": return scanImage(p.getOrDefault("image", ""));
		default: throw new ApiError("INVALID_REQUEST", "Unknown operation " + op);
		}
	}

	// ---- operations

	JsonNode login(String username, String password) {
		for (JsonNode u : data.get("users")) {
			if (u.get("username").asText().equals(username) && u.get("password").asText().equals(password)) {
				String session = UUID.randomUUID().toString();
				// Sessions stored here never expire, and each login adds another one; a real CRM's
				// sessions time out.
				sessions.put(session, u);
				ObjectNode result = JSON.createObjectNode();
				result.put("session", session);
				result.put("userid", u.get("id").asText().replaceFirst("^\\d+x", ""));
				// Every user gets this date format here, whereas in a real CRM the date format is
				// a per-user preference.
				result.put("dateFormat", "dd-MM-yyyy");
				// This is a fixed version string, not the version of any running CRM.
				result.put("version", "6.14.14");
				ArrayNode list = result.putArray("modules");
				for (JsonNode m : modules.values()) {
					ObjectNode entry = list.addObject();
					entry.put("id", m.get("id"));
					entry.put("name", m.get("name"));
					entry.put("label", m.get("label"));
				}
				return result;
			}
		}
		throw new ApiError("INVALID_LOGIN", "Invalid user name or password");
	}

	JsonNode describe(String module, JsonNode user) {
		JsonNode m = module(module);
		ObjectNode result = JSON.createObjectNode();
		result.put("labelFields", m.get("labelFields"));
		ArrayNode blocks = result.putArray("blocks");
		for (JsonNode b : m.get("blocks")) {
			ObjectNode block = blocks.addObject();
			block.put("label", b.get("label"));
			ArrayNode fields = block.putArray("fields");
			for (JsonNode f : b.get("fields")) {
				int uitype = f.get(2).asInt();
				boolean mandatory = f.get(3).asInt() == 1;
				ObjectNode field = fields.addObject();
				field.put("name", f.get(0));
				field.put("label", f.get(1));
				field.put("uitype", String.valueOf(uitype));
				field.put("mandatory", mandatory ? "1" : "0");
				field.put("nullable", mandatory ? "0" : "1");
				field.put("editable", uitype == 4 || uitype == 70 ? "0" : "1");
				ObjectNode type = field.putObject("type");
				if (uitype == 15 || uitype == 16) {
					type.put("defaultValue", f.get(4).get(0));
					ArrayNode values = type.putArray("picklistValues");
					for (JsonNode v : f.get(4)) {
						ObjectNode value = values.addObject();
						value.put("value", v);
						value.put("label", v);
					}
				} else if (uitype == 53) {
					type.put("defaultValue", reference(user.get("id").asText()));
				} else if (uitype == 56) {
					type.put("defaultValue", "0");
				} else if (f.has(4)) {
					type.put("refersTo", f.get(4));
				}
			}
		}
		return result;
	}

	JsonNode sync(String module, long token, int page) {
		module(module);
		List<Rec> changed = new ArrayList<>();
		for (Rec r : records.values()) if (r.module.equals(module) && r.counter > token) changed.add(r);
		changed.sort(Comparator.comparingLong(r -> r.counter));
		int from = Math.min(page * pageSize, changed.size()), to = Math.min(from + pageSize, changed.size());
		boolean more = to < changed.size();
		ObjectNode result = JSON.createObjectNode();
		ArrayNode updated = result.putArray("updated");
		for (Rec r : changed.subList(from, to)) updated.add(render(r));
		ArrayNode deleted = result.putArray("deleted");
		if (page == 0) for (Deletion d : deletions) if (d.module.equals(module) && d.counter > token) deleted.add(d.id);
		result.put("nextSyncToken", String.valueOf(more ? changed.get(to - 1).counter : counter));
		result.put("nextPage", more ? String.valueOf(page + 1) : "0");
		return result;
	}

	Rec save(String module, String recordId, JsonNode values, String userId) {
		Map<String, JsonNode> fields = fields(module(module).get("name").asText());
		Rec rec;
		String now = now();
		if (recordId == null || recordId.isEmpty() || recordId.matches("\\d+x0")) {
			rec = new Rec();
			rec.module = module;
			String prefix = module(module).get("id").asText();
			if (module.equals("Calendar") && !"Task".equals(values.path("activitytype").asText())) prefix = "18";
			rec.id = prefix + "x" + (++lastId);
			for (String name : fields.keySet()) rec.values.put(name, "");
			if (fields.containsKey("assigned_user_id")) rec.values.put("assigned_user_id", userId);
			rec.values.put("createdtime", now);
		} else {
			rec = record(recordId);
		}
		for (Map.Entry<String, JsonNode> f : fields.entrySet()) {
			int uitype = f.getValue().get(2).asInt();
			JsonNode v = values.get(f.getKey());
			if (v == null || uitype == 4 || uitype == 70) continue;
			rec.values.put(f.getKey(), v.isNull() ? "" : v.isObject() ? v.path("value").asText() : v.asText());
		}
		rec.values.put("modifiedtime", now);
		rec.counter = ++counter;
		records.put(rec.id, rec);
		return rec;
	}

	JsonNode query(String text, int page) {
		Matcher q = QUERY.matcher(text);
		// Only the form SELECT * FROM module WHERE ... is accepted here, so a field list or a
		// query without WHERE fails, though the CRM's query language accepts both.
		if (!q.matches()) throw new ApiError("INVALID_REQUEST", "Cannot read the query " + text);
		String module = module(q.group(1)).get("name").asText();
		Map<String, Pattern> conditions = new LinkedHashMap<>();
		Matcher c = LIKE.matcher(q.group(2));
		// Of the WHERE text, only field LIKE 'pattern' conditions are used, and a record matching
		// any one of them is returned. AND, other operators and clauses such as ORDER BY or LIMIT
		// are ignored here, while the CRM evaluates them.
		while (c.find()) {
			StringBuilder regex = new StringBuilder();
			for (char ch : c.group(2).replace("''", "'").toCharArray())
				regex.append(ch == '%' ? ".*" : ch == '_' ? "." : Pattern.quote(String.valueOf(ch)));
			conditions.put(c.group(1), Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.DOTALL));
		}
		List<Rec> found = new ArrayList<>();
		for (Rec r : records.values()) {
			if (!r.module.equals(module)) continue;
			for (Map.Entry<String, Pattern> e : conditions.entrySet()) {
				String value = r.values.get(e.getKey());
				if (value != null && e.getValue().matcher(value).matches()) { found.add(r); break; }
			}
		}
		ArrayNode result = JSON.createArrayNode();
		for (int i = page * QUERY_PAGE_SIZE; i < found.size() && i < (page + 1) * QUERY_PAGE_SIZE; i++) result.add(render(found.get(i)));
		return result;
	}

	JsonNode alert(JsonNode a) {
		ObjectNode result = JSON.createObjectNode();
		result.put("alertid", a.get("alertid"));
		result.put("name", a.get("name"));
		result.put("category", a.get("module"));
		result.put("description", a.get("description"));
		result.put("recordsLinked", "1");
		result.put("message", String.valueOf(matching(a).size()));
		result.put("refreshRate", a.get("refreshRate"));
		result.put("refreshedOn", String.valueOf(System.currentTimeMillis()));
		return result;
	}

	JsonNode alertDefinition(String alertId) {
		for (JsonNode a : data.get("alerts")) if (a.get("alertid").asText().equals(alertId)) return a;
		throw new ApiError("INVALID_REQUEST", "Unknown alert " + alertId);
	}

	List<Rec> matching(JsonNode alert) {
		List<Rec> found = new ArrayList<>();
		for (Rec r : records.values())
			if (r.module.equals(alert.get("module").asText()) && alert.get("value").asText().equals(r.values.get(alert.get("field").asText()))) found.add(r);
		return found;
	}

	JsonNode scanImage(String base64) throws Exception {
		Path file = Files.createTempFile("crm-scan", ".img");
		try {
			Files.write(file, Base64.getMimeDecoder().decode(base64));
			Process tesseract = new ProcessBuilder("tesseract", file.toString(), "stdout").redirectError(ProcessBuilder.Redirect.DISCARD).start();
			String text = new String(tesseract.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			if (tesseract.waitFor() != 0) throw new ApiError("INVALID_REQUEST", "The image could not be read");
			ArrayNode result = JSON.createArrayNode();
			for (String line : text.split("\\R")) if (!line.isBlank()) result.addObject().put("content", line.trim());
			return result;
		} finally {
			Files.deleteIfExists(file);
		}
	}

	// ---- helpers

	JsonNode module(String name) {
		JsonNode m = modules.get(name);
		if (m == null) throw new ApiError("INVALID_REQUEST", "Unknown module " + name);
		return m;
	}

	/** Module name of a record id; events (18xN) belong to Calendar (module 1). */
	String moduleOf(String id) {
		String prefix = id.substring(0, id.indexOf('x'));
		if (prefix.equals("18")) prefix = "1";
		for (JsonNode m : modules.values()) if (m.get("id").asText().equals(prefix)) return m.get("name").asText();
		throw new IllegalArgumentException("No module for record " + id);
	}

	Map<String, JsonNode> fields(String module) {
		Map<String, JsonNode> fields = new LinkedHashMap<>();
		for (JsonNode b : module(module).get("blocks")) for (JsonNode f : b.get("fields")) fields.put(f.get(0).asText(), f);
		return fields;
	}

	Rec record(String id) {
		Rec rec = records.get(id);
		if (rec == null) throw new ApiError("RECORD_NOT_FOUND", "Record " + id + " not found");
		return rec;
	}

	JsonNode render(Rec rec) {
		ObjectNode result = JSON.createObjectNode();
		result.put("id", rec.id);
		ArrayNode blocks = result.putArray("blocks");
		for (JsonNode b : module(rec.module).get("blocks")) {
			ObjectNode block = blocks.addObject();
			block.put("label", b.get("label"));
			ArrayNode fields = block.putArray("fields");
			for (JsonNode f : b.get("fields")) {
				String value = rec.values.getOrDefault(f.get(0).asText(), "");
				ObjectNode field = fields.addObject();
				field.put("name", f.get(0));
				if (REFERENCE_UITYPES.contains(f.get(2).asInt())) field.put("value", reference(value));
				else field.put("value", value);
			}
		}
		return result;
	}

	/** {"value":id,"label":...}, value first; an empty id gives {"value":"","label":""}. */
	ObjectNode reference(String id) {
		ObjectNode ref = JSON.createObjectNode();
		ref.put("value", id);
		ref.put("label", label(id));
		return ref;
	}

	String label(String id) {
		for (String kind : new String[] { "users", "groups" })
			for (JsonNode o : data.get(kind)) if (o.get("id").asText().equals(id)) return o.get("label").asText();
		Rec rec = records.get(id);
		if (rec == null) return "";
		StringBuilder label = new StringBuilder();
		for (JsonNode name : module(rec.module).get("labelFields")) {
			String value = rec.values.getOrDefault(name.asText(), "");
			if (!value.isEmpty()) label.append(label.length() > 0 ? " " : "").append(value);
		}
		return label.toString();
	}

	static String now() { return LocalDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")); }

	/** "today", "today+N", "today-N", optionally followed by a time, as a GMT date; other text unchanged. */
	static String relativeDate(String value) {
		Matcher m = RELATIVE_DATE.matcher(value);
		if (!m.matches()) return value;
		return LocalDate.now(ZoneOffset.UTC).plusDays(m.group(1) == null ? 0 : Long.parseLong(m.group(1))) + (m.group(2) == null ? "" : m.group(2));
	}

	static long number(String text) { return text == null || text.isEmpty() ? 0 : Long.parseLong(text); }

	public static void main(String[] args) throws Exception {
		int port = 8089, pageSize = 50;
		String data = "stubs/crm-server/data.json";
		for (int i = 0; i < args.length; i += 2) {
			switch (args[i]) {
			case "--port": port = Integer.parseInt(args[i + 1]); break;
			case "--page-size": pageSize = Integer.parseInt(args[i + 1]); break;
			case "--data": data = args[i + 1]; break;
			default: throw new IllegalArgumentException("Options: --port N --page-size N --data FILE");
			}
		}
		CrmServer server = start(port, pageSize, new File(data));
		System.out.println("CRM stand-in listening on " + server.url() + " (data " + data + ")");
		Thread.currentThread().join();
	}
}
