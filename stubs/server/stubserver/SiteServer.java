// Stand-in for the seven wallpaper sites' servers (goodfon, badfon, wallbase, deviantart, flickr, imgur, 500px),
// which can't be had here. One JDK HttpServer on 127.0.0.1:80 and an HttpsServer on :443 answer every host that the
// site code names (listed in the hosts file beside this class); the JVM maps those names to 127.0.0.1 through
// -Djdk.net.hosts.file and trusts the generated certificate through -Djavax.net.ssl.trustStore. Each site's answers
// are computed by its SiteHandler from the Catalogue. Run alone: java stubserver.SiteServer
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class SiteServer {

    public static final String PASSWORD = "changeit";

    private static SiteServer running;

    public final Catalogue catalogue;
    private final List<SiteHandler> handlers = new ArrayList<>();
    private final HttpServer http;
    private final HttpsServer https;

    private SiteServer(File keyStore) throws Exception {
        catalogue = Catalogue.load();
        handlers.add(new ImageHandler(catalogue));
        for (String name : SiteHandler.SITES) {
            handlers.add((SiteHandler) Class.forName("stubserver." + name)
                    .getDeclaredConstructor(Catalogue.class).newInstance(catalogue));
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
        http.createContext("/", this::dispatch);
        http.setExecutor(Executors.newCachedThreadPool());
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext(keyStore)));
        https.createContext("/", this::dispatch);
        https.setExecutor(Executors.newCachedThreadPool());
        http.start();
        https.start();
    }

    /** Starts the stand-in once per JVM; the key store (for every host in the hosts file) is made when missing. */
    public static synchronized SiteServer start(File keyStore) throws Exception {
        if (running == null) {
            if (!keyStore.exists()) {
                makeKeyStore(keyStore);
            }
            running = new SiteServer(keyStore);
        }
        return running;
    }

    /** The key store named by javax.net.ssl.trustStore, as the tests' JVM gets it. */
    public static SiteServer start() throws Exception {
        return start(new File(System.getProperty("javax.net.ssl.trustStore", "target/stubs/stub.p12")));
    }

    public static List<String> hosts() throws IOException {
        List<String> hosts = new ArrayList<>();
        try (InputStream in = SiteServer.class.getResourceAsStream("hosts")) {
            for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                String[] f = line.trim().split("\\s+");
                for (int i = 1; i < f.length && !line.startsWith("#"); i++) {
                    hosts.add(f[i]);
                }
            }
        }
        return hosts;
    }

    private static void makeKeyStore(File keyStore) throws Exception {
        keyStore.getAbsoluteFile().getParentFile().mkdirs();
        StringBuilder san = new StringBuilder("SAN=");
        for (String host : hosts()) {
            san.append(san.length() > 4 ? ",dns:" : "dns:").append(host);
        }
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=site stand-in", "-ext", san.toString(), "-storetype", "PKCS12",
                "-keystore", keyStore.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD)
                .inheritIO().start();
        if (p.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
    }

    private static SSLContext sslContext(File keyStore) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            ks.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        try {
            Request r = new Request(exchange);
            for (SiteHandler h : handlers) {
                if (h.answers(r.host) && h.handle(r)) {
                    return;
                }
            }
            r.send(404, "text/plain", "no such page: " + r.host + r.path);
        } catch (Exception e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    /** Serves until killed; the JVM needs -Djdk.net.hosts.file=stubs/server/stubserver/hosts as the app does. */
    public static void main(String[] args) throws Exception {
        start(new File(args.length > 0 ? args[0] : "target/stubs/stub.p12"));
        System.out.println("site stand-in serving " + hosts() + " on 127.0.0.1:80 and :443");
    }
}
