// Stand-in for the DLC content server (the host of StartupActivity.SERVER_FILE_URL), which can't be
// had here: a small working replacement that serves a folder. A GET of a path ending in "/" is the
// downloader's status request: with a .zip in that folder it answers status "update" with the zip's
// URL and size, else status "current". Any other path is a file, sent whole or from a
// "Range: bytes=N-" offset on. Run it as: java stubs/dlcserver/DlcServer.java PORT FOLDER [DLC_VERSION]
package dlcserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class DlcServer {

    public static void main(String[] args) throws IOException {
        int version = args.length > 2 ? Integer.parseInt(args[2]) : 1;
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]), version);
        System.out.println("DLC server on port " + server.getAddress().getPort() + ", serving " + args[1]);
    }

    public static HttpServer start(int port, File folder, int dlcVersion) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange, folder, dlcVersion);
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange, File folder, int dlcVersion) throws IOException {
        URI uri = exchange.getRequestURI();
        String path = uri.getPath();
        File file = new File(folder, path);
        if (path.endsWith("/")) {
            File[] zips = file.listFiles((dir, name) -> name.endsWith(".zip"));
            String json = "{\"status\":\"current\"}";
            if (zips != null && zips.length > 0) {
                Arrays.sort(zips);
                String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host");
                json = "{\"status\":\"update\",\"dlc_version\":" + dlcVersion
                        + ",\"dlc_url\":\"http://" + host + path + zips[0].getName()
                        + "\",\"dlc_size\":" + zips[0].length() + "}";
            }
            byte[] body = json.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        } else if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            long from = 0;
            String range = exchange.getRequestHeaders().getFirst("Range");
            if (range != null && range.startsWith("bytes=") && range.endsWith("-")) {
                from = Long.parseLong(range.substring(6, range.length() - 1));
            }
            try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
                long length = in.length() - from;
                exchange.sendResponseHeaders(from > 0 ? 206 : 200, length == 0 ? -1 : length);
                in.seek(from);
                OutputStream out = exchange.getResponseBody();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }
        }
    }
}
