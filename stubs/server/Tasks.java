/*
 * Tasks: the task market ("paihuo" post a task / "qianghuo" take one) of the ApiServer stand-in.
 * A poster creates a task with a reward; workers sign up with an offer; the poster assigns one
 * applicant, which makes a reward order the poster pays from the wallet (help/payment); the
 * worker accepts or rejects; the poster confirms completion, which pays the worker; both rate.
 * Task states: 0 open, 1 assigned (awaiting payment), 2 paid (awaiting the worker), 3 working,
 * 4 done, 5 cancelled. Paths without a caller in the checkout (help/create, help/searchmyhelp,
 * help/queryhelpdetail, help/queryapplicants, help/assign, help/cancelpayment, help/complete,
 * help/evaluate, help/queryassigncomment) are this server's choice for the missing managers.
 */
package server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import server.ApiServer.Fail;
import server.ApiServer.Req;

import static server.ApiServer.fail;
import static server.ApiServer.me;
import static server.ApiServer.ok;
import static server.ApiServer.pick;

class Tasks {

    static void register(final ApiServer s) {
        final Store db = s.store;

        s.route("help/category", r -> {
            JSONObject o = ok();
            o.put("categories", db.list("labels"));
            return o;
        });

        s.route("help/searchrounduser", r -> {
            int customers = 0;
            for (JSONObject a : db.records("accounts")) {
                if (a.containsKey("lat") && near(a.getDoubleValue("lat"), a.getDoubleValue("lng"), r, 5000)) {
                    customers++;
                }
            }
            int merchants = 0;
            for (JSONObject e : db.records("entities")) {
                JSONObject loc = e.getJSONObject("entity_location");
                if (near(loc.getDoubleValue("lat"), loc.getDoubleValue("lng"), r, 5000)) {
                    merchants++;
                }
            }
            JSONObject o = ok();
            o.put("customer_count", customers);
            o.put("merchant_count", merchants);
            return o;
        });

        s.route("help/followtag", r -> {
            JSONObject acc = me(r);
            JSONArray tags = tags(acc);
            for (String tag : r.p("tag_name").split(",")) {
                tag = tag.trim();
                if (tag.isEmpty()) {
                    continue;
                }
                if (!tags.remove(tag)) {
                    tags.add(tag);
                }
            }
            JSONObject o = ok();
            o.put("tags", tags);
            return o;
        });

        s.route("help/myfollowtag", r -> {
            JSONObject o = ok();
            o.put("tags", tags(me(r)));
            return o;
        });

        s.route("help/create", r -> {
            JSONObject acc = me(r);
            if (r.p("help_content").trim().isEmpty()) {
                return fail("invalid_content", "请填写任务内容");
            }
            JSONObject h = new JSONObject(true);
            h.put("help_id", db.newId());
            h.put("account_id", acc.getIntValue("account_id"));
            for (String k : new String[] {"help_content", "help_category_name", "help_address", "help_city",
                    "help_images", "help_audio", "help_audio_duration", "help_reward_mode", "help_deadline"}) {
                h.put(k, r.p(k));
            }
            h.put("help_price", r.d("help_price", 0));
            h.put("help_lat", r.d("help_lat", r.d("lat", 0)));
            h.put("help_lon", r.d("help_lon", r.d("lon", 0)));
            h.put("help_status", 0);
            h.put("help_publish_time", Accounts.now());
            db.add("helps", h);
            // Workers following the task's label hear of it.
            for (JSONObject a : db.records("accounts")) {
                JSONArray tags = a.getJSONArray("help_tags");
                if (tags != null && tags.contains(h.getString("help_category_name"))
                        && a.getIntValue("account_id") != acc.getIntValue("account_id")) {
                    Accounts.notify(s, a.getIntValue("account_id"), "help_new", h.getString("help_content"), null, null);
                }
            }
            JSONObject o = ok();
            o.put("help_id", h.get("help_id"));
            return o;
        });

        s.route("help/searchnearhelp", r -> {
            me(r);
            double max = Catalog.maxDistance(r);
            List<JSONObject> list = new ArrayList<JSONObject>();
            for (JSONObject h : db.records("helps")) {
                if (h.getIntValue("help_status") == 0 && near(h.getDoubleValue("help_lat"), h.getDoubleValue("help_lon"), r, max)) {
                    list.add(view(s, h, r));
                }
            }
            Collections.reverse(list);
            JSONObject o = ok();
            o.put("helps", Catalog.page(list, r));
            o.put("paging", Catalog.paging(list.size(), r));
            return o;
        });

        s.route("help/searchmyhelp", r -> mine(s, r, "account_id"));
        s.route("help/searchmygrab", r -> mine(s, r, "grab_account_id"));

        ApiServer.Handler detail = r -> {
            JSONObject h = help(db, r.p("help_id"));
            JSONObject o = ok();
            o.put("help", view(s, h, r));
            o.put("applicants", applicants(db, h));
            return o;
        };
        s.route("help/querygrabandassigndetail", detail);
        s.route("help/queryhelpdetail", detail);
        s.route("help/queryapplicants", r -> {
            JSONObject o = ok();
            o.put("applicants", applicants(db, help(db, r.p("help_id"))));
            return o;
        });

        s.route("help/signup", r -> {
            JSONObject acc = me(r);
            JSONObject h = help(db, r.p("help_id"));
            if (h.getIntValue("account_id") == acc.getIntValue("account_id")) {
                return fail("own_help", "不能报名自己发布的任务");
            }
            if (h.getIntValue("help_status") != 0) {
                return fail("help_closed", "任务已被指派");
            }
            for (JSONObject a : db.all("applicants", "help_id", h.get("help_id"))) {
                if (a.getIntValue("account_id") == acc.getIntValue("account_id")) {
                    return fail("already_signed_up", "已报名");
                }
            }
            JSONObject a = new JSONObject(true);
            a.put("applicant_id", db.newId());
            a.put("help_id", h.getIntValue("help_id"));
            a.put("account_id", acc.getIntValue("account_id"));
            a.put("user_name", acc.getString("user_name"));
            a.put("avatar_name", acc.getString("avatar_name"));
            a.put("cellphone_no", acc.getString("cellphone_no"));
            a.put("offer_price", r.d("offer_price", h.getDoubleValue("help_price")));
            for (String k : new String[] {"applicant_comment", "applicant_city", "applicant_address"}) {
                a.put(k, r.p(k));
            }
            a.put("applicant_lat", r.d("applicant_lat", 0));
            a.put("applicant_lon", r.d("applicant_lon", 0));
            a.put("applicant_status", 0);
            a.put("applicant_time", Accounts.now());
            db.add("applicants", a);
            Accounts.notify(s, h.getIntValue("account_id"), "help_signup", acc.getString("user_name") + " 报名了您的任务", null, null);
            JSONObject o = ok();
            o.put("applicant_id", a.get("applicant_id"));
            return o;
        });

        // The poster picks an applicant; the reward becomes an order to pay.
        s.route("help/assign", r -> {
            JSONObject acc = me(r);
            JSONObject a = applicant(db, r.p("applicant_id"));
            JSONObject h = help(db, a.getString("help_id"));
            owner(h, acc);
            if (h.getIntValue("help_status") != 0) {
                return fail("help_status_error", "任务状态错误");
            }
            double price = r.d("price", a.getDoubleValue("offer_price"));
            JSONObject t = new JSONObject(true);
            String no = String.valueOf(db.newId());
            t.put("trade_no", "H" + no);
            t.put("trade_biz_no", "HB" + no);
            t.put("help_id", h.getIntValue("help_id"));
            t.put("account_id", acc.getIntValue("account_id"));
            t.put("trade_total_cash", Trade.money(price));
            t.put("trade_payment_deadline", Accounts.now() + Trade.PAY_SECONDS);
            t.put("trade_pay_flag", "0");
            db.add("help_trades", t);
            a.put("applicant_status", 1);
            h.put("help_status", 1);
            h.put("grab_account_id", a.getIntValue("account_id"));
            h.put("transaction_price", price);
            h.put("trade_no", t.getString("trade_no"));
            JSONObject o = ok();
            o.put("trade_no", t.getString("trade_no"));
            o.put("payment_deadline", t.getLongValue("trade_payment_deadline"));
            o.put("transaction_price", price);
            return o;
        });

        s.route("help/cancelpayment", r -> {
            JSONObject acc = me(r);
            JSONObject h = help(db, r.p("help_id"));
            owner(h, acc);
            if (h.getIntValue("help_status") != 1) {
                return fail("help_status_error", "任务状态错误");
            }
            reopen(db, h);
            return ok();
        });

        // Reward paid from the wallet and held until the task is done.
        s.route("help/payment", r -> {
            JSONObject acc = me(r);
            JSONObject t = db.find("help_trades", "trade_no", r.p("trade_no"));
            if (t == null || t.getIntValue("account_id") != acc.getIntValue("account_id")) {
                return fail("trade_not_exist", "订单不存在");
            }
            if (!"0".equals(t.getString("trade_pay_flag"))) {
                return fail("trade_not_payable", "订单已支付");
            }
            double price = t.getDoubleValue("trade_total_cash");
            double balance = acc.getDoubleValue("balance");
            if (balance + 1e-9 < price) {
                JSONObject o = fail("insufficient_balance", "余额不足");
                o.put("shortage_amount", (int) Math.ceil(price - balance));
                return o;
            }
            acc.put("balance", Trade.money(balance - price));
            acc.put("freeze", Trade.money(acc.getDoubleValue("freeze") + price));
            Accounts.billing(db, acc, "coin", "payment", "任务赏金 " + t.getString("trade_no"), -price, "balance");
            t.put("trade_pay_flag", "1");
            JSONObject h = help(db, t.getString("help_id"));
            h.put("help_status", 2);
            Accounts.notify(s, h.getIntValue("grab_account_id"), "help_grab_assigned", "您被指派了任务", null, "grabbed");
            return ok();
        });

        s.route("help/accept", r -> answer(s, r, true));
        s.route("help/reject", r -> answer(s, r, false));

        // The poster confirms the work is done: the held reward goes to the worker.
        s.route("help/complete", r -> {
            JSONObject acc = me(r);
            JSONObject h = help(db, r.p("help_id"));
            owner(h, acc);
            if (h.getIntValue("help_status") != 3) {
                return fail("help_status_error", "任务状态错误");
            }
            double price = h.getDoubleValue("transaction_price");
            acc.put("freeze", Trade.money(acc.getDoubleValue("freeze") - price));
            JSONObject worker = db.find("accounts", "account_id", h.get("grab_account_id"));
            worker.put("balance", Trade.money(worker.getDoubleValue("balance") + price));
            Accounts.billing(db, worker, "coin", "income", "任务赏金", price, "balance");
            h.put("help_status", 4);
            Accounts.notify(s, worker.getIntValue("account_id"), "help_grab_completed", "任务已完成，赏金已到账", null, null);
            return ok();
        });

        s.route("help/evaluate", r -> rate(s, r, "assign"));
        s.route("help/grabcomment", r -> rate(s, r, "grab"));

        s.route("help/queryassignpersonal", r -> {
            JSONObject acc = db.find("accounts", "account_id", r.p("account_id"));
            if (acc == null) {
                return fail("account_not_exist", "用户不存在");
            }
            JSONObject o = ok();
            o.put("assign_personal", personal(db, acc, "account_id"));
            o.put("grab_personal", personal(db, acc, "grab_account_id"));
            o.put("assign_comments", ratings(db, acc, "assign"));
            o.put("account_gold_total", acc.getIntValue("gold"));
            if (r.account != null) {
                for (JSONObject h : db.all("helps", "account_id", r.account.get("account_id"))) {
                    if (h.getIntValue("grab_account_id") == acc.getIntValue("account_id") && h.getIntValue("help_status") == 1) {
                        JSONObject t = db.find("help_trades", "trade_no", h.getString("trade_no"));
                        o.put("trade_no", t.getString("trade_no"));
                        o.put("payment_deadline", t.getLongValue("trade_payment_deadline"));
                        o.put("transaction_price", t.get("trade_total_cash"));
                        o.put("transaction_gold", 0);
                    }
                }
            }
            return o;
        });

        ApiServer.Handler comments = r -> {
            JSONObject acc = db.find("accounts", "account_id", r.p("account_id"));
            if (acc == null) {
                return fail("account_not_exist", "用户不存在");
            }
            List<JSONObject> list = ratings(db, acc, "assign");
            list.addAll(ratings(db, acc, "grab"));
            JSONObject o = ok();
            o.put("assign_comments", Catalog.page(list, r));
            o.put("comments", Catalog.page(list, r));
            return o;
        };
        s.route("help/queryassigncommentlist", comments);
        s.route("help/queryassigncomment", comments);
    }

