/*
 * Trade: cart, checkout, purchases of each kind of item, orders, payment from the wallet,
 * receipt, and bought vouchers of the ApiServer stand-in. Order states follow the app's tabs:
 * 1 awaiting payment, 2 paid (awaiting delivery / use), 5 delivered, 3 received, 4 closed.
 * Third-party payment (WeChat, Alipay, UnionPay) is not rebuilt: those calls give an
 * out_trade_no and the order stays unpaid.
 */
package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import server.ApiServer.Fail;
import server.ApiServer.Req;

import static server.ApiServer.fail;
import static server.ApiServer.me;
import static server.ApiServer.ok;
import static server.ApiServer.pick;

class Trade {

    static final long PAY_SECONDS = 30 * 60;

    static void register(final ApiServer s) {
        final Store db = s.store;

        s.route("cart/create", r -> {
            JSONObject acc = me(r);
            String[] k = Catalog.kind(r.p("cart_product_type"));
            JSONObject item = item(db, k, r.p("cart_product_id"));
            int amount = Math.max(1, r.i("cart_product_amount", 1));
            JSONObject line = null;
            for (JSONObject c : db.all("cart", "account_id", acc.get("account_id"))) {
                if (c.getString("type").equals(k[1]) && c.getString("product_id").equals(item.getString(k[2]))) {
                    line = c;
                }
            }
            if (line == null) {
                line = new JSONObject(true);
                line.put("cart_id", db.newId());
                line.put("account_id", acc.get("account_id"));
                line.put("type", k[1]);
                line.put("product_id", item.getString(k[2]));
                line.put("entity_id", item.getIntValue("entity_id"));
                line.put("amount", 0);
                db.add("cart", line);
            }
            line.put("amount", line.getIntValue("amount") + amount);
            line.put("is_delivery", "1".equals(r.p("cart_is_delivery")) ? "1" : "0");
            JSONObject o = ok();
            o.put("cart_id", line.get("cart_id"));
            o.put("cart_product_amount", cartCount(db, acc));
            return o;
        });

        s.route("cart/querycart", r -> {
            JSONObject acc = me(r);
            JSONObject o = ok();
            o.put("account_is_special_skill", "0");
            o.put("cart_product_amount", cartCount(db, acc));
            o.put("cart_products", byShop(s, db.all("cart", "account_id", acc.get("account_id"))));
            return o;
        });

        s.route("cart/update", r -> {
            JSONObject acc = me(r);
            for (Object a : jsonArray(r.json)) {
                JSONObject action = (JSONObject) toJson(a);
                for (Object id : action.getJSONArray("cart_ids")) {
                    Object ref = toJson(id);
                    String cartId = ref instanceof JSONObject ? ((JSONObject) ref).getString("cart_id") : String.valueOf(ref);
                    JSONObject line = cartLine(db, acc, cartId);
                    if ("delete".equals(action.getString("action_type"))) {
                        db.list("cart").remove(line);
                    } else {
                        int n = ((JSONObject) ref).getIntValue("cart_product_amount");
                        if (n <= 0) {
                            return fail("invalid_amount", "数量错误");
                        }
                        line.put("amount", n);
                    }
                }
            }
            JSONObject o = ok();
            o.put("cart_product_amount", cartCount(db, acc));
            return o;
        });

        s.route("cart/purchaseconfirm", r -> checkout(s, selected(db, me(r), jsonArray(r.json))));

        // Single item: a cart line that is not stored.
        s.route("seckill/purchaseconfirm", r -> {
            me(r);
            String[] k = Catalog.kind(r.p("product_type"));
            JSONObject item = item(db, k, r.p("product_id"));
            JSONObject line = new JSONObject(true);
            line.put("cart_id", 0);
            line.put("type", k[1]);
            line.put("product_id", item.getString(k[2]));
            line.put("entity_id", item.getIntValue("entity_id"));
            line.put("amount", Math.max(1, r.i("purchase_amount", 1)));
            line.put("is_delivery", "1".equals(r.p("product_is_delivery")) ? "1" : "0");
            return checkout(s, Collections.singletonList(line));
        });

        s.route("cart/purchase", r -> {
            JSONObject acc = me(r);
            JSONObject body = (JSONObject) toJson(r.json);
            List<JSONObject> lines = selected(db, acc, body.getJSONArray("purchase_products"));
            Map<Integer, List<JSONObject>> shops = new LinkedHashMap<Integer, List<JSONObject>>();
            for (JSONObject line : lines) {
                shops.computeIfAbsent(line.getIntValue("entity_id"), x -> new ArrayList<JSONObject>()).add(line);
            }
            JSONArray tradeNos = new JSONArray();
            long deadline = 0;
            for (List<JSONObject> shopLines : shops.values()) {
                JSONObject order = order(s, acc, shopLines, body.getString("delivery_addr_id"));
                tradeNos.add(order.getString("trade_no"));
                deadline = order.getLongValue("trade_payment_deadline");
            }
            db.list("cart").removeAll(lines);
            JSONObject o = ok();
            o.put("trade_nos", tradeNos);
            o.put("payment_deadline", deadline);
            return o;
        });

        s.route("seckill/purchase", r -> purchase(s, r, "seckill", r.p("seckill_comm_id")));
        s.route("coupon/purchase", r -> purchase(s, r, "coupons", r.p("coupon_id")));
        s.route("product/purchase", r -> purchase(s, r, "products", r.p("product_id")));
        s.route("booking/purchase", r -> purchase(s, r, "bookings", r.p("product_id")));
        s.route("spotproduct/purchase", r -> purchase(s, r,
                db.find("welfare", "product_id", r.p("product_id")) != null ? "welfare" : "spot_products",
                r.p("product_id")));

        // ---- payment ----

        s.route("seckill/payment", r -> pay(s, me(r), Collections.singletonList(r.p("trade_no"))));
        s.route("cart/payment", r -> {
            JSONObject body = (JSONObject) toJson(r.json);
            List<String> nos = new ArrayList<String>();
            for (Object no : body.getJSONArray("trade_nos")) {
                nos.add(String.valueOf(no));
            }
            return pay(s, me(r), nos);
        });

        ApiServer.Handler thirdParty = r -> {
            JSONObject acc = me(r);
            if (!r.p("product_amount").isEmpty()) {
                return Accounts.topUp(s, r);
            }
            List<String> nos = new ArrayList<String>();
            if (r.json != null) {
                for (Object no : jsonArray(r.json)) {
                    nos.add(String.valueOf(no));
                }
            } else {
                nos.add(r.p("trade_no"));
            }
            for (String no : nos) {
                JSONObject t = own(db, acc, no);
                if (t.getIntValue("trade_status") != 1) {
                    return fail("trade_not_payable", "订单无法支付");
                }
            }
            JSONObject charge = new JSONObject(true);
            charge.put("out_trade_no", "P" + db.newId());
            charge.put("account_id", acc.get("account_id"));
            charge.put("trade_nos", nos);
            charge.put("paid", false);
            db.add("charges", charge);
            JSONObject o = ok();
            o.put("out_trade_no", charge.get("out_trade_no"));
            o.put("prepay_id", "prepay_" + charge.get("out_trade_no"));
            return o;
        };
        s.route("pay/wxpayforcash", thirdParty);
        s.route("pay/alipayforcash", thirdParty);
        s.route("pay/", thirdParty);

        // ---- orders ----

        s.route("account/querymyorder", r -> {
            JSONObject acc = me(r);
            expire(db);
            List<JSONObject> list = new ArrayList<JSONObject>();
            for (JSONObject t : db.all("orders", "account_id", acc.get("account_id"))) {
                if (t.getIntValue("trade_status") == r.i("order_flag", 1)) {
                    list.add(orderView(db, t));
                }
            }
            Collections.reverse(list);
            JSONObject o = ok();
            o.put("trade_order", Catalog.page(list, r));
            return o;
        });

        s.route("account/querymyorderdetail", r -> {
            expire(db);
            JSONObject o = ok();
            o.put("trade_order", orderView(db, own(db, me(r), r.p("trade_no"))));
            return o;
        });

        s.route("seckill/querytradedetail", r -> {
            expire(db);
            JSONObject o = ok();
            o.put("trade_detail", orderView(db, own(db, me(r), r.p("trade_no"))));
            return o;
        });

        s.route("seckill/receive", r -> {
            JSONObject t = byBizNo(db, me(r), r.p("trade_biz_no"));
            receive(s, t);
            return ok();
        });

        // The shop owner marks a paid order delivered; the buyer uses it to confirm receipt.
        s.route("seckill/delivery", r -> {
            JSONObject acc = me(r);
            JSONObject t = byBizNo(db, acc, r.p("trade_biz_no"));
            if (t.getIntValue("trade_to_account_id") == acc.getIntValue("account_id")) {
                if (t.getIntValue("trade_status") != 2) {
                    return fail("trade_status_error", "订单状态错误");
                }
                t.put("trade_status", 5);
                Accounts.notify(s, t.getIntValue("account_id"), t.getString("trade_note_type"), "您的订单已发货", t, "delivery");
            } else {
                receive(s, t);
            }
            JSONObject o = ok();
            o.put("trade_pay_flag", t.getString("trade_pay_flag"));
            return o;
        });

        s.route("seckill/collect", r -> {
            JSONObject t = byBizNo(db, me(r), r.p("trade_biz_no"));
            if (t.getIntValue("trade_status") != 3) {
                return fail("trade_status_error", "订单尚未确认收货");
            }
            JSONObject o = ok();
            o.put("trade_pay_flag", t.getString("trade_pay_flag"));
            return o;
        });

        // A shop owner scans the buyer's gift code (the order's biz no) and hands the gift over.
        s.route("spotproduct/scanqrcode", r -> {
            JSONObject t = ownShopOrder(db, me(r), r.p("biz_no"));
            JSONObject o = ok();
            o.put("trade_biz_no", t.getString("trade_biz_no"));
            return o;
        });

        s.route("spotproduct/claim", r -> {
            receive(s, ownShopOrder(db, me(r), r.p("trade_biz_no")));
            return ok();
        });

        // ---- bought vouchers ----

        s.route("coupon/querymycoupon", r -> {
            JSONObject acc = me(r);
            List<JSONObject> list = new ArrayList<JSONObject>();
            for (JSONObject c : db.all("my_coupons", "account_id", acc.get("account_id"))) {
                if (couponFlag(c) == r.i("coupon_flag", 0)) {
                    list.add(c);
                }
            }
            Collections.reverse(list);
            JSONObject o = ok();
            o.put("my_coupon", Catalog.page(list, r));
            return o;
        });

        s.route("coupon/querymycoupondetail", r -> {
            JSONObject acc = me(r);
            JSONObject c = db.find("my_coupons", "coupon_trade_detail_id", r.p("coupon_trade_detail_id"));
            if (c == null || c.getIntValue("account_id") != acc.getIntValue("account_id")) {
                return fail("coupon_not_exist", "卡券不存在");
            }
            JSONObject o = ok();
            o.put("my_coupon_detail", c);
            return o;
        });

        // The shop redeems a voucher code shown by the buyer.
        s.route("coupon/confirmcoupon", r -> {
            JSONObject acc = me(r);
            for (JSONObject c : db.records("my_coupons")) {
                if (c.getJSONArray("coupon_biz_no").contains(r.p("coupon_biz_no"))
                        && c.getIntValue("coupon_entity_account_id") == acc.getIntValue("account_id")) {
                    if (!"0".equals(c.getString("coupon_status"))) {
                        return fail("coupon_used", "该券已使用");
                    }
                    c.put("coupon_status", "1");
                    JSONObject t = db.find("orders", "trade_no", c.getString("coupon_trade_no"));
                    receive(s, t);
                    return ok();
                }
            }
            return fail("coupon_not_exist", "卡券不存在");
        });
    }

