/*
 * Stub server: a small stand-in for the pay server and the statistics server, which can't be had
 * here. One process and one port serve both APIs; everything is kept in memory, and the messages
 * and gift packs come from stub-data.json beside this folder.
 *
 * Rules of the stub: an SMS is printed on the console; a card number that starts with 62 is bound
 * through the UnionPay control (tokenPay 2), any other through the bank's page (tokenPay 0). The
 * bank pages post to /bank/bind/{id} or /bank/pay/{tn} (the bank's own confirmation) and then call
 * MyShare.Finish(1). An order or card is paid or bound only by that confirmation or by a UnionPay
 * success reported through payResult or bindCB.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Every request passes through handle, which holds this object's lock while it dispatches. The
 * maps below are never touched outside that lock or the synchronized accessors, so tests can read
 * state while requests arrive.
 */
public class StubServer {
    /** Shared with PayUtils: the signature key and the development message key. */
    static final String SIGN_KEY = "REPLACE_WITH_SIGNATURE_KEY";
    /**
     * hexToBytes reads this as hex, and its 32 digits give decrypt a 16-byte AES key.
     */
    static final String MESSAGE_KEY = "3c9f1a7e5b2d4086a1e7c3f95d0b8e24";
    /**
     * Labels indexed by Order.payWay, used only when user/records builds each entry's content.
     */
    private static final String[] PAY_WAYS = {"", "银联支付", "银行卡支付", "云闪付"};

    /**
     * A user has two tokens: token for the pay API and statsToken for the statistics API. cards is
     * a LinkedHashMap, so cardList returns cards in the order they were bound.
     */
    static class User {
        String phone, token, uId, statsToken, data;
        boolean messagesRead;
        Map<String, String> cards = new LinkedHashMap<>(); // bindId -> masked number
        List<Order> records = new ArrayList<>();
    }

    /**
     * Keyed in orders by the host's tn. unionTn is set only by a pay call whose payWay is not 2,
     * and payResult needs it before it can mark the order paid.
     */
    static class Order {
        String tn, unionTn;
        User user;
        int payWay;
        boolean paid;
        long paidAt;
    }

    /**
     * A pending binding, stored under a "B" id until bind moves the card into the user's cards.
     */
    static class Bind {
        User user;
        String card;
    }

    private final HttpServer http;
    private final JSONArray messages, gifts;
    private final SecureRandom random = new SecureRandom();
    /**
     * One code per phone: a new smsCode replaces the old one, and a successful confirm removes it,
     * so each code works once.
     */
    private final Map<String, String> smsCodes = new HashMap<>();
    private final Map<String, User> usersByPhone = new HashMap<>(), usersByToken = new HashMap<>(),
            usersByUid = new HashMap<>();
    private final Map<String, Order> orders = new HashMap<>();
    private final Map<String, Bind> binds = new HashMap<>();
    private final Map<String, Long> playSeconds = new HashMap<>();
    private final List<String> statsLog = new ArrayList<>();
    /**
     * One counter feeds every id, and prefixes tell the kinds apart. On a fresh server the first
     * confirm gives uId "10001", and the next bindCard gives "B10002".
     */
    private int lastId = 10000;

