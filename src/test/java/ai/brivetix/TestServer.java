package ai.brivetix;

import java.io.IOException;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;

import standin.GeminiStandIn;

/**
 * The app as the container joins it: src/main/webapp (web.xml, JSP) in an embedded Jetty 9.4 on a
 * loopback port, started once per test run, with its storage in a temporary folder, and the Gemini
 * stand-in at GOOGLE_GEMINI_BASE_URL (set by the build).
 */
public final class TestServer {

    public static final Path STORAGE;
    /** A thread dump of two threads, without a deadlock. */
    public static final String THREAD_DUMP = "2026-01-06 16:48:00\nFull thread dump OpenJDK 64-Bit Server VM (17.0.15+6 mixed mode):\n\n"
            + "\"main\" #1 prio=5 os_prio=0 tid=0x1 nid=0x2 waiting on condition\n"
            + "   java.lang.Thread.State: TIMED_WAITING (sleeping)\n\tat java.lang.Thread.sleep(Native Method)\n\n"
            + "\"worker-1\" #12 prio=5 os_prio=0 tid=0x3 nid=0x10 runnable\n   java.lang.Thread.State: RUNNABLE\n";

    /**
     * Root URL of the running app, set only after server.start() so it carries the port the
     * connector actually bound.
     */
    private static final String BASE;

    static {
        try {
            // The property is set before the server starts, so it is already in place when the web
            // application initialises.
            STORAGE = Files.createTempDirectory("yc-storage-test");
            System.setProperty("yc.storage.dir", STORAGE.toString());
            // an app-log analysis stored as the log analyser leaves it: error 42 has a stacktrace
            Path dir = Files.createDirectories(STORAGE.resolve("logs/run1"));
            // The tests open a context with filePath logs/run1/ and applogErrorId 42, which points
            // at the second entry here.
            Files.writeString(dir.resolve("ls-api-response.json"), "{\"fileErrors\":[{\"errorCount\":["
                    + "{\"id\":7,\"stacktrace\":[\"java.io.IOException: disk full\"]},"
                    + "{\"id\":42,\"stacktrace\":[\"java.lang.NullPointerException: <boom>\",\"\\tat com.acme.Cart.total(Cart.java:10)\"]}]}]}\n");
            System.setProperty("GEMINI_API_KEY", "test-key");
            // The port is taken from the GOOGLE_GEMINI_BASE_URL environment variable; if it is
            // unset, URI.create gets null and the whole initialiser fails.
            new GeminiStandIn(URI.create(System.getenv("GOOGLE_GEMINI_BASE_URL")).getPort()).start();
            Server server = new Server();
            // No port is set, so Jetty binds a free port chosen by the operating system.
            ServerConnector connector = new ServerConnector(server);
            connector.setHost("127.0.0.1");
            server.addConnector(connector);
            // Adds annotation scanning ahead of JettyWebXmlConfiguration so annotated servlets and
            // container initialisers of the webapp are found.
            Configuration.ClassList.setServerDefault(server).addBefore(
                    "org.eclipse.jetty.webapp.JettyWebXmlConfiguration",
                    "org.eclipse.jetty.annotations.AnnotationConfiguration");
            WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
            // Limits the scan of container jars to the apache-jsp jar, so its JSP support is
            // picked up without scanning every jar on the classpath.
            webapp.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern", ".*/apache-jsp-[^/]*\\.jar$");
            webapp.setParentLoaderPriority(true);
            server.setHandler(webapp);
            server.start();
            BASE = "http://127.0.0.1:" + connector.getLocalPort();
        } catch (Exception e) {
            // Any failure aborts class initialisation; the first use of TestServer throws this
            // error and later uses get NoClassDefFoundError.
            throw new ExceptionInInitializerError(e);
        }
    }

    private TestServer() {
    }

    /**
     * Starts the app and the Gemini stand-in, once.
     */
    public static void ensureStarted() {
    }

    /**
     * A browser-like client of the app: its own cookie jar, redirects not followed.
     */
    public static final class Client {
        /**
         * Each Client has its own CookieManager, so two clients hold separate sessions and
         * separate CSRF tokens.
         */
        private final HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

        public HttpResponse<String> get(String path) throws IOException, InterruptedException {
            return http.send(HttpRequest.newBuilder(URI.create(BASE + path)).GET().build(), HttpResponse.BodyHandlers.ofString());
        }

        public HttpResponse<String> postJson(String path, String json, String csrfToken) throws IOException, InterruptedException {
            return post(path, "application/json", json.getBytes(StandardCharsets.UTF_8), csrfToken);
        }

        public HttpResponse<String> post(String path, String contentType, byte[] body, String csrfToken)
                throws IOException, InterruptedException {
            HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(BASE + path))
                    .header("Content-Type", contentType)
                    .POST(HttpRequest.BodyPublishers.ofByteArray(body));
            if (csrfToken != null) {
                b.header("X-CSRF-Token", csrfToken);
            }
            return http.send(b.build(), HttpResponse.BodyHandlers.ofString());
        }

        /**
         * A multipart/form-data POST of files, given as name and content pairs.
         */
        public HttpResponse<String> postFiles(String path, String csrfToken, String field, Object... nameAndContent)
                throws IOException, InterruptedException {
            String boundary = "----test" + UUID.randomUUID();
            java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
            // Arguments alternate file name and content, so an odd count fails at nameAndContent[i
            // + 1]; every part uses the same form field name.
            for (int i = 0; i < nameAndContent.length; i += 2) {
                Object content = nameAndContent[i + 1];
                body.writeBytes(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field
                        + "\"; filename=\"" + nameAndContent[i] + "\"\r\nContent-Type: application/octet-stream\r\n\r\n")
                        .getBytes(StandardCharsets.UTF_8));
                body.writeBytes(content instanceof byte[] ? (byte[]) content : content.toString().getBytes(StandardCharsets.UTF_8));
                body.writeBytes("\r\n".getBytes(StandardCharsets.UTF_8));
            }
            body.writeBytes(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
            return post(path, "multipart/form-data; boundary=" + boundary, body.toByteArray(), csrfToken);
        }

        /**
         * Opens the chat page of a context (following the context servlet's redirect) and returns
         * the CSRF token the page carries.
         */
        public String openPage(String contextQuery) throws IOException, InterruptedException {
            HttpResponse<String> redirect = get("/ai-context?" + contextQuery);
            // The context servlet must answer with a Location header; without one, orElseThrow
            // throws NoSuchElementException.
            String location = redirect.headers().firstValue("Location").orElseThrow();
            // Only the path and query of the Location are kept and sent to BASE, so the page is
            // fetched from the same server with this client's cookies.
            String page = get(URI.create(location).getRawPath() + "?" + URI.create(location).getRawQuery()).body();
            // The token is the text between the csrf-token meta tag's content quote and the next
            // quote, so the page must contain that tag.
            int at = page.indexOf("name=\"csrf-token\" content=\"") + "name=\"csrf-token\" content=\"".length();
            return page.substring(at, page.indexOf('"', at));
        }
    }
}
