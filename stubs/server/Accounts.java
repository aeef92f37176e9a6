/*
 * Accounts: sign-up, SMS codes, login (password and token), profile, message settings, wallet
 * (balance, records, top-up orders, cash-out), delivery addresses, notifications and config pages
 * of the ApiServer stand-in.
 */
package server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import server.ApiServer.Fail;
import server.ApiServer.Handler;
import server.ApiServer.Raw;
import server.ApiServer.Req;

import static server.ApiServer.fail;
import static server.ApiServer.me;
import static server.ApiServer.ok;

class Accounts {

    static void register(final ApiServer s) {
        final Store db = s.store;

        s.route("account/signup", r -> {
            String phone = r.p("cellphone_no").trim();
            if (phone.isEmpty()) {
                return fail("invalid_cellphone", "请输入手机号");
            }
            if (account(db, phone) != null && !account(db, phone).getString("password").isEmpty()) {
                return fail("account_exists", "该手机号已注册");
            }
            sendSms(s, phone);
            return ok();
        });

        s.route("account/generateverifycode", r -> {
            String phone = r.p("cellphone_no").trim();
            if (account(db, phone) == null) {
                return fail("account_not_exist", "该手机号未注册");
            }
            sendSms(s, phone);
            return ok();
        });

        // Checks the SMS code; a new phone gets a new account, a known one is logged in (password reset).
        s.route("account/verification", r -> {
            String phone = r.p("cellphone_no").trim();
            String code = s.smsCodes.get(phone);
            if (code == null || !code.equals(r.p("verify_code").trim())) {
                return fail("invalid_verify_code", "验证码错误");
            }
            s.smsCodes.remove(phone);
            JSONObject acc = account(db, phone);
            if (acc == null) {
                acc = new JSONObject(true);
                acc.put("account_id", db.newId());
                acc.put("cellphone_no", phone);
                acc.put("password", "");
                acc.put("user_name", phone.length() > 7
                        ? phone.substring(0, 3) + "*****" + phone.substring(phone.length() - 3) : phone);
                acc.put("country", "CN");
                acc.put("city", "");
                acc.put("avatar_name", "");
                acc.put("balance", 0);
                acc.put("gold", 0);
                db.add("accounts", acc);
                s.chat.registerUser(acc.getIntValue("account_id") + "_customer");
            }
            acc.put("token", s.token());
            s.login(r, acc);
            return loginReply(s, acc);
        });

        s.route("account/baseinfo", r -> {
            JSONObject acc = me(r);
            updateProfile(s, r, acc);
            return ok();
        });

        s.route("account/authenticate", r -> {
            JSONObject acc;
            if (!r.p("token").isEmpty()) {
                String token = r.p("token");
                acc = db.find("accounts", "token", token);
                if (acc == null) {
                    for (JSONObject a : db.records("accounts")) {
                        JSONArray old = a.getJSONArray("old_tokens");
                        if (old != null && old.contains(token)) {
                            return fail("another_device_login", "您的账号已在另一台设备登录");
                        }
                    }
                    return fail("invalid_token", "登录已过期，请重新登录");
                }
            } else {
                acc = account(db, r.p("cellphone_no").trim());
                if (acc == null || acc.getString("password").isEmpty()
                        || !passwordMatches(acc, r.p("password"))) {
                    return fail("invalid_password", "手机号或密码错误");
                }
                // A password login takes the account over: the previous device's token stops
                // working and that device is told over chat to log out.
                if (acc.getString("token") != null) {
                    JSONArray old = acc.getJSONArray("old_tokens");
                    if (old == null) {
                        old = new JSONArray();
                        acc.put("old_tokens", old);
                    }
                    old.add(acc.getString("token"));
                    JSONObject logout = new JSONObject();
                    logout.put("message_type", "force_logout");
                    s.chat.sendToOnline(acc.getIntValue("account_id") + "_customer", logout);
                }
                acc.put("token", s.token());
            }
            s.login(r, acc);
            return loginReply(s, acc);
        });

        s.route("account/update", r -> {
            JSONObject acc = me(r);
            updateProfile(s, r, acc);
            if (!r.p("plain_password").isEmpty()) {
                acc.put("password", r.p("plain_password"));
            }
            return ok();
        });

        // Not JSON: the app cuts the quotes and the last character off by hand.
        s.route("account/avatar", r -> {
            JSONObject acc = r.params.containsKey("account_id")
                    ? db.find("accounts", "account_id", r.p("account_id")) : me(r);
            String name = acc == null ? "" : acc.getString("avatar_name");
            return new Raw(200, "text/plain; charset=UTF-8",
                    ("\"" + name.replace("/", "\\/") + "\"\n").getBytes(StandardCharsets.UTF_8));
        });

        s.route("account/updatenewmsgstatus", r -> {
            JSONObject acc = me(r);
            String type = r.p("new_message_advise_type");
            if (!type.matches("sound|vibration|public|moments|helper|donotdisturb")) {
                return fail("invalid_type", "未知的设置项");
            }
            acc.put("advise_" + type, r.i("new_message_advise_status", 0));
            return ok();
        });

        Handler profile = r -> {
            JSONObject acc = db.find("accounts", "account_id", r.p("account_id"));
            if (acc == null) {
                return fail("account_not_exist", "用户不存在");
            }
            JSONObject o = ok();
            o.put("account_id", acc.getIntValue("account_id"));
            o.put("user_name", acc.getString("user_name"));
            o.put("avatar_name", acc.getString("avatar_name"));
            List<JSONObject> trades = db.all("orders", "account_id", acc.get("account_id"));
            double total = 0;
            for (JSONObject t : trades) {
                total += t.getDoubleValue("trade_total_cash");
            }
            o.put("total_trade_amount", Trade.money(total));
            o.put("total_trade_count", trades.size());
            return o;
        };
        s.route("account/profile", profile::handle);
        s.route("account/query", profile::handle);

        s.route("account/queryusername", r -> {
            JSONObject acc = db.find("accounts", "account_id", r.p("account_id"));
            if (acc == null) {
                return fail("account_not_exist", "用户不存在");
            }
            JSONObject o = ok();
            o.put("user_name", acc.getString("user_name"));
            return o;
        });

        s.route("account/reportlocation", r -> {
            JSONObject acc = me(r);
            acc.put("lat", r.d("account_lat", 0));
            acc.put("lng", r.d("account_lon", 0));
            return ok();
        });

        // ---- wallet ----

        s.route("account/querymyaccount", r -> {
            JSONObject acc = me(r);
            JSONObject o = ok();
            o.put("account_balance_total", Trade.money(acc.getDoubleValue("balance")));
            // The coins (微币) are the wallet that coin payments draw on and the coin record shows.
            o.put("account_gold_total", Trade.money(acc.getDoubleValue("balance")));
            o.put("account_help_total", db.all("helps", "account_id", acc.get("account_id")).size());
            o.put("account_order_total", db.all("orders", "account_id", acc.get("account_id")).size());
            return o;
        });

        s.route("account/querymybalance", r -> {
            JSONObject acc = me(r);
            JSONObject o = ok();
            o.put("account_balance_total", Trade.money(acc.getDoubleValue("balance")));
            // The coins (微币) are the wallet that coin payments draw on and the coin record shows.
            o.put("account_gold_total", Trade.money(acc.getDoubleValue("balance")));
            o.put("commission_charge_rate", db.config().getDoubleValue("commission_charge_rate"));
            return o;
        });

        s.route("account/querymytradev2", r -> billings(db, r, "coin"));
        s.route("account/querymytradeforcashv2", r -> billings(db, r, "cash"));

        s.route("cash/bank", r -> {
            JSONObject o = ok();
            o.put("banks", db.list("banks"));
            return o;
        });

        s.route("cash/create", r -> {
            JSONObject acc = me(r);
            // business_type 1 withdraws coins (gold_amount, paid out at 10 coins a yuan), 2 cash (rmb_amount).
            boolean coins = "1".equals(r.p("business_type"));
            double amount = r.d(coins ? "gold_amount" : "rmb_amount", 0);
            if (amount <= 0) {
                return fail("invalid_amount", "请输入提现金额");
            }
            if (!passwordMatches(acc, r.p("check_password"))) {
                return fail("invalid_password", "密码错误");
            }
            // The fee the app shows: the rate from 100 yuan on, a flat 1.5 below; for coins the rate
            // (rounded up to one decimal) from 1000 coins on, a flat 15 below.
            double rate = db.config().getDoubleValue("commission_charge_rate");
            double fee = coins ? (amount >= 1000 ? java.math.BigDecimal.valueOf(amount).multiply(java.math.BigDecimal.valueOf(rate))
                    .setScale(1, java.math.RoundingMode.UP).doubleValue() : 15) : amount >= 100 ? amount * rate : 1.5;
            if (amount + fee > acc.getDoubleValue("balance")) {
                return fail("insufficient_balance", "余额不足");
            }
            acc.put("balance", acc.getDoubleValue("balance") - amount - fee);
            JSONObject cash = ApiServer.pick(r.account, "account_id");
            for (String k : new String[] {"check_password", "entity_id", "gold_amount", "rmb_amount", "card_user",
                    "card_city", "card_number", "card_bank", "business_type", "cash_status"}) {
                cash.put(k, r.p(k));
            }
            cash.remove("check_password");
            cash.put("card_bank_code", r.p("bank_code"));
            cash.put("cash_id", db.newId());
            cash.put("submit_date", now());
            cash.put("finish_date", "");
            db.add("cash", cash);
            billing(db, acc, coins ? "coin" : "cash", "cash", "提现", -amount - fee, "bank");
            JSONObject o = ok();
            o.put("cash_id", cash.get("cash_id"));
            o.put("cash_updateTime", now());
            JSONArray history = new JSONArray();
            history.addAll(db.all("cash", "account_id", acc.get("account_id")));
            o.put("cash_history", history);
            return o;
        });

        s.route("pay/wxpay", r -> topUp(s, r));
        s.route("pay/alipay", r -> topUp(s, r));

        // ---- delivery addresses ----

        s.route("seckill/querydeliveryaddr", r -> addresses(db, me(r), null));

        s.route("seckill/createdeliveryaddr", r -> {
            JSONObject acc = me(r);
            JSONObject a = new JSONObject(true);
            a.put("delivery_addr_id", db.newId());
            a.put("account_id", acc.get("account_id"));
            db.add("addresses", a);
            return saveAddress(db, r, acc, a);
        });

        s.route("seckill/updatedeliveryaddr", r -> {
            JSONObject acc = me(r);
            JSONObject a = ownAddress(db, acc, r.p("delivery_addr_id"));
            return saveAddress(db, r, acc, a);
        });

        s.route("seckill/deletedeliveryaddr", r -> {
            JSONObject acc = me(r);
            db.list("addresses").remove(ownAddress(db, acc, r.p("delivery_addr_id")));
            return addresses(db, acc, null);
        });

        // ---- notifications, config ----

        s.route("seckill/querynotification", r -> {
            JSONObject acc = me(r);
            List<JSONObject> mine = db.all("notifications", "account_id", acc.get("account_id"));
            java.util.Collections.reverse(mine);
            // An order notice shows the order's status now, not the one it was sent with.
            for (JSONObject n : mine) {
                JSONObject t = n.containsKey("notifica_biz_no") ? db.find("orders", "trade_biz_no", n.get("notifica_biz_no")) : null;
                if (t != null) {
                    n.put("notifica_trade_status", t.getString("trade_status"));
                }
            }
            JSONObject o = ok();
            o.put("notifications", Catalog.page(mine, r));
            return o;
        });

        s.route("help/service", r -> {
            JSONObject o = ok();
            o.put("helps", db.list("help_services"));
            return o;
        });

        s.route("wn_phone.json", r -> db.config().getJSONObject("phone"));
    }