    static JSONArray tags(JSONObject acc) {
        JSONArray tags = acc.getJSONArray("help_tags");
        if (tags == null) {
            tags = new JSONArray();
            acc.put("help_tags", tags);
        }
        return tags;
    }

    static boolean near(double lat, double lng, Req r, double max) {
        double myLat = r.d("lat", 0);
        double myLng = r.d("lon", r.d("lng", 0));
        return (myLat == 0 && myLng == 0) || Catalog.meters(myLat, myLng, lat, lng) <= max;
    }

    static JSONObject help(Store db, String id) {
        JSONObject h = db.find("helps", "help_id", id);
        if (h == null) {
            throw new Fail("help_not_exist", "任务不存在");
        }
        return h;
    }

    static JSONObject applicant(Store db, String id) {
        JSONObject a = db.find("applicants", "applicant_id", id);
        if (a == null) {
            throw new Fail("applicant_not_exist", "报名不存在");
        }
        return a;
    }

    static void owner(JSONObject h, JSONObject acc) {
        if (h.getIntValue("account_id") != acc.getIntValue("account_id")) {
            throw new Fail("not_owner", "不是您发布的任务");
        }
    }

    static void reopen(Store db, JSONObject h) {
        h.put("help_status", 0);
        for (JSONObject a : db.all("applicants", "help_id", h.get("help_id"))) {
            if (a.getIntValue("applicant_status") == 1) {
                a.put("applicant_status", 0);
            }
        }
        h.remove("grab_account_id");
    }

