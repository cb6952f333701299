// Stand-in for the workload-automation REST API server that the provisioning command calls (the
// addresses of services/provision/GetDescriptorURL), on 127.0.0.1.
package stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Keeps in memory what it is told: the servers with their system parameters, the agents added
 * and deleted, remote hosts, named provision repositories. Any other GET is a file of the repository folder it serves
 * (descriptors/, silent/, installers), as the server's provisioning area would.
 * In SaaS (saas:TENANT=STORE) the images and descriptors are those of the tenant's artifact store
 * (stubs.ArtifactStore at STORE), it hands out agent installation tokens for a tag, and an agent
 * registering with its token (POST /saas/register {"token","agent"}) joins the server IN01.
 *
 * Start: java stubs.RestApiServer PORT REPO_DIR [NAME=HOST] [NAME.PARAM=VALUE]
 * [NAME.remotehost=HOST] [repo:NAME=LOCATION] [helixrepo:NAME=LOCATION] [saas:TENANT=STORE]
 */
public class RestApiServer {

	static final ObjectMapper MAPPER = new ObjectMapper();

	/** A server: host, system parameters, agents (name to definition), remote hosts. */
	public static class Server {
		public final String host;
		public final Map<String, String> params = new LinkedHashMap<>();
		public final Map<String, ObjectNode> agents = new LinkedHashMap<>();
		public final Set<String> remotehosts = new LinkedHashSet<>();

		Server(String host) {
			this.host = host;
			params.put("OS_PRM_HOSTNAME", host);
			params.put("CTMS_PORT_NUM", "7005");
			params.put("PORTNUM", "7006");
		}
	}

	public final Map<String, Server> servers = new LinkedHashMap<>();
	public final Map<String, ObjectNode> repositories = new LinkedHashMap<>();
	final Set<String> tokens = new LinkedHashSet<>();
	/** SaaS: the tenant and the artifact store its images come from (null on-prem); tokens to their tags. */
	public String saasTenant, saasStore;
	final Map<String, String> agentTokens = new LinkedHashMap<>();
	final File repoDir;
	final HttpServer http;