    public StubServer(int port, File dataFile) throws IOException {
        // A data file that is not JSON yields an empty object, and optJSONArray then leaves
        // messages and gifts null.
        JSONObject data = parse(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        messages = data.optJSONArray("messages");
        gifts = data.optJSONArray("gifts");
        // Bound to loopback only. Port 0 lets the system choose a free port, which port() reads
        // back.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        StubServer server = new StubServer(port, new File(args.length > 1 ? args[1] : "stubs/server/stub-data.json"));
        server.start();
        System.out.println("stub server on http://127.0.0.1:" + server.port() + "/");
    }

    public void start() {
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The last SMS code sent to a phone: what the user reads on the phone. */
    public synchronized String lastSms(String phone) {
        // Null when no code is pending, either because none was sent or because confirm already
        // used it.
        return smsCodes.get(phone);
    }

    /** Statistics calls received, as "path uuId". */
    public synchronized List<String> statsLog() {
        // Returns a copy, so the caller can iterate over it while new calls append to the list.
        return new ArrayList<>(statsLog);
    }

    /** Play time from logoutGame's leadTime, added up per uuId. */
    public synchronized long playSeconds(String uuId) {
        Long seconds = playSeconds.get(uuId);
        return seconds == null ? 0 : seconds;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        // The body is read before the lock is taken, so a slow upload does not block other
        // requests.
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        String reply;
        try {
            synchronized (this) {
                if (path.startsWith("/bank/")) {
                    // Dropping "/bank/" leaves "bind/{id}" or "pay/{tn}" for bankConfirm.
                    reply = bankConfirm(path.substring(6));
                } else if (path.startsWith("/game/") || path.startsWith("/user/")) {
                    // Dropping only the leading slash gives names such as "game/enterGame", which
                    // is what the stats switch matches.
                    reply = stats(path.substring(1), parse(body)).toString();
                } else {
                    // The regex strips "/" and an optional "serverAPI/", so "/serverAPI/pay" and
                    // "/pay" both reach case "pay". base is built from the Host header, so bank
                    // pages post back to the same server.
                    reply = pay(path.replaceFirst("^/(serverAPI/)?", ""), parse(body),
                            exchange.getRequestHeaders().getFirst("token"),
                            "http://" + exchange.getRequestHeaders().getFirst("Host")).toString();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // An exception from any handler still produces a reply, shaped like both APIs'
            // refusals: ret 0 for the pay API and respCode "99" for the statistics API.
            reply = "{\"ret\":0,\"respCode\":\"99\"}";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", path.startsWith("/bank/") ? "text/plain" : "application/json; charset=utf-8");
        // The status is always 200; success or refusal is carried only in the body.
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject pay(String api, JSONObject req, String token, String base) throws Exception {
        // Every pay API, checkTime included, is refused unless the signature matches.
        if (!signed(req)) {
            return refuse("签名错误");
        }
        switch (api) {
            case "checkTime":
                return ok().put("time", System.currentTimeMillis());
            case "smsCode": {
                String phone = decrypt(req.optString("phone"));
                // The decrypted phone must be 11 digits starting with 1. A value that fails to
                // decrypt comes back empty and fails this check.
                if (!phone.matches("1\\d{10}")) {
                    return refuse("手机号错误");
                }
                // Zero-padded to six digits, so 42 becomes "000042".
                String code = String.format("%06d", random.nextInt(1000000));
                smsCodes.put(phone, code);
                System.out.println("SMS to " + phone + ": " + code);
                return ok().put("tip", encode("验证码已发送"));
            }
            case "confirm": {
                String phone = req.optString("phone");
                String code = smsCodes.get(phone);
                if (code == null || !code.equals(req.optString("loginCode"))) {
                    return refuse("验证码错误");
                }
                smsCodes.remove(phone);
                User user = usersByPhone.get(phone);
                if (user == null) {
                    user = new User();
                    user.phone = phone;
                    user.uId = newId("");
                    user.data = "account=" + user.uId;
                    usersByPhone.put(phone, user);
                    usersByUid.put(user.uId, user);
                }
                // Removing the previous token before issuing a new one leaves only the newest
                // login valid. For a new user the token is still null, and removing a null key
                // from a HashMap does nothing.
                usersByToken.remove(user.token);
                // Produces values such as "T10002" followed by a random number from 0 to 99999.
                user.token = newId("T") + random.nextInt(100000);
                usersByToken.put(user.token, user);
                return ok().put("token", user.token).put("data", user.data);
            }
            case "checkToken":
                // refuse(null) gives a bare {"ret":0} with no tip.
                return token != null && usersByToken.containsKey(token) ? ok() : refuse(null);
            default:
                break;
        }
        // Every API below needs a live pay token. ret -1, distinct from the 0 of a refusal, tells
        // the client to log in again.
        User user = token == null ? null : usersByToken.get(token);
        if (user == null) {
            return new JSONObject().put("ret", -1).put("tip", encode("登录已失效，请重新登录"));
        }
        switch (api) {
            case "bindCard": {
                String card = decrypt(req.optString("card"));
                // The 12 to 20 digit rule also guarantees that mask has four digits to keep at
                // each end.
                if (!card.matches("\\d{12,20}")) {
                    return refuse("银行卡号错误");
                }
                Bind bind = new Bind();
                bind.user = user;
                bind.card = card;
                String id = newId("B");
                binds.put(id, bind);
                // Cards starting with 62 go to the UnionPay control, with the bind id as its tn.
                // Any other card gets a bank page whose confirm URL carries the same id.
                if (card.startsWith("62")) {
                    return ok().put("tokenPay", 2).put("tn", id);
                }
                return ok().put("tokenPay", 0).put("orderId", id)
                        .put("html", bankPage("开通银行卡 " + mask(card), base + "/bank/bind/" + id));
            }
            case "bindCB": {
                Bind bind = binds.get(req.optString("tn"));
                if (bind == null || bind.user != user) {
                    return refuse("订单不存在");
                }
                // Only resCode 1 binds the card. Any other code leaves the bind pending, and ok is
                // returned either way.
                if (req.optInt("resCode") == 1) {
                    bind(req.optString("tn"));
                }
                return ok();
            }
            case "remove":
                // cid is the bindId that cardList reported.
                return user.cards.remove(req.optString("cid")) != null ? ok() : refuse("银行卡不存在");
            case "cardList": {
                JSONArray cards = new JSONArray();
                for (Map.Entry<String, String> card : user.cards.entrySet()) {
                    cards.put(new JSONObject().put("cardNo", card.getValue()).put("bindId", card.getKey()));
                }
                return ok().put("cards", cards);
            }
            case "pay": {
                String tn = req.optString("tn");
                // The first pay call for a tn creates the order and gives it to the caller. Later
                // calls are refused if they come from another user or after the order is paid.
                Order order = orders.get(tn);
                if (order == null) {
                    order = new Order();
                    order.tn = tn;
                    order.user = user;
                    orders.put(tn, order);
                }
                if (order.user != user || order.paid || tn.isEmpty()) {
                    return refuse("订单不可支付");
                }
                // payWay is stored before branching. Way 2 needs a known bindId and answers with a
                // bank page. Any other way gets a fresh "UP" tn, replacing the previous one on
                // each call.
                order.payWay = req.optInt("payWay");
                if (order.payWay == 2) {
                    String cardNo = user.cards.get(req.optString("bindId"));
                    if (cardNo == null) {
                        return refuse("银行卡不存在");
                    }
                    return ok().put("html", bankPage("银行卡 " + cardNo + " 支付订单 " + tn,
                            base + "/bank/pay/" + URLEncoder.encode(tn, "UTF-8")));
                }
                order.unionTn = newId("UP");
                return ok().put("tn", order.unionTn);
            }
            case "payResult": {
                Order order = orders.get(req.optString("tn"));
                if (order == null || order.user != user) {
                    return refuse("订单不存在");
                }
                // Marks the order paid only when resCode is 1 and an earlier non-card pay call
                // issued a UnionPay tn. The reply reports paid whether or not it changed.
                if (req.optInt("resCode") == 1 && order.unionTn != null) {
                    paid(order);
                }
                return ok().put("paid", order.paid);
            }
            default:
                return refuse("未知接口");
        }
    }

    /**
     * A bad signature gives respCode "01". Every signed call is logged before dispatch, including
     * calls the token check then refuses.
     */
    private JSONObject stats(String api, JSONObject req) throws Exception {
        if (!signed(req)) {
            return new JSONObject().put("respCode", "01").put("respMsg", encode("签名错误"));
        }
        JSONObject ok = new JSONObject().put("respCode", "00").put("respMsg", "");
        String uuId = req.optString("uuId");
        statsLog.add(api + " " + uuId);
        switch (api) {
            case "game/enterGame":
            case "game/onlineGame":
                return ok;
            case "game/logoutGame":
                // Totals accumulate per uuId, and a missing leadTime adds 0.
                playSeconds.put(uuId, playSeconds(uuId) + req.optLong("leadTime"));
                return ok;
            case "game/loginGame": {
                // Finds the user by the phone a pay-API confirm created. Each login issues a new
                // statsToken, and msgcheck stays "1" until user/messages has been fetched.
                User user = usersByPhone.get(req.optString("telephone"));
                if (user == null) {
                    return new JSONObject().put("respCode", "02").put("respMsg", encode("用户不存在"));
                }
                user.statsToken = newId("S") + random.nextInt(100000);
                return ok.put("data", new JSONObject().put("uId", user.uId).put("token", user.statsToken)
                        .put("msgcheck", user.messagesRead ? "0" : "1"));
            }
            default:
                break;
        }
        User user = usersByUid.get(req.optString("uId"));
        // The remaining APIs need the uId together with the statsToken from the latest loginGame.
        if (user == null || user.statsToken == null || !user.statsToken.equals(req.optString("token"))) {
            return new JSONObject().put("respCode", "03").put("respMsg", encode("登录已失效"));
        }
        switch (api) {
            case "user/messages":
                // Fetching the messages marks them read, so the next loginGame reports msgcheck
                // "0".
                user.messagesRead = true;
                return ok.put("data", messages);
            case "user/gifts":
                return ok.put("data", gifts);
            case "user/records": {
                JSONArray records = new JSONArray();
                // Formats in the server's default time zone.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                for (Order order : user.records) {
                    records.put(new JSONObject().put("title", order.tn)
                            .put("content", PAY_WAYS[order.payWay] + " " + format.format(new Date(order.paidAt))));
                }
                return ok.put("data", records);
            }
            default:
                return new JSONObject().put("respCode", "04").put("respMsg", encode("未知接口"));
        }
    }

    /** The bank's own confirmation, posted by its page: binds the card or pays the order. */
    private String bankConfirm(String what) throws Exception {
        // A "bind/" id binds the pending card. Otherwise a "pay/" tn is URL-decoded and pays the
        // order, but only if its payWay is 2. Anything else, including a second confirmation of a
        // finished bind, gives "unknown".
        if (what.startsWith("bind/") && bind(what.substring(5))) {
            return "ok";
        }
        Order order = what.startsWith("pay/") ? orders.get(URLDecoder.decode(what.substring(4), "UTF-8")) : null;
        if (order != null && order.payWay == 2) {
            paid(order);
            return "ok";
        }
        return "unknown";
    }

    /**
     * Removing the pending bind makes a second confirmation return false. The card is stored under
     * a new "C" id, which becomes its bindId.
     */
    private boolean bind(String id) {
        Bind bind = binds.remove(id);
        if (bind != null) {
            bind.user.cards.put(newId("C"), mask(bind.card));
        }
        return bind != null;
    }

    /**
     * Runs its body only once per order, so the record is added once and paidAt keeps the first
     * payment time.
     */
    private void paid(Order order) {
        if (!order.paid) {
            order.paid = true;
            order.paidAt = System.currentTimeMillis();
            order.user.records.add(order);
        }
    }

    /**
     * The page's button posts to confirmUrl and then calls MyShare.Finish(1) in the page.
     */
    private static String bankPage(String title, String confirmUrl) {
        return "<html><body><h3>" + title + "</h3><button onclick=\"fetch('" + confirmUrl
                + "',{method:'POST'}).then(function(){MyShare.Finish(1)})\">确认</button></body></html>";
    }

    private String newId(String prefix) {
        return prefix + (++lastId);
    }

    /**
     * For example, "6212345678901234" becomes "6212 **** **** 1234".
     */
    private static String mask(String card) {
        return card.substring(0, 4) + " **** **** " + card.substring(card.length() - 4);
    }

    private static JSONObject ok() throws Exception {
        return new JSONObject().put("ret", 1);
    }

    private static JSONObject refuse(String tip) throws Exception {
        JSONObject reply = new JSONObject().put("ret", 0);
        // The tip is URL-encoded, like every text the pay API returns.
        return tip == null ? reply : reply.put("tip", encode(tip));
    }

    private static String encode(String text) throws Exception {
        return URLEncoder.encode(text, "UTF-8");
    }

    /**
     * An empty or malformed body becomes an empty object, whose missing sign then fails the
     * signature check.
     */
    private static JSONObject parse(String body) {
        try {
            return new JSONObject(body);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /** The sign is md5 of the sorted non-empty key=value pairs of the other fields, then key=SIGN_KEY. */
    static boolean signed(JSONObject req) throws Exception {
        String sign = req.optString("sign");
        // Removes "sign" from the caller's object, so it must not be passed in again.
        req.remove("sign");
        // Turns the JSON into key=value text. For example, {"tn":"A1","payWay":2} gives the pairs
        // "payWay=2" and "tn=A1". Sorting then makes the text independent of JSONObject's key
        // order: "payWay=2&tn=A1&key=" followed by SIGN_KEY.
        String json = URLDecoder.decode(req.toString(), "UTF-8")
                .replaceAll("[{}\"]", "").replaceAll(":", "=");
        List<String> pairs = new ArrayList<>();
        for (String pair : json.split(",")) {
            String[] parts = pair.split("=");
            // Pairs with an empty or "null" value are left out of the signed text.
            if (parts.length > 1 && !parts[1].isEmpty() && !"null".equalsIgnoreCase(parts[1])) {
                pairs.add(pair);
            }
        }
        Collections.sort(pairs);
        StringBuilder text = new StringBuilder();
        for (String pair : pairs) {
            text.append(pair).append('&');
        }
        text.append("key=").append(SIGN_KEY);
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.toString().getBytes(StandardCharsets.UTF_8));
        // %032x gives 32 lowercase hex digits with zero padding, and the comparison is
        // case-sensitive.
        return String.format("%032x", new BigInteger(1, digest)).equals(sign);
    }

    /**
     * Any failure, such as bad hex, wrong length or bad padding, returns an empty string instead
     * of throwing.
     */
    static String decrypt(String hex) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(hexToBytes(MESSAGE_KEY), "AES"));
            return new String(cipher.doFinal(hexToBytes(hex)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    private static byte[] hexToBytes(String hex) {
        // Two hex digits make each byte, and an odd trailing digit is ignored.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Copies in 4 KB chunks until read no longer returns a positive count.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
