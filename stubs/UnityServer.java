/*
 * UnityServer: a plain stand-in for the game's online community server, for local runs and tests.
 * It is not the real service: it keeps everything in memory, listens on localhost only, and speaks
 * the request/reply layout the client writes and reads (MidGame.openRequest / readResponse /
 * readEntries and RequestQueue). Every reply is computed from what it was sent and has stored.
 *
 * Run:   java stubs/UnityServer.java 8765       (Java 11+ source launch; port 0 = any free port)
 * Tests: UnityServer s = UnityServer.start(0); ... s.port() ... s.stop();
 *
 * Request (POST, any path but /catalog), read with DataInputStream:
 *   int 90001 | UTF user id | int device id | int game id | UTF languageCode | int 0 | int kind
 *   | UTF command | arguments
 * Reply: HTTP 200, body = long server time | int 0 | UTF command | int 0 | the command's reply.
 * A bad header, a short body or an unknown command gets HTTP 400 (the client then reports failure).
 * GET /catalog answers a small plain page (for UNITYGAMECATALOGURL).
 *
 * Java 8 syntax only: it is also compiled as a test source with -source/-target 1.8.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UnityServer implements HttpHandler {
    public static final int PROTOCOL = 90001;
    /** Result the client treats as "no such user / property" (LookupUserProp → registration). */
    public static final int UNKNOWN = -40;

    /** One player's best score on one board. */
    private static final class Entry {
        String userId;
        int score;
        long time;
    }

    /** Every score a user posted, for M7GetUserStats. */
    private static final class Post {
        String userId;
        String board;
        int score;
        int rank;
        long time;
    }

    private final HttpServer http;
    private final ExecutorService pool;
    private volatile boolean verbose;
    // user id -> property name -> value ("nickname", "password", anything SetUserProp sent)
    private final Map<String, Map<String, String>> props = new HashMap<String, Map<String, String>>();
    // board -> user id -> best entry, boards in the order first posted to
    private final Map<String, Map<String, Entry>> boards = new LinkedHashMap<String, Map<String, Entry>>();
    private final List<Post> posts = new ArrayList<Post>();
    // user id -> last rating sent with RATEGAME
    private final Map<String, Integer> ratings = new LinkedHashMap<String, Integer>();

    private UnityServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newFixedThreadPool(4);
        http.setExecutor(pool);
        http.createContext("/", this);
        http.start();
    }

    /** Starts a server on localhost; port 0 picks a free port (see {@link #port()}). */
    public static UnityServer start(int port) throws IOException {
        return new UnityServer(port);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0].trim()) : 8765;
        UnityServer server = start(port);
        server.verbose = true;
        System.out.println("UnityServer (stand-in) on http://localhost:" + server.port()
                + "/  catalog: http://localhost:" + server.port() + "/catalog");
    }

    // ---------------------------------------------------------------- HTTP

    public void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            if ("GET".equals(method) && path.startsWith("/catalog")) {
                send(ex, 200, "text/html; charset=utf-8", catalogPage().getBytes("UTF-8"));
            } else if ("POST".equals(method) && !path.startsWith("/catalog")) {
                byte[] reply;
                String error;
                try {
                    reply = answer(readAll(ex.getRequestBody()));
                    error = reply == null ? "unknown command" : null;
                } catch (IOException e) {
                    reply = null;
                    error = "malformed request: " + e;
                }
                if (reply != null) {
                    send(ex, 200, "application/octet-stream", reply);
                } else {
                    log("400 " + error);
                    send(ex, 400, "text/plain; charset=utf-8", (error + "\n").getBytes("UTF-8"));
                }
            } else {
                send(ex, "GET".equals(method) ? 404 : 405, "text/plain; charset=utf-8", "not here\n".getBytes("UTF-8"));
            }
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) > 0) {
            buf.write(chunk, 0, n);
        }
        return buf.toByteArray();
    }

    private void log(String line) {
        if (verbose) {
            System.out.println(line);
        }
    }

    private synchronized String catalogPage() {
        StringBuilder s = new StringBuilder("<html><body><h1>Game catalog (local stand-in)</h1><ul>");
        for (String board : boards.keySet()) {
            s.append("<li>").append(board.replace("<", "&lt;")).append("</li>");
        }
        return s.append("</ul></body></html>\n").toString();
    }

    // ---------------------------------------------------------------- protocol

    /** Returns the whole reply body, or null for an unknown command or a bad header. */
    byte[] answer(byte[] body) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
        if (in.readInt() != PROTOCOL) {
            return null;
        }
        String user = in.readUTF();
        in.readInt();   // device id
        in.readInt();   // game id (-1 when not set)
        in.readUTF();   // languageCode
        in.readInt();   // 0
        in.readInt();   // request kind (1)
        String command = in.readUTF();

        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buf);
        // the fields readResponse skips
        out.writeLong(System.currentTimeMillis());
        out.writeInt(0);
        out.writeUTF(command);
        out.writeInt(0);

        synchronized (this) {
            if ("LookupUserProp".equals(command)) {
                String value = prop(user, in.readUTF());
                out.writeInt(value != null ? 1 : UNKNOWN);
                out.writeUTF(value != null ? value : "");
            } else if ("SetUserProp".equals(command)) {
                String name = in.readUTF();
                setProp(user, name, in.readUTF());
                out.writeInt(1);
            } else if ("REGISTERUSER".equals(command)) {
                String name = in.readUTF();
                String password = in.available() > 0 ? in.readUTF() : null;
                register(user, name, password, out);
            } else if ("addHighScore".equals(command)) {
                int score = in.readInt();
                String board = in.readUTF();
                in.readUTF(); // extra, always "" from the client
                int rank = addScore(user, board, score);
                out.writeInt(rank);
                out.writeUTF(displayName(user) + ": " + score + " on " + board);
            } else if ("getHighScore".equals(command)) {
                int from = in.readInt();
                int count = in.readInt();
                writeBoard(user, in.readUTF(), from, count, out);
            } else if ("M7GetUserStats".equals(command)) {
                writeStats(user, in.readUTF(), out);
            } else if ("M7RecommendGame".equals(command)) {
                writeRecommendations(user, out);
            } else if ("RATEGAME".equals(command)) {
                int rating = in.readInt();
                String text = in.available() > 0 ? in.readUTF() : null;
                if (rating <= 0) {
                    out.writeInt(0);
                } else {
                    ratings.put(user, Integer.valueOf(rating));
                    if (text != null) {
                        setProp(user, "ratingText", text);
                    }
                    out.writeInt(ratings.size());
                }
            } else {
                return null;
            }
        }
        log(command + " from " + user);
        out.flush();
        return buf.toByteArray();
    }

    private String prop(String user, String name) {
        Map<String, String> p = props.get(user);
        return p == null ? null : p.get(name);
    }

    private void setProp(String user, String name, String value) {
        Map<String, String> p = props.get(user);
        if (p == null) {
            p = new HashMap<String, String>();
            props.put(user, p);
        }
        p.put(name, value);
    }

    /** The stored nickname, or the user id when this server has none (e.g. after a restart). */
    private String displayName(String user) {
        String name = prop(user, "nickname");
        return name != null ? name : user;
    }

    /** result > 0 and a welcome on success; -1 (name taken) or -2 (empty name) with the reason. */
    private void register(String user, String name, String password, DataOutputStream out) throws IOException {
        if (name.trim().length() == 0) {
            out.writeInt(-2);
            out.writeUTF("Please enter a name.");
            return;
        }
        for (Map.Entry<String, Map<String, String>> e : props.entrySet()) {
            String taken = e.getValue().get("nickname");
            if (!e.getKey().equals(user) && taken != null && taken.equalsIgnoreCase(name)) {
                out.writeInt(-1);
                out.writeUTF("The name " + name + " is taken.");
                return;
            }
        }
        boolean renamed = prop(user, "nickname") != null;
        setProp(user, "nickname", name);
        if (password != null) {
            setProp(user, "password", password);
        }
        out.writeInt(1);
        out.writeUTF((renamed ? "You are now " : "Welcome, ") + name + "!");
    }

    /** Stores the score (the board keeps each user's best) and returns its 1-based rank. */
    private int addScore(String user, String boardName, int score) {
        Map<String, Entry> board = boards.get(boardName);
        if (board == null) {
            board = new LinkedHashMap<String, Entry>();
            boards.put(boardName, board);
        }
        long now = System.currentTimeMillis();
        Entry mine = board.get(user);
        if (mine == null || score > mine.score) {
            if (mine == null) {
                mine = new Entry();
                mine.userId = user;
                board.put(user, mine);
            }
            mine.score = score;
            mine.time = now;
        }
        int rank = 1;
        for (Entry e : board.values()) {
            if (!e.userId.equals(user) && e.score > score) {
                rank++;
            }
        }
        Post post = new Post();
        post.userId = user;
        post.board = boardName;
        post.score = score;
        post.rank = rank;
        post.time = now;
        posts.add(post);
        return rank;
    }

    private List<Entry> ranked(String boardName) {
        Map<String, Entry> board = boards.get(boardName);
        List<Entry> list = board == null ? new ArrayList<Entry>() : new ArrayList<Entry>(board.values());
        Collections.sort(list, new Comparator<Entry>() {
            public int compare(Entry a, Entry b) {
                if (a.score != b.score) {
                    return a.score > b.score ? -1 : 1;
                }
                return a.time < b.time ? -1 : (a.time > b.time ? 1 : 0);
            }
        });
        return list;
    }

    /** Rank with ties sharing a place: 1 + the number of better scores. */
    private static int rankOf(List<Entry> list, int score) {
        int rank = 1;
        for (Entry e : list) {
            if (e.score > score) {
                rank++;
            }
        }
        return rank;
    }

    /**
     * status 1 | UTF board | int entries on the board | int caller's rank (0 = not on it)
     * | int from | int n | n × {int rank, UTF name, int score, UTF date}
     */
    private void writeBoard(String user, String boardName, int from, int count, DataOutputStream out)
            throws IOException {
        List<Entry> list = ranked(boardName);
        Entry mine = boards.containsKey(boardName) ? boards.get(boardName).get(user) : null;
        int start = Math.max(0, from);
        int end = Math.min(list.size(), start + Math.max(0, count));
        int n = Math.max(0, end - start);
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        out.writeInt(1);
        out.writeUTF(boardName);
        out.writeInt(list.size());
        out.writeInt(mine == null ? 0 : rankOf(list, mine.score));
        out.writeInt(start);
        out.writeInt(n);
        for (int i = start; i < end; i++) {
            Entry e = list.get(i);
            out.writeInt(rankOf(list, e.score));
            out.writeUTF(displayName(e.userId));
            out.writeInt(e.score);
            out.writeUTF(day.format(new Date(e.time)));
        }
    }

    /**
     * status 1 | int n | n × {UTF key, UTF value}, from the caller's posts on the board named by
     * view (all boards for "" or "GLOBAL_VIEW"); n = 0 when it has posted none.
     */
    private void writeStats(String user, String view, DataOutputStream out) throws IOException {
        boolean all = view.length() == 0 || "GLOBAL_VIEW".equals(view);
        int count = 0;
        long sum = 0;
        int high = Integer.MIN_VALUE;
        int low = Integer.MAX_VALUE;
        int bestRank = Integer.MAX_VALUE;
        long last = 0;
        for (Post p : posts) {
            if (p.userId.equals(user) && (all || p.board.equals(view))) {
                count++;
                sum += p.score;
                high = Math.max(high, p.score);
                low = Math.min(low, p.score);
                bestRank = Math.min(bestRank, p.rank);
                last = Math.max(last, p.time);
            }
        }
        out.writeInt(1);
        if (count == 0) {
            out.writeInt(0);
            return;
        }
        out.writeInt(5);
        out.writeUTF("highScore");
        out.writeUTF(String.valueOf(high));
        out.writeUTF("bestRank");
        out.writeUTF(String.valueOf(bestRank));
        out.writeUTF("avgScore");
        out.writeUTF(String.valueOf(sum / count));
        out.writeUTF("lowScore");
        out.writeUTF(String.valueOf(low));
        out.writeUTF("lastPlay");
        out.writeUTF(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(last)));
    }

    /**
     * status 1 | int n | n × UTF: the boards this server knows, the ones the caller has not
     * posted to first, then by number of players.
     */
    private void writeRecommendations(final String user, DataOutputStream out) throws IOException {
        List<String> names = new ArrayList<String>(boards.keySet());
        Collections.sort(names, new Comparator<String>() {
            public int compare(String a, String b) {
                boolean playedA = boards.get(a).containsKey(user);
                boolean playedB = boards.get(b).containsKey(user);
                if (playedA != playedB) {
                    return playedA ? 1 : -1;
                }
                return boards.get(b).size() - boards.get(a).size();
            }
        });
        out.writeInt(1);
        out.writeInt(names.size());
        for (String name : names) {
            out.writeUTF(name);
        }
    }
}
