// Stand-in for the SaaS artifact store (an S3-style bucket read over HTTP) that the provisioning
// command reads in SaaS mode (services/provision/AwsClient, helpers/S3RepoForSaaSHelper,
// deliveryMode/SaasDeliveryMode), on 127.0.0.1.
package stubs;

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
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Serves a folder: {@code GET /<path>/?prefix=P} answers a ListBucketResult of the files under
 * {@code <path>} whose keys (paths relative to {@code <path>}) start with P; any other GET is the file itself. A tenant's repository is the folder
 * {@code <FOLDER>/<tenant>/} with {@code root/config/products_*.json}, {@code root/config/<code>.json}
 * and {@code root/apps/<code>/<version>/} (descriptor, silent file, installers).
 *
 * Start: java stubs.ArtifactStore PORT FOLDER
 */
public class ArtifactStore {

	static final String S3_NAMESPACE = "http://s3.amazonaws.com/doc/2006-03-01/";

	final File dir;
	final HttpServer http;

	public ArtifactStore(int port, File dir) throws IOException {
		this.dir = dir;
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this::handle);
	}

	public static ArtifactStore start(int port, File dir) throws IOException {
		ArtifactStore s = new ArtifactStore(port, dir);
		s.http.start();
		return s;
	}

	public void stop() {
		http.stop(0);
	}

	public String url() {
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	public static void main(String[] args) throws IOException {
		if (args.length != 2) {
			System.err.println("usage: ArtifactStore PORT FOLDER");
			System.exit(2);
		}
		ArtifactStore s = start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("artifact store stand-in on " + s.url() + " serving " + s.dir.getAbsolutePath());
	}

	void handle(HttpExchange ex) throws IOException {
		try {
			String path = URLDecoder.decode(ex.getRequestURI().getRawPath(), StandardCharsets.UTF_8).replaceAll("^/+", "");
			String query = ex.getRequestURI().getRawQuery();
			System.out.println("[ArtifactStore] " + ex.getRequestMethod() + " " + ex.getRequestURI());
			File f = new File(dir, path).getCanonicalFile();
			if (!"GET".equals(ex.getRequestMethod()) || !f.getPath().startsWith(dir.getCanonicalPath())) {
				// A refused request gets a bare AccessDenied text here, whereas S3 answers with an
				// XML Error document.
				send(ex, 403, "AccessDenied");
			} else if (query != null && query.startsWith("prefix=") && f.isDirectory()) {
				send(ex, 200, list(f.toPath(), URLDecoder.decode(query.substring(7), StandardCharsets.UTF_8)));
			} else if (f.isFile()) {
				ex.sendResponseHeaders(200, f.length());
				try (OutputStream out = ex.getResponseBody()) {
					Files.copy(f.toPath(), out);
				}
			} else {
				send(ex, 404, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>NoSuchKey</Code><Key>" + xml(path) + "</Key></Error>");
			}
		} finally {
			ex.close();
		}
	}

	/** The bucket listing of the files under {@code bucket} whose keys start with {@code prefix}. */
	static String list(Path bucket, String prefix) throws IOException {
		List<String> keys;
		try (Stream<Path> files = Files.walk(bucket)) {
			keys = files.filter(Files::isRegularFile).map(p -> bucket.relativize(p).toString().replace(File.separatorChar, '/'))
					.filter(k -> k.startsWith(prefix)).sorted().collect(Collectors.toList());
		}
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ListBucketResult xmlns=\"")
				.append(S3_NAMESPACE).append("\"><Name>").append(xml(bucket.getFileName().toString())).append("</Name><Prefix>")
				.append(xml(prefix)).append("</Prefix><KeyCount>").append(keys.size()).append("</KeyCount><IsTruncated>false</IsTruncated>");
		for (String k : keys) {
			sb.append("\n<Contents><Key>").append(xml(k)).append("</Key><Size>").append(bucket.resolve(k).toFile().length())
					.append("</Size></Contents>");
		}
		return sb.append("\n</ListBucketResult>\n").toString();
	}

	static String xml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	static void send(HttpExchange ex, int code, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/xml");
		ex.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
