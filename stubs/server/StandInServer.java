// StandInServer: a stand-in for the SDK vendor's HTTPS servers, for local runs and tests.
// It is not the vendor's server; it answers every URL the SDK code calls from an in-memory state.
//
// Run:   java stubs/server/StandInServer.java <workdir> [port] [--closed] [--sdkdebug=0|1] [--notice=0|1|2|none]
//        (env STANDIN_IP=127.0.0.N binds another loopback address; STANDIN_CLOSED=1, STANDIN_SDKDEBUG=0|1, STANDIN_NOTICE=0|1|2|none do the same; port 443 by default)
//        GET /standin/closed?on=1|0 turns the close check's "closed" answer on or off while it runs (for tests).
// In <workdir> it makes (keytool) server.p12, truststore.p12 (password changeit) and hosts, then prints READY.
// Client JVM: -Djdk.net.hosts.file=<workdir>/hosts -Djavax.net.ssl.trustStore=<workdir>/truststore.p12
//             -Djavax.net.ssl.trustStorePassword=changeit
// Requests carry form params; "data" is RSA (public key) encrypted, decrypted here with app_private_key.pem
// (next to this file). Response "data" is encrypted with the private key in PKCS#1 blocks (<=117 bytes plain).
// SMS codes are printed on stdout ("SMS code for <phone>: <code>"). Pay is a page that always says unpaid.

import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.*;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.*;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.*;
import java.util.zip.*;
import javax.crypto.Cipher;
import javax.net.ssl.*;

public class StandInServer {
    static final String APP_KEY = "MIGfMA0GCSeSIIb4AZVSPFPDT5GULYFVvZOZhFYp5UZPZAiM5rmgqtjc8J1dB+ERy2aLT9KuQx6cRVD+wE+ijWzrEYxYaSBmVnrY1bhfvako/oIn+NpNfJY4F9PfvoIBf33lPWWi+BBqTn73MaoNmcqlQiw5oxk82MwtFYghoC4smozpzHRcEQOnRDJFMHR0b4Z0TCCFLXTP26LKlyOSAQXM";
    /** Hosts the code calls (grep https?:// in src/main/java); more are added by scanning the sources at start. */
    static final String[] KNOWN_HOSTS = {"api.sdk-host.example", "passport.example", "passport.sdk-host.example",
            "passport.sdk-vendor.example", "passport.sdk.example", "passport.sdkportal.example", "passport.vendor.example",
            "passport.yunfan.example", "pay.sdkportal.example", "www.noticeportal.example", "www.sampleco.example",
            "www.sdk-vendor.example", "www.sdk.example", "www.yunfan.example"};
    static final String FILES = "https://www.yunfan.example";   // avatars and message icons are served from here
    static final String MSG_PAGE = "https://passport.sdkportal.example/index.php/sdkv3/msg/index";

