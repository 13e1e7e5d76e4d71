/*
 * Part of the replacement server (StubServer): buying a book, orders and finding a user back.
 * Every trade is created unpaid and stays so; only a test's own call (/test/paid) marks a trade
 * paid, as the payment provider's notice would (naming the paying account), only /test/code
 * registers a valid verification code and only /test/authcode a WeChat / Alipay authorisation
 * code with its account. A paid trade or an accepted code is what makes a user own a book, and
 * finding a user back needs one of these records as proof.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class Pay {
    private Pay() { }

    /** How a trade is paid: the WeChat or Alipay app, a WeChat or Alipay scan code, a code. */
    static final int WECHAT = 0, ALIPAY = 1, WECHAT_SCAN = 2, ALIPAY_SCAN = 3, CODE = 4;
    /** A small payment that proves whose WeChat or Alipay account pays (finding a user back). */
    static final int WECHAT_PROOF = 5, ALIPAY_PROOF = 6;
    static final int MAX_FIND_TRIES = 5;
    static final long RESUMABLE_MS = 100 * 60 * 1000;

    static final class Trade {
        int orderId;
        String tradeNo;
        int userId;
        int bookId;
        int amount;
        int state;
        long time = System.currentTimeMillis();
        boolean paid;
        /** The paying account, as the provider's notice names it. */
        String payer = "";
    }

    static final List<Trade> trades = new ArrayList<>();
    /** Verification codes a test registered: code to book id; used codes to their user. */
    static final Map<String, Integer> codes = new HashMap<>();
    static final Map<String, Integer> usedCodes = new HashMap<>();
    /** WeChat / Alipay authorisation codes a test registered: code to the account it authorises. */
    static final Map<String, String> authCodes = new HashMap<>();
    static final Map<String, Integer> findTries = new HashMap<>();

    static void register() {
        trades.clear();
        codes.clear();
        usedCodes.clear();
        authCodes.clear();
        findTries.clear();
        StubServer.handlers.put(5, Pay::bookDetail);
        StubServer.handlers.put(6, request -> wechatPay(newTrade(request, WECHAT)));
        StubServer.handlers.put(10, request -> alipayPay(newTrade(request, ALIPAY)));
        StubServer.handlers.put(9, request -> StubServer.array(trade(request).paid ? "SUCCESS" : "NOTPAY"));
        StubServer.handlers.put(12, request -> StubServer.array(trade(request).paid ? "TRADE_SUCCESS" : "WAIT_BUYER_PAY"));
        StubServer.handlers.put(47, request -> scanCode(newTrade(request, WECHAT_SCAN), "weixin://wxpay/bizpayurl?pr="));
        StubServer.handlers.put(48, request -> scanCode(newTrade(request, ALIPAY_SCAN), "https://qr.alipay.example/"));
        StubServer.handlers.put(13, Pay::useCode);
        StubServer.handlers.put(7, Pay::orders);
        StubServer.handlers.put(8, request -> wechatPay(resumable(request, WECHAT)));
        StubServer.handlers.put(11, request -> alipayPay(resumable(request, ALIPAY)));
        StubServer.handlers.put(61, request -> scanCode(proofTrade(request, WECHAT_PROOF), "weixin://wxpay/bizpayurl?pr="));
        StubServer.handlers.put(62, request -> scanCode(proofTrade(request, ALIPAY_PROOF), "https://qr.alipay.example/"));
        StubServer.handlers.put(64, Pay::findByProof);
        StubServer.handlers.put(75, request -> ownRecord(request, WECHAT, WECHAT_SCAN));
        StubServer.handlers.put(76, request -> ownRecord(request, ALIPAY, ALIPAY_SCAN));
        StubServer.handlers.put(77, request -> ownRecord(request, CODE, CODE));
        StubServer.handlers.put(78, request -> found(request, usedCodes.getOrDefault(request.get("qcode"), 0)));
        StubServer.handlers.put(42, request -> found(request, userOfAccount(authCodes.get(request.get("code")), WECHAT, WECHAT_SCAN)));
        StubServer.handlers.put(43, request -> StubServer.array("apiname=com.alipay.account.auth&app_id="
                + pay().get("aliAppId").getAsString() + "&method=alipay.open.auth.sdk.code.get&scope=kuaijie&target_id="
                + md5("auth" + request.get("userid") + System.nanoTime()).substring(0, 16)));
        StubServer.handlers.put(44, request -> found(request, userOfAccount(authCodes.get(request.get("authcode")), ALIPAY, ALIPAY_SCAN)));
        StubServer.testHandlers.put("/test/paid", Pay::markPaid);
        StubServer.testHandlers.put("/test/authcode", request -> {
            authCodes.put(request.get("code"), request.get("payer"));
            return StubServer.array(request.get("code"));
        });
        StubServer.testHandlers.put("/test/code", request -> {
            codes.put(request.get("qcode"), request.getInt("bookid"));
            return StubServer.array(request.get("qcode"));
        });
    }

    static JsonObject pay() {
        return StubServer.data.getAsJsonObject("pay");
    }

    static String format(long time, String pattern) {
        return new SimpleDateFormat(pattern).format(new Date(time));
    }

    static String yuan(int cents) {
        return String.format("%d.%02d", cents / 100, cents % 100);
    }

    static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : java.security.MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static JsonObject userOf(StubServer.Request request) throws StubServer.Refusal {
        JsonObject user = request.user();
        if (user == null) {
            throw new StubServer.Refusal(401, "用户不存在。");
        }
        return user;
    }

    static void own(int userId, int bookId) {
        JsonObject user = StubServer.users.get(userId);
        if (user != null && !StubServer.owns(user, bookId)) {
            user.getAsJsonArray("books").add(bookId);
        }
    }

    /** A new unpaid trade of the request's user for the book, at the book's sale price. */
    static Trade newTrade(StubServer.Request request, int state) throws StubServer.Refusal {
        JsonObject user = userOf(request);
        JsonObject book = StubServer.book(request.getInt("bookid"));
        if (book == null) {
            throw new StubServer.Refusal(404, "课本不存在。");
        }
        if (StubServer.owns(user, request.getInt("bookid"))) {
            throw new StubServer.Refusal(409, "本用户已经购买此书，请勿重复购买。");
        }
        Trade trade = new Trade();
        trade.orderId = 5001 + trades.size();
        trade.tradeNo = (state == WECHAT || state == WECHAT_SCAN ? "WX" : "ALI") + format(trade.time, "yyyyMMddHHmmss") + trade.orderId;
        trade.userId = user.get("id").getAsInt();
        trade.bookId = request.getInt("bookid");
        trade.amount = book.get("salePrice").getAsInt();
        trade.state = state;
        trades.add(trade);
        return trade;
    }

    /** The request's own trade named by tradeno. */
    static Trade trade(StubServer.Request request) throws StubServer.Refusal {
        for (Trade trade : trades) {
            if (trade.tradeNo.equals(request.get("tradeno")) && trade.userId == request.getInt("userid")) {
                return trade;
            }
        }
        throw new StubServer.Refusal(404, "订单不存在。");
    }

    /** The request's own unpaid order (orderid) of this kind, still inside its 100 minutes. */
    static Trade resumable(StubServer.Request request, int state) throws StubServer.Refusal {
        for (Trade trade : trades) {
            if (trade.orderId == request.getInt("orderid") && trade.userId == request.getInt("userid")) {
                if (trade.paid || trade.state != state || System.currentTimeMillis() - trade.time > RESUMABLE_MS) {
                    throw new StubServer.Refusal(410, "订单已失效，请重新购买。");
                }
                return trade;
            }
        }
        throw new StubServer.Refusal(404, "订单不存在。");
    }

    /** Funcids 6, 8: [0, "success", tradeNo, the WeChat PayReq's fields]. */
    static JsonElement wechatPay(Trade trade) {
        JsonObject req = new JsonObject();
        req.addProperty("appid", pay().get("wxAppId").getAsString());
        req.addProperty("noncestr", md5("nonce" + trade.tradeNo).substring(0, 16));
        req.addProperty("package", "Sign=WXPay");
        req.addProperty("partnerid", pay().get("wxPartnerId").getAsString());
        req.addProperty("prepayid", "wx" + md5("prepay" + trade.tradeNo).substring(0, 24));
        req.addProperty("timestamp", String.valueOf(trade.time / 1000));
        // The sign is the upper-case MD5 of this object's JSON text with no secret key. WeChat Pay
        // differs: it signs the fields sorted by name, joined as key=value pairs with &, with the
        // merchant's API key appended.
        req.addProperty("sign", md5(req.toString()).toUpperCase());
        JsonArray reply = StubServer.array(0, "success", trade.tradeNo);
        reply.add(req);
        return reply;
    }

    /** Funcids 10, 11: [tradeNo, the order string PayTask.payV2 takes]. */
    static JsonElement alipayPay(Trade trade) {
        JsonObject biz = new JsonObject();
        biz.addProperty("out_trade_no", trade.tradeNo);
        biz.addProperty("total_amount", yuan(trade.amount));
        biz.addProperty("subject", StubServer.book(trade.bookId).get("name").getAsString());
        biz.addProperty("product_code", "QUICK_MSECURITY_PAY");
        String order = "app_id=" + pay().get("aliAppId").getAsString()
                + "&biz_content=" + URLEncoder.encode(biz.toString(), StandardCharsets.UTF_8)
                + "&charset=utf-8&method=alipay.trade.app.pay&sign_type=RSA2&timestamp="
                + URLEncoder.encode(format(trade.time, "yyyy-MM-dd HH:mm:ss"), StandardCharsets.UTF_8) + "&version=1.0";
        // The sign here is the MD5 hex of the order string. Alipay differs, even though the string
        // declares sign_type=RSA2: its sign is a SHA256-with-RSA signature of that string made
        // with the app's private key, then Base64 and URL encoded.
        return StubServer.array(trade.tradeNo, order + "&sign=" + md5(order));
    }

    /** Funcids 47, 48: [0, "success", tradeNo, the text of the QR code to scan]. */
    static JsonElement scanCode(Trade trade, String prefix) {
        return StubServer.array(0, "success", trade.tradeNo, prefix + trade.tradeNo);
    }

    /**
     * Funcid 5: [1, tagPrice, salePrice, nameHtml, detailLines, paidAmount, payTime, expiry];
     * [0] for no such book. The last three come from the user's paid trade of the book.
     */
    static JsonElement bookDetail(StubServer.Request request) {
        int bookId = request.getInt("bookid");
        JsonObject book = StubServer.book(bookId);
        if (book == null) {
            return StubServer.array(0);
        }
        JsonArray units = StubServer.units(bookId);
        String name = book.get("name").getAsString() + " " + book.get("grade").getAsString() + book.get("semester").getAsString();
        String details = "适用课本：" + name + "\r\n共" + units.size()
                + "个单元，全部单元可点读、跟读和听写\r\n有效期" + pay().get("validDays").getAsInt() + "天";
        int paidAmount = -1;
        String payTime = "";
        String expiry = "";
        for (Trade trade : trades) {
            if (trade.paid && trade.bookId == bookId && trade.userId == request.getInt("userid")) {
                paidAmount = trade.amount;
                payTime = format(trade.time, "yyyy-MM-dd HH:mm:ss");
                expiry = format(trade.time + pay().get("validDays").getAsLong() * 86400000L, "yyyy-MM-dd");
            }
        }
        return StubServer.array(1, book.get("price").getAsInt(), book.get("salePrice").getAsInt(),
                "<b>" + name + "</b>", details, paidAmount, payTime, expiry);
    }

    /** Funcid 13: [1, message] when the code is one a test registered for this book, unused; else [0, reason]. */
    static JsonElement useCode(StubServer.Request request) throws StubServer.Refusal {
        JsonObject user = userOf(request);
        String code = request.get("qcode");
        if (usedCodes.containsKey(code)) {
            return StubServer.array(0, "此验证码已被使用。");
        }
        Integer bookId = codes.get(code);
        if (bookId == null || bookId != request.getInt("bookid")) {
            return StubServer.array(0, "验证码无效，请检查后再试。");
        }
        Trade trade = newTrade(request, CODE);
        trade.amount = 0;
        trade.paid = true;
        codes.remove(code);
        usedCodes.put(code, user.get("id").getAsInt());
        own(trade.userId, bookId);
        return StubServer.array(1, "验证码使用成功，您已购买本书。");
    }

    /**
     * Funcid 7: the user's orders, newest first: [orderId, state, bookName, units, amount,
     * time, result, coverName, coverUrl, bookId, subtitle]; result SUCCESS / TRADE_SUCCESS when
     * paid, GOPAY when not.
     */
    static JsonElement orders(StubServer.Request request) {
        JsonArray rows = new JsonArray();
        for (int i = trades.size() - 1; i >= 0; i--) {
            Trade trade = trades.get(i);
            if (trade.userId != request.getInt("userid") || trade.state >= WECHAT_PROOF) {
                continue;
            }
            JsonObject book = StubServer.book(trade.bookId);
            String result = !trade.paid ? "GOPAY" : trade.state == ALIPAY || trade.state == ALIPAY_SCAN ? "TRADE_SUCCESS" : "SUCCESS";
            rows.add(StubServer.array(trade.orderId, trade.state, book.get("name").getAsString(), "全册",
                    trade.amount, format(trade.time, "yyyy-MM-dd HH:mm:ss"), result,
                    book.get("cover").getAsString(), StubServer.fileUrl(book.get("cover").getAsString()),
                    trade.bookId, book.get("grade").getAsString() + book.get("semester").getAsString()));
        }
        return rows;
    }

    /** Funcids 61, 62: a one-cent trade whose payer proves which account the user pays with. */
    static Trade proofTrade(StubServer.Request request, int state) throws StubServer.Refusal {
        JsonObject user = userOf(request);
        Trade trade = new Trade();
        trade.orderId = 5001 + trades.size();
        trade.tradeNo = (state == WECHAT_PROOF ? "WX" : "ALI") + format(trade.time, "yyyyMMddHHmmss") + trade.orderId;
        trade.userId = user.get("id").getAsInt();
        trade.bookId = request.getInt("bookid");
        trade.amount = 1;
        trade.state = state;
        trades.add(trade);
        return trade;
    }

    /** The earliest user who bought a book with this account through one of the two channels; 0 for none. */
    static int userOfAccount(String payer, int state, int scanState) {
        for (Trade trade : trades) {
            if (payer != null && trade.paid && payer.equals(trade.payer) && (trade.state == state || trade.state == scanState)) {
                return trade.userId;
            }
        }
        return 0;
    }

    /** Funcid 64: the user who bought with the account that paid the request's own proof trade. */
    static JsonElement findByProof(StubServer.Request request) throws StubServer.Refusal {
        Trade proof = trade(request);
        if (!proof.paid || proof.state < WECHAT_PROOF) {
            return found(request, 0);
        }
        return found(request, userOfAccount(proof.payer, proof.state - WECHAT_PROOF, proof.state - WECHAT_PROOF + 2));
    }

    /** Funcids 75-77: the request's own user, if it has a paid record of the book by that channel. */
    static JsonElement ownRecord(StubServer.Request request, int state, int scanState) throws StubServer.Refusal {
        JsonObject user = userOf(request);
        for (Trade trade : trades) {
            if (trade.paid && trade.userId == user.get("id").getAsInt() && trade.bookId == request.getInt("bookid")
                    && (trade.state == state || trade.state == scanState)) {
                return found(request, trade.userId);
            }
        }
        return found(request, 0);
    }

    /**
     * [userId, "bookId;bookId"] of a found user, [0, ""] for none, [-1, ""] once the device
     * (deviceid, else the user) has asked too often.
     */
    static JsonElement found(StubServer.Request request, int userId) {
        String device = request.params.getOrDefault("deviceid", request.get("userid"));
        int tries = findTries.merge(device, 1, Integer::sum);
        JsonObject user = StubServer.users.get(userId);
        if (tries > MAX_FIND_TRIES) {
            return StubServer.array(-1, "");
        }
        if (user == null) {
            return StubServer.array(0, "");
        }
        StringBuilder books = new StringBuilder();
        for (JsonElement book : user.getAsJsonArray("books")) {
            books.append(books.length() == 0 ? "" : ";").append(book.getAsInt());
        }
        return StubServer.array(userId, books.toString());
    }

    /** Test only: the payment provider's notice that the trade (tradeno) was paid. */
    static JsonElement markPaid(StubServer.Request request) throws StubServer.Refusal {
        for (Trade trade : trades) {
            if (trade.tradeNo.equals(request.get("tradeno"))) {
                trade.paid = true;
                trade.payer = request.params.getOrDefault("payer", "account" + trade.userId);
                if (trade.state < WECHAT_PROOF) {
                    own(trade.userId, trade.bookId);
                }
                return StubServer.array(trade.tradeNo);
            }
        }
        throw new StubServer.Refusal(404, "订单不存在。");
    }
}