    // ---- cart ----

    static int cartCount(Store db, JSONObject acc) {
        int n = 0;
        for (JSONObject c : db.all("cart", "account_id", acc.get("account_id"))) {
            n += c.getIntValue("amount");
        }
        return n;
    }

    static JSONObject cartLine(Store db, JSONObject acc, String cartId) {
        JSONObject line = db.find("cart", "cart_id", cartId);
        if (line == null || line.getIntValue("account_id") != acc.getIntValue("account_id")) {
            throw new Fail("cart_not_exist", "购物车商品不存在");
        }
        return line;
    }

    static List<JSONObject> selected(Store db, JSONObject acc, JSONArray perShop) {
        List<JSONObject> lines = new ArrayList<JSONObject>();
        for (Object shop : perShop) {
            for (Object id : ((JSONObject) toJson(shop)).getJSONArray("cart_ids")) {
                lines.add(cartLine(db, acc, String.valueOf(id)));
            }
        }
        if (lines.isEmpty()) {
            throw new Fail("empty_cart", "请选择商品");
        }
        return lines;
    }

    /** Cart lines grouped by shop in the app's ShoppingCart shape, with totals and delivery charge. */
    static JSONArray byShop(ApiServer s, List<JSONObject> lines) {
        Map<Integer, List<JSONObject>> shops = new LinkedHashMap<Integer, List<JSONObject>>();
        for (JSONObject line : lines) {
            shops.computeIfAbsent(line.getIntValue("entity_id"), x -> new ArrayList<JSONObject>()).add(line);
        }
        JSONArray out = new JSONArray();
        for (Map.Entry<Integer, List<JSONObject>> e : shops.entrySet()) {
            JSONObject shop = Catalog.entity(s.store, String.valueOf(e.getKey()));
            JSONObject g = new JSONObject(true);
            g.put("cart_entity_id", shop.getIntValue("entity_id"));
            g.put("cart_entity_name", shop.getString("entity_name"));
            g.put("cart_entity_addr", shop.getString("entity_address"));
            g.put("cart_entity_is_service", shop.getIntValue("entity_is_service"));
            g.put("cart_entity_delivery_charge_threshold", shop.get("entity_delivery_charge_threshold"));
            g.put("cart_entity_delivery_range", shop.get("entity_delivery_range"));
            g.put("cart_entity_lon", shop.getJSONObject("entity_location").get("lng"));
            g.put("cart_entity_lat", shop.getJSONObject("entity_location").get("lat"));
            double[] sums = new double[3];
            int[] counts = new int[3];
            JSONArray products = new JSONArray();
            for (JSONObject line : e.getValue()) {
                JSONObject view = lineView(s, line);
                products.add(view);
                int group = line.getString("type").equals("coupon") ? 2 : "1".equals(line.getString("is_delivery")) ? 0 : 1;
                sums[group] += view.getDoubleValue("cart_product_total_cash");
                counts[group] += line.getIntValue("amount");
            }
            double charge = deliveryCharge(shop, sums[0], counts[0]);
            g.put("cart_delivery_total_cash", money(sums[0]));
            g.put("cart_delivery_total_gold", 0);
            g.put("cart_delivery_amount", counts[0]);
            g.put("cart_delivery_charge_cash", money(charge));
            g.put("cart_delivery_charge_gold", 0);
            g.put("cart_collect_total_cash", money(sums[1]));
            g.put("cart_collect_total_gold", 0);
            g.put("cart_collect_amount", counts[1]);
            g.put("cart_coupon_total_cash", money(sums[2]));
            g.put("cart_coupon_total_gold", 0);
            g.put("cart_coupon_amount", counts[2]);
            g.put("cart_product_total_cash", money(sums[0] + sums[1] + sums[2] + charge));
            g.put("cart_product_total_gold", 0);
            g.put("cart_product_amount", counts[0] + counts[1] + counts[2]);
            g.put("cart_products", products);
            out.add(g);
        }
        return out;
    }

