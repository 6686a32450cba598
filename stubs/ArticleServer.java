/*
 * Stand-in for the article list service. Run: java stubs/ArticleServer.java <folder>
 * At article_url (localhost:8765/articles) it lists each .html file of the folder as an article:
 * its <title>, its URL and the URL of the .png of the same name as cover. It serves the folder's
 * files; anything else gets 404.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ArticleServer {
    static final int PORT = 8765;
    static final String BASE = "http://localhost:" + PORT + "/";
    static final Pattern TITLE = Pattern.compile("<title>(.*?)</title>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    public static void main(String[] args) throws IOException {
        File folder = new File(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        server.createContext("/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring(1);
            File file = new File(folder, name);
            if (name.equals("articles")) {
                send(exchange, 200, "application/json", list(folder));
            } else if (!name.isEmpty() && !name.contains("/") && file.isFile()) {
                send(exchange, 200, name.endsWith(".html") ? "text/html; charset=utf-8" : "image/png", Files.readAllBytes(file.toPath()));
            } else {
                send(exchange, 404, "text/plain", new byte[0]);
            }
        });
        server.start();
        System.out.println("Serving " + folder + " at " + BASE + "articles");
    }

    static byte[] list(File folder) throws IOException {
        File[] pages = folder.listFiles((dir, name) -> name.endsWith(".html"));
        Arrays.sort(pages);
        StringJoiner json = new StringJoiner(",", "{\"Articles\":[", "]}");
        for (File page : pages) {
            Matcher title = TITLE.matcher(new String(Files.readAllBytes(page.toPath()), StandardCharsets.UTF_8));
            String name = page.getName();
            json.add("{\"Title\":\"" + escape(title.find() ? title.group(1).trim() : name) + "\",\"URL\":\"" + BASE + name
                + "\",\"ArticleCoverImageURL\":\"" + BASE + name.replaceAll("\\.html$", ".png") + "\"}");
        }
        return json.toString().getBytes(StandardCharsets.UTF_8);
    }

    static String escape(String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"").replaceAll("\\s+", " ");
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
