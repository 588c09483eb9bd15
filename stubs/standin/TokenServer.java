/*
 * A stand-in for the token server the plugin talks to (https://tokens.example/igst): HTTPS on
 * 127.0.0.1; POST /igst/txnpoll speaks the protocol of the SDK's TransactionProvider, POST
 * /igst/admin does the bank's side for the tests. State is in memory; crypto is TokenCrypto.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

/**
 * Creates one HTTPS server per JVM port (a system property lets a second class loader reuse a port
 * already bound), and sends both paths through the synchronized handle method. handle reads the
 * form body into lists of values by name and dispatches on cmd; a Fail becomes its status and
 * message, any other exception becomes ERROR, and every reply is HTTP 200 with JSON built by
 * json(). The admin command token must come first, since it creates a token keyed by its dash-free
 * serial; the token then needs a seed, from register or a client enroll, before unlock or offline
 * will run. An online transaction added by txn is found by pollqueue and read by fetchqueue, which
 * requires each auth token; authenticate then records the answer. An offline transaction is
 * answered through admin confirm, and status reports either kind.
 */
public final class TokenServer {
    public static final String REGURL = "tokens.example/igst";
    private static TokenServer running;
    public final int port;
    private final Map<String, Token> tokens = new HashMap<>();
    private final Map<String, Txn> txns = new LinkedHashMap<>();
    private final SecureRandom random = new SecureRandom();

    private static final class Token {
        String serial, regpw, deviceid, instanceid, notifyenabled;
        long n; // activation number
        byte[] seed;
        boolean enrolled;
        int enrolls;
    }

    private static final class Txn {
        String id, serial, mode, summary, status, response;
        List<String[]> details = new ArrayList<>();
        long date = System.currentTimeMillis() / 1000;
        boolean answered;
        Boolean codeOk;
    }

    /** A refusal, answered as {"status": status, "message": message}. */
    @SuppressWarnings("serial")
    private static final class Fail extends RuntimeException {
        final String status;

        Fail(String status, String message) {
            super(message);
            this.status = status;
        }
    }

    private TokenServer(int port) {
        this.port = port;
    }

    /** Starts the stand-in once per JVM on 127.0.0.1:port; later calls return the running one. */
    public static synchronized TokenServer start(int port) throws Exception {
        if (running != null) {
            return running;
        }
        HttpsServer s;
        try {
            s = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (BindException e) {
            if (System.getProperty("standin.tokenserver." + port) == null) {
                throw e;
            }
            return running = new TokenServer(port); // started from another class loader
        }
        char[] pw = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("standin.keystore", "stubs/tokens.p12"))) {
            ks.load(in, pw);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ctx = SSLContext.getInstance("TLS"); // no provider named: Robolectric puts Conscrypt first
        ctx.init(kmf.getKeyManagers(), null, null);
        s.setHttpsConfigurator(new HttpsConfigurator(ctx) {
            @Override
            public void configure(HttpsParameters p) {
                SSLParameters sp = ctx.getDefaultSSLParameters();
                sp.setProtocols(new String[] {"TLSv1.2", "TLSv1.3"});
                p.setSSLParameters(sp);
            }
        });
        TokenServer ts = new TokenServer(port);
        s.createContext("/igst/txnpoll", x -> ts.handle(x, true));
        s.createContext("/igst/admin", x -> ts.handle(x, false));
        s.start();
        System.setProperty("standin.tokenserver." + port, "running");
        return running = ts;
    }

