/*
 * Social: reviews of bought items (every kind), the older shop trade/comment calls, and moments
 * (shop circles with threads, replies and likes) of the ApiServer stand-in. A review needs a paid
 * order of the reviewer that holds the item, once per order and item.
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

class Social {

    static void register(final ApiServer s) {
        final Store db = s.store;

        s.route("seckill/createcomment", r -> createComment(s, r, "seckill"));
        s.route("spotproduct/createcomment", r -> createComment(s, r, "spot-product|public-welfare"));
        s.route("product/createcomment", r -> createComment(s, r, "pre-product"));
        s.route("booking/createcomment", r -> createComment(s, r, "booking-service"));
        s.route("coupon/createcomment", r -> createComment(s, r, "coupon"));

        s.route("product/querycomments", r -> productComments(s, r, "pre-product", false));
        s.route("booking/querycomments", r -> productComments(s, r, "booking-service", false));
        s.route("spotproduct/querycomments", r -> productComments(s, r, "spot-product|public-welfare", false));
        s.route("product/queryyourcomments", r -> productComments(s, r, "pre-product", true));
        s.route("booking/queryyourcomments", r -> productComments(s, r, "booking-service", true));
        s.route("spotproduct/queryyourcomments", r -> productComments(s, r, "spot-product|public-welfare", true));
        s.route("coupon/querycomments", r -> comments(s, r, "coupon", r.p("coupon_id"), false));
        s.route("coupon/queryyourcomments", r -> comments(s, r, "coupon", r.p("coupon_id"), true));
        s.route("seckill/querycomments", r -> comments(s, r, "seckill", r.p("seckill_comm_id"), false));
        s.route("seckill/queryyourcomments", r -> comments(s, r, "seckill", r.p("seckill_comm_id"), true));

        // ---- older shop trade calls ----

        s.route("trade/queryTrade", r -> {
            JSONObject acc = me(r);
            int after = r.i("last_trade_id", 0);
            JSONArray trades = new JSONArray();
            List<JSONObject> mine = db.all("orders", "account_id", acc.get("account_id"));
            Collections.reverse(mine);
            for (JSONObject t : mine) {
                int id = Integer.parseInt(t.getString("trade_no").substring(1));
                boolean shopMatches = r.p("entity_id").isEmpty() || r.p("entity_id").equals(t.getString("trade_to_entity_id"));
                if ((after <= 0 || id < after) && shopMatches && t.getIntValue("trade_status") != 4
                        && trades.size() < r.i("max_count", 20)) {
                    JSONObject shop = Catalog.entity(db, t.getString("trade_to_entity_id"));
                    JSONObject o = new JSONObject(true);
                    o.put("trade_id", id);
                    o.put("account_id", acc.getIntValue("account_id"));
                    o.put("user_name", acc.getString("user_name"));
                    o.put("account_avatar", acc.getString("avatar_name"));
                    o.put("entity_id", shop.getIntValue("entity_id"));
                    o.put("entity_name", shop.getString("entity_name"));
                    o.put("entity_image_name", shop.getString("entity_avatar"));
                    o.put("trade_amount", t.get("trade_total_cash"));
                    o.put("trade_commodity", t.getJSONArray("trade_products").getJSONObject(0).get("trade_product_name"));
                    o.put("trade_count", t.get("trade_amount"));
                    o.put("trade_date", t.getLongValue("trade_date"));
                    o.put("last_comment_id", 0);
                    trades.add(o);
                }
            }
            JSONObject o = ok();
            o.put("trades", trades);
            return o;
        });

        s.route("trade/addcomment", r -> {
            JSONObject acc = me(r);
            JSONObject t = db.find("orders", "trade_no", "T" + r.p("account_trade_id"));
            if (t == null || t.getIntValue("account_id") != acc.getIntValue("account_id")) {
                return fail("trade_not_exist", "订单不存在");
            }
            if (db.find("comments", "trade_no", t.getString("trade_no")) != null) {
                return fail("already_commented", "已评价");
            }
            addComment(s, acc, t, "shop", t.getString("trade_to_entity_id"), r);
            return ok();
        });

        s.route("trade/querycomments", r -> {
            JSONArray list = new JSONArray();
            int after = r.i("last_comment_id", 0);
            List<JSONObject> all = db.all("comments", "entity_id", r.p("entity_id"));
            Collections.reverse(all);
            for (JSONObject c : all) {
                if ((after <= 0 || c.getIntValue("comment_id") < after) && list.size() < r.i("max_count", 20)) {
                    list.add(tradeComment(c));
                }
            }
            JSONObject o = ok();
            o.put("comments", list);
            return o;
        });

        s.route("trade/queryyourcomments", r -> {
            JSONObject acc = me(r);
            JSONArray list = new JSONArray();
            for (JSONObject c : db.all("comments", "entity_id", r.p("entity_id"))) {
                if (c.getIntValue("account_id") == acc.getIntValue("account_id")) {
                    list.add(tradeComment(c));
                }
            }
            JSONObject o = ok();
            o.put("comments", list);
            return o;
        });

        // ---- shop messages ----

        s.route("publicmsg/query", r -> {
            int before = r.i("max_id", 0);
            JSONArray list = new JSONArray();
            List<JSONObject> all = db.all("public_messages", "entity_id", r.p("entity_id"));
            Collections.reverse(all);
            for (JSONObject m : all) {
                if ((before <= 0 || m.getIntValue("message_id") < before) && list.size() < r.i("count", 10)) {
                    list.add(m);
                }
            }
            JSONObject o = ok();
            o.put("messages", list);
            return o;
        });

        s.route("publicmsg/singlequery", r -> {
            JSONObject m = db.find("public_messages", "message_id", r.p("message_id"));
            if (m == null) {
                return fail("message_not_exist", "消息不存在");
            }
            JSONObject o = ok();
            o.put("messages", ApiServer.array(m));
            return o;
        });

        // ---- moments ----

        s.route("moments/querymembermoments", r -> {
            JSONObject o = ok();
            o.put("moments", db.list("moments"));
            return o;
        });

        s.route("thread/query", r -> {
            List<JSONObject> threads = db.all("threads", "thread_moments_id", r.p("moments_id"));
            Collections.reverse(threads);
            JSONArray out = new JSONArray();
            for (JSONObject t : threads) {
                JSONObject v = new JSONObject(true);
                v.putAll(t);
                JSONArray likes = t.getJSONArray("thread_like_name");
                v.put("thread_like_count", likes.size());
                boolean liked = false;
                for (Object l : likes) {
                    liked |= r.account != null && ((JSONObject) l).getIntValue("thread_like_account_id")
                            == r.account.getIntValue("account_id");
                }
                v.put("thread_has_like", liked ? "1" : "0");
                v.put("thread_reply_count", t.getJSONArray("replies").size());
                out.add(v);
            }
            JSONObject o = ok();
            o.put("threads", out);
            return o;
        });

        s.route("thread/create", r -> {
            JSONObject acc = me(r);
            JSONObject body = (JSONObject) Trade.toJson(r.json);
            if (db.find("moments", "moments_id", body.getString("thread_moments_id")) == null) {
                return fail("moments_not_exist", "圈子不存在");
            }
            JSONObject t = new JSONObject(true);
            t.put("thread_id", db.newId());
            t.put("thread_moments_id", body.getIntValue("thread_moments_id"));
            t.put("thread_topic", body.getString("thread_topic"));
            t.put("thread_content", body.getString("thread_content"));
            t.put("thread_images", body.containsKey("thread_images") ? body.getJSONArray("thread_images") : new JSONArray());
            t.put("thread_status", 1);
            t.put("thread_user_name", acc.getString("user_name"));
            t.put("thread_account_id", acc.getIntValue("account_id"));
            t.put("thread_avatar_path", acc.getString("avatar_name"));
            t.put("thread_baseinfo_version_no", Accounts.now());
            t.put("replies", new JSONArray());
            t.put("thread_like_name", new JSONArray());
            db.add("threads", t);
            return ok();
        });

        s.route("thread/reply", r -> {
            JSONObject acc = me(r);
            JSONObject t = thread(db, r.p("reply_thread_id"));
            JSONObject reply = new JSONObject(true);
            reply.put("reply_id", db.newId());
            reply.put("reply_content", r.p("reply_content"));
            reply.put("reply_thread_id", t.getIntValue("thread_id"));
            reply.put("reply_parent_id", r.i("reply_parent_id", 0));
            reply.put("reply_account_id", acc.getIntValue("account_id"));
            reply.put("reply_baseinfo_version_no", Accounts.now());
            reply.put("reply_user_name", acc.getString("user_name"));
            JSONObject parent = db.find("accounts", "account_id", r.p("reply_acct_parent_id"));
            if (parent != null) {
                reply.put("reply_account_parent_id", parent.getIntValue("account_id"));
                reply.put("reply_account_parent_user_name", parent.getString("user_name"));
            }
            t.getJSONArray("replies").add(reply);
            JSONObject o = ok();
            o.put("reply_id", reply.get("reply_id"));
            o.put("reply_baseinfo_version_no", reply.get("reply_baseinfo_version_no"));
            return o;
        });

        s.route("thread/like", r -> {
            JSONObject acc = me(r);
            JSONArray likes = thread(db, r.p("thread_id")).getJSONArray("thread_like_name");
            for (Object l : likes) {
                if (((JSONObject) l).getIntValue("thread_like_account_id") == acc.getIntValue("account_id")) {
                    return fail("already_liked", "已赞过");
                }
            }
            JSONObject like = new JSONObject(true);
            like.put("thread_like_account_id", acc.getIntValue("account_id"));
            like.put("thread_like_user_name", acc.getString("user_name"));
            likes.add(like);
            return ok();
        });

        s.route("thread/queryreply", r -> {
            List<JSONObject> replies = new ArrayList<JSONObject>();
            for (Object o : thread(db, r.p("thread_id")).getJSONArray("replies")) {
                replies.add((JSONObject) o);
            }
            r.params.put("count", r.p("max_count"));
            JSONObject o = ok();
            o.put("replies", Catalog.page(replies, r));
            return o;
        });
    }

    static JSONObject thread(Store db, String id) {
        JSONObject t = db.find("threads", "thread_id", id);
        if (t == null) {
            throw new Fail("thread_not_exist", "帖子不存在");
        }
        return t;
    }

    /** Reviews each item of the given types in the caller's paid order trade_no. */
    static JSONObject createComment(ApiServer s, Req r, String types) {
        JSONObject acc = me(r);
        JSONObject t = s.store.find("orders", "trade_no", r.p("trade_no"));
        if (t == null) {
            t = orderToComment(s.store, acc, r.p("trade_no"), types);
        }
        if (t == null || t.getIntValue("account_id") != acc.getIntValue("account_id")) {
            return fail("trade_not_exist", "订单不存在");
        }
        if (!"1".equals(t.getString("trade_pay_flag"))) {
            return fail("trade_not_paid", "订单未支付，不能评价");
        }
        float star = (float) r.d("comment_star", 0);
        if (star < 1 || star > 5) {
            return fail("invalid_star", "请选择评分");
        }
        JSONObject made = null;
        for (Object p : t.getJSONArray("trade_products")) {
            JSONObject tp = (JSONObject) p;
            String type = tp.getString("trade_product_type");
            if (type.matches(types) && !commented(s.store, t, type, tp.getString("trade_product_id"))) {
                made = addComment(s, acc, t, type, tp.getString("trade_product_id"), r);
            }
        }
        if (made == null) {
            return fail("already_commented", "已评价");
        }
        JSONObject o = ok();
        o.put("coupon_comment_id", made.getIntValue("comment_id"));
        o.put("coupon_comment_last_update_time", made.getLongValue("comment_create_date"));
        return o;
    }

    /**
     * The order and voucher lists name what is commented by its product id: the account's first
     * received (or used) order of it that is not commented yet, else one already commented.
     */
    static JSONObject orderToComment(Store db, JSONObject acc, String productId, String types) {
        JSONObject done = null;
        for (JSONObject t : db.all("orders", "account_id", acc.get("account_id"))) {
            for (Object p : t.getJSONArray("trade_products")) {
                JSONObject tp = (JSONObject) p;
                String type = tp.getString("trade_product_type");
                if (t.getIntValue("trade_status") == 3 && type.matches(types)
                        && productId.equals(tp.getString("trade_product_id"))) {
                    if (!commented(db, t, type, productId)) {
                        return t;
                    }
                    done = t;
                }
            }
        }
        return done;
    }

    static boolean commented(Store db, JSONObject t, String type, String id) {
        for (JSONObject c : db.all("comments", "trade_no", t.getString("trade_no"))) {
            if (c.getString("type").equals(type) && c.getString("target_id").equals(id)) {
                return true;
            }
        }
        return false;
    }

    static JSONObject addComment(ApiServer s, JSONObject acc, JSONObject t, String type, String id, Req r) {
        JSONObject c = new JSONObject(true);
        c.put("comment_id", s.store.newId());
        c.put("type", type);
        c.put("target_id", id);
        c.put("entity_id", t.getIntValue("trade_to_entity_id"));
        c.put("account_id", acc.getIntValue("account_id"));
        c.put("trade_no", t.getString("trade_no"));
        c.put("comment_user_name", acc.getString("user_name"));
        c.put("comment_content", r.p("comment_content"));
        c.put("comment_star", (float) r.d("comment_star", 0));
        c.put("comment_create_date", Accounts.now());
        c.put("comment_useful_count", 0);
        return s.store.add("comments", c);
    }

    static List<JSONObject> commentsOf(Store db, String types, String id) {
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (JSONObject c : db.all("comments", "target_id", id)) {
            if (c.getString("type").matches(types)) {
                out.add(c);
            }
        }
        return out;
    }

    static double average(List<JSONObject> comments) {
        double sum = 0;
        for (JSONObject c : comments) {
            sum += c.getDoubleValue("comment_star");
        }
        return comments.isEmpty() ? 0 : Math.round(sum / comments.size() * 10) / 10.0;
    }

    static JSONObject productComments(ApiServer s, Req r, String types, boolean mine) {
        return comments(s, r, types, r.p("product_id"), mine);
    }

    /**
     * Newest first; "your" lists hold the caller's own, the others everyone else's. comment_type tells
     * the two apart (my_comments, all_comments), which the seckill list draws by, with whole stars.
     */
    static JSONObject comments(ApiServer s, Req r, String types, String id, boolean mine) {
        int me = r.account == null ? -1 : r.account.getIntValue("account_id");
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject c : commentsOf(s.store, types, id)) {
            if ((c.getIntValue("account_id") == me) == mine) {
                list.add(commentView(c, mine));
            }
        }
        Collections.reverse(list);
        JSONObject o = ok();
        o.put("comments", mine ? new JSONArray(new ArrayList<Object>(list)) : Catalog.page(list, r));
        return o;
    }

    static JSONObject commentView(JSONObject c, boolean mine) {
        JSONObject v = pick(c, "comment_content", "comment_star", "comment_useful_count", "comment_create_date",
                "comment_user_name");
        String type = c.getString("type");
        int id = c.getIntValue("comment_id");
        if (type.equals("seckill")) {
            v.put("seckill_comment_id", id);
            v.put("comment_star", Math.round(c.getFloatValue("comment_star")));
            v.put("seckill_comm_id", c.getIntValue("target_id"));
            v.put("seckill_entity_id", c.getIntValue("entity_id"));
        } else if (type.equals("coupon")) {
            v.put("coupon_comment_id", id);
            v.put("coupon_id", c.getIntValue("target_id"));
            v.put("coupon_entity_id", c.getIntValue("entity_id"));
        } else {
            v.put("product_comment_id", id);
            v.put("product_id", c.getIntValue("target_id"));
            v.put("product_entity_id", c.getIntValue("entity_id"));
        }
        v.put("comment_type", mine ? "my_comments" : "all_comments");
        return v;
    }

    static JSONObject tradeComment(JSONObject c) {
        JSONObject v = pick(c, "account_id", "comment_content", "comment_create_date", "entity_id", "comment_user_name");
        v.put("comment_star", Math.round(c.getFloatValue("comment_star")));
        v.put("account_comment_id", c.getIntValue("comment_id"));
        String no = c.getString("trade_no");
        v.put("account_trade_id", no != null && no.startsWith("T") ? Integer.parseInt(no.substring(1)) : 0);
        v.put("useful_count", c.getIntValue("comment_useful_count"));
        v.put("comment_type", c.getString("type"));
        return v;
    }
}
