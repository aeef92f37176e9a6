/*
 * Tasks: the task market ("paihuo" post a task / "qianghuo" take one) of the ApiServer stand-in.
 * A poster creates a task with a reward (a fixed one is held from the wallet); workers sign up with an offer; the poster assigns one
 * applicant at a price, which opens a reward trade paid from the wallet (help/payment) and held;
 * the worker accepts or rejects; the poster confirms completion, which pays the worker; both rate.
 * Task states (help_status): 1 sign-up open, 2 assigned, 3 completed, 4 expired.
 * Applicant states: 1 signed up, 2 paying, 3 assigned (paid), 4 working, 5 done, 6 rejected.
 * On the wire "assign_*" is the poster's side and "grab_*" the worker's.
 */
package server;

import com.alibaba.fastjson.JSON;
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

        // The whole list of followed label names, separated by spaces.
        s.route("help/followtag", r -> {
            JSONObject acc = me(r);
            JSONArray tags = new JSONArray();
            for (String name : r.p("tag_name").trim().split("\\s+")) {
                if (!name.isEmpty() && db.find("labels", "name", name) != null && !tags.contains(name)) {
                    tags.add(name);
                }
            }
            acc.put("help_tags", tags);
            return ok();
        });

        s.route("help/myfollowtag", r -> {
            JSONObject acc = me(r);
            JSONArray tags = new JSONArray();
            JSONArray names = acc.getJSONArray("help_tags");
            for (Object name : names == null ? new JSONArray() : names) {
                tags.add(db.find("labels", "name", name));
            }
            JSONObject o = ok();
            o.put("my_follow_tags", tags);
            return o;
        });

        s.route("help/create", r -> {
            JSONObject acc = me(r);
            if (r.p("help_content").trim().isEmpty()) {
                return fail("invalid_content", "请填写任务内容");
            }
            JSONObject label = db.find("labels", "code", r.p("help_category_code"));
            if (label == null) {
                return fail("invalid_category", "请选择任务标签");
            }
            JSONObject h = new JSONObject(true);
            h.put("help_id", db.newId());
            h.put("account_id", acc.getIntValue("account_id"));
            for (String k : new String[] {"help_content", "help_address", "help_city", "help_reward_mode", "help_audio",
                    "help_audio_duration"}) {
                h.put(k, r.p(k));
            }
            h.put("help_category_name", label.getString("name"));
            h.put("help_images", r.p("help_images").startsWith("[") ? JSON.parseArray(r.p("help_images")) : new JSONArray());
            h.put("help_price", r.p("help_price"));
            h.put("help_lat", r.d("help_lat", 0));
            h.put("help_lon", r.d("help_lon", 0));
            h.put("help_distance_range", r.i("help_distance_range", 0));
            h.put("help_publish_time", Accounts.now());
            h.put("help_deadline", Accounts.now() + Math.max(1, r.i("help_time_range", 24)) * 3600L);
            h.put("help_status", "1");
            // A fixed reward is held from the wallet when the task is posted.
            double reward = "1".equals(r.p("help_reward_mode")) ? r.d("help_price", 0) : 0;
            if (acc.getDoubleValue("balance") + 1e-9 < reward) {
                JSONObject o = fail("insufficient_balance", "余额不足");
                o.put("shortage_amount", (int) Math.ceil(reward - acc.getDoubleValue("balance")));
                return o;
            }
            acc.put("balance", Trade.money(acc.getDoubleValue("balance") - reward));
            acc.put("freeze", Trade.money(acc.getDoubleValue("freeze") + reward));
            h.put("help_held", reward);
            db.add("helps", h);
            // Workers following the task's label hear of it.
            for (JSONObject a : db.records("accounts")) {
                JSONArray tags = a.getJSONArray("help_tags");
                if (tags != null && tags.contains(label.getString("name"))
                        && a.getIntValue("account_id") != acc.getIntValue("account_id")) {
                    notice(s, a.getIntValue("account_id"), "new", "抢活通知", "附近有新的“" + label.getString("name") + "”任务:"
                            + h.getString("help_content"), null, h.get("help_id"), null);
                }
            }
            JSONObject o = ok();
            o.put("help_id", h.getString("help_id"));
            return o;
        });

        s.route("help/searchnearhelp", r -> {
            JSONObject acc = me(r);
            expire(db);
            double max = Catalog.maxDistance(r);
            List<JSONObject> list = new ArrayList<JSONObject>();
            for (JSONObject h : db.records("helps")) {
                int range = h.getIntValue("help_distance_range");
                if ("1".equals(h.getString("help_status")) && h.getIntValue("account_id") != acc.getIntValue("account_id")
                        && near(h.getDoubleValue("help_lat"), h.getDoubleValue("help_lon"), r, range > 0 ? Math.min(max, range) : max)) {
                    list.add(view(s, h, r));
                }
            }
            Collections.reverse(list);
            JSONObject o = ok();
            o.put("helps", Catalog.page(list, r));
            return o;
        });

        s.route("help/searchmyhelp", r -> {
            JSONObject acc = me(r);
            expire(db);
            List<JSONObject> list = new ArrayList<JSONObject>();
            for (JSONObject h : db.all("helps", "account_id", acc.get("account_id"))) {
                list.add(view(s, h, r));
            }
            Collections.reverse(list);
            JSONObject o = ok();
            o.put("helps", Catalog.page(list, r));
            return o;
        });

        s.route("help/searchmygrab", r -> {
            JSONObject acc = me(r);
            expire(db);
            List<JSONObject> list = new ArrayList<JSONObject>();
            for (JSONObject a : db.all("applicants", "applicant_account_id", acc.get("account_id"))) {
                list.add(view(s, help(db, a.getString("help_id")), r));
            }
            Collections.reverse(list);
            JSONObject o = ok();
            o.put("my_helps", Catalog.page(list, r));
            return o;
        });

        ApiServer.Handler detail = r -> {
            expire(db);
            JSONObject o = ok();
            o.put("help", view(s, help(db, r.p("help_id")), r));
            return o;
        };
        // The worker's view: an assignment waiting for the worker's answer is still open to them.
        s.route("help/querygrabandassigndetail", r -> {
            JSONObject o = (JSONObject) detail.handle(r);
            JSONObject v = o.getJSONObject("help");
            if (v.containsKey("applicant") && "3".equals(v.getJSONObject("applicant").getString("applicant_status"))) {
                v.put("help_status", "1");
            }
            return o;
        });
        s.route("help/queryhelpdetail", detail);

        s.route("help/queryapplicants", r -> {
            JSONObject h = help(db, r.p("help_id"));
            JSONObject o = ok();
            o.put("ta_applicants", applicants(s, h));
            return o;
        });

        s.route("help/queryapplicantdetail", r -> {
            JSONObject o = ok();
            o.put("applicant", applicantView(s, applicant(db, r.p("applicant_id"))));
            return o;
        });

        s.route("help/signup", r -> {
            JSONObject acc = me(r);
            expire(db);
            JSONObject h = help(db, r.p("help_id"));
            if (h.getIntValue("account_id") == acc.getIntValue("account_id")) {
                return fail("own_help", "不能报名自己发布的任务");
            }
            if (!"1".equals(h.getString("help_status"))) {
                return fail("help_closed", "报名已结束");
            }
            if (mine(db, h, acc) != null) {
                return fail("already_signed_up", "您已报名");
            }
            JSONObject a = new JSONObject(true);
            a.put("applicant_id", String.valueOf(db.newId()));
            a.put("help_id", h.getString("help_id"));
            a.put("applicant_account_id", acc.getIntValue("account_id"));
            a.put("applicant_entity_id", r.i("entity_id", 0));
            a.put("offer_price", r.p("offer_price"));
            a.put("final_price", "0");
            for (String k : new String[] {"applicant_comment", "applicant_city", "applicant_address"}) {
                a.put(k, r.p(k));
            }
            a.put("applicant_lat", r.p("applicant_lat"));
            a.put("applicant_lon", r.p("applicant_lon"));
            a.put("applicant_status", "1");
            db.add("applicants", a);
            notice(s, h.getIntValue("account_id"), "signup", "派活通知", "“" + acc.getString("user_name") + "”报名了您的任务",
                    a.getString("offer_price"), a.get("applicant_id"), null);
            return ok();
        });

        // The poster picks an applicant at a price; the reward becomes a trade to pay.
        s.route("help/assign", r -> {
            JSONObject acc = me(r);
            JSONObject a = applicant(db, r.p("applicant_id"));
            JSONObject h = help(db, a.getString("help_id"));
            owner(h, acc);
            if (!"1".equals(h.getString("help_status")) || stateOf(db, h) != 0) {
                return fail("help_status_error", "该任务已指派");
            }
            double price = r.d("assign_price", 0);
            if (price <= 0) {
                return fail("invalid_price", "请输入价格");
            }
            JSONObject t = new JSONObject(true);
            t.put("trade_no", "H" + db.newId());
            t.put("applicant_id", a.getString("applicant_id"));
            t.put("account_id", acc.getIntValue("account_id"));
            t.put("trade_total_cash", Trade.money(price));
            t.put("payment_deadline", Accounts.now() + Trade.PAY_SECONDS);
            t.put("trade_pay_flag", "0");
            db.add("help_trades", t);
            a.put("applicant_status", "2");
            a.put("final_price", String.valueOf(Trade.money(price)));
            JSONObject o = ok();
            o.put("trade_no", t.getString("trade_no"));
            o.put("payment_deadline", t.getLongValue("payment_deadline"));
            o.put("account_gold_total", Trade.money(acc.getDoubleValue("balance")));
            o.put("transaction_gold", "0");
            o.put("transaction_price", a.getString("final_price"));
            return o;
        });

        s.route("help/cancelpayment", r -> {
            JSONObject acc = me(r);
            JSONObject t = helpTrade(db, acc, r.p("trade_no"));
            if (!"0".equals(t.getString("trade_pay_flag"))) {
                return fail("trade_status_error", "订单已支付");
            }
            t.put("trade_pay_flag", "closed");
            JSONObject a = applicant(db, t.getString("applicant_id"));
            a.put("applicant_status", "1");
            a.put("final_price", "0");
            return ok();
        });

        // Reward paid from the wallet and held until the task is done.
        s.route("help/payment", r -> {
            JSONObject acc = me(r);
            JSONObject t = helpTrade(db, acc, r.p("trade_no"));
            if (!"0".equals(t.getString("trade_pay_flag"))) {
                return fail("trade_not_payable", "订单无法支付");
            }
            JSONObject a = applicant(db, t.getString("applicant_id"));
            JSONObject h = help(db, a.getString("help_id"));
            // The reward held at posting counts towards the price; only the rest is due (or refunded).
            double price = t.getDoubleValue("trade_total_cash") - h.getDoubleValue("help_held");
            double balance = acc.getDoubleValue("balance");
            if (balance + 1e-9 < price) {
                JSONObject o = fail("insufficient_balance", "余额不足");
                o.put("shortage_amount", (int) Math.ceil(price - balance));
                return o;
            }
            acc.put("balance", Trade.money(balance - price));
            acc.put("freeze", Trade.money(acc.getDoubleValue("freeze") + price));
            Accounts.billing(db, acc, "coin", "help", "任务赏金 " + t.getString("trade_no"), -price, "balance");
            t.put("trade_pay_flag", "1");
            a.put("applicant_status", "3");
            h.put("help_held", t.getDoubleValue("trade_total_cash"));
            h.put("help_status", "2");
            notice(s, a.getIntValue("applicant_account_id"), "grab_assigned", "抢活通知", "“" + acc.getString("user_name")
                    + "”将任务指派给了您", a.getString("final_price"), h.get("help_id"), "grabbed");
            return ok();
        });

        s.route("help/accept", r -> answer(s, r, true));
        s.route("help/reject", r -> answer(s, r, false));

        // The poster confirms the work is done: the held reward goes to the worker.
        s.route("help/complete", r -> {
            JSONObject acc = me(r);
            JSONObject a = applicant(db, r.p("applicant_id"));
            JSONObject h = help(db, a.getString("help_id"));
            owner(h, acc);
            if (!"4".equals(a.getString("applicant_status"))) {
                return fail("help_status_error", "对方尚未开始工作");
            }
            double price = a.getDoubleValue("final_price");
            acc.put("freeze", Trade.money(acc.getDoubleValue("freeze") - price));
            JSONObject worker = db.find("accounts", "account_id", a.get("applicant_account_id"));
            worker.put("balance", Trade.money(worker.getDoubleValue("balance") + price));
            Accounts.billing(db, worker, "coin", "help-collect", "任务赏金", price, "balance");
            a.put("applicant_status", "5");
            h.put("help_status", "3");
            notice(s, worker.getIntValue("account_id"), "grab_completed", "抢活通知", "任务已完成，赏金已到账",
                    a.getString("final_price"), h.get("help_id"), null);
            return ok();
        });

        // The poster rates the worker of a finished task.
        s.route("help/evaluate", r -> {
            JSONObject acc = me(r);
            JSONObject a = applicant(db, r.p("applicant_id"));
            owner(help(db, a.getString("help_id")), acc);
            if (!"5".equals(a.getString("applicant_status"))) {
                return fail("help_status_error", "任务完成后才能评价");
            }
            if (a.containsKey("assign_comment")) {
                return fail("already_commented", "已评价");
            }
            JSONObject c = comment(db, acc, r, a.getIntValue("applicant_account_id"), "worker");
            a.put("assign_comment", c);
            return ok();
        });

        // The worker rates the poster of a finished task.
        s.route("help/grabcomment", r -> {
            JSONObject acc = me(r);
            JSONObject h = help(db, r.p("help_id"));
            JSONObject a = mine(db, h, acc);
            if (a == null || !"5".equals(a.getString("applicant_status"))) {
                return fail("help_status_error", "任务完成后才能评价");
            }
            if (h.containsKey("grab_comment")) {
                return fail("already_commented", "已评价");
            }
            h.put("grab_comment", comment(db, acc, r, h.getIntValue("account_id"), "poster"));
            return ok();
        });

        s.route("help/queryassigncomment", r -> {
            JSONObject a = applicant(db, r.p("applicant_id"));
            JSONArray list = new JSONArray();
            if (a.containsKey("assign_comment")) {
                list.add(a.get("assign_comment"));
            }
            JSONObject o = ok();
            o.put("assign_comments", list);
            return o;
        });

        // Ratings an account got as a poster / as a worker.
        s.route("help/queryassigncommentlist", r -> {
            JSONObject o = ok();
            o.put("assign_comments", Catalog.page(ratings(db, r.p("account_id"), "poster"), r));
            return o;
        });
        s.route("help/querygrabcommentlist", r -> {
            JSONObject o = ok();
            o.put("grab_comments", Catalog.page(ratings(db, r.p("account_id"), "worker"), r));
            return o;
        });

        s.route("help/queryassignpersonal", r -> {
            JSONObject acc = account(db, r.p("account_id"));
            List<JSONObject> rated = ratings(db, r.p("account_id"), "poster");
            JSONObject p = new JSONObject(true);
            p.put("assign_user_name", acc.getString("user_name"));
            p.put("assign_user_avatar", acc.getString("avatar_name"));
            p.put("assign_stars", String.valueOf(Social.average(rated)));
            p.put("success_assgin", String.valueOf(db.all("helps", "account_id", acc.get("account_id")).stream()
                    .filter(h -> "3".equals(h.getString("help_status"))).count()));
            JSONObject o = ok();
            o.put("assign_personal", p);
            return o;
        });

        s.route("help/querygrabpersonal", r -> {
            JSONObject acc = account(db, r.p("account_id"));
            JSONObject o = ok();
            o.put("grab_personal", workerProfile(db, acc));
            return o;
        });
    }

    /**
     * An inbox notice of the task market: type "help", the event as business type, and as trade
     * number the id it opens (the applicant for a sign-up, else the task); a price shows with it.
     */
    static void notice(ApiServer s, int accountId, String event, String title, String desc, String price, Object id, String push) {
        JSONObject n = Accounts.notify(s, accountId, "help", desc, null, push);
        n.put("notifica_business_type", event);
        n.put("notifica_trade_no", String.valueOf(id));
        JSONObject detail = new JSONObject(true);
        detail.put("trade_title", title);
        detail.put("trade_desc", price == null ? desc : desc + " ￥" + price);
        detail.put("trade_show_flag", price == null ? "1" : "2");
        detail.put("trade_money_amount", price == null ? "0" : price);
        n.put("notifica_content_new", detail);
    }

    static boolean near(double lat, double lng, Req r, double max) {
        double myLat = r.d("lat", 0);
        double myLng = r.d("lon", r.d("lng", 0));
        return (myLat == 0 && myLng == 0) || Catalog.meters(myLat, myLng, lat, lng) <= max;
    }

    /** Open tasks past their sign-up deadline with nobody assigned expire. */
    static void expire(Store db) {
        for (JSONObject h : db.records("helps")) {
            if ("1".equals(h.getString("help_status")) && h.getLongValue("help_deadline") < Accounts.now()
                    && stateOf(db, h) == 0) {
                h.put("help_status", "4");
                // The reward held at posting goes back to the poster.
                JSONObject poster = db.find("accounts", "account_id", h.get("account_id"));
                poster.put("freeze", Trade.money(poster.getDoubleValue("freeze") - h.getDoubleValue("help_held")));
                poster.put("balance", Trade.money(poster.getDoubleValue("balance") + h.getDoubleValue("help_held")));
                h.put("help_held", 0);
            }
        }
    }

    /** The furthest applicant state of the task past sign-up (2..5), or 0. */
    static int stateOf(Store db, JSONObject h) {
        for (JSONObject a : db.all("applicants", "help_id", h.get("help_id"))) {
            int st = a.getIntValue("applicant_status");
            if (st >= 2 && st <= 5) {
                return st;
            }
        }
        return 0;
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

    static JSONObject account(Store db, String id) {
        JSONObject acc = db.find("accounts", "account_id", id);
        if (acc == null) {
            throw new Fail("account_not_exist", "用户不存在");
        }
        return acc;
    }

    static JSONObject mine(Store db, JSONObject h, JSONObject acc) {
        for (JSONObject a : db.all("applicants", "help_id", h.get("help_id"))) {
            if (a.getIntValue("applicant_account_id") == acc.getIntValue("account_id")) {
                return a;
            }
        }
        return null;
    }

    static JSONObject helpTrade(Store db, JSONObject acc, String tradeNo) {
        JSONObject t = db.find("help_trades", "trade_no", tradeNo);
        if (t == null || t.getIntValue("account_id") != acc.getIntValue("account_id")) {
            throw new Fail("trade_not_exist", "订单不存在");
        }
        return t;
    }

    static void owner(JSONObject h, JSONObject acc) {
        if (h.getIntValue("account_id") != acc.getIntValue("account_id")) {
            throw new Fail("not_owner", "不是您发布的任务");
        }
    }

    /** The assigned worker starts (4) or turns down (6: the reward goes back, the task reopens). */
    static JSONObject answer(ApiServer s, Req r, boolean accept) {
        Store db = s.store;
        JSONObject acc = me(r);
        JSONObject a = applicant(db, r.p("applicant_id"));
        JSONObject h = help(db, a.getString("help_id"));
        if (a.getIntValue("applicant_account_id") != acc.getIntValue("account_id") || !"3".equals(a.getString("applicant_status"))) {
            return fail("help_status_error", "任务状态错误");
        }
        if (accept) {
            a.put("applicant_status", "4");
            notice(s, h.getIntValue("account_id"), "accepted", "派活通知", "“" + acc.getString("user_name") + "”接受了任务",
                    a.getString("final_price"), h.get("help_id"), null);
        } else {
            a.put("applicant_status", "6");
            JSONObject poster = db.find("accounts", "account_id", h.get("account_id"));
            double price = a.getDoubleValue("final_price");
            poster.put("freeze", Trade.money(poster.getDoubleValue("freeze") - price));
            poster.put("balance", Trade.money(poster.getDoubleValue("balance") + price));
            Accounts.billing(db, poster, "coin", "refund", "任务赏金退回", price, "balance");
            h.put("help_status", "1");
            h.put("help_held", 0);
            notice(s, poster.getIntValue("account_id"), "rejected", "派活通知", "“" + acc.getString("user_name") + "”拒绝了任务",
                    null, h.get("help_id"), null);
        }
        return ok();
    }

    static JSONObject comment(Store db, JSONObject acc, Req r, int ratedAccountId, String ratedAs) {
        double star = r.d("comment_star", 0);
        if (star < 1 || star > 5) {
            throw new Fail("invalid_star", "请选择评分");
        }
        JSONObject c = new JSONObject(true);
        c.put("comment_content", r.p("comment_content"));
        c.put("comment_create_date", Accounts.now());
        c.put("comment_star", String.valueOf(star));
        c.put("comment_user_name", acc.getString("user_name"));
        c.put("comment_user_avatar", acc.getString("avatar_name"));
        c.put("rated_account_id", ratedAccountId);
        c.put("rated_as", ratedAs);
        db.add("help_comments", c);
        return c;
    }

    static List<JSONObject> ratings(Store db, String accountId, String ratedAs) {
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (JSONObject c : db.all("help_comments", "rated_account_id", accountId)) {
            if (ratedAs.equals(c.getString("rated_as"))) {
                out.add(c);
            }
        }
        Collections.reverse(out);
        return out;
    }

    static JSONObject workerProfile(Store db, JSONObject acc) {
        JSONObject p = new JSONObject(true);
        p.put("grab_user_name", acc.getString("user_name"));
        p.put("grab_user_avatar", acc.getString("avatar_name"));
        p.put("grab_cellphone", acc.getString("cellphone_no"));
        p.put("grab_stars", String.valueOf(Social.average(ratings(db, acc.getString("account_id"), "worker"))));
        p.put("success_grab", String.valueOf(db.all("applicants", "applicant_account_id", acc.get("account_id")).stream()
                .filter(a -> "5".equals(a.getString("applicant_status"))).count()));
        return p;
    }

    static JSONObject applicantView(ApiServer s, JSONObject a) {
        JSONObject acc = s.store.find("accounts", "account_id", a.get("applicant_account_id"));
        JSONObject h = help(s.store, a.getString("help_id"));
        JSONObject v = new JSONObject(true);
        v.putAll(a);
        v.remove("assign_comment");
        v.putAll(workerProfile(s.store, acc));
        v.put("applicant_user_name", acc.getString("user_name"));
        v.put("applicant_user_avatar", acc.getString("avatar_name"));
        v.put("applicant_cellphone", acc.getString("cellphone_no"));
        v.put("help_content", h.getString("help_content"));
        v.put("help_status", h.getString("help_status"));
        v.put("has_comment", a.containsKey("assign_comment") ? 1 : 0);
        return v;
    }

    static JSONArray applicants(ApiServer s, JSONObject h) {
        JSONArray out = new JSONArray();
        for (JSONObject a : s.store.all("applicants", "help_id", h.get("help_id"))) {
            out.add(applicantView(s, a));
        }
        return out;
    }

    /** The HelpEntry shape: the task, its poster ("assign"), the caller's own sign-up and all applicants. */
    static JSONObject view(ApiServer s, JSONObject h, Req r) {
        Store db = s.store;
        JSONObject v = new JSONObject(true);
        v.putAll(h);
        v.remove("grab_comment");
        double myLat = r.d("lat", 0);
        double myLng = r.d("lon", r.d("lng", 0));
        if (myLat != 0 || myLng != 0) {
            v.put("help_distance", Catalog.distanceText(Catalog.meters(myLat, myLng, h.getDoubleValue("help_lat"),
                    h.getDoubleValue("help_lon"))));
        }
        JSONArray all = applicants(s, h);
        v.put("help_signup_count", String.valueOf(all.size()));
        JSONObject poster = db.find("accounts", "account_id", h.get("account_id"));
        v.put("assign_account_id", poster.getString("account_id"));
        v.put("assign_entity_id", "0");
        v.put("assign_user_name", poster.getString("user_name"));
        v.put("assign_user_avatar", poster.getString("avatar_name"));
        v.put("assign_cellphone", poster.getString("cellphone_no"));
        v.put("assign_lat", h.getString("help_lat"));
        v.put("assign_lon", h.getString("help_lon"));
        v.put("applicants", all);
        JSONArray map = new JSONArray();
        for (Object o : all) {
            JSONObject a = (JSONObject) o;
            JSONObject m = new JSONObject(true);
            m.put("applicant_lat", a.get("applicant_lat"));
            m.put("applicant_lon", a.get("applicant_lon"));
            m.put("applicant_user_name", a.get("applicant_user_name"));
            map.add(m);
        }
        v.put("applicants_map", map);
        JSONObject mine = r.account == null ? null : mine(db, h, r.account);
        if (mine != null) {
            v.put("applicant", applicantView(s, mine));
        }
        JSONArray grab = new JSONArray();
        if (h.containsKey("grab_comment")) {
            grab.add(h.get("grab_comment"));
        }
        v.put("grab_comments", grab);
        return v;
    }
}