    static PrivateKey privateKey;
    static boolean closed, sdkDebug = true;
    static String noticeMode = "2";
    static final SecureRandom RND = new SecureRandom();
    static final PrintStream OUT = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);

    static class Msg { String type, text; boolean read; Msg(String t, String x) { type = t; text = x; } }
    static class Account {
        int id; String name, pwd, phone = "", realName, pid; boolean guest, bound, identity;
        Set<String> tokens = new LinkedHashSet<>(); List<Msg> msgs = new ArrayList<>();
    }
    static final Map<String, Account> byName = new HashMap<>(), byToken = new HashMap<>();
    static final Map<String, Set<Account>> byDevice = new HashMap<>();  // device uuid -> accounts used on it
    static final Map<String, String> smsCodes = new HashMap<>();        // phone -> code
    static final Map<String, Object[]> resetHashes = new HashMap<>();   // hash -> {phone, names}
    static final Map<String, Long> stays = new HashMap<>();             // member_stay id -> start ms
    static int nextId = 10001, nextReport = 1;

    public static void main(String[] args) throws Exception {
        List<String> pos = new ArrayList<>();
        String env;
        if ("1".equals(System.getenv("STANDIN_CLOSED"))) closed = true;
        if ((env = System.getenv("STANDIN_SDKDEBUG")) != null) sdkDebug = env.equals("1");
        if ((env = System.getenv("STANDIN_NOTICE")) != null) noticeMode = env;
        for (String a : args) {
            if (a.equals("--closed")) closed = true;
            else if (a.startsWith("--sdkdebug=")) sdkDebug = a.endsWith("=1");
            else if (a.startsWith("--notice=")) noticeMode = a.substring(9);
            else pos.add(a);
        }
        if (pos.isEmpty()) { System.err.println("usage: java StandInServer.java <workdir> [port] [--closed] [--sdkdebug=0|1] [--notice=0|1|2|none]"); System.exit(2); }
        Path work = Paths.get(pos.get(0)).toAbsolutePath();
        int port = pos.size() > 1 ? Integer.parseInt(pos.get(1)) : 443;
        Files.createDirectories(work);
        Path here = sourceDir();
        privateKey = loadPrivateKey(here.resolve("app_private_key.pem"));

        TreeSet<String> hosts = new TreeSet<>(Arrays.asList(KNOWN_HOSTS));
        hosts.addAll(scanHosts(here.getParent() == null ? null : here.getParent().getParent()));
        String ip = System.getenv().getOrDefault("STANDIN_IP", "127.0.0.1");
        String hostsLine = ip + " " + String.join(" ", hosts) + " localhost\n";
        Path ks = work.resolve("server.p12"), ts = work.resolve("truststore.p12"), hf = work.resolve("hosts");
        boolean same = Files.exists(hf) && Files.readString(hf).equals(hostsLine);
        if (!same || !Files.exists(ks) || !Files.exists(ts)) makeKeys(work, hosts);
        Files.writeString(hf, hostsLine);

        char[] pw = "changeit".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(ks)) { store.load(in, pw); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, pw);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(ip), port), 64);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", StandInServer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        OUT.println("stand-in on https://" + ip + ":" + port + " workdir " + work + " closed=" + closed
                + " sdkdebug=" + (sdkDebug ? 1 : 0) + " notice=" + noticeMode);
        OUT.println("hosts: " + String.join(" ", hosts));
        OUT.println("READY");
    }

    // ---------------------------------------------------------------- setup

    static Path sourceDir() {
        String cmd = System.getProperty("sun.java.command", "");
        for (String t : cmd.split(" ")) if (t.endsWith("StandInServer.java")) return Paths.get(t).toAbsolutePath().getParent();
        Path p = Paths.get("stubs", "server").toAbsolutePath();
        return Files.isDirectory(p) ? p : Paths.get("").toAbsolutePath();
    }

    static Set<String> scanHosts(Path repo) {
        Set<String> found = new TreeSet<>();
        if (repo == null || !Files.isDirectory(repo.resolve("src/main/java"))) return found;
        Pattern p = Pattern.compile("https?://([A-Za-z0-9.-]+)");
        try (var files = Files.walk(repo.resolve("src/main/java"))) {
            for (Path f : (Iterable<Path>) files.filter(x -> x.toString().endsWith(".java"))::iterator) {
                Matcher m = p.matcher(Files.readString(f));
                while (m.find()) if (m.group(1).contains(".")) found.add(m.group(1).toLowerCase());
            }
        } catch (IOException e) { OUT.println("host scan failed: " + e); }
        return found;
    }

    static void makeKeys(Path work, Set<String> hosts) throws Exception {
        for (String f : new String[]{"server.p12", "server.crt", "truststore.p12"}) Files.deleteIfExists(work.resolve(f));
        StringBuilder san = new StringBuilder("SAN=");
        for (String h : hosts) san.append("dns:").append(h).append(',');
        san.append("dns:localhost,ip:127.0.0.1");
        String kt = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        String ks = work.resolve("server.p12").toString(), crt = work.resolve("server.crt").toString();
        keytool(kt, "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=SDK vendor stand-in", "-ext", san.toString(), "-keystore", ks, "-storetype", "PKCS12",
                "-storepass", "changeit", "-keypass", "changeit");
        keytool(kt, "-exportcert", "-rfc", "-alias", "standin", "-keystore", ks, "-storepass", "changeit", "-file", crt);
        keytool(kt, "-importcert", "-noprompt", "-alias", "standin", "-file", crt, "-keystore",
                work.resolve("truststore.p12").toString(), "-storetype", "PKCS12", "-storepass", "changeit");
        OUT.println("made key pair, trust store and hosts in " + work);
    }

    static void keytool(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IllegalStateException("keytool failed: " + out);
    }

    static PrivateKey loadPrivateKey(Path pem) throws Exception {
        String b64 = Files.readString(pem).replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        PrivateKey k = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(b64)));
        var pub = (java.security.interfaces.RSAPublicKey) KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(APP_KEY)));
        if (!((RSAPrivateCrtKey) k).getModulus().equals(pub.getModulus()))
            OUT.println("WARNING: " + pem + " is not the private half of Kint_appKey");
        return k;
    }

    // ---------------------------------------------------------------- crypto, json, form

    static String decrypt(String b64) throws Exception {
        byte[] in = Base64.getMimeDecoder().decode(b64.replace(' ', '+'));   // "+" sent unencoded arrives as " "
        Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < in.length; i += 128) {
            c.init(Cipher.DECRYPT_MODE, privateKey);
            out.write(c.doFinal(in, i, Math.min(128, in.length - i)));
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    static String encrypt(String plain) {
        try {
            byte[] in = plain.getBytes(StandardCharsets.UTF_8);
            Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int i = 0; i < in.length; i += 117) {
                c.init(Cipher.ENCRYPT_MODE, privateKey);
                out.write(c.doFinal(in, i, Math.min(117, in.length - i)));
            }
            return Base64.getEncoder().encodeToString(out.toByteArray());
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    static String json(Object o) {
        if (o == null) return "null";
        if (o instanceof Number || o instanceof Boolean) return o.toString();
        if (o instanceof Map<?, ?> m) {
            StringJoiner j = new StringJoiner(",", "{", "}");
            m.forEach((k, v) -> j.add(json(String.valueOf(k)) + ":" + json(v)));
            return j.toString();
        }
        if (o instanceof Collection<?> c) {
            StringJoiner j = new StringJoiner(",", "[", "]");
            c.forEach(v -> j.add(json(v)));
            return j.toString();
        }
        StringBuilder b = new StringBuilder("\"");
        for (char ch : o.toString().toCharArray()) {
            switch (ch) {
                case '"' -> b.append("\\\""); case '\\' -> b.append("\\\\"); case '\n' -> b.append("\\n");
                case '\r' -> b.append("\\r"); case '\t' -> b.append("\\t");
                default -> { if (ch < 0x20) b.append(String.format("\\u%04x", (int) ch)); else b.append(ch); }
            }
        }
        return b.append('"').toString();
    }

    /** Lenient JSON reader (the SDK builds some JSON by hand, e.g. a trailing comma in achievement data). */
    static final class Json {
        final String s; int i;
        Json(String s) { this.s = s; }
        static Object parse(String s) { Json j = new Json(s.trim()); Object v = j.value(); j.ws(); if (j.i != j.s.length()) throw new IllegalArgumentException("trailing text"); return v; }
        void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }
        Object value() {
            ws();
            char c = s.charAt(i);
            if (c == '{') {
                i++; Map<String, Object> m = new LinkedHashMap<>();
                while (true) {
                    ws(); if (s.charAt(i) == '}') { i++; return m; }
                    String k = str(); ws();
                    if (s.charAt(i++) != ':') throw new IllegalArgumentException("':' expected at " + i);
                    m.put(k, value()); ws();
                    if (s.charAt(i) == ',') i++; else if (s.charAt(i) != '}') throw new IllegalArgumentException("',' expected at " + i);
                }
            }
            if (c == '[') {
                i++; List<Object> l = new ArrayList<>();
                while (true) {
                    ws(); if (s.charAt(i) == ']') { i++; return l; }
                    l.add(value()); ws();
                    if (s.charAt(i) == ',') i++; else if (s.charAt(i) != ']') throw new IllegalArgumentException("',' expected at " + i);
                }
            }
            if (c == '"') return str();
            // Any other bare token is read as a Long, else as a Double. So NaN and Infinity are
            // accepted, and a number past the long range becomes a Double; strict JSON rejects NaN
            // and Infinity.
            int st = i;
            while (i < s.length() && ",}] \t\r\n".indexOf(s.charAt(i)) < 0) i++;
            String t = s.substring(st, i);
            if (t.equals("null")) return null;
            if (t.equals("true") || t.equals("false")) return Boolean.valueOf(t);
            try { return Long.valueOf(t); } catch (NumberFormatException e) { return Double.valueOf(t); }
        }
        String str() {
            if (s.charAt(i) != '"') throw new IllegalArgumentException("string expected at " + i);
            i++; StringBuilder b = new StringBuilder();
            while (true) {
                char c = s.charAt(i++);
                if (c == '"') return b.toString();
                if (c != '\\') { b.append(c); continue; }
                char e = s.charAt(i++);
                switch (e) {
                    case 'n' -> b.append('\n'); case 'r' -> b.append('\r'); case 't' -> b.append('\t');
                    case 'b' -> b.append('\b'); case 'f' -> b.append('\f');
                    case 'u' -> { b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; }
                    default -> b.append(e);
                }
            }
        }
    }

    static Map<String, String> form(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        for (String kv : raw.split("&")) {
            int eq = kv.indexOf('=');
            String k = eq < 0 ? kv : kv.substring(0, eq), v = eq < 0 ? "" : kv.substring(eq + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    static String str(Map<String, Object> d, String k) { Object v = d.get(k); return v == null ? "" : String.valueOf(v); }

    // ---------------------------------------------------------------- http

    static class Reply {
        int status = 200; String type = "application/json; charset=utf-8", location, note; byte[] body;
        static Reply json(Map<String, Object> m) {
            Reply r = new Reply(); Object plain = m.remove("plain");
            r.note = "result=" + m.get("result") + " msg=" + m.get("msg") + (plain != null ? " data=" + plain : "");
            r.body = StandInServer.json(m).getBytes(StandardCharsets.UTF_8);
            return r;
        }
        static Reply html(String title, String body) {
            Reply r = new Reply(); r.type = "text/html; charset=utf-8"; r.note = "page: " + title;
            r.body = ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body><h3>"
                    + esc(title) + "</h3>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8);
            return r;
        }
    }

    static Map<String, Object> ok(String msg, Object data) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("result", 0); m.put("msg", msg);
        if (data != null) { String p = json(data); m.put("data", encrypt(p)); m.put("plain", p); }
        return m;
    }

    static Map<String, Object> res(int code, String msg) {
        Map<String, Object> m = new LinkedHashMap<>(); m.put("result", code); m.put("msg", msg); return m;
    }

    static void handle(HttpExchange ex) {
        String method = ex.getRequestMethod(), host = String.valueOf(ex.getRequestHeaders().getFirst("Host"));
        String path = ex.getRequestURI().getPath();
        Map<String, String> params = new LinkedHashMap<>();
        Object data = null; Reply r;
        try {
            params.putAll(form(ex.getRequestURI().getRawQuery()));
            params.putAll(form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            String raw = params.get("data");
            if (raw != null && !raw.isEmpty()) {
                String plain;
                try { plain = decrypt(raw); } catch (Exception e) { plain = raw; }   // sdkdebug sends plain JSON
                try { data = Json.parse(plain); } catch (RuntimeException e) { data = plain; }
            }
            synchronized (StandInServer.class) { r = route(path.replaceAll("/+$", ""), params, data); }
        } catch (Exception e) {
            e.printStackTrace(OUT);
            r = Reply.json(res(-1, "stand-in error: " + e));
            r.status = 500;
        }
        Map<String, String> shown = new LinkedHashMap<>(params);
        if (data != null) shown.put("data", data instanceof String ? (String) data : json(data));
        OUT.println(new SimpleDateFormat("HH:mm:ss").format(new Date()) + " " + method + " " + host + path + " "
                + shown + " -> " + r.status + " " + r.note);
        try {
            if (r.location != null) ex.getResponseHeaders().set("Location", r.location);
            if (r.body == null) r.body = new byte[0];
            ex.getResponseHeaders().set("Content-Type", r.type);
            ex.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
            if (r.body.length > 0) ex.getResponseBody().write(r.body);
        } catch (IOException e) {
            OUT.println("write failed: " + e);
        } finally { ex.close(); }
    }

    @SuppressWarnings("unchecked")
    static Reply route(String path, Map<String, String> p, Object data) throws Exception {
        Map<String, Object> d = data instanceof Map ? (Map<String, Object>) data : new LinkedHashMap<>();
        if (path.endsWith(".png")) {
            Reply r = new Reply(); r.type = "image/png"; r.body = png(path); r.note = "png " + r.body.length + " bytes"; return r;
        }
        switch (path) {
            case "/sdkv2/member/login": return Reply.json(login(d));
            case "/sdkv2/member/token": return Reply.json(tokenLogin(d));
            case "/sdkv2/member/vlogin": return Reply.json(phoneLogin(d));
            case "/sdkv2/member/randreg": return Reply.json(oneKey(d));
            case "/sdkv2/member/reg": return Reply.json(register(d));
            case "/sdkv2/member/code": return Reply.json(smsCode(d));
            case "/sdkv2/member/back_username": return Reply.json(history(d));
            case "/sdkv2/forgetypwd/check_forgetypwd": return Reply.json(checkForget(d));
            case "/sdkv2/forgetypwd/forgetypwd2": return Reply.json(resetPassword(d));
            case "/sdkv2/member/upgrade": return Reply.json(upgrade(d));
            case "/sdkv2/member/identity": return Reply.json(identity(d));
            case "/sdkv2/member/achievement": return Reply.json(achievement(d));
            case "/index.php/sdkv3/msg_api/user_msg": return Reply.json(userMsg(d));
            case "/index.php/sdkv3/msg_api/resources": {
                Map<String, Object> m = res(0, "ok");
                m.put("data", List.of(Map.of("key", "1", "url", FILES + "/msgicon/1.png"), Map.of("key", "2", "url", FILES + "/msgicon/2.png")));
                return Reply.json(m);
            }
            case "/sdk/notice": return Reply.json(notice(d));
            case "/sdk/notice/close": {
                Map<String, Object> m = new LinkedHashMap<>();
                if (closed) {
                    m.put("result", "-6"); m.put("msg", "服务器维护中");
                    m.put("data", Map.of("html", "<p>服务器维护中，请稍后再来。(game " + esc(p.getOrDefault("game_id", "")) + ")</p>" + NOTICE_CLOSE));
                } else { m.put("result", "0"); m.put("msg", "服务器正常"); }
                return Reply.json(m);
            }
            case "/standin/closed":   // a test's switch for the close check (the run's --closed)
                closed = "1".equals(p.get("on"));
                return Reply.json(res(0, "closed=" + closed));
            case "/sdk/sdkdebug/index": return Reply.json(res(0, "debug event " + p.get("iname") + " (type " + p.get("itype") + ") recorded"));
            case "/sdkv2/member_stay/boot": {
                String id = String.valueOf(nextReport++);
                stays.put(id, System.currentTimeMillis());
                return Reply.json(ok("ok", Map.of("id", id, "sdkdebug", sdkDebug ? "1" : "0")));
            }
            case "/sdkv2/member_stay/quit": {
                Long start = stays.remove(str(d, "id"));
                if (start == null) return Reply.json(res(1, "未知的启动记录id: " + str(d, "id")));
                return Reply.json(ok("ok", Map.of("id", str(d, "id"), "stay", (System.currentTimeMillis() - start) / 1000)));
            }
            case "/sdkv2/member_login_success/boot":
            case "/sdkv2/member_login_success/quit": {
                Account a = byToken.get(str(d, "token"));
                if (a == null) return Reply.json(res(1003, "token无效"));
                Map<String, Object> out = new LinkedHashMap<>();
                out.put("id", nextReport++); out.put("username", a.name);
                if (path.endsWith("quit")) out.put("az_time", str(d, "az_time"));
                return Reply.json(ok("ok", out));
            }
            case "/sdkv2/record/index": {
                Object ops = d.get("data");
                if (!(ops instanceof List)) return Reply.json(res(1, "没有操作记录"));
                return Reply.json(res(0, ((List<?>) ops).size() + " 条操作记录已保存"));
            }
            case "/sdkv2/member/jump": return jump(d);
            case "/sdkv2/pay":
                return Reply.html("订单未支付", "<p>游戏 " + esc(p.getOrDefault("gid", "")) + "，用户 " + esc(p.getOrDefault("openuid", ""))
                        + "，订单 " + esc(p.getOrDefault("game_trade_no", "")) + "：未支付 (unpaid)。</p><p>本地替身服务器不收款。</p>"
                        + "<button onclick=\"window.CallSDK&&CallSDK.clickOnFailure()\">关闭</button>");
            case "/index.php/sdkv3/user/index": {
                Account a = byName.get(p.getOrDefault("uid", ""));
                return Reply.html("用户中心", a == null ? "<p>未登录</p>" : "<p>账号 " + esc(a.name) + (a.guest ? "（游客）" : "")
                        + "，手机 " + esc(a.phone.isEmpty() ? "未绑定" : a.phone) + "，实名 " + (a.identity ? "已认证" : "未认证") + "</p>"
                        + "<button onclick=\"CallSDK.switchAccount()\">切换账号</button> <button onclick=\"CallSDK.logout()\">注销</button>"
                        + " <button onclick=\"CallSDK.clickOnClose()\">关闭</button>");
            }
            case "/index.php/sdkv3/msg/index": {
                Account a = byName.get(p.getOrDefault("uid", ""));
                StringBuilder b = new StringBuilder();
                if (a != null) for (Msg m : a.msgs) b.append("<p>").append(esc(m.text)).append("</p>");
                return Reply.html("消息", b.length() == 0 ? "<p>没有消息</p>" : b.toString());
            }
            case "/agreement/sdk/index.html":
                return Reply.html("用户服务协议", "<p>这是本地替身服务器提供的用户服务协议页面。</p>");
            default: {
                Reply r = Reply.json(res(404, "stand-in: unknown path " + path)); r.status = 404; return r;
            }
        }
    }

    // ---------------------------------------------------------------- accounts

    static final Pattern MD5 = Pattern.compile("[0-9a-f]{32}"), PHONE = Pattern.compile("1\\d{10}"),
            NAME = Pattern.compile("[A-Za-z0-9_]{6,20}");

    static Account create(String name, String pwd, boolean guest) {
        Account a = new Account();
        a.id = nextId++; a.name = name; a.pwd = pwd; a.guest = guest; a.bound = !guest;
        a.msgs.add(new Msg("1", "欢迎来到游戏，" + name + "！"));
        if (guest) a.msgs.add(new Msg("2", "您正在使用游客账号，建议绑定账号以免丢失。"));
        byName.put(name, a);
        return a;
    }

    static Account byPhone(String phone) {
        Account a = byName.get(phone);
        if (a != null) return a;
        for (Account x : byName.values()) if (phone.equals(x.phone)) return x;
        return null;
    }

    static List<Account> allWithPhone(String phone) {
        List<Account> l = new ArrayList<>();
        for (Account x : byName.values()) if (phone.equals(x.phone) || phone.equals(x.name)) l.add(x);
        l.sort(Comparator.comparingInt(x -> x.id));
        return l;
    }

    static String rand(String chars, int n) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) b.append(chars.charAt(RND.nextInt(chars.length())));
        return b.toString();
    }

    static String pic(Account a) { return FILES + "/avatar/" + a.id + ".png"; }

    /** Login answer: data holds token, username, is_identity (int) as LoginRequester reads them. */
    static Map<String, Object> loggedIn(Account a, String token, Map<String, Object> d, String msg, String plainPwd) {
        if (token == null) { token = rand("0123456789abcdef", 32); a.tokens.add(token); byToken.put(token, a); }
        if (!str(d, "uuid").isEmpty()) byDevice.computeIfAbsent(str(d, "uuid"), k -> new LinkedHashSet<>()).add(a);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("uid", a.id); out.put("username", a.name); out.put("token", token);
        out.put("is_identity", a.identity ? 1 : 0); out.put("is_binding", a.bound ? 1 : 0);
        out.put("rand", plainPwd != null ? 1 : 0);
        if (plainPwd != null) out.put("pwd", plainPwd);
        return ok(msg, out);
    }

    static boolean codeOk(String phone, String code) {
        if (code.isEmpty() || !code.equals(smsCodes.get(phone))) return false;
        smsCodes.remove(phone);
        return true;
    }

    static Map<String, Object> login(Map<String, Object> d) {
        String name = str(d, "username"), pwd = str(d, "pwd");
        Account a = byName.get(name);
        if (a == null && PHONE.matcher(name).matches()) a = byPhone(name);
        if (a == null) return res(1002, "账号不存在");
        if (!MD5.matcher(pwd).matches()) return res(1001, "密码格式错误（应为小写MD5）");
        if (a.pwd == null || !a.pwd.equals(pwd)) return res(1001, "密码错误");
        return loggedIn(a, null, d, "登录成功", null);
    }

    static Map<String, Object> tokenLogin(Map<String, Object> d) {
        String token = str(d, "token"), name = str(d, "username");
        Account a = byToken.get(token);
        if (a == null) return res(1003, "登录已失效，请重新登录");
        if (!name.isEmpty() && !name.equals(a.name) && !name.equals(a.phone)) return res(1003, "token与账号不符，请重新登录");
        return loggedIn(a, token, d, "登录成功", null);
    }

    static Map<String, Object> phoneLogin(Map<String, Object> d) {
        String phone = str(d, "username");
        if (!PHONE.matcher(phone).matches()) return res(1004, "手机号格式错误");
        if (!codeOk(phone, str(d, "vcode"))) return res(1005, "验证码错误");
        Account a = byPhone(phone);
        if (a == null) { a = create(phone, null, false); a.phone = phone; }   // first phone login registers the phone
        return loggedIn(a, null, d, "登录成功", null);
    }

    static Map<String, Object> oneKey(Map<String, Object> d) {
        String name;
        do name = "yk" + rand("0123456789", 7); while (byName.containsKey(name));
        String pwd = rand("abcdefghjkmnpqrstuvwxyz23456789", 8);
        Account a = create(name, md5(pwd), true);
        return loggedIn(a, null, d, "注册成功", pwd);
    }

    static Map<String, Object> register(Map<String, Object> d) {
        String name = str(d, "username"), code = str(d, "vcode");
        String pwd = !str(d, "pwd").isEmpty() ? str(d, "pwd") : str(d, "npwd");
        if (!MD5.matcher(pwd).matches()) return res(1001, "密码格式错误（应为小写MD5）");
        if (!code.isEmpty()) {
            if (!PHONE.matcher(name).matches()) return res(1004, "手机号格式错误");
            if (byPhone(name) != null) return res(1006, "该手机号已注册");
            if (!codeOk(name, code)) return res(1005, "验证码错误");
            Account a = create(name, pwd, false); a.phone = name;
            return loggedIn(a, null, d, "注册成功", null);
        }
        if (PHONE.matcher(name).matches()) return res(1007, "不能用手机号注册，请用手机注册");
        if (!NAME.matcher(name).matches()) return res(1007, "账号为6-20位字母或数字");
        if (byName.containsKey(name)) return res(1006, "账号已存在");
        return loggedIn(create(name, pwd, false), null, d, "注册成功", null);
    }

    static Map<String, Object> smsCode(Map<String, Object> d) {
        String phone = str(d, "username"), type = str(d, "temp");
        if (!PHONE.matcher(phone).matches()) return res(1004, "手机号格式错误");
        if (type.equals("RegCode") && byPhone(phone) != null) return res(1006, "该手机号已注册");
        if (type.equals("BindMobileCode") && byPhone(phone) != null) return res(1006, "该手机号已绑定其他账号");
        if (type.equals("ForgetCode") && allWithPhone(phone).isEmpty()) return res(1002, "该手机号没有绑定账号");
        String code = rand("0123456789", 6);
        smsCodes.put(phone, code);
        OUT.println("SMS code for " + phone + ": " + code);
        return res(0, "验证码已发送");
    }

    static Map<String, Object> history(Map<String, Object> d) {
        Set<Account> s = byDevice.getOrDefault(str(d, "uuid"), Set.of());
        if (s.isEmpty()) return res(1002, "该设备没有登录过的账号");
        List<Object> l = new ArrayList<>();
        for (Account a : s) l.add(Map.of("username", a.name, "pic", pic(a)));
        return ok("ok", l);
    }

    static Map<String, Object> checkForget(Map<String, Object> d) {
        String phone = str(d, "username");
        if (!PHONE.matcher(phone).matches()) return res(1004, "手机号格式错误");
        List<Account> l = allWithPhone(phone);
        if (l.isEmpty()) return res(1002, "该手机号没有绑定账号");
        if (!codeOk(phone, str(d, "vcode"))) return res(1005, "验证码错误");
        String hash = rand("0123456789abcdef", 32);
        List<Object> accounts = new ArrayList<>();
        Set<String> names = new HashSet<>();
        for (Account a : l) { accounts.add(Map.of("username", a.name, "pic", pic(a))); names.add(a.name); }
        resetHashes.put(hash, new Object[]{phone, names});
        Map<String, Object> out = new LinkedHashMap<>(); out.put("hash", hash); out.put("data", accounts);
        return ok("ok", out);
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> resetPassword(Map<String, Object> d) {
        Object[] h = resetHashes.get(str(d, "hash"));
        String name = str(d, "username"), pwd = str(d, "npwd");
        if (h == null) return res(1008, "验证已失效，请重新验证手机");
        if (!((Set<String>) h[1]).contains(name) || byName.get(name) == null) return res(1002, "账号不属于该手机号");
        if (!MD5.matcher(pwd).matches()) return res(1001, "密码格式错误（应为小写MD5）");
        byName.get(name).pwd = pwd;
        resetHashes.remove(str(d, "hash"));
        return res(0, "密码修改成功");
    }

    static Map<String, Object> upgrade(Map<String, Object> d) {
        Account a = byToken.get(str(d, "token"));
        String name = str(d, "username"), pwd = str(d, "pwd"), code = str(d, "vcode");
        if (a == null) return res(1003, "登录已失效，请重新登录");
        if (a.bound) return res(1009, "该账号已绑定");
        if (!MD5.matcher(pwd).matches()) return res(1001, "密码格式错误（应为小写MD5）");
        if (!code.isEmpty()) {
            if (!PHONE.matcher(name).matches()) return res(1004, "手机号格式错误");
            if (byPhone(name) != null) return res(1006, "该手机号已绑定其他账号");
            if (!codeOk(name, code)) return res(1005, "验证码错误");
            a.phone = name;
        } else {
            if (PHONE.matcher(name).matches()) return res(1007, "请用手机绑定手机号");
            if (!NAME.matcher(name).matches()) return res(1007, "账号为6-20位字母或数字");
            if (byName.containsKey(name) && byName.get(name) != a) return res(1006, "账号已存在");
        }
        byName.remove(a.name);
        a.name = name; a.pwd = pwd; a.guest = false; a.bound = true;
        byName.put(name, a);
        return res(0, "绑定成功");
    }

    static Map<String, Object> identity(Map<String, Object> d) {
        Account a = byToken.get(str(d, "token"));
        if (a == null) return res(1003, "登录已失效，请重新登录");
        if (str(d, "real_name").trim().isEmpty()) return res(1010, "请输入真实姓名");
        if (!str(d, "pid").matches("\\d{17}[\\dXx]")) return res(1010, "身份证号码格式错误");
        a.identity = true; a.realName = str(d, "real_name"); a.pid = str(d, "pid");
        return res(0, "实名认证成功");
    }

    static Map<String, Object> achievement(Map<String, Object> d) {
        Account a = byName.get(str(d, "userName"));
        if (a == null) a = byName.get(str(d, "uid"));
        if (a == null) return res(1002, "账号不存在: " + str(d, "userName"));
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("is_binding", a.bound ? 1 : 0); out.put("roleID", str(d, "roleID")); out.put("dataType", str(d, "dataType"));
        return ok("ok", out);
    }

    static Map<String, Object> userMsg(Map<String, Object> d) {
        Account a = byToken.get(str(d, "token"));
        if (a == null) return res(1003, "登录已失效");
        int unread = 0; Msg last = null;
        for (Msg m : a.msgs) if (!m.read) { unread++; last = m; }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("num", unread); out.put("msec", 60000);
        if (last != null) {
            Map<String, Object> t = new LinkedHashMap<>();
            t.put("type", last.type); t.put("message", last.text);
            t.put("img_url", FILES + "/msgicon/" + last.type + ".png"); t.put("url", MSG_PAGE);
            out.put("text_msg", t);
        }
        return ok("ok", out);
    }

    /** The notice page's close button: NoticePopup gives the page the bridge FromSDK.hideWindow(). */
    static final String NOTICE_CLOSE = "<button onclick=\"FromSDK.hideWindow()\">关闭</button>";

    static Map<String, Object> notice(Map<String, Object> d) {
        Map<String, Object> m = new LinkedHashMap<>();
        if (noticeMode.equals("none")) { m.put("result", 3); m.put("msg", "没有公告"); return m; }
        m.put("result", Integer.parseInt(noticeMode)); m.put("msg", "ok");
        m.put("data", Map.of("html", "<p>登录公告：游戏 " + esc(str(d, "gameid")) + " 欢迎您！</p>" + NOTICE_CLOSE,
                "endhtml", "<p>退出公告：确定要离开游戏 " + esc(str(d, "gameid")) + " 吗？</p>" + NOTICE_CLOSE));
        return m;
    }

    @SuppressWarnings("unchecked")
    static Reply jump(Map<String, Object> d) {
        Account a = byToken.get(str(d, "token"));
        String url = str(d, "jump_url");
        if (url.isEmpty()) return Reply.html("参数错误", "<p>缺少跳转地址</p>");
        if (a == null) return Reply.html("登录已失效", "<p>请重新登录后再打开此页面</p>");
        if (url.startsWith(MSG_PAGE)) for (Msg m : a.msgs) m.read = true;
        Reply r = new Reply(); r.status = 302; r.location = url; r.note = "redirect " + url; r.type = "text/plain";
        return r;
    }

    // ---------------------------------------------------------------- misc

    static String md5(String s) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) b.append(String.format("%02x", x));
            return b.toString();
        } catch (NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** A 48x48 PNG: a disc on a background, colours taken from the path's hash. */
    static byte[] png(String path) throws IOException {
        int w = 48, h = path.hashCode(), bg = 0xE0E0E0, fg = (h & 0x7F7F7F) | 0x404040;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < w; y++) {
            raw.write(0);
            for (int x = 0; x < w; x++) {
                int dx = x - w / 2, dy = y - w / 2, c = dx * dx + dy * dy < 18 * 18 ? fg : bg;
                raw.write(c >> 16); raw.write(c >> 8 & 255); raw.write(c & 255);
            }
        }
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        try (DeflaterOutputStream dz = new DeflaterOutputStream(z)) { dz.write(raw.toByteArray()); }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        chunk(out, "IHDR", new byte[]{0, 0, 0, (byte) w, 0, 0, 0, (byte) w, 8, 2, 0, 0, 0});
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream o = new DataOutputStream(out);
        o.writeInt(data.length);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        o.write(t); o.write(data);
        CRC32 crc = new CRC32(); crc.update(t); crc.update(data);
        o.writeInt((int) crc.getValue());
    }
}
