// Stands in for the maker's deck/account/update/image servers, yugiohprices.com and eBay's Finding API: one loopback HTTP proxy.
package standin;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class StandInServer {
    private static final Pattern PICTURE = Pattern.compile("/ygodeck/images/(cards|card_preview|cards_HQ)/(\\d+)\\.(webp|jpg|png|jpeg)");
    private static final Pattern UPDATE = Pattern.compile("/ygodeck/db/updates/(\\d+)\\.txt");
    private static StandInServer running;

    private final ServerSocket serverSocket;
    private final File updates;
    private final Prices prices;
    private final DeckCloud cloud = new DeckCloud();
    private SSLSocketFactory tls;

    public static synchronized StandInServer start() throws IOException {
        if (running == null) {
            running = new StandInServer(System.getProperty("standin.dir", "stubs/standin"));
            String port = String.valueOf(running.serverSocket.getLocalPort());
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", port);
            System.setProperty("https.proxyHost", "127.0.0.1");
            System.setProperty("https.proxyPort", port);
            System.clearProperty("http.nonProxyHosts");
        }
        return running;
    }

    private StandInServer(String dir) throws IOException {
        updates = new File(dir, "updates");
        prices = new Prices(new File(dir, "cards.tsv"));
        serverSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        daemon(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        final Socket socket = serverSocket.accept();
                        daemon(new Runnable() {
                            @Override
                            public void run() {
                                serve(socket);
                            }
                        });
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private static void daemon(Runnable work) {
        Thread thread = new Thread(work);
        thread.setDaemon(true);
        thread.start();
    }

    static String time(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    private void serve(Socket socket) {
        try {
            handle(socket);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void handle(Socket socket) throws Exception {
        InputStream in = socket.getInputStream();
        String[] requestLine = readLine(in).split(" ");
        Map<String, String> headers = new HashMap<>();
        for (String header; !(header = readLine(in)).isEmpty(); ) {
            int colon = header.indexOf(':');
            headers.put(header.substring(0, colon).trim().toLowerCase(Locale.US), header.substring(colon + 1).trim());
        }
        OutputStream out = socket.getOutputStream();
        // A CONNECT request is not tunnelled to the named host as a standard HTTPS proxy would do.
        // Instead this process finishes the TLS handshake itself, using the local keystore, and
        // then answers the inner request here, so a client connects only if it trusts that key.
        if (requestLine[0].equals("CONNECT")) {
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            SSLSocket tunnel = (SSLSocket) tls().createSocket(socket, requestLine[1].split(":")[0], socket.getPort(), true);
            tunnel.setUseClientMode(false);
            handle(tunnel);
            tunnel.close();
            return;
        }
        String target = requestLine[1];
        String host = headers.get("host");
        if (target.startsWith("http")) {
            int slash = target.indexOf('/', target.indexOf("//") + 2);
            host = target.substring(target.indexOf("//") + 2, slash);
            target = target.substring(slash);
        }
        Map<String, String> params = new HashMap<>();
        int question = target.indexOf('?');
        if (question >= 0) {
            addParams(params, target.substring(question + 1));
            target = target.substring(0, question);
        }
        // A request body is read only through Content-Length. A chunked body, which an HTTP/1.1
        // server must accept, is left unread here, so its form parameters never reach route.
        if (headers.containsKey("content-length")) {
            byte[] body = new byte[Integer.parseInt(headers.get("content-length"))];
            for (int read = 0; read < body.length; ) {
                read += in.read(body, read, body.length - read);
            }
            addParams(params, new String(body, StandardCharsets.UTF_8));
        }
        Reply reply = route(host.split(":")[0], URLDecoder.decode(target, "UTF-8"), params);
        // An unknown host or path gets a local 404 and is never forwarded to the real server, as a
        // proxy would do.
        if (reply == null) {
            reply = new Reply(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
        // Every reply carries Connection: close and the socket is closed after it. This gives one
        // request per connection, with none of the keep-alive that HTTP/1.1 servers offer by
        // default.
        out.write(("HTTP/1.1 " + reply.status + (reply.status == 200 ? " OK" : " Not Found") + "\r\nContent-Type: " + reply.type
                + "\r\nContent-Length: " + reply.body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(reply.body);
        out.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != '\n' && b != -1; ) {
            if (b != '\r') line.write(b);
        }
        return line.toString("UTF-8");
    }

    private static void addParams(Map<String, String> params, String form) throws IOException {
        for (String pair : form.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                params.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
    }

    private synchronized SSLSocketFactory tls() throws Exception {
        if (tls == null) {
            char[] password = "standin".toCharArray();
            KeyStore store = KeyStore.getInstance("JKS");
            try (InputStream in = new FileInputStream(System.getProperty("standin.keystore", "target/standin.jks"))) {
                store.load(in, password);
            }
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(store, password);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);
            tls = context.getSocketFactory();
        }
        return tls;
    }

    private Reply route(String host, String path, Map<String, String> params) throws Exception {
        switch (host) {
            case "images.example":
            case "deckserver.example":
            case "deck-server.example":
            case "decks.example":
            case "comments.example":
                Matcher picture = PICTURE.matcher(path);
                if (picture.matches() || path.equals("/ygodeck/images/cards_HQ/") && params.containsKey("card")) {
                    int id = Integer.parseInt(picture.matches() ? picture.group(2) : params.get("card"));
                    int width = params.containsKey("w") ? Integer.parseInt(params.get("w")) : Pictures.WIDTH;
                    int height = params.containsKey("h") ? Integer.parseInt(params.get("h")) : Pictures.HEIGHT;
                    return new Reply(200, "image/png", Pictures.png(id, width, height));
                }
                if (!host.equals("images.example") && path.startsWith("/ygodeck/server-db/")) {
                    return json(cloud.decks(path.substring("/ygodeck/server-db/".length()), params));
                }
                return null;
            case "server.example":
                return path.startsWith("/ygodeck/server-db/") ? json(cloud.account(path.substring("/ygodeck/server-db/".length()), params)) : null;
            case "cards.example":
                return path.equals("/ygodeck/images/card_images.zip") ? new Reply(200, "application/zip", Pictures.zip(prices.cardIds())) : null;
            case "updates.example":
                Matcher update = UPDATE.matcher(path);
                if (update.matches() && new File(updates, update.group(1) + ".txt").isFile()) {
                    return new Reply(200, "text/plain; charset=utf-8", Files.readAllBytes(new File(updates, update.group(1) + ".txt").toPath()));
                }
                if (path.equals("/ygodeck/db/updates/latest.php")) {
                    int latest = 0;
                    for (String name : updates.list()) {
                        if (name.matches("\\d+\\.txt")) latest = Math.max(latest, Integer.parseInt(name.substring(0, name.length() - 4)));
                    }
                    return json(new JSONObject().put("version", latest));
                }
                return null;
            case "yugiohprices.com":
                if (path.startsWith("/api/price_for_print_tag/")) return json(prices.forPrintTag(path.substring("/api/price_for_print_tag/".length())));
                if (path.equals("/api/rising_and_falling")) return json(prices.risingAndFalling());
                if (path.equals("/api/top_100_cards")) return json(prices.top100());
                return null;
            case "svcs.ebay.com":
                return path.equals("/services/search/FindingService/v1") ? json(prices.findItems(params)) : null;
        }
        return null;
    }

    private static Reply json(JSONObject object) {
        return object == null ? null : new Reply(200, "application/json; charset=utf-8", object.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }
}
