/*
 * BroadcastServerStub: a stand-in for the PA broadcast server that the app talks to.
 *
 * The real broadcast server commands the terminals (other machines) and is not rebuilt here.
 * This plain stand-in only lets the app's code run: it keeps its state in memory (users, sound
 * cards, terminals, groups, the program tree with the uploaded files, sessions, course tasks, the
 * service's state) and works out every reply from what was sent before, in the shapes the app's
 * parsers read (see ../shared/protocol.md). It listens on 127.0.0.1 only.
 *
 * Run:    java stubs/BroadcastServerStub.java [port]   (from the project's folder)
 *         (command port 8000 by default, 0 picks a free one)
 * Config: stubs/stub-config.properties:
 *           user.<name>=<password>,<level>    soundcard.<id>=<name>
 *           term.<id>=<name>,<ip>[,<volume>]  group.<id>=<name>,<tid>[,<tid>...]
 *           udp.port=15001
 * Tests:  start(port), getPort(), close(), and the read-only getters below.
 *
 * The registration check ("clienttype 1") is always refused.
 */
package stubs;

import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

public class BroadcastServerStub {
    private static final Charset GBK = Charset.forName("GBK");
    private static final String CONFIG_FILE = "stubs/stub-config.properties";
    private static final String OK = "000 OK\n";
    private static final String BAD = "400 bad command\n";
    private static final String NO_LOGON = "401 not logged on\n";
    private static final String DENIED = "403 permission denied\n";
    private static final String NO_TERM = "404 no such term\n";
    private static final String NO_SESSION = "404 no such session\n";
    private static final String NO_TASK = "404 no such task\n";
    private static final String INVALID_ID = "500 invalid id\n";
    private static final String[] TASK_KEYS = {"NAME", "OWNER", "TYPE", "MASK", "DURATION", "STARTTIME", "ENDTIME",
            "JOBDATA", "CREATETYPE", "REPEATNUM", "PLAYMODE", "PLAYVOL", "STATUS", "PROGLIST", "TERMLIST"};
    private static final List<String> TASK_INTS = List.of("TYPE", "MASK", "DURATION", "JOBDATA", "REPEATNUM",
            "PLAYMODE", "PLAYVOL", "STATUS");
    private static final int[] BITRATE_V1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final int[] BITRATE_V2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
    private static final int[] SAMPLE_RATE_V1 = {44100, 48000, 32000};

    private static final class User { String password; int level; }

    private static final class Term { int id, volume, session; String name, ip, relay = ""; } // session 0: none

    private static final class Group { String name; List<Integer> terms = new ArrayList<>(); }

    private static final class Node { int id, parent, seconds; boolean dir, pub; String owner, name; byte[] file; }

    private static final class Session {
        int id, type, card = -1;
        Map<String, String> keys = new LinkedHashMap<>();
        Set<Integer> terms = new LinkedHashSet<>();
    }

    private static final class Upload {
        int program;
        ServerSocket server;
        volatile Socket data;
        volatile boolean aborted;

        void close() { closeQuietly(server); closeQuietly(data); }
    }

    private static final class Conn {
        Socket sock;
        OutputStream out;
        String user;
        int level;
        Upload upload;
        Node stored;    // the latest upload just stored, which a following "program abort" drops

        synchronized void send(String reply) {
            try {
                out.write(reply.getBytes(GBK));
                out.flush();
                log("-> " + brief(reply));
            } catch (IOException e) {
                log("-> (not sent, connection closed) " + brief(reply));
            }
        }
    }

    private final Map<String, User> users = new TreeMap<>();
    private final Map<Integer, String> soundcards = new TreeMap<>();
    private final TreeMap<Integer, Term> terms = new TreeMap<>();
    private final Map<Integer, Group> groups = new TreeMap<>();
    private final Map<Integer, Node> nodes = new TreeMap<>();
    private final Map<Integer, Session> sessions = new TreeMap<>();
    private final Map<Integer, Map<String, String>> tasks = new TreeMap<>();
    private final Map<Integer, long[]> udpCounts = new TreeMap<>();
    private final List<String> commands = new CopyOnWriteArrayList<>();
    private final List<Conn> clients = new CopyOnWriteArrayList<>();
    private int nextSession = 1, nextNode = 1, nextTask = 1, restarts;
    private boolean serviceRunning = true;
    private final ServerSocket server;
    private DatagramSocket udp;
    private final Thread acceptThread;
    private volatile boolean closed;