    static double deliveryCharge(JSONObject shop, double deliveryTotal, int deliveryCount) {
        if (deliveryCount == 0) {
            return 0;
        }
        double threshold = shop.getDoubleValue("entity_delivery_charge_threshold");
        return threshold > 0 && deliveryTotal >= threshold ? 0 : shop.getDoubleValue("entity_delivery_charge");
    }

    static JSONObject lineView(ApiServer s, JSONObject line) {
        String[] k = Catalog.kind(line.getString("type"));
        JSONObject item = item(s.store, k, line.getString("product_id"));
        int n = line.getIntValue("amount");
        // A charity without a limit of 1 takes a free amount in 元 as its quantity: each unit is 1元.
        double price = k[0].equals("welfare") && !"1".equals(item.getString("product_personal_amount"))
                ? 1 : Catalog.price(item, k);
        double twice = k[0].equals("seckill") ? item.getDoubleValue("seckill_comm_twice_price") : 0;
        int first = twice > 0 ? Math.min(n, 1) : n;
        JSONObject v = new JSONObject(true);
        v.put("cart_id", line.get("cart_id"));
        v.put("cart_product_id", item.get(k[2]));
        v.put("cart_product_name", item.get(k[3] + "name"));
        v.put("cart_product_desc", item.get(k[3] + "desc"));
        v.put("cart_product_images", item.get(k[3] + "images"));
        v.put("cart_product_type", k[1]);
        v.put("cart_product_amount", n);
        v.put("cart_product_price", money(price));
        v.put("cart_product_is_delivery", line.getString("is_delivery"));
        boolean online = item.getLongValue(k[3] + "end_time") == 0 || item.getLongValue(k[3] + "end_time") > Accounts.now();
        v.put("cart_product_online", online && stock(item, k) > 0 ? 1 : 0);
        v.put("cart_product_is_special_seckill", "0");
        double total = first * price + (n - first) * twice;
        v.put("cart_product_total_cash", money(total));
        v.put("cart_product_total_gold", 0);
        v.put("cart_product_total_cash_special", money(total));
        v.put("cart_product_total_cash_gold_special", 0);
        v.put("cart_product_special_price", money(price));
        v.put("cart_product_special_amount", 0);
        v.put("cart_product_first_amount", first);
        v.put("cart_product_twice_price", money(twice));
        v.put("cart_product_twice_amount", n - first);
        return v;
    }