    public static void main(String[] args) throws Exception {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 443).port;
        System.out.println("token server stand-in listening on https://127.0.0.1:" + port + "/igst (txnpoll, admin)");
    }

    private synchronized void handle(HttpExchange x, boolean txnpoll) {
        Map<String, Object> r;
        try {
            Map<String, List<String>> f = new HashMap<>();
            for (String kv : new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] p = split(kv, '=');
                f.computeIfAbsent(URLDecoder.decode(p[0], StandardCharsets.UTF_8), k -> new ArrayList<>())
                        .add(URLDecoder.decode(p[1], StandardCharsets.UTF_8));
            }
            r = txnpoll ? txnpoll(f, String.valueOf(get(f, "cmd"))) : admin(f, String.valueOf(get(f, "cmd")));
        } catch (Fail e) {
            r = map("status", e.status, "message", e.getMessage());
        } catch (Exception e) {
            r = map("status", "ERROR", "message", String.valueOf(e));
        }
        r.putIfAbsent("status", "OK");
        if (txnpoll) {
            r.put("apiversion", "6");
        }
        try (OutputStream out = x.getResponseBody()) {
            byte[] body = json(r).getBytes(StandardCharsets.UTF_8);
            x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            x.sendResponseHeaders(200, body.length);
            out.write(body);
        } catch (Exception e) {
            System.err.println("token server stand-in: " + e);
        }
    }

    /** The commands the client sends. */
    private Map<String, Object> txnpoll(Map<String, List<String>> f, String cmd) throws Exception {
        if (cmd.matches("enrollbegin|enroll")) {
            Token t = tokens.get(norm(get(f, "serialnumber")));
            if (t == null || cmd.equals("enrollbegin") && !t.regpw.equals(get(f, "regpw"))) {
                throw new Fail("UNAUTHORIZED", "serial number or registration password not accepted");
            }
            if (cmd.equals("enrollbegin")) {
                return map("activationcode", TokenCrypto.activationCode(t.n));
            }
            if (get(f, "regcode") == null && t.seed == null) {
                throw new Fail("UNAUTHORIZED", "no registration code sent and none registered");
            }
            byte[] seed = get(f, "regcode") == null ? t.seed : seedFor(t, get(f, "regcode"), "UNAUTHORIZED");
            long now = System.currentTimeMillis() / 30000; // the client sends the OTP of now - 1
            int len = TokenCrypto.otpLength(t.n);
            if (Stream.of(now - 2, now - 1, now).noneMatch(c -> TokenCrypto.hotp(seed, c, len).equals(get(f, "otp")))) {
                throw new Fail("UNAUTHORIZED", "OTP not accepted");
            }
            t.seed = seed;
            t.deviceid = get(f, "deviceid");
            t.instanceid = get(f, "instanceid");
            t.notifyenabled = get(f, "notifyenabled");
            t.enrolled = true;
            t.enrolls++;
            return map();
        }
        if (!cmd.matches("pollqueue|fetchqueue|authenticate")) {
            throw new Fail("INVALID_COMMAND", "unknown command " + cmd);
        }
        // the identity is the instanceid (the client's identity id) that its enroll carried
        Token t = tokens.values().stream()
                .filter(k -> k.enrolled && String.valueOf(k.instanceid).equals(get(f, "instanceid"))).findFirst()
                .orElseThrow(() -> new Fail("UNAUTHORIZED", "no token enrolled with this instanceid"));
        if (cmd.equals("pollqueue")) {
            String ids = txns.values().stream()
                    .filter(q -> q.serial.equals(t.serial) && q.mode.equals("ONLINE") && !q.answered).map(q -> q.id)
                    .collect(Collectors.joining("|"));
            return map("txnids", ids);
        }
        if (cmd.equals("authenticate")) {
            Txn q = online(t, get(f, "txnid"));
            q.answered = true;
            q.status = get(f, "status");
            q.response = get(f, "response");
            q.codeOk = q.status != null && q.response != null && q.response.equals(code(t, q));
            return map();
        }
        String[] ids = String.valueOf(get(f, "txnids")).split("\\|");
        String[] auth = String.valueOf(get(f, "authtokens")).split("\\|");
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < ids.length && !ids[i].isEmpty(); i++) {
            Txn q = online(t, ids[i]);
            if (i >= auth.length || !auth[i].equals(TokenCrypto.authToken(t.seed, q.id))) {
                throw new Fail("UNAUTHORIZED", "wrong auth token for " + q.id);
            }
            list.add(map("txnid", q.id, "date", q.date, "transactionmode", "ONLINE", "transactioninfo", details(q),
                    "summary", q.summary));
        }
        return map("txns", list);
    }

    private Txn online(Token t, String id) {
        Txn q = txns.get(id);
        if (q == null || !q.serial.equals(t.serial) || !q.mode.equals("ONLINE")) {
            throw new Fail("INVALID_TRANSACTION", "no online transaction " + id + " for this token");
        }
        return q;
    }

    /** The bank's side. */
    private Map<String, Object> admin(Map<String, List<String>> f, String cmd) throws Exception {
        if (cmd.matches("status|confirm")) {
            Txn q = txns.get(get(f, "txnid"));
            if (q == null || cmd.equals("confirm") && !q.mode.equals("OFFLINE")) {
                throw new Fail("INVALID_TRANSACTION", "no such transaction " + get(f, "txnid"));
            }
            if (cmd.equals("confirm")) { // offline mode: the code covers txnid and details, not the status
                Token t = tokens.get(q.serial);
                q.answered = true;
                q.status = get(f, "status");
                q.response = required(f, "code");
                q.codeOk = q.response.equals(code(t, q));
            }
            return map("txnid", q.id, "mode", q.mode, "answered", q.answered,
                    "txnstatus", q.status, "response", q.response, "codeok", q.codeOk);
        }
        if (!cmd.matches("token|register|txn|offline|unlock|qr|info")) {
            throw new Fail("INVALID_COMMAND", "unknown admin command " + cmd);
        }
        Token t = cmd.equals("token") ? new Token() : tokens.get(norm(required(f, "serialnumber")));
        if (t == null) {
            throw new Fail("NOT_FOUND", "no token " + get(f, "serialnumber"));
        }
        if (cmd.matches("unlock|offline") && t.seed == null) {
            throw new Fail("NO_SEED", "token " + t.serial + " has no seed yet: enroll or register it first");
        }
        switch (cmd) {
            case "token":
                t.serial = norm(get(f, "serialnumber"));
                while (t.serial == null || get(f, "serialnumber") == null && tokens.containsKey(t.serial)) {
                    t.serial = TokenCrypto.withCheckDigit(100_000_000 + random.nextInt(900_000_000), 9);
                }
                try {
                    TokenCrypto.parseCode(t.serial, 10);
                } catch (IllegalArgumentException e) {
                    throw new Fail("BAD_REQUEST", e.getMessage());
                }
                t.regpw = get(f, "regpw") != null ? get(f, "regpw") : "" + (10_000_000 + random.nextInt(90_000_000));
                // 15 digits, flag bits clear: 6-digit OTP, no PIN
                t.n = (100_000_000_000_000L + Math.floorMod(random.nextLong(), 900_000_000_000_000L)) & ~7L;
                tokens.put(t.serial, t);
                return map("serialnumber", t.serial, "activationcode", TokenCrypto.activationCode(t.n), "regpw", t.regpw,
                        "activate", "softtoken://x?action=activate&regpwd=" + enc(t.regpw) + "&regurl=" + enc(REGURL)
                                + "&serialnum=" + enc(t.serial));
            case "register":
                t.seed = seedFor(t, required(f, "regcode"), "BAD_REQUEST");
                return map("serialnumber", t.serial);
            case "unlock":
                return map("response", TokenCrypto.unlockResponse(t.seed, required(f, "challenge")));
            case "qr":
                String ac = json(map("sn", t.serial, "ac", TokenCrypto.activationCode(t.n), "regurl", REGURL));
                return map("link", "softtoken://x?" + TokenCrypto.sealedLinkQuery(
                        TokenCrypto.utf8(required(f, "securitycode")), TokenCrypto.utf8(ac), "secactivate", null));
            case "info":
                return map("serialnumber", t.serial, "enrolled", t.enrolled, "enrolls", t.enrolls,
                        "deviceid", t.deviceid, "notifyenabled", t.notifyenabled, "seedknown", t.seed != null);
            default: // txn, offline
                Txn q = new Txn();
                q.id = get(f, "txnid");
                for (int i = txns.size() + 1; q.id == null; i++) {
                    q.id = txns.containsKey(String.format("TXN%05d", i)) ? null : String.format("TXN%05d", i);
                }
                if (!q.id.matches("([A-Za-z0-9+/]{4})+") || txns.containsKey(q.id)) {
                    throw new Fail("BAD_REQUEST", "txnid must be new, of Base64 characters, length 4k: " + q.id);
                }
                q.serial = t.serial;
                q.mode = cmd.equals("txn") ? "ONLINE" : "OFFLINE";
                q.summary = get(f, "summary") != null ? get(f, "summary") : "";
                f.getOrDefault("detail", List.of()).forEach(d -> q.details.add(split(d, ':')));
                txns.put(q.id, q);
                if (cmd.equals("txn")) {
                    return map("txnid", q.id);
                }
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                try (GZIPOutputStream z = new GZIPOutputStream(b)) {
                    z.write(TokenCrypto.utf8(json(map("t", q.id, "s", q.summary, "d", details(q)))));
                }
                return map("txnid", q.id, "link",
                        "softtoken://x?" + TokenCrypto.sealedLinkQuery(t.seed, b.toByteArray(), "trans", t.serial));
        }
    }

    private static String code(Token t, Txn q) throws Exception {
        return TokenCrypto.confirmationCode(t.seed, TokenCrypto.otpLength(t.n), q.id, q.status, q.mode, q.details);
    }

    private static byte[] seedFor(Token t, String regcode, String failStatus) {
        try {
            return TokenCrypto.seed(t.n, TokenCrypto.nonceOf(t.n, t.serial, regcode), t.serial);
        } catch (IllegalArgumentException e) {
            throw new Fail(failStatus, e.getMessage());
        }
    }

    private static List<?> details(Txn q) {
        return q.details.stream().map(d -> map("detail", d[0], "value", d[1])).collect(Collectors.toList());
    }

    /** {before, after} the first c, or {s, ""}. */
    private static String[] split(String s, char c) {
        int i = s.indexOf(c);
        return i < 0 ? new String[] {s, ""} : new String[] {s.substring(0, i), s.substring(i + 1)};
    }

    private static String get(Map<String, List<String>> f, String name) {
        return f.containsKey(name) ? f.get(name).get(0) : null;
    }

    private static String required(Map<String, List<String>> f, String name) {
        String v = get(f, name);
        if (v == null || v.isEmpty()) {
            throw new Fail("BAD_REQUEST", "missing " + name);
        }
        return v;
    }

    private static String norm(String serial) {
        return serial == null || serial.isBlank() ? null : serial.replace("-", "").trim();
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    private static String json(Object o) {
        if (o == null || o instanceof Boolean || o instanceof Number) {
            return String.valueOf(o);
        }
        if (o instanceof Map) {
            return ((Map<?, ?>) o).entrySet().stream().map(e -> json(e.getKey()) + ":" + json(e.getValue()))
                    .collect(Collectors.joining(",", "{", "}"));
        }
        if (o instanceof List) {
            return ((List<?>) o).stream().map(TokenServer::json).collect(Collectors.joining(",", "[", "]"));
        }
        StringBuilder sb = new StringBuilder("\"");
        for (char c : o.toString().toCharArray()) {
            sb.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : "" + c);
        }
        return sb.append('"').toString();
    }
}
