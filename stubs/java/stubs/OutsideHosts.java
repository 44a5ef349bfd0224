package stubs;

import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the outside web hosts the code names: it starts their loopback stand-ins
 * (api.met.no: MetWeather, www.netflix.com: NetflixTop10, image.tmdb.org: TmdbImages) and routes
 * those hosts to them JVM-wide with URL.setURLStreamHandlerFactory, so the code keeps its URLs.
 * An http or https URL of one of those hosts opens a plain HttpURLConnection to its stand-in with
 * the same path and query (the code casts to HttpURLConnection only); every other URL goes to the
 * JDK's own handlers, kept from URLs made before the factory is set. The factory is the JVM's, so
 * the routing holds from any class loader, Robolectric's sandbox included, and install() may be
 * called any number of times from any of them.
 */
public final class OutsideHosts {
    // Set once per JVM (system properties are shared by every class loader); the value names the routes.
    private static final String INSTALLED = "stubs.OutsideHosts";

    private OutsideHosts() { }

    /** Starts the stand-ins (reading stubs/data, paths from the project root) and routes the hosts, once per JVM. */
    public static void install() throws IOException {
        synchronized (System.getProperties()) {
            if (System.getProperty(INSTALLED) != null) return;
            Map<String, Integer> routes = new HashMap<>();
            routes.put("api.met.no", new MetWeather("stubs/data").http.port());
            routes.put("www.netflix.com", new NetflixTop10("stubs/data").http.port());
            routes.put("image.tmdb.org", new TmdbImages("stubs/data").http.port());
            // Made before the factory exists, so they carry the JDK's handlers; a URL made in their
            // context with the same protocol inherits that handler.
            URL http = new URL("http://localhost/"), https = new URL("https://localhost/");
            URL.setURLStreamHandlerFactory(protocol -> protocol.equals("http") ? new Route(http, http, routes) : protocol.equals("https") ? new Route(https, http, routes) : null);
            System.setProperty(INSTALLED, routes.toString());
        }
    }

    private static final class Route extends URLStreamHandler {
        private final URL own, loopback; private final Map<String, Integer> routes;
        Route(URL own, URL loopback, Map<String, Integer> routes) { this.own = own; this.loopback = loopback; this.routes = routes; }

        @Override protected URLConnection openConnection(URL u) throws IOException { return openConnection(u, null); }

        @Override protected URLConnection openConnection(URL u, Proxy proxy) throws IOException {
            Integer port = routes.get(u.getHost().toLowerCase(Locale.ROOT));
            if (port != null) return new URL(loopback, "http://127.0.0.1:" + port + u.getFile()).openConnection(Proxy.NO_PROXY);
            URL plain = new URL(own, u.toExternalForm());
            return proxy == null ? plain.openConnection() : plain.openConnection(proxy);
        }

        @Override protected int getDefaultPort() { return own.getDefaultPort(); }
    }
}
