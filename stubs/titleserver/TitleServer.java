// Replaces the app's title-info and content server, its backend, which can't be had here. A small
// working server on the JDK's HttpServer: it serves the titles in a folder, one sub-folder a title
// named by its id, with a title.properties (name, isbn, totalpages, image) beside its files.
// Start: java -cp target/classes titleserver.TitleServer PORT TITLES_FOLDER
package titleserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class TitleServer {
    /** The status that the extension reads as an invalid title id. */
    public static final int UNKNOWN_TITLE = 351;
    private static final String INFO_FILE = "title.properties";

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Title server on http://127.0.0.1:" + args[0] + "/titleinfo");
    }

    /** Port 0 takes a free port. POST /titleinfo with title_id gives the title's JSON; GET /files/ENCODED_PATH gives a file. */
    public static HttpServer start(int port, File titles) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/titleinfo", exchange -> {
            String id = formField(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), "title_id");
            File folder = id == null || id.isEmpty() ? null : new File(titles, id);
            if (folder == null || !new File(folder, INFO_FILE).isFile()) {
                send(exchange, UNKNOWN_TITLE, "No title has the id " + id + ".");
            } else {
                send(exchange, 200, titleInfo(folder, base + "/files/"));
            }
        });
        server.createContext("/files/", exchange -> {
            String path = URLDecoder.decode(exchange.getRequestURI().getRawPath().substring("/files/".length()), "UTF-8");
            File file = new File(titles, path);
            if (!file.isFile()) {
                send(exchange, 404, "Not found");
                return;
            }
            String range = exchange.getRequestHeaders().getFirst("Range");
            long from = range == null ? 0 : Long.parseLong(range.replaceAll("bytes=(\\d+)-.*", "$1"));
            exchange.sendResponseHeaders(range == null ? 200 : 206, file.length() - from);
            try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
                in.seek(from);
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    private static String formField(String body, String name) throws IOException {
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2 && URLDecoder.decode(kv[0], "UTF-8").equals(name)) {
                return URLDecoder.decode(kv[1], "UTF-8");
            }
        }
        return null;
    }

    /** The JSON that the extension reads, computed from the title's files on disk. */
    private static String titleInfo(File folder, String fileAddress) throws IOException {
        Properties info = new Properties();
        try (InputStream in = new FileInputStream(new File(folder, INFO_FILE))) {
            info.load(in);
        }
        List<Path> files;
        try (Stream<Path> walk = Files.walk(folder.toPath())) {
            files = walk.filter(Files::isRegularFile).filter(p -> !p.getFileName().toString().equals(INFO_FILE))
                    .sorted().collect(Collectors.toList());
        }
        long total = 0;
        StringBuilder list = new StringBuilder();
        StringBuilder sums = new StringBuilder();
        for (Path p : files) {
            String relative = folder.toPath().relativize(p).toString().replace(File.separatorChar, '/');
            String md5 = md5(Files.readAllBytes(p));
            total += Files.size(p);
            sums.append(md5);
            list.append(list.length() > 0 ? "," : "").append("{\"id\":").append(quote(relative))
                    .append(",\"md5\":").append(quote(md5)).append(",\"length\":").append(Files.size(p))
                    .append(",\"path\":").append(quote(folder.getName() + "/" + relative)).append("}");
        }
        return "{\"totalsize\":" + total + ",\"title\":{\"titleid\":" + quote(folder.getName())
                + ",\"name\":" + quote(info.getProperty("name", folder.getName()))
                + ",\"folder\":" + quote(folder.getName())
                + ",\"totalpages\":" + info.getProperty("totalpages", "0")
                + ",\"isbn\":" + quote(info.getProperty("isbn", ""))
                + ",\"checksum\":" + quote(md5(sums.toString().getBytes(StandardCharsets.UTF_8)))
                + ",\"image\":" + quote(info.getProperty("image", ""))
                + ",\"title_file_list\":[" + list + "]},\"urls\":[" + quote(fileAddress) + "]}";
    }

    private static String md5(byte[] data) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
