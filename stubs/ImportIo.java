/*
 * Stand-in for the import.io extractor service and the seven stores' pages, which can't be had
 * here. Run: java stubs/ImportIo.java PORT CATALOGUE
 *
 * GET /store/data/<extractor>/_query?input/webpage/url=<page url>&... answers
 * {"pageUrl":"<page url>","results":[{"title":"<the book's page at that store>","price":<value>}]},
 * or "results":[] when the catalogue doesn't list the book at that store. The store is the
 * catalogue's store name that the page URL's host contains, the ISBN the URL's last run of 10 or
 * 13 digits. The catalogue is read on every request: one row per book and store, tab-separated,
 * ISBN, store (flipkart amazon infibeam rediff crossword uread landmark) and the price as that
 * store's page gives it, written as a JSON value (399, [349.5], "Rs. 420", "$6.50", "Rs 410").
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ImportIo {
    private static final Pattern ISBN = Pattern.compile("(?<!\\d)(\\d{13}|\\d{10})(?!\\d)");

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("import.io stand-in on http://127.0.0.1:" + args[0]);
    }

    /** Serves the catalogue on 127.0.0.1:port (0 picks a free port). */
    public static HttpServer start(int port, Path catalogue) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/store/data/", exchange -> {
            String pageUrl = firstValue(exchange.getRequestURI().getRawQuery(), "input/webpage/url");
            byte[] body;
            int status = 200;
            if (pageUrl == null || !exchange.getRequestURI().getPath().endsWith("/_query")) {
                status = 404;
                body = "{\"error\":\"no page url\"}".getBytes(StandardCharsets.UTF_8);
            } else {
                body = answer(pageUrl, catalogue).getBytes(StandardCharsets.UTF_8);
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    static String answer(String pageUrl, Path catalogue) throws java.io.IOException {
        String host = URI.create(pageUrl).getHost();
        String isbn = null;
        for (Matcher m = ISBN.matcher(pageUrl); m.find(); ) isbn = m.group(1);
        String results = "";
        for (String line : Files.readAllLines(catalogue, StandardCharsets.UTF_8)) {
            String[] row = line.split("\t", 3);
            if (row.length == 3 && host != null && row[0].trim().equals(isbn)
                    && host.toLowerCase().contains(row[1].trim().toLowerCase())) {
                String title = "http://" + host + "/book/" + isbn;
                results = "{\"title\":" + quote(title) + ",\"price\":" + row[2].trim() + "}";
                break;
            }
        }
        return "{\"pageUrl\":" + quote(pageUrl) + ",\"results\":[" + results + "]}";
    }

    /** The first value of a query parameter, URL-decoded, or null. */
    static String firstValue(String rawQuery, String name) {
        if (rawQuery == null) return null;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8).equals(name))
                return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
        }
        return null;
    }

    static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