    static JSONObject checkout(ApiServer s, List<JSONObject> lines) {
        JSONArray shops = byShop(s, lines);
        double cash = 0;
        boolean delivery = false;
        for (Object g : shops) {
            cash += ((JSONObject) g).getDoubleValue("cart_product_total_cash");
            delivery |= ((JSONObject) g).getIntValue("cart_delivery_amount") > 0;
        }
        JSONObject o = ok();
        o.put("is_select_delivery_addr", delivery ? 1 : 0);
        o.put("total_gold", 0);
        o.put("total_cash", money(cash));
        o.put("cart_products", shops);
        return o;
    }

    // ---- purchase, orders ----

    static JSONObject purchase(ApiServer s, Req r, String kindName, String id) {
        JSONObject acc = me(r);
        String[] k = Catalog.kind(kindName);
        JSONObject item = item(s.store, k, id);
        JSONObject line = new JSONObject(true);
        line.put("type", k[1]);
        line.put("product_id", item.getString(k[2]));
        line.put("entity_id", item.getIntValue("entity_id"));
        line.put("amount", Math.max(1, r.i("purchase_amount", 1)));
        String addr = r.p("delivery_addr_id");
        line.put("is_delivery", !addr.isEmpty() && !addr.equals("0") && !addr.equals("-1") ? "1" : "0");
        JSONObject t = order(s, acc, Collections.singletonList(line), addr);
        JSONObject o = ok();
        o.put("trade_no", t.getString("trade_no"));
        o.put("trade_last_update_time", t.getLongValue("trade_date"));
        o.put("payment_deadline", t.getLongValue("trade_payment_deadline"));
        return o;
    }