    /** The assigned worker takes (state 3) or turns down (task reopens, reward returned) the task. */
    static JSONObject answer(ApiServer s, Req r, boolean accept) {
        Store db = s.store;
        JSONObject acc = me(r);
        JSONObject a = applicant(db, r.p("applicant_id"));
        JSONObject h = help(db, a.getString("help_id"));
        if (a.getIntValue("account_id") != acc.getIntValue("account_id") || h.getIntValue("help_status") != 2) {
            return fail("help_status_error", "任务状态错误");
        }
        if (accept) {
            a.put("applicant_status", 2);
            h.put("help_status", 3);
            Accounts.notify(s, h.getIntValue("account_id"), "help_accepted", acc.getString("user_name") + " 接受了任务", null, null);
        } else {
            a.put("applicant_status", 3);
            JSONObject poster = db.find("accounts", "account_id", h.get("account_id"));
            double price = h.getDoubleValue("transaction_price");
            poster.put("freeze", Trade.money(poster.getDoubleValue("freeze") - price));
            poster.put("balance", Trade.money(poster.getDoubleValue("balance") + price));
            Accounts.billing(db, poster, "coin", "refund", "任务赏金退回", price, "balance");
            reopen(db, h);
            Accounts.notify(s, poster.getIntValue("account_id"), "help_rejected", acc.getString("user_name") + " 拒绝了任务", null, null);
        }
        return ok();
    }

