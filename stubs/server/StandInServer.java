package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the app's back-end web service, which cannot be had here: the HTTP side.
 * It listens on 127.0.0.1 only. A request {@code POST /<methodName>} (form fields url-encoded in
 * UTF-8, or multipart/form-data with text parts and file parts kept in memory) is answered by the
 * public method of that name in {@link Endpoints}; the path's last segment names the method, so an
 * absolute request-URI as a JVM proxy sends it ({@code http://host.example/V1/checkUserLogin}) works
 * too. A GET of the path of the "apkUrl" parameter answers the APK file, and one of
 * .../BigImage.aspx or .../SmallImage.aspx?imgid=N the picture of hot point or data item N, one of
 * .../SBCheckCode.aspx?uid=N a new social-security check-code picture for session N, one of the
 * picture pages of uploads (questions, comments, lawyers, entrusts, visits) the picture that
 * Endpoints.uploadedImage finds, and one of .../zgkt/<file> the training video of that file name.
 * Replies are UTF-8 text,
 * HTTP 200; an unknown method gives 404.
 *
 * Start it (from the repository root, after the build has compiled target/classes):
 * {@code java -cp target/classes server.StandInServer 8700 stubs/server/data.txt}
 */
public class StandInServer {
	static final String DEFAULT_DATA = "stubs/server/data.txt";

	private final HttpServer http;
	private final ExecutorService pool = Executors.newCachedThreadPool();
	private final Store store;
	private final Endpoints endpoints;
	private final Map<String, Method> methods = new HashMap<>();

	private StandInServer(int port, String dataFile) throws IOException {
		store = new Store(Paths.get(dataFile));
		endpoints = new Endpoints(store);
		for (Method m : Endpoints.class.getDeclaredMethods())
			if (Modifier.isPublic(m.getModifiers()) && Arrays.equals(m.getParameterTypes(), new Class<?>[] { Req.class }))
				methods.put(m.getName(), m);
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this::handle);
		http.setExecutor(pool);
		http.start();
	}

	/** Starts on the port (0 = a free one) with the data file stubs/server/data.txt of the working directory. */
	public static StandInServer start(int port) throws IOException {
		return start(port, DEFAULT_DATA);
	}

	public static StandInServer start(int port, String dataFile) throws IOException {
		return new StandInServer(port, dataFile);
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	/** The last SMS/check code sent to that mobile (or login name), or null. */
	public String lastCode(String mobileOrUser) {
		synchronized (store) {
			String[] c = store.codes.get(mobileOrUser);
			return c == null ? null : c[0];
		}
	}

	/** Changes a parameter (a "param" line of the data file, e.g. "version") while the server runs, as staff would. */
	public void setParam(String name, String value) {
		synchronized (store) {
			store.setParam(name, value);
		}
	}

	/** Calls a web method with the given name/value fields as staff's back office would (e.g. "replyAdvice"); its reply. */
	public String call(String method, Object... nameValues) throws Exception {
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < nameValues.length; i += 2)
			form.append(i == 0 ? "" : "&").append(nameValues[i]).append('=')
					.append(URLEncoder.encode(String.valueOf(nameValues[i + 1]), StandardCharsets.UTF_8));
		synchronized (store) {
			return (String) methods.get(method).invoke(endpoints, new Req(form.toString().getBytes(StandardCharsets.UTF_8), null, null,
					"http://127.0.0.1:" + getPort(), "127.0.0.1"));
		}
	}

	/** args: [port (default 8700)] [data file (default stubs/server/data.txt)] */
	public static void main(String[] args) throws IOException {
		StandInServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8700, args.length > 1 ? args[1] : DEFAULT_DATA);
		System.out.println("[stand-in server] listening on http://127.0.0.1:" + s.getPort() + "/");
	}

	private void handle(HttpExchange ex) throws IOException {
		int status = 200;
		byte[] out;
		String type = "text/plain; charset=UTF-8";
		try {
			URI uri = ex.getRequestURI();
			String path = uri.getPath() == null ? "/" : uri.getPath();
			String host = ex.getRequestHeaders().getFirst("Host");
			String base = "http://" + (host != null ? host : "127.0.0.1:" + getPort());
			Req r = new Req(ex.getRequestBody().readAllBytes(), uri.getRawQuery(),
					ex.getRequestHeaders().getFirst("Content-Type"), base, ex.getRemoteAddress().getAddress().getHostAddress());
			synchronized (store) {
				if (path.equals(URI.create(store.param("apkUrl")).getPath())) {
					out = endpoints.apkFile();
					type = "application/vnd.android.package-archive";
				} else if (path.endsWith("/BigImage.aspx") || path.endsWith("/SmallImage.aspx")) {
					out = endpoints.itemImage(r.s("imgid"));
					// Sent as plain bytes: for image/* the JVM's URL.getContent(), which the app calls,
					// would hand back an AWT image producer instead of the stream Android gives.
					type = "application/octet-stream";
					if (out == null) {
						status = 404;
						out = ("no image for item " + r.s("imgid")).getBytes(StandardCharsets.UTF_8);
					}
				} else if (path.endsWith("/SBCheckCode.aspx")) {
					out = endpoints.sbCheckCode(r);
					type = "application/octet-stream";
				} else if ((path.endsWith(".aspx") || path.endsWith(".ashx"))
						&& (out = endpoints.uploadedImage(path.substring(path.lastIndexOf('/') + 1), r)) != null) {
					type = "application/octet-stream";
				} else if (path.contains("/zgkt/") && (out = endpoints.videoFile(path.substring(path.lastIndexOf('/') + 1))) != null) {
					type = "video/mp4";
				} else {
					Method m = methods.get(path.substring(path.lastIndexOf('/') + 1));
					if (m == null) {
						status = 404;
						out = ("no such method: " + path).getBytes(StandardCharsets.UTF_8);
					} else {
						out = ((String) m.invoke(endpoints, r)).getBytes(StandardCharsets.UTF_8);
					}
				}
			}
		} catch (Exception e) {
			Throwable t = e instanceof InvocationTargetException ? e.getCause() : e;
			t.printStackTrace();
			status = 500;
			out = String.valueOf(t).getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
		ex.getResponseBody().write(out);
		ex.close();
	}

	/** One request: its fields (query, url-encoded body or multipart text parts), file parts, address. */
	public static class Req {
		final Map<String, String> fields = new HashMap<>();
		final List<Part> files = new ArrayList<>();
		/** "http://" + the Host the client addressed, to put in front of this server's own paths. */
		final String base;
		final String remoteIP;

		Req(byte[] body, String query, String contentType, String base, String remoteIP) {
			this.base = base;
			this.remoteIP = remoteIP;
			if (query != null)
				form(query);
			Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType == null ? "" : contentType);
			if (contentType != null && contentType.toLowerCase().startsWith("multipart/form-data") && b.find())
				multipart(body, "--" + b.group(1));
			else
				form(new String(body, StandardCharsets.UTF_8));
		}

		private void form(String text) {
			for (String pair : text.split("&")) {
				if (pair.isEmpty())
					continue;
				int eq = pair.indexOf('=');
				fields.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}

		private void multipart(byte[] body, String delimiter) {
			String s = new String(body, StandardCharsets.ISO_8859_1); // one char per byte, so indexes match
			int at = s.indexOf(delimiter);
			while (at >= 0 && !s.startsWith("--", at + delimiter.length())) {
				int start = s.indexOf("\r\n", at) + 2, headEnd = s.indexOf("\r\n\r\n", start), next = s.indexOf("\r\n" + delimiter, headEnd);
				if (start < 2 || headEnd < 0 || next < 0)
					break;
				String head = new String(s.substring(start, headEnd).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
				byte[] data = Arrays.copyOfRange(body, headEnd + 4, next);
				Matcher name = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(head), file = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
				if (name.find()) {
					if (file.find())
						files.add(new Part(name.group(1), file.group(1), data));
					else
						fields.put(name.group(1), new String(data, StandardCharsets.UTF_8));
				}
				at = next + 2;
			}
		}

		boolean has(String name) {
			return fields.containsKey(name);
		}

		/** The field's text, "" when it was not sent. */
		String s(String name) {
			return fields.getOrDefault(name, "");
		}

		/** The field as a whole number, 0 when it was not sent or blank. */
		long l(String name) {
			String v = s(name).trim();
			return v.isEmpty() ? 0 : Long.parseLong(v);
		}

		int i(String name) {
			return (int) l(name);
		}

		boolean b(String name) {
			return s(name).trim().equalsIgnoreCase("true");
		}
	}

	/** A file part of a multipart request. */
	public static class Part {
		final String name, fileName;
		final byte[] data;

		Part(String name, String fileName, byte[] data) {
			this.name = name;
			this.fileName = fileName;
			this.data = data;
		}
	}
}
