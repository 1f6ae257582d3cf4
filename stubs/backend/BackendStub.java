/*
 * Stand-in for the shop's backend (service.example), used by the tests and the start command.
 * It serves HTTPS with a self-signed certificate for service.example that keytool makes once per
 * JVM (tls() gives the SSLContext that trusts it). The app reaches it through the JVM proxy
 * setting (https.proxyHost=127.0.0.1, https.proxyPort): the port that start returns takes
 * "CONNECT service.example:443" and joins the tunnel to the HTTPS server. Requests are matched on
 * the URI path only.
 * All state is held in memory and every answer is computed from the request and that state.
 * The SMS gateway (a line on stdout) and the bank gateway (payments stay unpaid until a test
 * calls markPaid) are plain stand-ins.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class BackendStub {

    /** Shops: install code (also the shop_id), Persian name, Persian address. */
    private static final String[][] SHOPS = {
            {"1001", "فروشگاه آفتاب", "تهران، خیابان ولیعصر، پلاک ۱۲"},
            {"1002", "موبایل ستاره", "اصفهان، خیابان چهارباغ، پلاک ۴۵"},
            {"1003", "شارژ پارس", "شیراز، خیابان زند، پلاک ۷"},
    };

    /** Operators: code, Persian name, whether it is a card charge (gets a pin) or a direct one. */
    private static final String[][] OPERATORS = {
            {"irancel", "ایرانسل", "card"}, {"e_irancel", "ایرانسل مستقیم", ""},
            {"ae_irancel", "ایرانسل شگفت انگیز", ""}, {"w_irancel", "وایمکس ایرانسل", ""},
            {"mci", "همراه اول", "card"}, {"e_mci", "همراه اول مستقیم", ""},
            {"rightel", "رایتل", "card"}, {"talia", "تالیا", "card"},
    };

    private static final String ALNUM = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnpqrstuvwxyz23456789";
    private static final String DIGITS = "0123456789";

    static class Account {
        String mobile, password;
        int balance, score;
        final List<Order> orders = new ArrayList<Order>();
        final List<Ticket> tickets = new ArrayList<Ticket>();
    }

    static class Order {
        String card, cardName, date, targetMobile, pin;
        int amount;
    }

    static class Ticket {
        String date, title, question, answer;
    }

    static class Payment {
        String mobile, targetMobile;
        String[] operator;
        int amount, count;
        boolean charge, paid;
    }

    /** Thrown by handlers to answer {"success":false,"message":...}. */
    static class Refusal extends Exception {
        private static final long serialVersionUID = 1L;
        Refusal(String message) {
            super(message);
        }
    }

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new HashMap<String, Account>();
    /** mobile number -> {verification code, install code sent with it} */
    private final Map<String, String[]> pendingCodes = new HashMap<String, String[]>();
    private final Map<String, String> lastCodes = new HashMap<String, String>();
    private final Map<String, String> notifications = new HashMap<String, String>();
    private final List<Payment> payments = new ArrayList<Payment>(); // payment id = index + 1
    private String newVersion, newVersionNotes;
    private HttpsServer server;
    private ServerSocket proxy;

    /** The keystore (PKCS12, password KEYSTORE_PASSWORD) with service.example's key and certificate. */
    public static final File KEYSTORE = new File(System.getProperty("java.io.tmpdir"), "backend-stub-" + System.nanoTime() + ".p12");
    public static final String KEYSTORE_PASSWORD = "backend-stub";
    private static SSLContext tls;

    /** The server's TLS context, which also trusts the server's certificate. */
    public static synchronized SSLContext tls() {
        if (tls != null) return tls;
        try {
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "service.example", "-keyalg", "RSA", "-dname", "CN=service.example",
                    "-ext", "SAN=dns:service.example", "-validity", "3650", "-storetype", "PKCS12",
                    "-keystore", KEYSTORE.getPath(), "-storepass", KEYSTORE_PASSWORD).inheritIO().start();
            if (keytool.waitFor() != 0) throw new IOException("keytool failed");
            KEYSTORE.deleteOnExit();
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(KEYSTORE)) {
                store.load(in, KEYSTORE_PASSWORD.toCharArray());
            }
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(store, KEYSTORE_PASSWORD.toCharArray());
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(store);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
            return tls = context;
        } catch (Exception e) {
            throw new IllegalStateException("cannot make the TLS certificate", e);
        }
    }

    /** Starts the proxy on 127.0.0.1 (0 = any free port) and the HTTPS server behind it; returns the proxy's port. */
    public synchronized int start(int port) {
        try {
            server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            proxy = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        } catch (IOException e) {
            throw new IllegalStateException("cannot listen on port " + port, e);
        }
        server.setHttpsConfigurator(new HttpsConfigurator(tls()));
        server.createContext("/", this::handle);
        server.start();
        ServerSocket listening = proxy;
        int target = server.getAddress().getPort();
        daemon(() -> acceptTunnels(listening, target));
        return proxy.getLocalPort();
    }

    public synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
        try {
            if (proxy != null) proxy.close();
        } catch (IOException e) {
            // already closed
        }
        proxy = null;
    }

    /** The last verification code sent to that number, or null. */
    public synchronized String lastCode(String mobile) {
        return lastCodes.get(mobile);
    }

    public synchronized void setNotification(String mobile, String text) {
        notifications.put(mobile, text);
    }

    public synchronized void setNewVersion(String version, String notes) {
        newVersion = version;
        newVersionNotes = notes;
    }

    /** The bank gateway's answer: marks a payment paid and delivers it; false when unknown or already paid. */
    public synchronized boolean markPaid(int paymentId) {
        Payment p = payment(paymentId);
        if (p == null || p.paid) return false;
        p.paid = true;
        Account a = accounts.get(p.mobile);
        if (p.charge) makeOrders(a, p.operator, p.targetMobile, p.amount, p.count);
        else a.balance += p.amount;
        return true;
    }

    /** Answers that account's newest ticket with that title; false when there is none. */
    public synchronized boolean answerTicket(String mobile, String title, String answer) {
        Account a = accounts.get(mobile);
        for (int i = a == null ? -1 : a.tickets.size() - 1; i >= 0; i--) {
            Ticket t = a.tickets.get(i);
            if (t.title.equals(title)) {
                t.answer = answer;
                return true;
            }
        }
        return false;
    }

    // ---- HTTP plumbing ----

    private static void daemon(Runnable work) {
        Thread t = new Thread(work, "backend-stub");
        t.setDaemon(true);
        t.start();
    }

    private static void acceptTunnels(ServerSocket listening, int target) {
        while (true) {
            try {
                Socket client = listening.accept();
                daemon(() -> tunnel(client, target));
            } catch (IOException e) {
                return; // closed by stop
            }
        }
    }

    /** Answers one CONNECT for service.example:443, then copies bytes both ways until either side ends. */
    private static void tunnel(Socket client, int target) {
        try (Socket c = client; Socket s = new Socket("127.0.0.1", target)) {
            InputStream in = c.getInputStream();
            String request = headerLine(in);
            while (!headerLine(in).isEmpty()) ;
            OutputStream out = c.getOutputStream();
            if (!request.startsWith("CONNECT service.example:443 ")) {
                out.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            daemon(() -> copy(s, c));
            copy(c, s);
        } catch (IOException e) {
            // either side went away
        }
    }

    private static void copy(Socket from, Socket to) {
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            byte[] chunk = new byte[8192];
            for (int n; (n = in.read(chunk)) > 0; ) {
                out.write(chunk, 0, n);
                out.flush();
            }
            to.shutdownOutput();
        } catch (IOException e) {
            // either side went away
        }
    }

    private static String headerLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int b; (b = in.read()) != '\n'; ) {
            if (b < 0) throw new EOFException();
            if (b != '\r') line.append((char) b);
        }
        return line.toString();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> form = parseForm(readBody(ex.getRequestBody()));
            Object answer;
            try {
                answer = dispatch(path, form, ex.getRequestURI().getRawQuery());
            } catch (Refusal r) {
                answer = result(false, r.getMessage());
            }
            if (answer == null) {
                send(ex, 404, "text/plain; charset=UTF-8", "not found");
            } else if (answer instanceof String) {
                send(ex, 200, "text/plain; charset=UTF-8", (String) answer);
            } else {
                send(ex, 200, "application/json; charset=UTF-8", gson.toJson(answer));
            }
        } finally {
            ex.close();
        }
    }

    private synchronized Object dispatch(String path, Map<String, String> f, String query) throws Refusal {
        if ("/account/register".equals(path)) return register(f);
        if ("/account/verify".equals(path)) return verify(f);
        if ("/account/info".equals(path)) return info(f);
        if ("/account/wallet/purchase".equals(path)) return bankPurchase(f, false);
        if ("/account/charge/purchase".equals(path)) return bankPurchase(f, true);
        if ("/account/charge/purchasebywallet".equals(path)) return chargeByWallet(f);
        if ("/account/charge/list".equals(path)) return page(login(f.get("mobilenumber")).orders, f);
        if ("/account/ticket/list".equals(path)) return page(login(f.get("mobilenumber")).tickets, f);
        if ("/account/ticket/create".equals(path)) return createTicket(f);
        if ("/bank/pay".equals(path)) return bankPage(parseForm(query == null ? "" : query));
        return null;
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int n; (n = in.read(chunk)) > 0; ) buf.write(chunk, 0, n);
        return new String(buf.toByteArray(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                form.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            } catch (IllegalArgumentException | UnsupportedEncodingException e) {
                form.put(key, value); // malformed escape: keep it raw
            }
        }
        return form;
    }

    private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        OutputStream os = ex.getResponseBody();
        os.write(bytes);
        os.close();
    }

    private static Map<String, Object> result(boolean success, String message) {
        Map<String, Object> r = new LinkedHashMap<String, Object>();
        r.put("success", success);
        r.put("message", message);
        return r;
    }

    // ---- endpoints ----

    private Object register(Map<String, String> f) throws Refusal {
        String mobile = f.get("mobileNumber");
        if (mobile == null || !mobile.matches("09\\d{9}"))
            throw new Refusal("شماره موبایل باید ۱۱ رقم و با ۰۹ شروع شود");
        String code = String.valueOf(10000 + random.nextInt(90000));
        pendingCodes.put(mobile, new String[]{code, f.get("shop_adress")});
        lastCodes.put(mobile, code);
        System.out.println("SMS to " + mobile + ": " + code);
        return result(true, "کد تایید به شماره " + mobile + " پیامک شد");
    }

    private Object verify(Map<String, String> f) throws Refusal {
        String mobile = f.get("mobilenumber");
        String[] pending = mobile == null ? null : pendingCodes.get(mobile);
        if (pending == null || !pending[0].equals(f.get("verificationCode")))
            throw new Refusal("کد تایید نادرست است");
        pendingCodes.remove(mobile);
        Account a = accounts.get(mobile);
        if (a == null) accounts.put(mobile, a = new Account());
        a.mobile = mobile;
        a.password = randomText(ALNUM, 8);
        String[] shop = {"", "", ""};
        for (String[] s : SHOPS) if (s[0].equals(pending[1])) shop = s;
        Map<String, Object> r = result(true, "حساب شما فعال شد");
        r.put("password", a.password);
        r.put("shop_name", shop[1]);
        r.put("shop_adress", shop[2]);
        r.put("shop_id", shop[0]);
        return r;
    }

    private Object info(Map<String, String> f) throws Refusal {
        Account a = login(f.get("mobileNumber"));
        String notice = notifications.get(a.mobile);
        boolean outdated = newVersion != null && compareVersions(f.get("appVersion"), newVersion) < 0;
        Map<String, Object> r = result(true, "");
        r.put("balance", a.balance);
        r.put("score", a.score);
        r.put("notification", notice == null ? "" : notice);
        r.put("newVersionNotes", outdated && newVersionNotes != null ? newVersionNotes : "");
        return r;
    }

    /** Wallet top-up (charge false) or charge purchase (charge true) through the bank gateway. */
    private Object bankPurchase(Map<String, String> f, boolean charge) throws Refusal {
        Payment p = new Payment();
        p.mobile = login(f.get("mobilenumber")).mobile;
        p.charge = charge;
        if (charge) {
            p.operator = operator(f.get("operator"));
            p.targetMobile = f.get("targetmobile");
            p.count = positive(f.get("tedad"), "تعداد");
        }
        p.amount = positive(f.get("amount"), "مبلغ");
        payments.add(p);
        Map<String, Object> r = result(true, "به درگاه بانک منتقل می شوید");
        r.put("url", "https://service.example/bank/pay?id=" + payments.size());
        return r;
    }

    private Object chargeByWallet(Map<String, String> f) throws Refusal {
        Account a = login(f.get("mobilenumber"));
        String[] op = operator(f.get("operator"));
        int count = positive(f.get("tedad"), "تعداد");
        int amount = positive(f.get("amount"), "مبلغ");
        long total = (long) amount * count;
        if (a.balance < total) throw new Refusal("موجودی کیف پول کافی نیست");
        a.balance -= (int) total;
        a.score += (int) (total / 10000);
        makeOrders(a, op, f.get("targetmobile"), amount, count);
        return result(true, "خرید شارژ با موفقیت انجام شد");
    }

    private Object createTicket(Map<String, String> f) throws Refusal {
        Account a = login(f.get("mobilenumber"));
        Ticket t = new Ticket();
        t.date = now();
        t.title = f.get("title") == null ? "" : f.get("title");
        t.question = f.get("body") == null ? "" : f.get("body");
        t.answer = "";
        a.tickets.add(t);
        return result(true, "پیام شما دریافت شد و به زودی پاسخ داده می شود");
    }

    private Object bankPage(Map<String, String> q) {
        String id = q.get("id");
        Payment p = id != null && id.matches("\\d{1,9}") ? payment(Integer.parseInt(id)) : null;
        return p == null ? "پرداخت یافت نشد" : p.paid ? "پرداخت انجام شده است" : "پرداخت انجام نشده است";
    }

    // ---- helpers ----

    /** The login parameter is the 11-digit mobile number followed directly by the password. */
    private Account login(String login) throws Refusal {
        Account a = login == null || login.length() < 11 ? null : accounts.get(login.substring(0, 11));
        if (a == null || !a.password.equals(login.substring(11)))
            throw new Refusal("ورود ناموفق بود، لطفا دوباره ثبت نام کنید");
        return a;
    }

    private static String[] operator(String code) throws Refusal {
        for (String[] op : OPERATORS) if (op[0].equals(code)) return op;
        throw new Refusal("اپراتور نامعتبر است");
    }

    private static int positive(String value, String name) throws Refusal {
        try {
            int n = Integer.parseInt(value == null ? "" : value.trim());
            if (n > 0) return n;
        } catch (NumberFormatException e) {
            // refused below
        }
        throw new Refusal(name + " نامعتبر است");
    }

    private void makeOrders(Account a, String[] op, String target, int amount, int count) {
        for (int i = 0; i < count; i++) {
            Order o = new Order();
            o.card = op[0];
            o.cardName = op[1];
            o.date = now();
            o.amount = amount;
            o.targetMobile = target;
            o.pin = op[2].isEmpty() ? null : randomText(DIGITS, 16);
            a.orders.add(o);
        }
    }

    /** One page (pageNo from 1) of the items, newest first. */
    private static <T> List<T> page(List<T> items, Map<String, String> f) throws Refusal {
        int size = positive(f.get("itemperpage"), "تعداد در صفحه");
        int pageNo = positive(f.get("pageNo"), "شماره صفحه");
        List<T> newest = new ArrayList<T>(items);
        Collections.reverse(newest);
        long from = (long) (pageNo - 1) * size;
        if (from >= newest.size()) return new ArrayList<T>();
        return new ArrayList<T>(newest.subList((int) from, (int) Math.min(newest.size(), from + size)));
    }

    /** Dotted numeric comparison; a missing or non-numeric part counts as 0. */
    private static int compareVersions(String a, String b) {
        String[] x = (a == null ? "" : a).split("\\."), y = (b == null ? "" : b).split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Long.compare(number(x, i), number(y, i));
            if (c != 0) return c;
        }
        return 0;
    }

    private static long number(String[] parts, int i) {
        String digits = i < parts.length ? parts[i].replaceAll("\\D", "") : "";
        return digits.isEmpty() || digits.length() > 18 ? 0 : Long.parseLong(digits);
    }

    private Payment payment(int id) {
        return id >= 1 && id <= payments.size() ? payments.get(id - 1) : null;
    }

    private String randomText(String alphabet, int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) sb.append(alphabet.charAt(random.nextInt(alphabet.length())));
        return sb.toString();
    }

    private static String now() {
        return new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US).format(new Date());
    }

    public static void main(String[] args) throws InterruptedException {
        BackendStub stub = new BackendStub();
        int port = stub.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("backend stub's proxy listening on 127.0.0.1:" + port + "; its certificate is in "
                + KEYSTORE + " (password " + KEYSTORE_PASSWORD + ")");
        Thread.currentThread().join();
    }
}