    /** side "assign": the poster rates the worker; "grab": the worker rates the poster. Once each, after the task is done. */
    static JSONObject rate(ApiServer s, Req r, String side) {
        Store db = s.store;
        JSONObject acc = me(r);
        JSONObject h = help(db, r.p("help_id"));
        boolean poster = h.getIntValue("account_id") == acc.getIntValue("account_id");
        boolean worker = h.getIntValue("grab_account_id") == acc.getIntValue("account_id");
        if (h.getIntValue("help_status") != 4 || (side.equals("assign") ? !poster : !worker)) {
            return fail("help_status_error", "任务完成后才能评价");
        }
        if (h.containsKey(side + "_comment")) {
            return fail("already_commented", "已评价");
        }
        JSONObject c = new JSONObject(true);
        c.put("comment_id", db.newId());
        c.put("help_id", h.getIntValue("help_id"));
        c.put("comment_content", r.p("comment_content"));
        c.put("comment_star", r.d("comment_star", 5));
        c.put("comment_user_name", acc.getString("user_name"));
        c.put("comment_account_id", acc.getIntValue("account_id"));
        c.put("comment_create_date", Accounts.now());
        c.put("rated_account_id", side.equals("assign") ? h.getIntValue("grab_account_id") : h.getIntValue("account_id"));
        c.put("side", side);
        h.put(side + "_comment", c);
        db.add("help_comments", c);
        return ok();
    }