    /** Starts with the users, sound cards, terminals and groups of the config file. */
    public static BroadcastServerStub start(int port) throws IOException {
        Properties cfg = new Properties();
        try (Reader r = new InputStreamReader(new FileInputStream(CONFIG_FILE), StandardCharsets.UTF_8)) {
            cfg.load(r);
        }
        return new BroadcastServerStub(port, cfg);
    }

    public BroadcastServerStub(int port, Properties cfg) throws IOException {
        for (String key : cfg.stringPropertyNames()) {
            String v = cfg.getProperty(key).trim();
            String[] p = v.split(",");
            if (key.startsWith("user.")) {
                User u = new User();
                int comma = v.lastIndexOf(',');
                u.password = comma < 0 ? v : v.substring(0, comma);
                u.level = comma < 0 ? 20 : Integer.parseInt(v.substring(comma + 1).trim());
                users.put(key.substring(5), u);
            } else if (key.startsWith("soundcard.")) {
                soundcards.put(Integer.parseInt(key.substring(10)), v);
            } else if (key.startsWith("term.")) {
                Term t = new Term();
                t.id = Integer.parseInt(key.substring(5));
                t.name = p[0].trim();
                t.ip = p.length > 1 ? p[1].trim() : "";
                t.volume = p.length > 2 ? Integer.parseInt(p[2].trim()) : 40;
                terms.put(t.id, t);
            } else if (key.startsWith("group.")) {
                Group g = new Group();
                g.name = p[0].trim();
                for (int i = 1; i < p.length; i++) g.terms.add(Integer.parseInt(p[i].trim()));
                groups.put(Integer.parseInt(key.substring(6)), g);
            }
        }
        Node root = new Node(); // the app treats program id 0 as the root folder
        root.dir = root.pub = true;
        root.parent = -1;
        root.owner = root.name = "";
        nodes.put(0, root);

        InetAddress lo = InetAddress.getByName("127.0.0.1");
        server = new ServerSocket(port, 50, lo);
        int udpPort = Integer.parseInt(cfg.getProperty("udp.port", "15001").trim());
        try {
            udp = new DatagramSocket(new InetSocketAddress(lo, udpPort));
            daemon("stub-udp", this::udpLoop);
        } catch (IOException e) {
            udp = null;
            log("UDP port " + udpPort + " is taken (another instance?): audio datagrams are not counted here");
        }
        log("broadcast server stand-in on 127.0.0.1:" + server.getLocalPort() + " (UDP "
                + (udp == null ? "off" : "127.0.0.1:" + udp.getLocalPort()) + "), " + users.size() + " users, "
                + terms.size() + " terminals, " + groups.size() + " groups, " + soundcards.size() + " sound cards");
        acceptThread = daemon("stub-accept", this::acceptLoop);
    }

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8000).acceptThread.join();
    }

    // ---- test API (read-only views of the state) ----

    public int getPort() { return server.getLocalPort(); }


    public void close() {
        closed = true;
        closeQuietly(server);
        if (udp != null) udp.close();
        for (Conn c : clients) {
            closeQuietly(c.sock);
            abortUpload(c);
        }
    }

    /** Every command received, as sent, in order. */
    public List<String> getCommands() { return List.copyOf(commands); }

    public synchronized long getUdpPackets(int sid) { return udpCounts.getOrDefault(sid, new long[2])[0]; }

    /** Audio bytes (after the 8-byte header) received for a session. */
    public synchronized long getUdpBytes(int sid) { return udpCounts.getOrDefault(sid, new long[2])[1]; }

    public synchronized Set<Integer> getSessionIds() { return Set.copyOf(sessions.keySet()); }

    /** A session's key (NAME, TYPE, PRIORITY, LEVEL, STAT, PLAY_TIME, TOTAL_TIME, PLAYVOL, ...), or null. */
    public synchronized String getSessionValue(int sid, String key) {
        return sessions.containsKey(sid) ? sessions.get(sid).keys.get(key) : null;
    }

    public synchronized List<Integer> getSessionTerms(int sid) {
        return sessions.containsKey(sid) ? List.copyOf(sessions.get(sid).terms) : List.of();
    }

    /** The sound card capturing into a session, or -1. */
    public synchronized int getSessionCard(int sid) { return sessions.containsKey(sid) ? sessions.get(sid).card : -1; }

    public synchronized int getTermVolume(int tid) { return terms.containsKey(tid) ? terms.get(tid).volume : -1; }

    /** The stored file of a program, or null. */
    public synchronized byte[] getProgramFile(int id) {
        return nodes.containsKey(id) && nodes.get(id).file != null ? nodes.get(id).file.clone() : null;
    }


    public synchronized Map<String, String> getCourseTask(int id) {
        return tasks.containsKey(id) ? Map.copyOf(tasks.get(id)) : null;
    }

    public synchronized int getRestartCount() { return restarts; }

    // ---- network ----

    private void acceptLoop() {
        while (!closed) {
            try {
                Socket s = server.accept();
                Conn c = new Conn();
                c.sock = s;
                c.out = s.getOutputStream();
                clients.add(c);
                daemon("stub-conn", () -> serve(c));
            } catch (IOException e) {
                if (!closed) log("accept failed: " + e.getMessage());
            }
        }
    }

    private void serve(Conn c) {
        byte[] buf = new byte[65536];
        try (Socket s = c.sock) {
            InputStream in = s.getInputStream();
            int n;
            while ((n = in.read(buf)) > 0) {
                // The app sends one command per write with no line end; a line end is allowed too.
                for (String line : new String(buf, 0, n, GBK).split("\n")) {
                    if (line.endsWith("\r")) line = line.substring(0, line.length() - 1);
                    if (line.isEmpty()) continue;
                    commands.add(line);
                    log("<- " + brief(line.startsWith("logon") ? line.replaceAll("\t[^\t]*$", "\t***") : line));
                    String reply;
                    synchronized (this) {
                        try {
                            reply = handle(c, line);
                        } catch (RuntimeException e) {
                            reply = "400 bad argument\n";
                        }
                    }
                    c.send(reply);
                }
            }
        } catch (IOException e) {
            // connection closed
        } finally {
            clients.remove(c);
            abortUpload(c);
        }
    }

    private void udpLoop() {
        byte[] buf = new byte[65536];
        DatagramPacket p = new DatagramPacket(buf, buf.length);
        while (!closed) {
            p.setLength(buf.length);
            try {
                udp.receive(p);
            } catch (IOException e) {
                break;
            }
            int n = p.getLength();
            if (n < 8) {
                log("udp: datagram of " + n + " bytes ignored (no header)");
                continue;
            }
            int sid = ByteBuffer.wrap(buf, 0, 8).getInt();
            int seq = ByteBuffer.wrap(buf, 4, 4).getInt();
            long packets, bytes;
            boolean known;
            synchronized (this) {
                long[] c = udpCounts.computeIfAbsent(sid, k -> new long[2]);
                packets = ++c[0];
                bytes = c[1] += n - 8;
                known = sessions.containsKey(sid);
            }
            if (packets == 1 || packets % 50 == 0) {
                log("udp: session " + sid + (known ? "" : " (unknown session)") + ": " + packets + " packets, "
                        + bytes + " audio bytes, last seq " + seq);
            }
        }
    }

    private void receiveUpload(Conn c, Upload u) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        String failure = null;
        try (ServerSocket ss = u.server) {
            ss.setSoTimeout(60000);
            try (Socket s = ss.accept()) {
                u.data = s;
                s.getInputStream().transferTo(data);
            }
        } catch (IOException e) {
            failure = e.getMessage();
        }
        String reply;
        synchronized (this) {
            if (c.upload == u) c.upload = null;
            if (u.aborted) {
                log("upload of program " + u.program + " aborted after " + data.size() + " bytes");
                return;
            }
            Node n = nodes.get(u.program);
            double secs = failure == null ? mp3Seconds(data.toByteArray()) : -1;
            if (failure != null) {
                reply = "500 upload failed\n";
                log("upload of program " + u.program + " failed: " + failure);
            } else if (n == null) {
                reply = INVALID_ID;
            } else if (secs < 0) {
                reply = "500 not an mp3 file\n";
            } else {
                n.file = data.toByteArray();
                n.seconds = (int) Math.round(secs);
                c.stored = n;
                reply = "000 " + n.seconds + "\n";
                log("stored " + n.file.length + " bytes as program " + n.id + " (" + n.seconds + " s)");
            }
        }
        c.send(reply);
    }

    /** Closes the data port of an upload in progress on this connection; false when there is none. */
    private synchronized boolean abortUpload(Conn c) {
        Upload u = c.upload;
        if (u == null) return false;
        u.aborted = true;
        u.close();
        c.upload = null;
        return true;
    }

    // ---- commands ----

    private String handle(Conn c, String line) {
        String[] p = line.split(" ", 2);
        String cmd = p[0], rest = p.length > 1 ? p[1] : "";
        if (cmd.equals("logon")) return logon(c, rest);
        if (cmd.equals("clienttype")) return "300 unregistered\n"; // the registration check always fails
        if (c.user == null) return NO_LOGON;
        String[] q = rest.split(" ", 2);
        String sub = q[0], args = q.length > 1 ? q[1] : "";
        switch (cmd) {
            case "term": return term(sub, args);
            case "group": return sub.equals("list") ? groupList() : BAD;
            case "syscfg": return sub.equals("term") ? syscfg(c, args) : BAD;
            case "program": return program(c, sub, args);
            case "session": return session(sub, args);
            case "SvrRTime": return realtime(sub, args);
            case "ctask": return ctask(c, sub, args);
            case "service": return service(c, sub);
            default: return BAD;
        }
    }

    private String logon(Conn c, String rest) {
        String[] p = rest.split("\t", -1);
        c.user = null;
        if (p.length != 3) return BAD;
        Integer.parseInt(p[0].trim());
        User u = users.get(p[1]);
        if (u == null || !u.password.equals(p[2])) return "401 invalid user or password\n";
        c.user = p[1];
        c.level = u.level;
        return "000 " + u.level + "\n";
    }

    private static boolean admin(Conn c) { return c.level == 0 || c.level == 10; }

    private String term(String sub, String args) {
        if (sub.equals("list")) {
            StringBuilder sb = new StringBuilder();
            for (Term t : terms.values()) {
                Session s = sessions.get(t.session);
                sb.append("000 ").append(t.id).append('\t').append(t.name).append('\t').append(t.ip).append('\t')
                        .append(t.volume).append('\t').append(t.relay).append('\t').append(s == null ? 0 : s.type)
                        .append('\t').append(s == null ? "" : s.id).append('\t').append(s == null ? 0 : 1).append('\n');
            }
            return sb.append("000 \n").toString();
        }
        if (sub.equals("setvol")) {
            String[] p = args.split("=", 2);
            if (p.length != 2) return BAD;
            int vol = clampVolume(p[1]);
            if (p[0].trim().equals("all")) {
                for (Term t : terms.values()) t.volume = vol;
                return OK;
            }
            Term t = terms.get(Integer.parseInt(p[0].trim()));
            if (t == null) return NO_TERM;
            t.volume = vol;
            return OK;
        }
        return BAD;
    }

    private String groupList() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<Integer, Group> e : groups.entrySet()) {
            sb.append("000 ").append(e.getKey()).append('\t').append(e.getValue().name);
            for (int tid : e.getValue().terms) if (terms.containsKey(tid)) sb.append('\t').append(tid);
            sb.append('\n');
        }
        return sb.append("000 \n").toString();
    }

    private String syscfg(Conn c, String args) {
        String[] p = args.split(" ", 2);
        String op = p[0], query = p.length > 1 ? p[1] : "";
        Map<String, String> kv = new LinkedHashMap<>();
        for (String item : query.split("&")) {
            int i = item.indexOf('=');
            if (i > 0) kv.put(item.substring(0, i), unescape(item.substring(i + 1)));
        }
        if (!admin(c)) return DENIED;
        Term t;
        switch (op) {
            case "add":
                if (kv.getOrDefault("name", "").isEmpty()) return BAD;
                t = new Term();
                t.id = terms.isEmpty() ? 1 : terms.lastKey() + 1;
                t.volume = 40;
                setTerm(t, kv);
                terms.put(t.id, t);
                return "000 tid=" + t.id + "\n";
            case "update":
                t = terms.get(Integer.parseInt(kv.getOrDefault("tid", "-1").trim()));
                if (t == null) return NO_TERM;
                setTerm(t, kv);
                return OK;
            case "del":
                t = terms.remove(Integer.parseInt(kv.getOrDefault("tid", "-1").trim()));
                if (t == null) return NO_TERM;
                Session s = sessions.get(t.session);
                if (s != null) s.terms.remove(t.id);
                for (Group g : groups.values()) g.terms.remove(Integer.valueOf(t.id));
                return OK;
            default:
                return BAD;
        }
    }

    private void setTerm(Term t, Map<String, String> kv) {
        if (kv.containsKey("playVol")) t.volume = clampVolume(kv.get("playVol"));
        t.name = kv.getOrDefault("name", t.name);
        t.ip = kv.getOrDefault("address", t.ip);
        t.relay = kv.getOrDefault("fwdAddr", t.relay);
    }

    private boolean visible(Conn c, Node n) {
        return n.pub || admin(c) || n.owner.equals(c.user);
    }

    private String program(Conn c, String sub, String args) {
        String[] p = args.split("\t", -1);
        Node n;
        switch (sub) {
            case "list":
                n = nodes.get(args.trim().isEmpty() ? 0 : Integer.parseInt(args.trim()));
                if (n == null || !n.dir || !visible(c, n)) return INVALID_ID;
                StringBuilder sb = new StringBuilder();
                for (Node k : nodes.values()) {
                    if (k.parent != n.id || k.id == 0 || !visible(c, k)) continue;
                    sb.append("000 ").append(k.id).append('\t').append(flags(k)).append('\t').append(k.seconds)
                            .append('\t').append(k.owner).append('\t').append(k.name).append('\n');
                }
                return sb.append("000 \n").toString();
            case "add":
                if (p.length != 3 || p[1].trim().isEmpty() || !p[2].matches("[dp][ur]")) return BAD;
                Node parent = nodes.get(Integer.parseInt(p[0].trim()));
                if (parent == null || !parent.dir || !visible(c, parent)) return INVALID_ID;
                n = new Node();
                n.id = nextNode++;
                n.parent = parent.id;
                n.dir = p[2].charAt(0) == 'd';
                n.pub = p[2].charAt(1) == 'u';
                n.owner = c.user;
                n.name = p[1].trim();
                nodes.put(n.id, n);
                return "000 " + n.id + "\n";
            case "putfile":
                n = nodes.get(Integer.parseInt(args.trim()));
                if (n == null || n.id == 0 || !visible(c, n)) return INVALID_ID;
                if (n.dir) return "500 not a program\n";
                if (c.upload != null) return "409 upload in progress\n";
                Upload u = new Upload();
                u.program = n.id;
                try {
                    u.server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
                } catch (IOException e) {
                    return "500 no data port\n";
                }
                c.upload = u;
                c.stored = null;
                daemon("stub-upload", () -> receiveUpload(c, u));
                return "000 127.0.0.1 " + u.server.getLocalPort() + "\n";
            case "abort":
                if (abortUpload(c)) return OK;
                if (c.stored == null) return "500 no upload\n";
                log("upload of program " + c.stored.id + " aborted after it was stored: file dropped");
                c.stored.file = null;
                c.stored.seconds = 0;
                c.stored = null;
                return OK;
            case "rm":
                n = nodes.get(Integer.parseInt(args.trim()));
                if (n == null || n.id == 0 || !visible(c, n)) return INVALID_ID;
                if (!admin(c) && !n.owner.equals(c.user)) return DENIED;
                removeNode(n.id);
                return OK;
            case "ren":
                if (p.length != 2 || p[1].trim().isEmpty()) return BAD;
                n = nodes.get(Integer.parseInt(p[0].trim()));
                if (n == null || n.id == 0 || !visible(c, n)) return INVALID_ID;
                if (!admin(c) && !n.owner.equals(c.user)) return DENIED;
                n.name = p[1].trim();
                return OK;
            case "info":
                n = nodes.get(Integer.parseInt(args.trim()));
                if (n == null || n.id == 0 || !visible(c, n)) return INVALID_ID;
                return "000 " + n.id + "\t" + flags(n) + "\t" + n.parent + "\t" + n.seconds + "\t" + n.owner + "\t"
                        + n.name + "\n";
            default:
                return BAD;
        }
    }

    private static String flags(Node n) { return (n.dir ? "d" : "p") + (n.pub ? "u" : "r"); }

    private void removeNode(int id) {
        for (Node k : new ArrayList<>(nodes.values())) if (k.parent == id) removeNode(k.id);
        nodes.remove(id);
    }

    private String session(String sub, String args) {
        if (sub.equals("new")) {
            String[] p = args.split("\t");
            if (p.length != 4 || p[0].trim().isEmpty()) return BAD;
            Session s = new Session();
            s.id = nextSession++;
            s.type = Integer.parseInt(p[1].trim());
            s.keys.put("NAME", p[0].trim());
            s.keys.put("TYPE", String.valueOf(s.type));
            s.keys.put("PRIORITY", String.valueOf(Integer.parseInt(p[2].trim())));
            s.keys.put("LEVEL", String.valueOf(Integer.parseInt(p[3].trim())));
            s.keys.put("STAT", "0");
            s.keys.put("PLAY_TIME", "0");
            s.keys.put("TOTAL_TIME", "0");
            s.keys.put("PLAYVOL", "40");
            sessions.put(s.id, s);
            return "000 " + s.id + "\n";
        }
        String[] p = args.split(sub.equals("set") || sub.equals("get") ? "\t" : ",");
        Session s = sessions.get(Integer.parseInt(p[0].trim()));
        if (s == null) return NO_SESSION;
        switch (sub) {
            case "add_term":
            case "rm_term":
                List<Integer> ids = new ArrayList<>();
                for (int i = 1; i < p.length; i++) {
                    if (p[i].trim().isEmpty()) continue;
                    int tid = Integer.parseInt(p[i].trim());
                    if (!terms.containsKey(tid)) return NO_TERM;
                    ids.add(tid);
                }
                for (int tid : ids) {
                    Term t = terms.get(tid);
                    if (sub.equals("add_term")) {
                        Session old = sessions.get(t.session);
                        if (old != null) old.terms.remove(tid); // the newest session takes the terminal
                        t.session = s.id;
                        s.terms.add(tid);
                    } else if (s.terms.remove(tid)) {
                        t.session = 0;
                    }
                }
                return OK;
            case "playvol":
                if (p.length != 2) return BAD;
                s.keys.put("PLAYVOL", String.valueOf(clampVolume(p[1])));
                return OK;
            case "set":
                if (p.length < 2) return BAD;
                for (int i = 1; i < p.length; i++) { // check all first, then apply in order
                    String[] kv = p[i].split("=", 2);
                    if (kv.length != 2 || kv[0].trim().isEmpty()) return BAD;
                    String key = kv[0].trim(), v = kv[1].trim();
                    if (key.equals("STAT") && !v.matches("[012]")) return BAD;
                    if ((key.equals("PLAY_TIME") || key.equals("TOTAL_TIME")) && Integer.parseInt(v) < 0) return BAD;
                    if (key.equals("PROGRAM_ID")) {
                        Node n = nodes.get(Integer.parseInt(v));
                        if (n == null || n.dir) return "500 invalid program\n";
                    }
                }
                for (int i = 1; i < p.length; i++) {
                    String[] kv = p[i].split("=", 2);
                    setSessionKey(s, kv[0].trim(), kv[1].trim());
                }
                return OK;
            case "get":
                if (p.length != 2) return BAD;
                String v = s.keys.get(p[1].trim());
                return v == null ? "404 no such key\n" : "000 " + p[1].trim() + "=" + v + "\n";
            case "rm":
                endSession(s);
                return OK;
            default:
                return BAD;
        }
    }

    private void setSessionKey(Session s, String key, String v) {
        if (key.equals("STAT") && v.equals("0")) s.keys.put("PLAY_TIME", "0");
        if (key.equals("PROGRAM_ID")) { // the program's duration becomes the session's total time
            s.keys.put("TOTAL_TIME", String.valueOf(nodes.get(Integer.parseInt(v)).seconds));
            s.keys.put("PLAY_TIME", "0");
        }
        s.keys.put(key, v);
    }

    private void endSession(Session s) {
        for (int tid : s.terms) {
            Term t = terms.get(tid);
            if (t != null && t.session == s.id) t.session = 0;
        }
        sessions.remove(s.id);
    }

    private String realtime(String sub, String args) {
        String[] p = args.trim().split(" +");
        switch (sub) {
            case "soundcardlist":
                StringBuilder sb = new StringBuilder();
                for (Map.Entry<Integer, String> e : soundcards.entrySet()) {
                    sb.append("000 ").append(e.getKey()).append('\t').append(e.getValue()).append('\n');
                }
                return sb.append("000 \n").toString();
            case "start": {
                if (p.length != 2) return BAD;
                int card = Integer.parseInt(p[0]);
                Session s = sessions.get(Integer.parseInt(p[1]));
                if (!soundcards.containsKey(card)) return "404 no such soundcard\n";
                if (s == null) return NO_SESSION;
                for (Session o : sessions.values()) if (o != s && o.card == card) return "409 soundcard busy\n";
                s.card = card;
                return OK;
            }
            case "stop":
            case "heartbeat": {
                if (p.length != 1) return BAD;
                Session s = sessions.get(Integer.parseInt(p[0]));
                if (s == null) return NO_SESSION;
                if (sub.equals("heartbeat")) return "000 " + s.id + "=" + (s.card >= 0 ? 0 : 1) + "\n";
                s.card = -1;
                return OK;
            }
            default:
                return BAD;
        }
    }

    private String ctask(Conn c, String sub, String args) {
        String[] p = args.split("\t");
        switch (sub) {
            case "list":
                StringBuilder sb = new StringBuilder();
                for (Map.Entry<Integer, Map<String, String>> e : tasks.entrySet()) {
                    sb.append("000 ").append(e.getKey());
                    for (String k : TASK_KEYS) sb.append('\t').append(k).append('=').append(e.getValue().get(k));
                    sb.append('\n');
                }
                return sb.append("000 \n").toString();
            case "new": {
                Map<String, String> t = new LinkedHashMap<>();
                for (String k : TASK_KEYS) t.put(k, TASK_INTS.contains(k) ? "0" : "");
                t.put("OWNER", c.user);
                t.put("CREATETYPE", "0");
                String err = setTask(t, p, 0, false);
                if (err != null) return err;
                if (t.get("NAME").isEmpty()) return BAD;
                int id = nextTask++;
                tasks.put(id, t);
                return "000 " + id + "\n";
            }
            case "set": {
                Map<String, String> t = tasks.get(Integer.parseInt(p[0].trim()));
                if (t == null) return NO_TASK;
                if (p.length < 2) return BAD;
                Map<String, String> copy = new LinkedHashMap<>(t);
                String err = setTask(copy, p, 1, true);
                if (err != null) return err;
                t.putAll(copy);
                return OK;
            }
            case "rm":
                return tasks.remove(Integer.parseInt(args.trim())) == null ? NO_TASK : OK;
            default:
                return BAD;
        }
    }

    /** Checks and applies KEY=VALUE items to a task; returns a failure reply or null. */
    private String setTask(Map<String, String> t, String[] items, int from, boolean statusAllowed) {
        for (int i = from; i < items.length; i++) {
            String[] kv = items[i].split("=", 2);
            if (kv.length != 2) return BAD;
            String key = kv[0].trim(), v = kv[1].trim();
            if (!t.containsKey(key) || key.equals("OWNER") || key.equals("CREATETYPE")
                    || (key.equals("STATUS") && !statusAllowed)) {
                return "400 unknown key " + key + "\n";
            }
            if (TASK_INTS.contains(key)) Integer.parseInt(v);
            if (key.equals("PROGLIST") || key.equals("TERMLIST")) {
                for (String id : v.split(",")) {
                    if (id.trim().isEmpty()) continue;
                    int n = Integer.parseInt(id.trim());
                    if (key.equals("TERMLIST") && !terms.containsKey(n)) return NO_TERM;
                    if (key.equals("PROGLIST") && (!nodes.containsKey(n) || nodes.get(n).dir)) return INVALID_ID;
                }
            }
            t.put(key, v);
        }
        return null;
    }

    private String service(Conn c, String sub) {
        switch (sub.trim()) {
            case "stat":
                return "000 " + (serviceRunning ? 1 : 0) + "\n";
            case "restart":
                if (!admin(c)) return DENIED;
                for (Session s : new ArrayList<>(sessions.values())) endSession(s); // a restart drops all sessions
                restarts++;
                serviceRunning = true;
                log("service restarted (" + restarts + ")");
                return OK;
            default:
                return BAD;
        }
    }

    // ---- helpers ----

    /** Duration of MPEG Layer III audio in seconds, or -1 when no frame is found. */
    private static double mp3Seconds(byte[] d) {
        int pos = 0;
        if (d.length >= 10 && d[0] == 'I' && d[1] == 'D' && d[2] == '3') { // skip an ID3v2 tag
            int size = (d[6] & 0x7f) << 21 | (d[7] & 0x7f) << 14 | (d[8] & 0x7f) << 7 | (d[9] & 0x7f);
            pos = 10 + size + ((d[5] & 0x10) != 0 ? 10 : 0);
        }
        int frames = 0;
        double secs = 0;
        while (pos + 4 <= d.length) {
            int b1 = d[pos + 1] & 0xff, b2 = d[pos + 2] & 0xff;
            int version = (b1 >> 3) & 3, layer = (b1 >> 1) & 3, bitrate = b2 >> 4, rate = (b2 >> 2) & 3;
            if ((d[pos] & 0xff) != 0xff || (b1 & 0xe0) != 0xe0 || version == 1 || layer != 1 || bitrate == 0
                    || bitrate == 15 || rate == 3) {
                pos++;
                continue;
            }
            int sampleRate = SAMPLE_RATE_V1[rate] >> (version == 3 ? 0 : version == 2 ? 1 : 2);
            int kbps = (version == 3 ? BITRATE_V1 : BITRATE_V2)[bitrate];
            int samples = version == 3 ? 1152 : 576;
            int length = samples / 8 * kbps * 1000 / sampleRate + ((b2 >> 1) & 1);
            if (pos + length > d.length) break;
            frames++;
            secs += (double) samples / sampleRate;
            pos += length;
        }
        return frames == 0 ? -1 : secs;
    }

    private static int clampVolume(String v) {
        return Math.max(0, Math.min(56, Integer.parseInt(v.trim())));
    }

    /** Undoes %XX escapes (GBK bytes) in a syscfg value. */
    private static String unescape(String s) {
        if (s.indexOf('%') < 0) return s;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '%' && i + 2 < s.length() && Character.digit(s.charAt(i + 1), 16) >= 0
                    && Character.digit(s.charAt(i + 2), 16) >= 0) {
                b.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                b.writeBytes(String.valueOf(ch).getBytes(GBK));
            }
        }
        return new String(b.toByteArray(), GBK);
    }

    private static String brief(String s) {
        int lines = s.split("\n").length;
        String first = s.split("\n", 2)[0].replace("\t", " | ");
        if (first.length() > 100) first = first.substring(0, 100) + "...";
        return lines > 1 ? first + " ... (" + lines + " lines)" : first;
    }

    private static void log(String s) {
        System.out.println("[stub] " + s);
    }

    private static void closeQuietly(Closeable c) {
        try { if (c != null) c.close(); } catch (IOException e) { /* already closed */ }
    }

    private static Thread daemon(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
        return t;
    }
}
