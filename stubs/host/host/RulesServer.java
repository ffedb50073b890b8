/*
 * Stand-in for the rules web service, on this machine. GetData answers with library.json from the
 * folder it is given, ${server} in it replaced by this server's address and sent as ISO-8859-1 as
 * the app reads it; without that file it answers 500. /files/NAME serves the folder's files, the
 * PDFs that the documents' url fields name.
 */
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public final class RulesServer {
    public static final String GET_DATA = "/prod/sikkerhedws/regler.svc/GetData";

    private final Path folder;
    private final HttpServer server;

    public RulesServer(Path folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String getBaseUrl() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public String getDataUrl() {
        return getBaseUrl() + GET_DATA;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Path library = folder.resolve("library.json");
        if (path.equals(GET_DATA) && Files.isRegularFile(library)) {
            String json = Files.readString(library).replace("${server}", getBaseUrl());
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=ISO-8859-1");
            send(exchange, 200, json.getBytes(StandardCharsets.ISO_8859_1));
        } else if (path.equals(GET_DATA)) {
            send(exchange, 500, "No library".getBytes(StandardCharsets.ISO_8859_1));
        } else if (path.startsWith("/files/") && Files.isRegularFile(folder.resolve(path.substring(7)))) {
            exchange.getResponseHeaders().set("Content-Type", "application/pdf");
            send(exchange, 200, Files.readAllBytes(folder.resolve(path.substring(7))));
        } else {
            send(exchange, 404, new byte[0]);
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