	public RestApiServer(int port, File repoDir) throws IOException {
		this.repoDir = repoDir;
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this::handle);
	}

	public static RestApiServer start(int port, File repoDir) throws IOException {
		RestApiServer s = new RestApiServer(port, repoDir);
		s.http.start();
		return s;
	}

	public void stop() {
		http.stop(0);
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public String url() {
		return "http://127.0.0.1:" + port();
	}

	public Server addServer(String name, String host) {
		return servers.computeIfAbsent(name, n -> new Server(host));
	}

	public void addRepository(String name, String location, boolean helix) {
		ObjectNode repo = MAPPER.createObjectNode().put("name", name).put("location", location).put("helixRepo", helix);
		repositories.put(name, repo);
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 2) {
			System.err.println("usage: RestApiServer PORT REPO_DIR [NAME=HOST] [NAME.PARAM=VALUE] [NAME.remotehost=HOST] [repo:NAME=LOCATION] [helixrepo:NAME=LOCATION] [saas:TENANT=STORE]");
			System.exit(2);
		}
		RestApiServer s = new RestApiServer(Integer.parseInt(args[0]), new File(args[1]));
		for (int i = 2; i < args.length; i++) {
			String key = args[i].substring(0, args[i].indexOf('='));
			String value = args[i].substring(key.length() + 1);
			if (key.startsWith("repo:") || key.startsWith("helixrepo:")) {
				s.addRepository(key.substring(key.indexOf(':') + 1), value, key.startsWith("helix"));
			} else if (key.startsWith("saas:")) {
				s.saasTenant = key.substring(5);
				s.saasStore = value;
			} else if (key.contains(".")) {
				Server server = s.servers.get(key.substring(0, key.indexOf('.')));
				String param = key.substring(key.indexOf('.') + 1);
				if ("remotehost".equals(param)) {
					server.remotehosts.add(value);
				} else {
					server.params.put(param, value);
				}
			} else {
				s.addServer(key, value);
			}
		}
		s.http.start();
		System.out.println("REST API stand-in on " + s.url() + " serving " + s.repoDir.getAbsolutePath());
	}

	// --- requests ---

	void handle(HttpExchange ex) throws IOException {
		try {
			String method = ex.getRequestMethod();
			String[] p = ex.getRequestURI().getRawPath().replaceAll("^/+|/+$", "").split("/");
			for (int i = 0; i < p.length; i++) {
				p[i] = URLDecoder.decode(p[i], StandardCharsets.UTF_8);
			}
			String path = String.join("/", p);
			log(method + " " + ex.getRequestURI());
			if ("POST".equals(method) && path.equals("session/login")) {
				JsonNode body = MAPPER.readTree(ex.getRequestBody());
				// Any non-empty user name gets a token and no password is checked, unlike the real
				// server, which refuses wrong credentials.
				if (body.path("username").asText("").isEmpty()) {
					error(ex, 401, "Failed to login: no user name");
					return;
				}
				String token = UUID.randomUUID().toString();
				// Tokens stay valid for the life of the process, while the real server ends
				// sessions after its token timeout.
				tokens.add(token);
				send(ex, 200, MAPPER.createObjectNode().put("token", token).put("username", body.path("username").asText()));
				return;
			}
			if ("POST".equals(method) && path.equals("saas/register")) {
				register(ex);
				return;
			}
			if (p[0].equals("config") || p[0].equals("provision")) {
				if (!authorized(ex)) {
					error(ex, 401, "Unauthorized: no valid session token or API key");
					return;
				}
				api(ex, method, p);
				return;
			}
			file(ex, method, path);
		} catch (Exception e) {
			error(ex, 500, String.valueOf(e));
		} finally {
			ex.close();
		}
	}

	boolean authorized(HttpExchange ex) {
		String bearer = ex.getRequestHeaders().getFirst("Authorization");
		String apiKey = ex.getRequestHeaders().getFirst("x-api-key");
		// Any non-empty x-api-key passes without being checked, while the real server accepts only
		// keys it has issued.
		return (bearer != null && tokens.contains(bearer.replaceFirst("^Bearer ", ""))) || (apiKey != null && !apiKey.isEmpty());
	}

	synchronized void api(HttpExchange ex, String method, String[] p) throws IOException {
		// config/servers
		if (p.length == 2 && p[1].equals("servers") && "GET".equals(method)) {
			ArrayNode list = MAPPER.createArrayNode();
			// Every server is reported as Up whatever its state, where the real server reports its
			// actual state.
			servers.forEach((name, s) -> list.addObject().put("name", name).put("host", s.host).put("state", "Up"));
			send(ex, 200, list);
			return;
		}
		// SaaS: provision/images/{os}?version= and provision/internal/descriptor/{image} from the artifact store
		if (saasTenant != null && p[0].equals("provision") && (p.length == 3 && p[1].equals("images") || p.length == 4 && p[1].equals("internal"))) {
			String query = ex.getRequestURI().getQuery();
			String version = query != null && query.startsWith("version=") ? query.substring(8) : "";
			Map<String, String> images = saasImages(p.length == 3 ? p[2] : p[3].substring(p[3].lastIndexOf('.') + 1));
			if (p.length == 3) {
				ArrayNode list = MAPPER.createArrayNode();
				images.keySet().stream().filter(i -> i.contains(version)).forEach(list::add);
				send(ex, 200, list);
			} else if (images.containsKey(p[3])) {
				send(ex, 200, MAPPER.createObjectNode().put("message", images.get(p[3])));
			} else {
				error(ex, 404, "Image " + p[3] + " does not exist");
			}
			return;
		}
		// provision/agent/token?tag=: a SaaS agent installation token for the tag
		if (p.length == 3 && p[0].equals("provision") && p[1].equals("agent") && p[2].equals("token")) {
			String query = ex.getRequestURI().getQuery();
			String tag = query != null && query.startsWith("tag=") ? query.substring(4) : "";
			if (saasTenant == null || tag.isEmpty()) {
				error(ex, 400, saasTenant == null ? "Agent tokens exist in SaaS environments only" : "An agent tag is required");
				return;
			}
			String token = Base64.getEncoder().encodeToString((url() + " " + saasTenant + " " + tag + " " + UUID.randomUUID()).getBytes(StandardCharsets.UTF_8));
			agentTokens.put(token, tag);
			send(ex, 200, MAPPER.createObjectNode().put("tokenValue", token));
			return;
		}
		// provision/images/{os}?version=
		if (p.length == 3 && p[0].equals("provision") && p[1].equals("images")) {
			String query = ex.getRequestURI().getQuery();
			String version = query != null && query.startsWith("version=") ? query.substring(8) : "";
			ArrayNode list = MAPPER.createArrayNode();
			String[] names = new File(repoDir, "descriptors").list();
			if (names != null) {
				for (String n : names) {
					String image = n.replaceFirst("\\.json$", "");
					if (n.toLowerCase().endsWith(("." + p[2] + ".json").toLowerCase()) && image.contains(version)) {
						list.add(image);
					}
				}
			}
			send(ex, 200, list);
			return;
		}
		// provision/repository/{name}
		if (p.length == 3 && p[0].equals("provision") && p[1].equals("repository")) {
			ObjectNode repo = repositories.get(p[2]);
			if (repo == null) {
				error(ex, 404, "Repository " + p[2] + " does not exist");
			} else {
				send(ex, 200, repo);
			}
			return;
		}
		// provision/internal/descriptor/{image}: the URL of the image's descriptor
		if (p.length == 4 && p[0].equals("provision") && p[1].equals("internal") && p[2].equals("descriptor")) {
			if (!new File(repoDir, "descriptors/" + p[3] + ".json").isFile()) {
				error(ex, 404, "Image " + p[3] + " does not exist");
			} else {
				send(ex, 200, MAPPER.createObjectNode().put("message", "http://127.0.0.1:" + port() + "/descriptors/" + p[3] + ".json"));
			}
			return;
		}
		// config/server/{ctm}[/params | /agent[/{agent}[/communicationAnalysis]] | /remotehost/{host}]
		if (p.length >= 3 && p[0].equals("config") && p[1].equals("server")) {
			Server s = servers.get(p[2]);
			if (s == null) {
				error(ex, 404, "Server " + p[2] + " does not exist");
				return;
			}
			String sub = p.length > 3 ? p[3] : "";
			if (sub.equals("params") && "GET".equals(method)) {
				ArrayNode list = MAPPER.createArrayNode();
				s.params.forEach((k, v) -> list.addObject().put("name", k).put("value", v).put("defaultValue", ""));
				send(ex, 200, list);
				return;
			}
			if (sub.equals("agent") && p.length == 4 && "POST".equals(method)) {
				ObjectNode agent = (ObjectNode) MAPPER.readTree(ex.getRequestBody());
				String name = agent.path("host").asText("");
				if (name.isEmpty()) {
					error(ex, 400, "host is mandatory");
				} else if (s.agents.containsKey(name)) {
					error(ex, 409, "Failed to add agent " + name + ": nodeid already exists as a CONTROL-M/Agent");
				} else if (s.remotehosts.contains(name)) {
					error(ex, 409, "Failed to add agent " + name + ": nodeid already exists as a Remote Host");
				} else {
					s.agents.put(name, agent);
					log("agent " + name + " added to " + p[2] + ": " + agent);
					send(ex, 200, MAPPER.createObjectNode().put("message", "Agent " + name + " was added to Server " + p[2]));
				}
				return;
			}
			if (sub.equals("agent") && p.length >= 5) {
				ObjectNode agent = s.agents.get(p[4]);
				if (agent == null) {
					error(ex, 404, "Agent " + p[4] + " does not exist in Server " + p[2]);
				} else if (p.length == 5 && "DELETE".equals(method)) {
					s.agents.remove(p[4]);
					log("agent " + p[4] + " deleted from " + p[2]);
					send(ex, 200, MAPPER.createObjectNode().put("message", "Agent " + p[4] + " was deleted from Server " + p[2]));
				} else if (p.length == 6 && p[5].equals("communicationAnalysis") && "GET".equals(method)) {
					ObjectNode answer = MAPPER.createObjectNode();
					answer.putObject("basicInfo")
							.put("serverToAgentPortNumber", agent.path("port").asInt())
							.put("agentToServerPortNumber", Integer.parseInt(s.params.get("CTMS_PORT_NUM")))
							.put("persistentConnection", agent.path("persistentConnection").asBoolean() ? "persistent" : "transient");
					send(ex, 200, answer);
				} else {
					error(ex, 404, "No such request");
				}
				return;
			}
			if (sub.equals("remotehost") && p.length == 5 && "DELETE".equals(method)) {
				if (s.remotehosts.remove(p[4])) {
					send(ex, 200, MAPPER.createObjectNode().put("message", "Remote host " + p[4] + " was deleted"));
				} else {
					error(ex, 404, "Remote host " + p[4] + " does not exist in Server " + p[2]);
				}
				return;
			}
			if (p.length == 3 && "DELETE".equals(method)) {
				servers.remove(p[2]);
				log("server " + p[2] + " deleted");
				send(ex, 200, MAPPER.createObjectNode().put("message", "Server " + p[2] + " was deleted"));
				return;
			}
		}
		error(ex, 404, "No such request");
	}

	/** SaaS: an agent registers with its installation token and joins the server IN01 with the token's tag. */
	synchronized void register(HttpExchange ex) throws IOException {
		JsonNode body = MAPPER.readTree(ex.getRequestBody());
		String tag = agentTokens.get(body.path("token").asText());
		String agent = body.path("agent").asText("");
		if (tag == null || agent.isEmpty()) {
			error(ex, 401, "Registration refused: unknown agent installation token or no agent name");
			return;
		}
		addServer("IN01", "127.0.0.1").agents.put(agent, MAPPER.createObjectNode().put("host", agent).put("tag", tag));
		log("agent " + agent + " registered with tag " + tag);
		send(ex, 200, MAPPER.createObjectNode().put("message", "Agent " + agent + " was registered").put("tenant", saasTenant));
	}

	/**
	 * The images of the tenant's artifact store for the OS: "SHORT_NAME.OS" (its highest version) and
	 * "SHORT_NAME.VERSION.OS", each to the URL of its descriptor root/apps/CODE/VERSION/descriptor_CODE.OS.json.
	 */
	Map<String, String> saasImages(String os) throws IOException {
		String base = saasStore.replaceAll("/*$", "/") + saasTenant + "/";
		Map<String, String> names = new HashMap<>();
		for (String key : storeKeys(base + "?prefix=root/config/products_")) {
			for (JsonNode product : MAPPER.readTree(new URL(base + key))) {
				names.put(product.path("code").asText(), product.path("short_name").asText());
			}
		}
		Map<String, String> images = new TreeMap<>();
		Map<String, String> latest = new HashMap<>();
		Pattern descriptor = Pattern.compile("root/apps/(\\w+)/([\\d.]+)/descriptor_\\1\\." + Pattern.quote(os) + "\\.json");
		for (String key : storeKeys(base + "?prefix=root/apps/")) {
			Matcher m = descriptor.matcher(key);
			String name = m.matches() ? names.get(m.group(1)) : null;
			if (name != null) {
				images.put(name + "." + m.group(2) + "." + os, base + key);
				if (!latest.containsKey(name) || compareVersions(m.group(2), latest.get(name)) > 0) {
					latest.put(name, m.group(2));
					images.put(name + "." + os, base + key);
				}
			}
		}
		return images;
	}

	static List<String> storeKeys(String listUrl) throws IOException {
		List<String> keys = new ArrayList<>();
		try (InputStream in = new URL(listUrl).openStream()) {
			Matcher m = Pattern.compile("<Key>([^<]*)</Key>").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			while (m.find()) {
				keys.add(m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&"));
			}
		}
		return keys;
	}

	static int compareVersions(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.min(x.length, y.length); i++) {
			int c = Integer.compare(Integer.parseInt(x[i]), Integer.parseInt(y[i]));
			if (c != 0) {
				return c;
			}
		}
		return Integer.compare(x.length, y.length);
	}

	void file(HttpExchange ex, String method, String path) throws IOException {
		File f = new File(repoDir, path).getCanonicalFile();
		if (!"GET".equals(method) || !f.isFile() || !f.getPath().startsWith(repoDir.getCanonicalPath())) {
			error(ex, 404, "Not found: " + path);
			return;
		}
		ex.sendResponseHeaders(200, f.length());
		try (OutputStream out = ex.getResponseBody()) {
			Files.copy(f.toPath(), out);
		}
	}

	// --- answers ---

	static void send(HttpExchange ex, int code, JsonNode body) throws IOException {
		byte[] bytes = MAPPER.writeValueAsBytes(body);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	static void error(HttpExchange ex, int code, String message) throws IOException {
		ObjectNode body = MAPPER.createObjectNode();
		body.putArray("errors").addObject().put("message", message);
		send(ex, code, body);
	}

	static void log(String line) {
		System.out.println("[RestApiServer] " + line);
	}
}