    /** Makes one unpaid order of lines of one shop; checks window, stock and personal limit and holds the stock. */
    static JSONObject order(ApiServer s, JSONObject acc, List<JSONObject> lines, String addrId) {
        Store db = s.store;
        long now = Accounts.now();
        JSONObject shop = Catalog.entity(db, lines.get(0).getString("entity_id"));
        JSONArray products = new JSONArray();
        boolean delivery = false;
        for (JSONObject line : lines) {
            String[] k = Catalog.kind(line.getString("type"));
            JSONObject item = item(db, k, line.getString("product_id"));
            int n = line.getIntValue("amount");
            long start = item.getLongValue(k[3] + "start_time");
            long end = item.getLongValue(k[3] + "end_time");
            if ((start > 0 && now < start) || (end > 0 && now > end)) {
                throw new Fail("not_in_sale_time", item.getString(k[3] + "name") + " 不在销售时间内");
            }
            if (stock(item, k) < n) {
                throw new Fail("sold_out", item.getString(k[3] + "name") + " 库存不足");
            }
            int limit = item.getIntValue(k[3] + "personal_amount");
            if (limit > 0 && boughtBy(db, acc, k[1], item.getString(k[2])) + n > limit) {
                throw new Fail("exceed_limit", item.getString(k[3] + "name") + " 每人限购" + limit + "件");
            }
            JSONObject v = lineView(s, line);
            JSONObject p = new JSONObject(true);
            p.put("trade_product_id", item.get(k[2]));
            p.put("trade_product_name", v.get("cart_product_name"));
            p.put("trade_product_desc", v.get("cart_product_desc"));
            p.put("trade_product_images", v.get("cart_product_images"));
            p.put("trade_product_amount", n);
            p.put("trade_product_type", k[1]);
            p.put("trade_product_unit_price", v.get("cart_product_price"));
            p.put("trade_product_is_delivery", "1".equals(line.getString("is_delivery")) ? 1 : 0);
            p.put("trade_amount", v.get("cart_product_total_cash"));
            p.put("trade_unit_price", v.get("cart_product_price"));
            products.add(p);
            delivery |= "1".equals(line.getString("is_delivery"));
        }
        JSONObject address = null;
        if (delivery) {
            if (addrId == null || addrId.isEmpty()) {
                throw new Fail("no_delivery_addr", "请选择收货地址");
            }
            address = Accounts.address(Accounts.ownAddress(db, acc, addrId));
        }
        JSONObject cart = (JSONObject) byShop(s, lines).get(0);
        for (JSONObject line : lines) {
            String[] k = Catalog.kind(line.getString("type"));
            JSONObject item = item(db, k, line.getString("product_id"));
            item.put(k[3] + "purchased_amount", item.getIntValue(k[3] + "purchased_amount") + line.getIntValue("amount"));
        }
        JSONObject first = products.getJSONObject(0);
        JSONObject t = new JSONObject(true);
        String no = String.valueOf(db.newId());
        t.put("trade_no", "T" + no);
        t.put("trade_biz_no", "B" + no);
        t.put("account_id", acc.getIntValue("account_id"));
        t.put("trade_status", 1);
        t.put("trade_pay_flag", "0");
        t.put("trade_note_type", first.getString("trade_product_type"));
        t.put("trade_to_entity_id", shop.getIntValue("entity_id"));
        t.put("trade_to_account_id", shop.getIntValue("entity_account_id"));
        t.put("trade_to_user_name", shop.getString("entity_name"));
        t.put("trade_to_cell_phone", shop.getString("entity_phone_no"));
        t.put("trade_amount", cart.getIntValue("cart_product_amount"));
        t.put("trade_delivery_charge_cash", cart.get("cart_delivery_charge_cash"));
        t.put("trade_delivery_charge_gold", 0);
        t.put("trade_total_cash", cart.getDoubleValue("cart_product_total_cash"));
        t.put("trade_total_gold", 0);
        t.put("trade_date", now);
        t.put("trade_payment_deadline", now + PAY_SECONDS);
        t.put("trade_products", products);
        if (address != null) {
            t.put("trade_delivery_addr", address);
        }
        t.put("trade_is_delivery", delivery ? 1 : 0);
        db.add("orders", t);
        return t;
    }

