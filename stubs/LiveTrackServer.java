// Stand-in for the user's live-share server (a NAS or a web host), which can't be had here.
// It listens on 127.0.0.1 only, appends each POSTed point as one line to FILE, prints it and
// answers 200. Run it with the JDK alone: java stubs/LiveTrackServer.java PORT FILE
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

public class LiveTrackServer {
    public static void main(String[] args) throws Exception {
        Path file = Path.of(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            if (!exchange.getRequestMethod().equals("POST")) {
                exchange.sendResponseHeaders(405, -1);
                exchange.close();
                return;
            }
            String point = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).strip();
            Files.writeString(file, point + "\n", StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            System.out.println(point);
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        System.out.println("Listening on http://127.0.0.1:" + args[0] + "/, writing to " + file);
    }
}