    static List<JSONObject> ratings(Store db, JSONObject acc, String side) {
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (JSONObject c : db.all("help_comments", "rated_account_id", acc.get("account_id"))) {
            if (side.equals(c.getString("side"))) {
                out.add(c);
            }
        }
        return out;
    }

    static JSONObject personal(Store db, JSONObject acc, String role) {
        JSONObject p = pick(acc, "account_id", "user_name", "avatar_name", "cellphone_no");
        int done = 0;
        for (JSONObject h : db.all("helps", role, acc.get("account_id"))) {
            done += h.getIntValue("help_status") == 4 ? 1 : 0;
        }
        List<JSONObject> rated = ratings(db, acc, role.equals("account_id") ? "grab" : "assign");
        p.put("help_count", done);
        p.put("comment_count", rated.size());
        p.put("avg_stars", Social.average(rated));
        return p;
    }

    static JSONArray applicants(Store db, JSONObject h) {
        JSONArray out = new JSONArray();
        out.addAll(db.all("applicants", "help_id", h.get("help_id")));
        return out;
    }

    static JSONObject mine(ApiServer s, Req r, String role) {
        JSONObject acc = me(r);
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject h : s.store.all("helps", role, acc.get("account_id"))) {
            list.add(view(s, h, r));
        }
        Collections.reverse(list);
        JSONObject o = ok();
        o.put("helps", Catalog.page(list, r));
        o.put("paging", Catalog.paging(list.size(), r));
        return o;
    }

    static JSONObject view(ApiServer s, JSONObject h, Req r) {
        JSONObject v = new JSONObject(true);
        v.putAll(h);
        double myLat = r.d("lat", 0);
        double myLng = r.d("lon", r.d("lng", 0));
        if (myLat != 0 || myLng != 0) {
            v.put("help_distance", Catalog.distanceText(Catalog.meters(myLat, myLng, h.getDoubleValue("help_lat"),
                    h.getDoubleValue("help_lon"))));
        }
        v.put("help_signup_count", s.store.all("applicants", "help_id", h.get("help_id")).size());
        JSONObject worker = s.store.find("accounts", "account_id", h.get("grab_account_id"));
        if (worker != null) {
            v.put("grab_user_name", worker.getString("user_name"));
            v.put("grab_user_avatar", worker.getString("avatar_name"));
            v.put("grab_cellphone", worker.getString("cellphone_no"));
        }
        // "assign" is the side that hands the task out: the poster.
        JSONObject poster = s.store.find("accounts", "account_id", h.get("account_id"));
        v.put("assign_account_id", poster.getIntValue("account_id"));
        v.put("assign_user_name", poster.getString("user_name"));
        v.put("assign_user_avatar", poster.getString("avatar_name"));
        v.put("assign_cellphone", poster.getString("cellphone_no"));
        v.put("assign_lat", h.get("help_lat"));
        v.put("assign_lon", h.get("help_lon"));
        v.put("assign_entity_id", 0);
        return v;
    }
}