    /** Pays unpaid orders of the account from its wallet, all or none. */
    static JSONObject pay(ApiServer s, JSONObject acc, List<String> tradeNos) {
        Store db = s.store;
        expire(db);
        List<JSONObject> trades = new ArrayList<JSONObject>();
        double total = 0;
        for (String no : tradeNos) {
            JSONObject t = own(db, acc, no);
            if (t.getIntValue("trade_status") != 1) {
                return fail("trade_not_payable", "订单已支付或已关闭");
            }
            trades.add(t);
            total += t.getDoubleValue("trade_total_cash");
        }
        double balance = acc.getDoubleValue("balance");
        if (balance + 1e-9 < total) {
            JSONObject o = fail("insufficient_balance", "余额不足");
            o.put("shortage_amount", (int) Math.ceil(total - balance));
            return o;
        }
        acc.put("balance", money(balance - total));
        for (JSONObject t : trades) {
            t.put("trade_pay_flag", "1");
            t.put("trade_status", 2);
            t.put("trade_pay_date", Accounts.now());
            Accounts.billing(db, acc, "coin", "payment", "支付订单 " + t.getString("trade_no"),
                    -t.getDoubleValue("trade_total_cash"), "balance");
            for (Object p : t.getJSONArray("trade_products")) {
                JSONObject tp = (JSONObject) p;
                if ("coupon".equals(tp.getString("trade_product_type"))) {
                    myCoupon(s, acc, t, tp);
                }
            }
            Accounts.notify(s, acc.getIntValue("account_id"), t.getString("trade_note_type"), "订单支付成功", t, "payment");
            if (t.getIntValue("trade_to_account_id") > 0) {
                Accounts.notify(s, t.getIntValue("trade_to_account_id"), t.getString("trade_note_type"), "您有新的订单", t, "payment");
            }
        }
        JSONObject o = ok();
        o.put("account_balance_total", acc.get("balance"));
        return o;
    }