    /** Top-up orders: the payment services are not rebuilt, so a top-up stays unpaid. */
    static JSONObject topUp(ApiServer s, Req r) {
        Store db = s.store;
        JSONObject acc = me(r);
        if (r.d("product_amount", 0) <= 0) {
            return fail("invalid_amount", "请输入充值金额");
        }
        JSONObject charge = new JSONObject(true);
        charge.put("out_trade_no", "C" + db.newId());
        charge.put("account_id", acc.get("account_id"));
        charge.put("amount", r.d("product_amount", 0));
        charge.put("paid", false);
        db.add("charges", charge);
        JSONObject o = ok();
        o.put("out_trade_no", charge.get("out_trade_no"));
        // The prepay_id is only the order number with a prefix and is not issued by any payment
        // service, and no code here ever sets the charge's paid flag to true.
        o.put("prepay_id", "prepay_" + charge.get("out_trade_no"));
        return o;
    }

    static JSONObject account(Store db, String phone) {
        return phone.isEmpty() ? null : db.find("accounts", "cellphone_no", phone);
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    static void sendSms(ApiServer s, String phone) {
        // Four digits: the reset screen takes a code of exactly four.
        String code = String.format("%04d", s.random.nextInt(10000));
        s.smsCodes.put(phone, code);
        // The code is only printed to standard output, and no SMS is sent to the phone.
        System.out.println("[sms] " + phone + " " + code);
    }

    /** The app sends Base64 of the password; a plain password is taken too. */
    static boolean passwordMatches(JSONObject acc, String sent) {
        String stored = acc.getString("password");
        if (stored == null || stored.isEmpty()) {
            return false;
        }
        if (stored.equals(sent)) {
            return true;
        }
        try {
            return stored.equals(new String(Base64.getMimeDecoder().decode(sent.trim()), StandardCharsets.UTF_8).trim());
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    static void updateProfile(ApiServer s, Req r, JSONObject acc) {
        if (!r.p("user_name").isEmpty()) {
            acc.put("user_name", r.p("user_name"));
        }
        if (!r.p("password").isEmpty()) {
            String plain = new String(Base64.getMimeDecoder().decode(r.p("password").trim()), StandardCharsets.UTF_8);
            acc.put("password", plain.trim());
        }
        if (!r.p("city").isEmpty()) {
            acc.put("city", r.p("city"));
        }
        if (!r.p("country_code").isEmpty()) {
            acc.put("country", r.p("country_code"));
        }
        if (!r.p("avatar_data").isEmpty()) {
            String name = r.p("avatar_name").isEmpty() ? "avatar_" + s.token() + ".jpg" : r.p("avatar_name");
            Media.save(name, Base64.getMimeDecoder().decode(r.p("avatar_data")));
            acc.put("avatar_name", name);
        } else if (!r.p("avatar_name").isEmpty()) {
            acc.put("avatar_name", r.p("avatar_name"));
        }
    }

    /** The login payload: account info (with the token), owned shops, pay keys. */
    static JSONObject loginReply(ApiServer s, JSONObject acc) {
        JSONObject o = ok();
        JSONObject info = new JSONObject(true);
        info.put("account_id", acc.getIntValue("account_id"));
        info.put("token", acc.getString("token"));
        info.put("user_name", acc.getString("user_name"));
        info.put("cellphone_no", acc.getString("cellphone_no"));
        info.put("phone_number", acc.getString("cellphone_no"));
        info.put("country", acc.getString("country"));
        info.put("city", acc.getString("city"));
        info.put("city_code", acc.getString("city"));
        info.put("avatar_name", acc.getString("avatar_name"));
        info.put("cart_product_amount", Trade.cartCount(s.store, acc));
        List<JSONObject> owned = s.store.all("entities", "entity_account_id", acc.get("account_id"));
        info.put("has_owner_entity", owned.isEmpty() ? 0 : 1);
        for (String k : new String[] {"sound", "vibration", "public", "moments", "helper", "donotdisturb"}) {
            int dflt = k.equals("donotdisturb") ? 0 : 1;
            info.put("new_msg_" + k + "_flag", acc.containsKey("advise_" + k) ? acc.getIntValue("advise_" + k) : dflt);
        }
        o.put("account_infos", info);
        JSONArray entities = new JSONArray();
        for (JSONObject e : owned) {
            entities.add(Catalog.entitySummary(e, 0, 0));
        }
        o.put("entity_infos", entities);
        o.put("moments_infos", new JSONArray());
        o.put("pay_keys", s.store.config().getJSONObject("pay_keys"));
        return o;
    }

    static JSONObject billings(Store db, Req r, String kind) {
        JSONObject acc = me(r);
        List<JSONObject> mine = db.all("billings", "account_id", acc.get("account_id"));
        mine.removeIf(b -> !kind.equals(b.getString("kind")));
        java.util.Collections.reverse(mine);
        JSONObject o = ok();
        o.put("account_balance_total", Trade.money(acc.getDoubleValue("balance")));
        o.put("account_freeze_balance_total", Trade.money(acc.getDoubleValue("freeze")));
        o.put("trade_billings", Catalog.page(mine, r));
        return o;
    }

    static void billing(Store db, JSONObject acc, String kind, String type, String desc, double amount, String method) {
        JSONObject b = new JSONObject(true);
        b.put("account_id", acc.get("account_id"));
        b.put("kind", kind);
        b.put("trade_no", "B" + db.newId());
        b.put("trade_type", type);
        b.put("trade_desc", desc);
        b.put("trade_amount", Trade.money(amount));
        b.put("trade_time", now());
        b.put("payment_method", method);
        b.put("user_name", acc.getString("user_name"));
        db.add("billings", b);
    }

    static JSONObject ownAddress(Store db, JSONObject acc, String id) {
        JSONObject a = db.find("addresses", "delivery_addr_id", id);
        if (a == null || !a.get("account_id").equals(acc.get("account_id"))) {
            throw new Fail("address_not_exist", "地址不存在");
        }
        return a;
    }

    static JSONObject saveAddress(Store db, Req r, JSONObject acc, JSONObject a) {
        for (String k : new String[] {"delivery_consignee", "delivery_contact", "delivery_full_addr"}) {
            if (r.params.containsKey(k)) {
                a.put(k, r.p(k));
            }
        }
        boolean makeDefault = "1".equals(r.p("delivery_is_default"))
                || db.all("addresses", "account_id", acc.get("account_id")).size() == 1;
        if (makeDefault) {
            for (JSONObject other : db.all("addresses", "account_id", acc.get("account_id"))) {
                other.put("delivery_is_default", "0");
            }
        }
        a.put("delivery_is_default", makeDefault ? "1" : r.params.containsKey("delivery_is_default")
                ? "0" : a.getOrDefault("delivery_is_default", "0"));
        return addresses(db, acc, a.getString("delivery_addr_id"));
    }

    /** Every address of the account, under the request names and the short names. */
    static JSONObject addresses(Store db, JSONObject acc, String changedId) {
        JSONArray list = new JSONArray();
        for (JSONObject a : db.all("addresses", "account_id", acc.get("account_id"))) {
            list.add(address(a));
        }
        JSONObject o = ok();
        o.put("delivery_addrs", list);
        if (changedId != null) {
            o.put("delivery_addr_id", changedId);
        }
        return o;
    }

    static JSONObject address(JSONObject a) {
        JSONObject o = ApiServer.pick(a, "delivery_addr_id", "delivery_consignee", "delivery_contact",
                "delivery_full_addr", "delivery_is_default");
        o.put("id", a.get("delivery_addr_id"));
        o.put("consignee", a.get("delivery_consignee"));
        o.put("phone", a.get("delivery_contact"));
        o.put("address", a.get("delivery_full_addr"));
        o.put("is_default", a.get("delivery_is_default"));
        o.put("has_shipping", 1);
        return o;
    }

    /** Stores a notification for the account and signals it over chat. */
    static JSONObject notify(ApiServer s, int accountId, String type, String content, JSONObject trade, String business) {
        JSONObject n = new JSONObject(true);
        n.put("account_id", accountId);
        n.put("notifica_id", s.store.newId());
        n.put("notifica_type", type);
        n.put("notifica_content", content);
        n.put("notifica_status", "0");
        n.put("notifica_update_date", now());
        n.put("notifica_business_type", business);
        if (trade != null) {
            n.put("notifica_trade_status", trade.getString("trade_status"));
            n.put("notifica_biz_no", trade.getString("trade_biz_no"));
            n.put("notifica_trade_no", trade.getString("trade_no"));
            JSONObject detail = new JSONObject(true);
            detail.put("trade_title", content);
            detail.put("trade_desc", trade.getString("trade_note_type"));
            detail.put("trade_currency_flag", "1");
            detail.put("trade_amount", trade.get("trade_amount"));
            detail.put("trade_money_amount", trade.get("trade_total_cash"));
            detail.put("trade_show_flag", "1");
            detail.put("trade_delivery_charge_amount", trade.get("trade_delivery_charge_cash"));
            JSONArray products = new JSONArray();
            for (Object p : trade.getJSONArray("trade_products")) {
                JSONObject tp = (JSONObject) p;
                JSONObject np = ApiServer.pick(tp, "trade_product_name", "trade_product_amount", "trade_product_type");
                np.put("trade_money_amount", tp.get("trade_amount"));
                products.add(np);
            }
            detail.put("trade_products", products);
            if (trade.containsKey("trade_delivery_addr")) {
                detail.put("trade_delivery_addr", trade.get("trade_delivery_addr"));
            }
            n.put("notifica_content_new", detail);
        }
        s.store.add("notifications", n);
        JSONObject push = new JSONObject();
        push.put("message_type", "inner_push");
        JSONObject custom = new JSONObject();
        custom.put("content_type", "notification");
        if (business != null) {
            custom.put("business_type", business);
        }
        push.put("custom_content", custom);
        s.chat.send(accountId + "_customer", push);
        return n;
    }
}
