package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Stand-in for the game's web server, which is not rebuilt: on a free loopback port it serves a
 * plain menu page (menu*.html), a plain game page (index*.html) and the api.php methods the app
 * calls: getMotJour (the day's word per language, as JSON), getMotCommun (the game page holding a
 * word of nbl letters) and setLog (keeps what it is sent, see {@link #logs}).
 */
public class GameServer
{
    private static final Map<String, List<String>> WORDS = new HashMap<>();
    static
    {
        WORDS.put("fr", List.of("MONDE", "LIVRE", "PLAGE", "FLEUR", "ROUTE", "JARDIN", "MAISON", "BATEAU",
                "FENETRE", "CHATEAU", "MONTAGNE", "ORDINATEUR"));
        WORDS.put("en", List.of("WORLD", "HOUSE", "PLANT", "RIVER", "STONE", "GARDEN", "BRIDGE", "WINDOW",
                "KITCHEN", "BLANKET", "MOUNTAIN", "TREASURE"));
    }
    private static final String PAGE_FUNCTIONS = "function report(name, args) {"
            + " if (window.Android) Android.log(name + JSON.stringify(Array.from(args))); }\n";

    /** Each setLog received: its id_user and log. */
    public final List<Map<String, String>> logs = new ArrayList<>();
    private final Random random = new Random();
    private HttpServer server;
    private int port = 0;

    /** Starts on a free loopback port, or again on the port it had before a stop. */
    public GameServer start() throws IOException
    {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        port = server.getAddress().getPort();
        return this;
    }

    public void stop()
    {
        server.stop(0);
    }

    /** The root URL the app's pages and API calls go under. */
    public String url()
    {
        return "http://127.0.0.1:" + port + "/";
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        String path = exchange.getRequestURI().getPath().substring(1);
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        String lang = query.getOrDefault("lang", "fr");
        int code = 200;
        String type = "text/html; charset=utf-8";
        String body;
        if (path.startsWith("menu"))
        {
            body = page("Menu", "setLang setSettings initMenu",
                    "<button onclick=\"Android.onClickMenuJeuClassique()\">Jeu classique</button>\n"
                    + "<button onclick=\"Android.onClickMenuMotJour()\">Mot du jour</button>");
        }
        else if (path.startsWith("index"))
        {
            body = gamePage("");
        }
        else if ("api.php".equals(path) && "getMotJour".equals(query.get("method")))
        {
            type = "application/json";
            String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
            List<String> words = WORDS.getOrDefault(lang, WORDS.get("fr"));
            String word = words.get(Integer.parseInt(today) % words.size());
            body = "{\"dtjour\":\"" + today + "\",\"mot\":\"" + word + "\",\"done\":\"0\"}";
        }
        else if ("api.php".equals(path) && "getMotCommun".equals(query.get("method")))
        {
            List<String> words = WORDS.getOrDefault(lang, WORDS.get("fr")).stream()
                    .filter(w -> String.valueOf(w.length()).equals(query.get("nbl"))).collect(Collectors.toList());
            if (words.isEmpty())
            {
                code = 404;
                body = "no word of " + query.get("nbl") + " letters";
            }
            else
            {
                body = gamePage(words.get(random.nextInt(words.size())));
            }
        }
        else if ("api.php".equals(path) && "setLog".equals(query.get("method")))
        {
            Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            synchronized (logs)
            {
                logs.add(form);
            }
            body = "OK";
        }
        else
        {
            code = 404;
            body = "not found";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(bytes);
        }
    }

    private String gamePage(String word)
    {
        return page("Jeu", "setLang createUser showPopupHelp setMot setIdUser startNewGame resumeGame setStats "
                + "showPopupEnd onPauseGame", "<script>var mot = \"" + word + "\";</script>\n"
                + "<button onclick=\"Android.onClickMenu()\">Menu</button>");
    }

    /** A page whose named functions report their calls to the app log. */
    private String page(String title, String functions, String content)
    {
        String script = Stream.of(functions.split(" "))
                .map(f -> "function " + f + "() { report('" + f + "', arguments); }\n")
                .collect(Collectors.joining("", PAGE_FUNCTIONS + "var isAndroid = false;\n", ""));
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + title + "</title>\n<script>\n"
                + script + "</script></head>\n<body>\n" + content + "\n</body></html>\n";
    }

    private static Map<String, String> parse(String form)
    {
        Map<String, String> map = new HashMap<>();
        if (form == null || form.isEmpty()) return map;
        for (String pair : form.split("&"))
        {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }
}