    static void myCoupon(ApiServer s, JSONObject acc, JSONObject t, JSONObject tp) {
        JSONObject coupon = item(s.store, Catalog.kind("coupons"), tp.getString("trade_product_id"));
        JSONObject shop = Catalog.shop(s.store, coupon);
        JSONObject owner = s.store.find("accounts", "account_id", shop.get("entity_account_id"));
        JSONObject c = pick(coupon, "coupon_id", "coupon_name", "coupon_desc", "coupon_cost_price",
                "coupon_present_price", "coupon_start_time", "coupon_end_time", "coupon_images");
        c.put("account_id", acc.getIntValue("account_id"));
        c.put("coupon_trade_detail_id", s.store.newId());
        c.put("coupon_trade_no", t.getString("trade_no"));
        c.put("coupon_status", "0");
        c.put("coupon_type", coupon.getString("coupon_is_voucher"));
        c.put("coupon_count", tp.getIntValue("trade_product_amount"));
        c.put("coupon_face_value", coupon.get("coupon_cost_price"));
        c.put("coupon_pay_flag", "1");
        c.put("coupon_gold_total", 0);
        c.put("coupon_cash_total", tp.get("trade_amount"));
        c.put("coupon_purchase_amount", tp.getIntValue("trade_product_amount"));
        // Shown as it comes on the voucher detail.
        c.put("coupon_purchase_time", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").format(new java.util.Date()));
        c.put("coupon_entity_id", shop.getIntValue("entity_id"));
        c.put("coupon_entity_name", shop.getString("entity_name"));
        c.put("coupon_entity_phone", shop.getString("entity_phone_no"));
        c.put("coupon_entity_account_id", shop.getIntValue("entity_account_id"));
        c.put("coupon_entity_account_username", owner == null ? "" : owner.getString("user_name"));
        JSONArray codes = new JSONArray();
        for (int i = 0; i < tp.getIntValue("trade_product_amount"); i++) {
            codes.add(String.format("%012d", Math.abs(s.random.nextLong()) % 1000000000000L));
        }
        c.put("coupon_biz_no", codes);
        s.store.add("my_coupons", c);
    }

    static int couponFlag(JSONObject c) {
        if (!"0".equals(c.getString("coupon_status"))) {
            return 1;
        }
        long end = c.getLongValue("coupon_end_time");
        return end > 0 && end < Accounts.now() ? 2 : 0;
    }

    /** The buyer has the goods: the order is done and the shop owner is paid. */
    static void receive(ApiServer s, JSONObject t) {
        int status = t.getIntValue("trade_status");
        if (status != 2 && status != 5) {
            throw new Fail("trade_status_error", "订单状态错误");
        }
        t.put("trade_status", 3);
        JSONObject owner = s.store.find("accounts", "account_id", t.get("trade_to_account_id"));
        if (owner != null) {
            owner.put("balance", money(owner.getDoubleValue("balance") + t.getDoubleValue("trade_total_cash")));
            Accounts.billing(s.store, owner, "coin", "income", "订单收款 " + t.getString("trade_no"),
                    t.getDoubleValue("trade_total_cash"), "balance");
        }
    }

    /** Unpaid orders past their deadline close and give their stock back. */
    static void expire(Store db) {
        long now = Accounts.now();
        for (JSONObject t : db.records("orders")) {
            if (t.getIntValue("trade_status") == 1 && t.getLongValue("trade_payment_deadline") < now) {
                t.put("trade_status", 4);
                for (Object p : t.getJSONArray("trade_products")) {
                    JSONObject tp = (JSONObject) p;
                    String[] k = Catalog.kind(tp.getString("trade_product_type"));
                    JSONObject item = db.find(k[0], k[2], tp.getString("trade_product_id"));
                    if (item != null) {
                        item.put(k[3] + "purchased_amount",
                                item.getIntValue(k[3] + "purchased_amount") - tp.getIntValue("trade_product_amount"));
                    }
                }
            }
        }
    }

    /** The order under every name the app's order screens read. */
    static JSONObject orderView(Store db, JSONObject t) {
        JSONObject v = new JSONObject(true);
        v.putAll(t);
        JSONObject first = t.getJSONArray("trade_products").getJSONObject(0);
        JSONObject shop = Catalog.entity(db, t.getString("trade_to_entity_id"));
        v.put("trade_cash_amount", t.get("trade_total_cash"));
        v.put("trade_gold_amount", 0);
        v.put("trade_cash_total", t.get("trade_total_cash"));
        v.put("trade_gold_total", 0);
        v.put("trade_cash", t.get("trade_total_cash"));
        v.put("trade_gold", 0);
        v.put("trade_price", t.get("trade_total_cash"));
        v.put("trade_delivery_charge", t.get("trade_delivery_charge_cash"));
        v.put("trade_delivery_charge_threshold", shop.get("entity_delivery_charge_threshold"));
        v.put("trade_purchase_date", t.get("trade_date"));
        v.put("payment_deadline", t.get("trade_payment_deadline"));
        v.put("timeout", t.getIntValue("trade_status") == 4);
        v.put("order_Type", t.getIntValue("trade_status"));
        v.put("trade_type", t.get("trade_note_type"));
        v.put("trade_entity_id", shop.getIntValue("entity_id"));
        v.put("trade_entity_name", shop.getString("entity_name"));
        v.put("trade_to_entity_name", shop.getString("entity_name"));
        v.put("trade_to_entity", shop.getIntValue("entity_id"));
        v.put("trade_to_account", t.get("trade_to_account_id"));
        v.put("trade_entity_cellphone", shop.getString("entity_phone_no"));
        v.put("trade_entity_address", shop.getString("entity_address"));
        v.put("trade_comm_id", first.get("trade_product_id"));
        v.put("trade_comm_name", first.get("trade_product_name"));
        v.put("trade_comm_desc", first.get("trade_product_desc"));
        v.put("trade_comm_images", first.get("trade_product_images"));
        v.put("trade_unit_price", first.get("trade_product_unit_price"));
        v.put("trade_is_home_service", 0);
        v.put("trade_service_time_flag", 0);
        if (!t.containsKey("trade_delivery_addr")) {
            JSONObject none = new JSONObject();
            none.put("has_shipping", 0);
            v.put("trade_delivery_addr", none);
        }
        v.remove("account_id");
        return v;
    }

    static JSONObject own(Store db, JSONObject acc, String tradeNo) {
        JSONObject t = db.find("orders", "trade_no", tradeNo);
        if (t == null || (t.getIntValue("account_id") != acc.getIntValue("account_id")
                && t.getIntValue("trade_to_account_id") != acc.getIntValue("account_id"))) {
            throw new Fail("trade_not_exist", "订单不存在");
        }
        return t;
    }

    static JSONObject ownShopOrder(Store db, JSONObject acc, String bizNo) {
        JSONObject t = db.find("orders", "trade_biz_no", bizNo);
        if (t == null || t.getIntValue("trade_to_account_id") != acc.getIntValue("account_id")) {
            throw new Fail("trade_not_exist", "不是本店的订单");
        }
        if (t.getIntValue("trade_status") != 2 && t.getIntValue("trade_status") != 5) {
            throw new Fail("trade_status_error", "该礼物已领取或未支付");
        }
        return t;
    }

    static JSONObject byBizNo(Store db, JSONObject acc, String bizNo) {
        JSONObject t = db.find("orders", "trade_biz_no", bizNo);
        if (t == null) {
            t = db.find("orders", "trade_no", bizNo);
        }
        if (t == null) {
            throw new Fail("trade_not_exist", "订单不存在");
        }
        return own(db, acc, t.getString("trade_no"));
    }

    static int boughtBy(Store db, JSONObject acc, String type, String id) {
        int n = 0;
        for (JSONObject t : db.all("orders", "account_id", acc.get("account_id"))) {
            if (t.getIntValue("trade_status") == 4) {
                continue;
            }
            for (Object p : t.getJSONArray("trade_products")) {
                JSONObject tp = (JSONObject) p;
                if (type.equals(tp.getString("trade_product_type")) && id.equals(tp.getString("trade_product_id"))) {
                    n += tp.getIntValue("trade_product_amount");
                }
            }
        }
        return n;
    }

    static JSONObject item(Store db, String[] k, String id) {
        JSONObject item = db.find(k[0], k[2], id);
        if (item == null) {
            throw new Fail("product_not_exist", "商品不存在");
        }
        return item;
    }

    static int stock(JSONObject item, String[] k) {
        if (!item.containsKey(k[3] + "amount")) {
            return Integer.MAX_VALUE;
        }
        return item.getIntValue(k[3] + "amount") - item.getIntValue(k[3] + "purchased_amount");
    }

    static double money(double v) {
        return Math.round(v * 100) / 100.0;
    }

    static JSONArray jsonArray(Object json) {
        Object j = toJson(json);
        if (!(j instanceof JSONArray)) {
            throw new Fail("invalid_request", "请求格式错误");
        }
        return (JSONArray) j;
    }

    /** JSON values that arrive as text holding JSON are parsed once more. */
    static Object toJson(Object o) {
        if (o instanceof String) {
            String text = ((String) o).trim();
            if (text.startsWith("{") || text.startsWith("[")) {
                return JSON.parse(text);
            }
        }
        if (o == null) {
            throw new Fail("invalid_request", "请求格式错误");
        }
        return o;
    }
}
