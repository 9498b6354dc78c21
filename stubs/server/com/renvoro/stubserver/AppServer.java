/*
 * Stand-in for the app's own PHP server (https://www.app-server.example/app/timer/php-api/*.php), which
 * can't be had here. Plain JDK HttpsServer on port 443 (-Dstubserver.port) of the loopback address the JVM's hosts
 * file gives www.app-server.example (127.0.0.1 unless another is mapped), key from
 * -Dstubserver.keystore (made by keys.sh), settings from -Dstubserver.config (server.properties), log
 * files under -Dstubserver.data. It keeps what clients send in memory while it runs: feedback, devices
 * and their user data, email codes (no mail is sent: each code is printed and appended to
 * DATA/email_codes.log), emails bound to devices, device binds, sponsor records, uploaded screenshots.
 * Licence endpoints always refuse, nothing ever reads as paid, check_version keeps the paywall on and
 * WeChat payment answers that it is unavailable.
 */
package com.renvoro.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public final class AppServer {
    static final String BASE = "/app/timer/php-api/";
    static final Pattern JSON_PAIR = Pattern.compile(
            "\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^,}\\s]+))");
    static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[A-Za-z]{2,}$");
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final String REFUSED = "激活服务不可用，请求已被拒绝";
    private static HttpsServer server;
    private static final Properties conf = new Properties();
    private static Path dataDir;
    private static final SecureRandom random = new SecureRandom();
    private static final Map<String, Map<String, String>> devices = new HashMap<>();
    private static final Map<String, String[]> codes = new HashMap<>(); // purpose|device|email -> {code, expiry ms}
    private static final Map<String, String> lastCode = new HashMap<>();  // email -> last code sent
    private static final Set<String> verified = new HashSet<>();          // device|email whose code was checked
    private static final Map<String, String[]> binds = new LinkedHashMap<>(); // device -> {reply device, time}
    private static final List<Map<String, String>> feedback = new ArrayList<>();
    private static final List<Map<String, Object>> sponsors = new ArrayList<>();
    private static final Map<String, byte[]> pics = new HashMap<>();

    public static synchronized void ensureStarted() {
        if (server != null) return;
        int port = Integer.getInteger("stubserver.port", 443);
        try {
            HttpsServer s;
            InetAddress at = null;
            try { at = InetAddress.getByName("www.app-server.example"); } catch (java.net.UnknownHostException e) { /* no hosts file */ }
            if (at == null || !at.isLoopbackAddress()) at = InetAddress.getLoopbackAddress();
            try {
                s = HttpsServer.create(new InetSocketAddress(at, port), 0);
            } catch (BindException e) {
                log("port " + port + " not free (" + e.getMessage() + "); using the instance already running there");
                return;
            }
            char[] pw = "changeit".toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(Path.of(
                    System.getProperty("stubserver.keystore", "target/stub-server/server.p12")))) {
                ks.load(in, pw);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pw);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            s.setHttpsConfigurator(new HttpsConfigurator(ssl));
            Path cfg = Path.of(System.getProperty("stubserver.config", "stubs/server/server.properties"));
            if (Files.exists(cfg)) try (Reader r = Files.newBufferedReader(cfg, UTF_8)) { conf.load(r); }
            dataDir = Path.of(System.getProperty("stubserver.data", "target/stub-server/data"));
            s.createContext("/", AppServer::serve);
            s.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stub-server");
                t.setDaemon(true);
                return t;
            }));
            Thread starter = new Thread(s::start); // a daemon starter makes the dispatcher a daemon: it never holds a JVM open
            starter.setDaemon(true);
            starter.start();
            starter.join();
            server = s;
            log("serving https://www.app-server.example" + BASE + " on " + at.getHostAddress() + ":" + port);
        } catch (Exception e) {
            throw new IllegalStateException("stub server could not start", e);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        ensureStarted();
        if (server == null) System.exit(1);
        Thread.currentThread().join();
    }

    /** The last verification code "mailed" to an email (also printed and written to DATA/email_codes.log). */
    public static synchronized String emailCode(String email) {
        return lastCode.get(email.trim().toLowerCase(Locale.ROOT));
    }

    /** Feedback received so far (also written to DATA/feedback.log). */
    public static synchronized List<Map<String, String>> feedback() {
        return new ArrayList<>(feedback);
    }

    private static void serve(HttpExchange ex) throws IOException {
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            synchronized (AppServer.class) {
                route(ex, body);
            }
        } catch (Exception e) {
            log("error: " + e);
            reply(ex, 500, obj("success", false, "message", "服务器内部错误"));
        } finally {
            ex.close();
        }
    }

    private static void route(HttpExchange ex, byte[] body) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.startsWith(BASE + "upload/pic/")) {
            byte[] img = pics.get(path.substring(path.lastIndexOf('/') + 1));
            if (img == null) { reply(ex, 404, obj("success", false, "message", "文件不存在")); return; }
            String ext = path.substring(path.lastIndexOf('.') + 1);
            ex.getResponseHeaders().set("Content-Type", "image/" + (ext.equals("jpg") ? "jpeg" : ext));
            boolean head = ex.getRequestMethod().equals("HEAD");
            ex.sendResponseHeaders(200, head ? -1 : img.length);
            if (!head) ex.getResponseBody().write(img);
            return;
        }
        Map<String, String> p = new HashMap<>();
        form(p, ex.getRequestURI().getRawQuery());
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        String text = new String(body, UTF_8).trim();
        if (type.startsWith("multipart/")) multipart(p, type, body);
        else if (text.startsWith("{")) jsonFields(p, text);
        else form(p, text);
        String name = path.startsWith(BASE) && path.endsWith(".php")
                ? path.substring(BASE.length(), path.length() - 4) : "";
        String now = LocalDateTime.now().format(TIME);
        String dev = p.getOrDefault(p.containsKey("deviceId") ? "deviceId" : "device_id", "").trim();
        String email = p.getOrDefault("email", "").trim().toLowerCase(Locale.ROOT);
        Map<String, String> d = devices.get(dev);
        switch (name) {
            case "register_device", "register_device_get", "login_get", "update_user_data" -> {
                if (dev.isEmpty()) { reply(ex, 400, obj("success", false, "code", 400, "message", "设备ID不能为空")); return; }
                d = device(dev, now);
                for (var e : p.entrySet()) if (!List.of("isPaid", "activeStatus", "email").contains(e.getKey()))
                    d.put(e.getKey().equals("auto_timer_count") ? "autoTimerCount" : e.getKey(), e.getValue());
                reply(ex, 200, obj("success", true, "status", "success", "code", 200, "message", "已保存"));
            }
            case "get_user_data" -> {
                if (d == null) { reply(ex, 200, obj("success", false, "message", "设备不存在")); return; }
                Map<String, Object> data = obj("isPaid", false, "activeStatus", 0, "email", d.getOrDefault("email", ""),
                        "loginCount", num(d.get("loginCount")), "autoTimerCount", num(d.get("autoTimerCount")),
                        "usageTime", num(d.get("usageTime")), "firstInstallTime", d.get("createTime"),
                        "createTime", d.get("createTime"));
                for (String k : List.of("trial_baseline_login_count", "trial_baseline_auto_count"))
                    if (d.containsKey(k)) data.put(k, num(d.get(k)));
                if (d.containsKey("trial_version")) data.put("trial_version", d.get("trial_version"));
                reply(ex, 200, obj("success", true, "message", "ok", "data", data));
            }
            case "submit_feedback" -> {
                if (p.getOrDefault("content", "").isBlank()) { reply(ex, 200, obj("success", false, "message", "留言内容不能为空")); return; }
                Map<String, String> f = new LinkedHashMap<>();
                for (String k : List.of("device_id", "contact", "submit_time", "content")) f.put(k, p.getOrDefault(k, ""));
                feedback.add(f);
                record("feedback.log", now + " " + f);
                reply(ex, 200, obj("success", true, "message", "留言提交成功"));
            }
            case "send_email_code" -> {
                boolean unbind = "unbind".equals(p.get("purpose"));
                String fail = dev.isEmpty() ? "设备信息异常" : !EMAIL.matcher(email).matches() ? "邮箱地址格式不正确"
                        : unbind ? (d == null || !email.equals(d.get("email")) ? "该邮箱未绑定此设备" : null)
                        : ownerOf(email, dev) != null ? "该邮箱已被绑定到其他设备" : null;
                if (fail != null) { reply(ex, 200, obj("success", false, "message", fail)); return; }
                String code = String.format("%04d", random.nextInt(10000));
                codes.put((unbind ? "unbind|" : "bind|") + dev + "|" + email,
                        new String[] {code, String.valueOf(System.currentTimeMillis() + 600_000)});
                lastCode.put(email, code);
                record("email_codes.log", now + " email=" + email + " device=" + dev
                        + " purpose=" + (unbind ? "unbind" : "bind") + " code=" + code);
                reply(ex, 200, obj("success", true, "message", "验证码已发送"));
            }
            case "verify_email_code", "unbind_device_email" -> {
                boolean unbind = name.startsWith("unbind");
                String code = p.getOrDefault("code", "").trim();
                String[] sent = codes.get((unbind ? "unbind|" : "bind|") + dev + "|" + email);
                String fail = code.isEmpty() ? "验证码不能为空" : !code.matches("\\d{4}") ? "验证码必须是4位数字"
                        : unbind && (d == null || !email.equals(d.get("email"))) ? "该邮箱未绑定此设备"
                        : !unbind && ownerOf(email, dev) != null ? "该邮箱已被绑定到其他设备"
                        : sent == null || !sent[0].equals(code) || Long.parseLong(sent[1]) < System.currentTimeMillis()
                        ? "验证失败：验证码错误或已过期" : null;
                if (fail != null) { reply(ex, 200, obj("success", false, "message", fail)); return; }
                codes.remove((unbind ? "unbind|" : "bind|") + dev + "|" + email);
                if (unbind) d.remove("email");
                else verified.add(dev + "|" + email);
                reply(ex, 200, obj("success", true, "message", unbind ? "邮箱解绑成功" : "验证成功"));
            }
            case "update_device_email" -> {
                String fail = dev.isEmpty() ? "设备不存在" : !EMAIL.matcher(email).matches() ? "邮箱地址格式不正确"
                        : ownerOf(email, dev) != null ? "该邮箱已被其他设备绑定"
                        : !verified.remove(dev + "|" + email) ? "更新邮箱失败：邮箱尚未验证" : null;
                if (fail != null) { reply(ex, 200, obj("success", false, "message", fail)); return; }
                d = device(dev, now);
                d.put("email", email);
                d.put("emailTime", now);
                reply(ex, 200, obj("success", true, "message", "邮箱绑定成功"));
            }
            case "get_uuid_list_by_email" -> {
                if (!EMAIL.matcher(email).matches()) { reply(ex, 200, obj("code", 400, "message", "邮箱地址格式不正确")); return; }
                List<Object> list = new ArrayList<>();
                for (var e : devices.entrySet()) if (email.equals(e.getValue().get("email")))
                    list.add(obj("UUID", e.getKey(), "create_time", e.getValue().get("emailTime"),
                            "update_time", e.getValue().get("updateTime"), "active_status", 0));
                reply(ex, 200, obj("code", 200, "message", "ok", "data", list));
            }
            case "check_device_bindable" -> {
                String reply = p.getOrDefault("reply_device_id", "").trim();
                String fail = reply.isEmpty() ? "设备号不能为空" : boundBy(reply, "") != null ? "该设备号已被绑定" : null;
                reply(ex, 200, obj("bindable", fail == null, "message", fail == null ? "可以绑定" : fail));
            }
            case "update_device_bind" -> {
                String reply = p.getOrDefault("reply_device_id", "").trim();
                String fail = dev.isEmpty() || reply.isEmpty() ? "设备号不能为空" : reply.equals(dev) ? "不能绑定本机设备号"
                        : boundBy(reply, dev) != null ? "该设备号已被绑定" : null;
                if (fail != null) { reply(ex, 409, obj("success", false, "message", fail)); return; }
                binds.put(dev, new String[] {reply, now});
                reply(ex, 200, obj("success", true, "message", "绑定成功"));
            }
            case "check_device_bind" -> {
                String[] b = binds.get(dev);
                reply(ex, 200, obj("has_bind", b != null, "bind_device_id", b == null ? "" : b[0]));
            }
            case "check_admin" -> reply(ex, 200, obj("success", true, "data", obj("is_admin", isAdmin(email))));
            case "admin_payment_events", "admin_payment_summary" -> {
                if (!isAdmin(email)) { reply(ex, 200, obj("success", false, "code", 403, "message", "无管理员权限")); return; }
                boolean events = name.endsWith("events");
                long from = num(p.get(events ? "since_ms" : "start_ms")), to = events ? Long.MAX_VALUE : num(p.get("end_ms"));
                double wechat = 0, alipay = 0;
                List<Object> list = new ArrayList<>();
                StringJoiner ids = new StringJoiner(",");
                for (Map<String, Object> s : sponsors) {
                    long ms = (Long) s.get("ms");
                    if (events ? ms <= from : ms < from || ms > to) continue;
                    String way = (String) s.get("payment_method");
                    double amount = (Double) s.get("amount");
                    if (way.contains("微信")) wechat += amount;
                    if (way.contains("支付宝")) alipay += amount;
                    ids.add((String) s.get("order_id"));
                    list.add(events ? obj("paid_time", s.get("sponsor_time"), "amount", amount, "order_id", s.get("order_id"), "pay_way", way)
                            : obj("order_id", s.get("order_id"), "amount", amount, "pay_way", way, "activate_time_ms", ms));
                }
                reply(ex, 200, obj("success", true, "data", events
                        ? obj("server_time_ms", System.currentTimeMillis(), "events", list)
                        : obj("wechat_total", wechat, "alipay_total", alipay, "order_signature", ids.toString(), "events", list)));
            }
            case "check_version" -> {
                Map<String, Object> r = obj("matched_version", conf.getProperty("latest_version_code", "").equals(p.get("version_code")),
                        "version_name", conf.getProperty("latest_version_name", ""),
                        "version_code", conf.getProperty("latest_version_code", ""),
                        "latest_version_name", conf.getProperty("latest_version_name", ""),
                        "latest_version_code", conf.getProperty("latest_version_code", ""),
                        "extend_1", conf.getProperty("extend_1", "1"), "extend_2", "1");
                for (int i = 4; i <= 9; i++) r.put("extend_" + i, conf.getProperty("extend_" + i, "0"));
                reply(ex, 200, r);
            }
            case "upload_review_screenshot" -> {
                String file = p.get("file"), fname = p.getOrDefault("file.name", "");
                String ext = fname.substring(fname.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT).replace("jpeg", "jpg");
                if (dev.isEmpty() || file == null || file.isEmpty() || !List.of("png", "jpg", "webp").contains(ext)) {
                    reply(ex, 400, obj("success", false, "message", "请上传png、jpg或webp图片"));
                    return;
                }
                String brand = p.getOrDefault("device_brand", "").replaceAll("[^A-Za-z0-9_\\-\\u4e00-\\u9fa5]", "_");
                String base = dev.replaceAll("[^A-Za-z0-9_\\-]", "_") + (brand.isBlank() ? "" : "_" + brand.substring(0, Math.min(20, brand.length())));
                for (String e : List.of("png", "jpg", "webp")) pics.remove(base + "." + e);
                pics.put(base + "." + ext, file.getBytes(ISO_8859_1));
                reply(ex, 200, obj("success", true, "message", "上传成功", "filename", base + "." + ext));
            }
            case "sponsor_record" -> {
                double amount;
                try { amount = Double.parseDouble(p.getOrDefault("amount", "")); } catch (NumberFormatException e) { amount = 0; }
                String order = p.getOrDefault("order_id", "").trim();
                if (dev.isEmpty() || order.isEmpty() || !(amount > 0)) { reply(ex, 200, obj("success", false, "message", "赞助信息不完整")); return; }
                if (sponsors.stream().noneMatch(s -> order.equals(s.get("order_id"))))
                    sponsors.add(obj("device_id", dev, "amount", amount, "payment_method", p.getOrDefault("payment_method", ""),
                            "order_id", order, "sponsor_time", now, "ms", System.currentTimeMillis()));
                reply(ex, 200, obj("success", true, "message", "赞助记录已保存"));
            }
            case "sponsor_history" -> {
                List<Object> list = new ArrayList<>();
                double total = 0;
                for (Map<String, Object> s : sponsors) if (dev.equals(s.get("device_id"))) {
                    total += (Double) s.get("amount");
                    list.add(0, obj("sponsor_time", s.get("sponsor_time"), "amount", s.get("amount"),
                            "payment_method", s.get("payment_method"), "order_id", s.get("order_id")));
                }
                reply(ex, 200, obj("success", true, "data", obj("total_amount", total, "records", list)));
            }
            case "sponsor_thanks_list" -> {
                Map<String, double[]> sums = new LinkedHashMap<>();
                for (Map<String, Object> s : sponsors) {
                    double[] t = sums.computeIfAbsent((String) s.get("device_id"), k -> new double[2]);
                    t[0] += (Double) s.get("amount");
                    t[1]++;
                }
                List<Object> list = new ArrayList<>();
                sums.entrySet().stream().sorted((a, b) -> Double.compare(b.getValue()[0], a.getValue()[0])).forEach(e ->
                        list.add(obj("device_id", e.getKey(), "total_amount", e.getValue()[0], "sponsor_count", (int) e.getValue()[1])));
                reply(ex, 200, obj("success", true, "data", obj("entries", list)));
            }
            // Licence server: never grants, records or moves an activation.
            case "check_payment" -> reply(ex, 200, p.containsKey("order_id")
                    ? obj("code", 200, "message", "ok", "data", obj("status", "NOTPAY", "order_id", p.get("order_id")))
                    : obj("code", 404, "message", "未找到激活记录", "data", obj()));
            case "record_payment", "activate_device", "transfer_activation" ->
                    reply(ex, 200, obj("code", 403, "success", false, "status", "error", "message", REFUSED));
            case "wechat_prepay", "wechat_prepay_v3" ->
                    reply(ex, 200, obj("status", "error", "success", false, "message", "微信支付不可用"));
            case "wechat_native_pay_v3" -> reply(ex, 200, obj("code", 503, "message", "微信支付不可用"));
            default -> reply(ex, 404, obj("success", false, "code", 404, "message", "接口不存在"));
        }
    }

    private static Map<String, String> device(String id, String now) {
        Map<String, String> d = devices.computeIfAbsent(id, k -> new HashMap<>(Map.of("createTime", now)));
        d.put("updateTime", now);
        return d;
    }

    /** The other device this email is bound to, or null. */
    private static String ownerOf(String email, String dev) {
        for (var e : devices.entrySet())
            if (email.equals(e.getValue().get("email")) && !e.getKey().equals(dev)) return e.getKey();
        return null;
    }

    /** The device other than {@code dev} that has bound {@code reply}, or null. */
    private static String boundBy(String reply, String dev) {
        for (var e : binds.entrySet()) if (e.getValue()[0].equals(reply) && !e.getKey().equals(dev)) return e.getKey();
        return null;
    }

    private static boolean isAdmin(String email) {
        for (String a : conf.getProperty("admin_emails", "").split(","))
            if (!email.isEmpty() && a.trim().equalsIgnoreCase(email)) return true;
        return false;
    }

    private static long num(String s) {
        try { return s == null ? 0 : (long) Double.parseDouble(s); } catch (NumberFormatException e) { return 0; }
    }

    private static void form(Map<String, String> p, String s) {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) p.put(URLDecoder.decode(kv.substring(0, i), UTF_8), URLDecoder.decode(kv.substring(i + 1), UTF_8));
        }
    }

    /** Fields of a flat JSON object (the shape every client sends); null values are left out. */
    private static void jsonFields(Map<String, String> p, String s) {
        Matcher m = JSON_PAIR.matcher(s);
        while (m.find()) if (m.group(2) != null || !m.group(3).equals("null"))
            p.put(unescape(m.group(1)), m.group(2) != null ? unescape(m.group(2)) : m.group(3));
    }

    private static String unescape(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\\') { b.append(c); continue; }
            switch (c = s.charAt(++i)) {
                case 'n' -> b.append('\n');
                case 't' -> b.append('\t');
                case 'r' -> b.append('\r');
                case 'b' -> b.append('\b');
                case 'f' -> b.append('\f');
                case 'u' -> { b.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16)); i += 4; }
                default -> b.append(c);
            }
        }
        return b.toString();
    }

    /** Text parts go into p; the "file" part goes in as ISO-8859-1 text (byte for byte) with its name as "file.name". */
    private static void multipart(Map<String, String> p, String type, byte[] body) {
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
        for (String part : new String(body, ISO_8859_1).split(Pattern.quote(boundary))) {
            int h = part.indexOf("\r\n\r\n");
            if (h < 0) continue;
            Matcher n = Pattern.compile("name=\"([^\"]*)\"(?:; filename=\"([^\"]*)\")?").matcher(part.substring(0, h));
            if (!n.find()) continue;
            String value = part.substring(h + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
            if (n.group(2) != null) p.put(n.group(1) + ".name", n.group(2));
            p.put(n.group(1), n.group(2) != null ? value : new String(value.getBytes(ISO_8859_1), UTF_8));
        }
    }

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** JSON text in plain ASCII (others as \\uXXXX), so every client reads it whatever charset it decodes with. */
    static String json(Object o) {
        if (o == null) return "null";
        if (o instanceof Number || o instanceof Boolean) return o.toString();
        StringJoiner j;
        if (o instanceof Map<?, ?> m) {
            j = new StringJoiner(",", "{", "}");
            m.forEach((k, v) -> j.add(json(k) + ":" + json(v)));
        } else if (o instanceof Collection<?> c) {
            j = new StringJoiner(",", "[", "]");
            c.forEach(v -> j.add(json(v)));
        } else {
            StringBuilder b = new StringBuilder("\"");
            for (char c : o.toString().toCharArray())
                b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 || c > 0x7e ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            return b.append('"').toString();
        }
        return j.toString();
    }

    private static void reply(HttpExchange ex, int status, Map<String, Object> body) throws IOException {
        byte[] out = json(body).getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        boolean head = ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(status, head ? -1 : out.length);
        if (!head) ex.getResponseBody().write(out);
    }

    private static void record(String file, String line) {
        log(file + ": " + line);
        try {
            Files.createDirectories(dataDir);
            Files.writeString(dataDir.resolve(file), line + "\n", UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            log("cannot write " + file + ": " + e);
        }
    }

    private static void log(String s) {
        System.out.println("[stub-server] " + s);
    }
}
