// Stand-in for the app's camera servers (Config.HOSTS), which can't be reached here. Under any path prefix
// it serves …/dbinfo, …/camdb?fmt=2 (gzip) and …/appconfig from cams.txt and appconfig.json in its data folder.
// Run: java stubs/camserver/CamServer.java [port] [dataDir]   (port 0 = any free one; prints the bound port)

import com.sun.net.httpserver.HttpServer;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPOutputStream;

public class CamServer {
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer s = start(port, Path.of(args.length > 1 ? args[1] : "stubs/camserver"));
        System.out.println(s.getAddress().getPort());
    }

    /** Starts serving on 127.0.0.1:port (0 = ephemeral); files are read anew on every request. */
    public static HttpServer start(int port, Path dataDir) throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            int code = 200;
            String type = "application/json; charset=utf-8";
            byte[] body;
            try {
                Path cams = dataDir.resolve("cams.txt");
                if (path.endsWith("/dbinfo")) {
                    body = ("{\"version\": " + version(cams) + "}").getBytes(StandardCharsets.UTF_8);
                } else if (path.endsWith("/camdb")) {
                    type = "application/gzip";
                    body = gzip(Files.readAllBytes(cams));
                } else if (path.endsWith("/appconfig")) {
                    body = Files.readAllBytes(dataDir.resolve("appconfig.json"));
                } else {
                    code = 404;
                    type = "text/plain; charset=utf-8";
                    body = ("no such path: " + path).getBytes(StandardCharsets.UTF_8);
                }
            } catch (Exception e) {
                code = 500;
                type = "text/plain; charset=utf-8";
                body = e.toString().getBytes(StandardCharsets.UTF_8);
            }
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(code, body.length);
            try (OutputStream o = ex.getResponseBody()) { o.write(body); }
        });
        s.start();
        return s;
    }

    /** Version from the header line of the camera file: comma-separated key=value pairs, key "version". */
    static int version(Path cams) throws IOException {
        try (BufferedReader r = Files.newBufferedReader(cams, StandardCharsets.UTF_8)) {
            String header = r.readLine();
            if (header != null) for (String p : header.split(",")) {
                String[] kv = p.split("=");
                if (kv.length == 2 && kv[0].trim().equals("version")) return Integer.parseInt(kv[1].trim());
            }
        }
        return 0;
    }

    static byte[] gzip(byte[] data) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (GZIPOutputStream z = new GZIPOutputStream(b)) { z.write(data); }
        return b.toByteArray();
    }
}
