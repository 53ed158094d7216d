/*
 * Stand-in for the app's REST backend (none exists): a small HTTP server on 127.0.0.1 that keeps
 * users, tokens and what the app sends in memory and answers in the app's JSON envelopes.
 * Catalogues come from the seed files in backend/data/*.json on the class path.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackendServer {

    /** Registers each area's routes; a new area adds its one line here. */
    private void registerAreas() {
        AccountRoutes.register(this);
        GardenRoutes.register(this);
        ProRoutes.register(this);
        SuggestionRoutes.register(this);
        KitchenRoutes.register(this);
        SpeciesRoutes.register(this);
        RequestRoutes.register(this);
        PaymentRoutes.register(this);
    }

    private static BackendServer running;

    private final int port;
    private final Store store = new Store();
    private final Map<String, Route> routes = new HashMap<String, Route>();
    private HttpServer http;
    private ExecutorService executor;

    private BackendServer(int port) {
        this.port = port;
        store.setBaseUrl(baseUrl());
    }

    /** Starts the server on 127.0.0.1:port, or returns the one already running in this JVM. */
    public static synchronized BackendServer start(int port) {
        if (running != null) {
            return running;
        }
        final BackendServer server = new BackendServer(port);
        server.registerAreas();
        // A server left by another class loader (a second Robolectric sandbox) holds the port:
        // it is stopped through the Runnable it left in the system properties.
        Object previous = System.getProperties().get(stopKey(port));
        if (previous instanceof Runnable) {
            ((Runnable) previous).run();
        }
        // Started from a daemon thread, so the HTTP dispatcher thread is a daemon too and does not
        // keep a test JVM alive.
        final Throwable[] failure = new Throwable[1];
        Thread starter = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    server.bind();
                } catch (Throwable e) {
                    failure[0] = e;
                }
            }
        });
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (failure[0] != null) {
            throw new IllegalStateException("backend: cannot listen on 127.0.0.1:" + port, failure[0]);
        }
        System.getProperties().put(stopKey(port), new Runnable() {
            @Override
            public void run() {
                server.stop();
            }
        });
        running = server;
        return server;
    }

    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        start(port);
        System.out.println("backend listening on " + running.baseUrl());
        Object forever = new Object();
        synchronized (forever) {
            forever.wait();
        }
    }

    private static String stopKey(int port) {
        return "backend.server.stop." + port;
    }

    private void bind() throws IOException {
        InetSocketAddress address = new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port);
        for (int attempt = 0; ; attempt++) {
            try {
                http = HttpServer.create(address, 50);
                break;
            } catch (BindException e) {
                // A server just stopped may still hold the port for a moment.
                if (attempt >= 20) throw e;
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ie) {
                    throw e;
                }
            }
        }
        executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "backend-" + port);
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        http.start();
    }

    private synchronized void stop() {
        if (http != null) {
            http.stop(0);
            executor.shutdownNow();
            http = null;
        }
        synchronized (BackendServer.class) {
            if (running == this) running = null;
        }
    }

    /** Clears everything the server keeps (users, tokens, tables, files) and reloads the seeds. */
    public synchronized void reset() {
        store.clear();
    }

    /** Adds a route: method ("GET", "POST", "PUT", "DELETE") and the URL's first path segment. */
    public void route(String method, String name, Route route) {
        String key = method.toUpperCase() + " " + name;
        if (routes.containsKey(key)) {
            throw new IllegalStateException("backend: route registered twice: " + key);
        }
        routes.put(key, route);
    }

    public Store store() {
        return store;
    }

    public int port() {
        return port;
    }

    /** http://127.0.0.1:port (no trailing slash). */
    public String baseUrl() {
        return "http://127.0.0.1:" + port;
    }

    private void handle(HttpExchange http) throws IOException {
        Exchange ex = new Exchange(this, http);
        try {
            synchronized (this) {
                String name = ex.name();
                if ("files".equals(name) && "GET".equals(ex.method())) {
                    store.serveFile(ex);
                } else {
                    Route route = routes.get(ex.method() + " " + name);
                    if (route == null) {
                        ex.fail(404, 1, "Rota desconhecida: " + ex.method() + " /" + name);
                    } else {
                        route.handle(ex);
                    }
                }
            }
        } catch (Exchange.Halt halt) {
            // the answer was already sent
        } catch (Exception e) {
            e.printStackTrace();
            if (!ex.answered()) {
                ex.fail(500, 1, "Erro no servidor: " + e);
            }
        } finally {
            if (!ex.answered()) {
                ex.fail(500, 1, "Sem resposta");
            }
            http.close();
        }
    }
}
