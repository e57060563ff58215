/*
 * Stand-in for the driver release service (stubs/, not part of the app). It serves a folder of
 * releases on 127.0.0.1, one subfolder per release tag holding that release's files:
 *   GET /repos/<owner>/<repo>/releases/latest           JSON with tag_name and assets (name,
 *                                                        browser_download_url) of the newest folder
 *   GET /<owner>/<repo>/releases/download/<tag>/<file>  that file, with its Content-Length
 * Anything else answers 404. Run: java stubs/src/stubs/ReleaseServer.java <folder> [port]
 * and point the app at it with -Ddd.release.host=http://127.0.0.1:<port>.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class ReleaseServer {
    public static void main(String[] args) throws IOException {
        HttpServer server = start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("Serving " + args[0] + " on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** Port 0 takes a free port; the caller stops the server. */
    public static HttpServer start(File root, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                answer(root, exchange);
            }
        });
        server.start();
        return server;
    }

    private static void answer(File root, HttpExchange exchange) throws IOException {
        String[] p = exchange.getRequestURI().getPath().split("/");
        boolean get = "GET".equals(exchange.getRequestMethod());
        if (get && p.length == 6 && p[1].equals("repos") && p[4].equals("releases") && p[5].equals("latest")) {
            File release = newest(root);
            if (release != null) {
                String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/" + p[2] + "/" + p[3]
                        + "/releases/download/" + release.getName() + "/";
                StringBuilder assets = new StringBuilder();
                File[] files = release.listFiles(File::isFile);
                for (File f : files) {
                    if (assets.length() > 0) assets.append(',');
                    assets.append("{\"name\":").append(quote(f.getName()))
                            .append(",\"browser_download_url\":").append(quote(base + f.getName())).append('}');
                }
                byte[] body = ("{\"tag_name\":" + quote(release.getName()) + ",\"assets\":[" + assets + "]}")
                        .getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                return;
            }
        } else if (get && p.length == 7 && p[3].equals("releases") && p[4].equals("download")) {
            File f = new File(new File(root, p[5]), p[6]);
            if (f.isFile()) {
                exchange.sendResponseHeaders(200, f.length() == 0 ? -1 : f.length());
                try (OutputStream out = exchange.getResponseBody()) {
                    Files.copy(f.toPath(), out);
                }
                return;
            }
        }
        exchange.sendResponseHeaders(404, -1);
    }

    /** The release folder modified last; null when there is none. */
    private static File newest(File root) {
        File newest = null;
        File[] releases = root.listFiles(File::isDirectory);
        for (File r : releases == null ? new File[0] : releases) {
            if (newest == null || r.lastModified() > newest.lastModified()) newest = r;
        }
        return newest;
    }

    private static String quote(String s) {
        return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }
}
