/*
 * Catalog: home page (ads, navigation tiles, hot lists), shops, brands, follows and the detail
 * pages of every kind of item (seckill, voucher, pre-order product, reservation, spot product,
 * charity) of the ApiServer stand-in. Lists are filtered by the distance from the caller's
 * lat/lng and paged by max_id (an offset) and count.
 */
package server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import server.ApiServer.Fail;
import server.ApiServer.Req;

import static server.ApiServer.fail;
import static server.ApiServer.me;
import static server.ApiServer.ok;
import static server.ApiServer.pick;

class Catalog {

    /** Store kind, product type sent by the app, id key, key prefix, key inside a shop row. */
    static final String[][] KINDS = {
            {"seckill", "seckill", "seckill_comm_id", "seckill_comm_", "seckill_commodities"},
            {"coupons", "coupon", "coupon_id", "coupon_", "coupons"},
            {"products", "pre-product", "product_id", "product_", "products"},
            {"bookings", "booking-service", "product_id", "product_", "booking_products"},
            {"welfare", "public-welfare", "product_id", "product_", "public_welfare_products"},
            {"spot_products", "spot-product", "product_id", "product_", "spot_products"},
    };

    static String[] kind(String typeOrKind) {
        for (String[] k : KINDS) {
            if (k[0].equals(typeOrKind) || k[1].equals(typeOrKind)) {
                return k;
            }
        }
        throw new Fail("invalid_product_type", "未知的商品类型: " + typeOrKind);
    }

    /** A copy of an item whose image fields (keys) are full URLs of this server, as the app's image loader reads them. */
    static JSONObject imageUrl(JSONObject item, Req r, String... keys) {
        JSONObject o = new JSONObject(true);
        o.putAll(item);
        for (String key : keys) {
            o.put(key, "http://" + r.host + "/" + item.getString(key));
        }
        return o;
    }

    static void register(final ApiServer s) {
        final Store db = s.store;

        s.route("ads/query", r -> {
            JSONArray ads = new JSONArray();
            for (JSONObject ad : db.all("ads", "page_name", r.p("page_name"))) {
                ads.add(imageUrl(pick(ad, "title", "action_image", "action_path"), r, "action_image"));
            }
            JSONObject o = ok();
            o.put("page_ads", ads);
            return o;
        });

        s.route("pages/query", r -> {
            JSONArray datas = new JSONArray();
            for (JSONObject p : db.all("pages", "page", r.p("page"))) {
                if (p.getString("module").equals(r.p("module"))) {
                    for (Object item : p.getJSONArray("datas")) {
                        datas.add(imageUrl((JSONObject) item, r, "action_image"));
                    }
                }
            }
            JSONObject o = ok();
            o.put("page", r.p("page"));
            o.put("module", r.p("module"));
            o.put("datas", datas);
            return o;
        });

        s.route("entity/popularitysearch", r -> feed(s, r, null));
        s.route("entity/popularitysearchv2", r -> feed(s, r, categories(r.p("categories[]"))));
        s.route("entity/popularitysearchv3", r -> feed(s, r, categories(r.p("categories[]"))));
        ApiServer.Handler byCategory = r -> feed(s, r, categories(decode(r.p("entity_category"))));
        s.route("entity/searchall", byCategory);
        s.route("entity/searchallv2", byCategory);
        s.route("entity/searchallv3", byCategory);

        ApiServer.Handler seckillSearch = r -> {
            List<JSONObject> items = new ArrayList<JSONObject>();
            for (JSONObject item : db.records("seckill")) {
                JSONObject shop = shop(db, item);
                double dist = distance(shop, r);
                boolean newUser = item.getIntValue("newUser") == 1;
                if (dist <= maxDistance(r) && item.getLongValue("seckill_comm_end_time") > Accounts.now()
                        && (!"1".equals(r.p("new_user")) || newUser)) {
                    items.add(itemView(s, item, kind("seckill"), r, shop));
                }
            }
            JSONObject o = ok();
            o.put("seckill_commodities", page(items, r));
            o.put("paging", paging(items.size(), r));
            return o;
        };
        s.route("seckill/searchv2", seckillSearch);
        s.route("seckill/search", seckillSearch);

        s.route("entity/searchbrand", r -> {
            List<JSONObject> brands = new ArrayList<JSONObject>();
            for (JSONObject e : db.records("entities")) {
                if (e.getIntValue("entity_brand_type") > 0) {
                    brands.add(imageUrl(pick(e, "entity_id", "entity_name", "entity_logo", "entity_big_image",
                            "entity_brand_type"), r, "entity_logo", "entity_big_image"));
                }
            }
            JSONObject o = ok();
            o.put("entities", page(brands, r));
            o.put("paging", paging(brands.size(), r));
            return o;
        });

        s.route("entity/searchbranch", r -> {
            JSONObject brand = entity(db, r.p("entity_id"));
            List<JSONObject> branches = new ArrayList<JSONObject>();
            for (JSONObject e : db.all("entities", "brand_id", brand.get("entity_id"))) {
                branches.add(entityBrief(s, e, r));
            }
            branches.sort(Comparator.comparingDouble(b -> b.getDoubleValue("distance_m")));
            JSONObject o = ok();
            o.put("branch_entities", branches);
            o.put("entity_ads", brandAds(brand));
            return o;
        });

        s.route("entity/searchbrandglobal", r -> {
            JSONObject brand = entity(db, r.p("entity_id"));
            List<JSONObject> shops = db.all("entities", "brand_id", brand.get("entity_id"));
            shops.add(0, brand);
            JSONArray products = new JSONArray();
            for (JSONObject shop : shops) {
                for (String[] k : KINDS) {
                    for (JSONObject item : db.all(k[0], "entity_id", shop.get("entity_id"))) {
                        if (products.size() < 4) {
                            JSONObject p = new JSONObject(true);
                            p.put("product_id", item.get(k[2]));
                            p.put("product_name", item.get(k[3] + "name"));
                            p.put("product_price", price(item, k));
                            p.put("product_images", item.get(k[3] + "images"));
                            p.put("product_purchased_amount", item.get(k[3] + "purchased_amount"));
                            // The brand page opens a pre-order product for the type "product".
                            p.put("product_type", k[0].equals("products") ? "product" : k[1]);
                            products.add(p);
                        }
                    }
                }
            }
            JSONObject o = ok();
            o.put("products", products);
            o.put("entity_ads", brandAds(brand));
            return o;
        });

        s.route("entity/homepage", r -> {
            JSONObject o = ok();
            o.put("homepage_categories", db.config().getJSONArray("homepage_categories"));
            return o;
        });

        s.route("entity/hotproduct", r -> {
            JSONObject shop = entity(db, r.p("entity_id"));
            List<JSONObject> rows = new ArrayList<JSONObject>();
            for (String[] k : KINDS) {
                for (JSONObject item : db.all(k[0], "entity_id", shop.get("entity_id"))) {
                    JSONObject row = entitySummary(shop, r.d("lat", 0), r.d("lng", 0));
                    row.put(k[4], ApiServer.array(itemView(s, item, k, r, shop)));
                    rows.add(row);
                }
            }
            JSONObject o = ok();
            o.put("entities", rows);
            o.put("paging", paging(rows.size(), r));
            return o;
        });

        s.route("entity/query", r -> {
            JSONObject shop = entity(db, r.p("entity_id"));
            JSONObject o = ok();
            o.putAll(entitySummary(shop, r.d("lat", 0), r.d("lng", 0)));
            o.putAll(shopStats(s, shop));
            o.put("followed", r.account != null && following(db, r.account, shop) != null);
            JSONObject last = lastComment(db, shop);
            if (last != null) {
                o.put("last_comment", last);
            }
            JSONArray spots = new JSONArray();
            for (JSONObject item : db.all("spot_products", "entity_id", shop.get("entity_id"))) {
                spots.add(itemView(s, item, kind("spot_products"), r, shop));
            }
            o.put("spot_products", spots);
            return o;
        });

        s.route("entity/querylatest", r -> {
            JSONObject shop = entity(db, r.p("entity_id"));
            JSONArray latest = new JSONArray();
            for (JSONObject item : db.all("seckill", "entity_id", shop.get("entity_id"))) {
                JSONObject c = new JSONObject(true);
                c.put("id", item.get("seckill_comm_id"));
                c.put("name", item.get("seckill_comm_name"));
                c.put("present_price", item.get("seckill_comm_present_price"));
                c.put("cost_price", item.get("seckill_comm_cost_price"));
                c.put("is_delivery", item.get("seckill_comm_shipping"));
                c.put("images", item.get("seckill_comm_images"));
                c.put("deadline", item.get("seckill_comm_end_time"));
                c.put("total_count", item.get("seckill_comm_amount"));
                c.put("purchase_count", item.get("seckill_comm_purchased_amount"));
                c.put("start_time", item.get("seckill_comm_start_time"));
                c.put("end_time", item.get("seckill_comm_end_time"));
                c.put("purchase_start_time", item.get("seckill_comm_purchase_start_time"));
                c.put("purchase_end_time", item.get("seckill_comm_purchase_end_time"));
                c.put("seckill_comm_is_special_seckill", item.get("seckill_comm_is_special_seckill"));
                c.put("seckill_comm_special_seckill_price", item.get("seckill_comm_special_seckill_price"));
                c.put("account_has_special_seckill", "0");
                JSONObject entry = new JSONObject(true);
                entry.put("type", "seckill");
                entry.put("seckill_commodity", c);
                latest.add(entry);
            }
            JSONObject o = ok();
            o.put("latest", latest);
            return o;
        });

        s.route("product/queryproduct", r -> {
            JSONObject shop = entity(db, r.p("entity_id"));
            JSONArray products = new JSONArray();
            for (JSONObject item : db.all("products", "entity_id", shop.get("entity_id"))) {
                products.add(itemView(s, item, kind("products"), r, shop));
            }
            JSONObject o = ok();
            o.put("products", products);
            return o;
        });

        s.route("entity/querylastcomment", r -> {
            JSONObject shop = entity(db, r.p("entity_id"));
            JSONObject last = lastComment(db, shop);
            if (last == null) {
                return fail("no_comment", "暂无评价");
            }
            JSONObject o = ok();
            o.putAll(last);
            o.put("entity_id", shop.getIntValue("entity_id"));
            o.put("entity_comment_count", shopStats(s, shop).get("entity_comment_count"));
            o.put("entity_comment_total_stars", shopStats(s, shop).get("entity_comment_total_stars"));
            return o;
        });

        s.route("entity/follow", r -> {
            JSONObject acc = me(r);
            JSONObject shop = entity(db, r.p("entity_id"));
            JSONObject f = following(db, acc, shop);
            boolean follow = "true".equalsIgnoreCase(r.p("follow_entity"));
            int version = acc.getIntValue("follow_version_no") + 1;
            acc.put("follow_version_no", version);
            if (follow && f == null) {
                f = new JSONObject(true);
                f.put("account_id", acc.getIntValue("account_id"));
                f.put("entity_id", shop.getIntValue("entity_id"));
                f.put("create_date", Accounts.now());
                db.add("follows", f);
            }
            if (f != null) {
                f.put("version_no", version);
                f.put("follow_status", follow ? 1 : 0);
            }
            JSONObject o = ok();
            o.put("account_follow_version_no", version);
            return o;
        });

        s.route("entity/queryfollow", r -> {
            JSONObject acc = me(r);
            int since = r.i("account_follow_version_no", 0);
            JSONArray records = new JSONArray();
            for (JSONObject f : db.all("follows", "account_id", acc.get("account_id"))) {
                if (f.getIntValue("version_no") > since) {
                    JSONObject rec = pick(f, "account_id", "entity_id", "version_no", "create_date", "follow_status");
                    JSONObject shop = entity(db, f.getString("entity_id"));
                    JSONObject e = pick(shop, "entity_id", "entity_name", "entity_phone_no", "entity_web",
                            "entity_desc", "entity_city", "entity_baseinfo_version_no", "entity_address",
                            "entity_location", "entity_images");
                    e.put("account_id", shop.getIntValue("entity_account_id"));
                    rec.put("entity", e);
                    records.add(rec);
                }
            }
            JSONObject o = ok();
            o.put("follow_records", records);
            o.put("account_follow_version_no", acc.getIntValue("follow_version_no"));
            return o;
        });

        s.route("entity/downloadavatar", r -> {
            JSONObject shop = entity(db, r.p("entity_id"));
            JSONObject o = ok();
            o.put("entity_avatar", shop.getString("entity_avatar"));
            return o;
        });

        s.route("entity/querymembers", r -> {
            JSONObject shop = entity(db, r.p("entity_id"));
            int after = r.i("last_member_id", 0);
            JSONArray members = new JSONArray();
            for (JSONObject f : db.all("follows", "entity_id", shop.get("entity_id"))) {
                JSONObject acc = db.find("accounts", "account_id", f.get("account_id"));
                if (f.getIntValue("follow_status") == 1 && acc.getIntValue("account_id") > after
                        && members.size() < r.i("max_count", 20)) {
                    JSONObject m = new JSONObject(true);
                    m.put("entity_member_id", acc.getIntValue("account_id"));
                    m.put("account_id", acc.getIntValue("account_id"));
                    m.put("account_avatar", acc.getString("avatar_name"));
                    m.put("join_date", f.getLongValue("create_date"));
                    m.put("user_name", acc.getString("user_name"));
                    members.add(m);
                }
            }
            JSONObject o = ok();
            o.put("members", members);
            return o;
        });

        // ---- item detail pages ----

        s.route("seckill/query", r -> detail(s, r, "seckill", r.p("seckill_comm_id"), "seckill_commodity", "seckill_entity"));
        s.route("coupon/query", r -> detail(s, r, "coupons", r.p("coupon_id"), "coupon", "coupon_entity"));
        s.route("product/query", r -> detail(s, r, "products", r.p("product_id"), "product", "product_entity"));
        s.route("spotproduct/query", r -> detail(s, r, "spot_products", r.p("product_id"), "product", "product_entity"));
        s.route("spotproduct/querypublicwelfare", r -> detail(s, r, "welfare", r.p("product_id"), "public_welfare", "product_entity"));
        s.route("booking/query", r -> {
            JSONObject o = detail(s, r, "bookings", r.p("product_id"), "product", "product_entity");
            o.put("product_id", o.getJSONObject("product").get("product_id"));
            o.put("product_last_update_time", Accounts.now());
            return o;
        });

        s.route("spotproduct/querypublicwelfarelist", r -> {
            List<JSONObject> items = new ArrayList<JSONObject>();
            for (JSONObject item : db.records("welfare")) {
                JSONObject shop = shop(db, item);
                JSONObject v = itemView(s, item, kind("welfare"), r, shop);
                v.put("product_entity", entityBrief(s, shop, r));
                items.add(v);
            }
            JSONObject o = ok();
            o.put("public_welfares", page(items, r));
            o.put("paging", paging(items.size(), r));
            return o;
        });
    }

    // ---- building replies ----

    /** One row per item of every kind (a shop summary carrying that one item), then plain shops. */
    static JSONObject feed(ApiServer s, Req r, List<Integer> categories) {
        Store db = s.store;
        List<JSONObject> rows = new ArrayList<JSONObject>();
        List<JSONObject> shops = db.records("entities");
        shops.sort(Comparator.comparingInt(e -> -e.getIntValue("entity_popularity")));
        for (JSONObject shop : shops) {
            if (distance(shop, r) > maxDistance(r)
                    || (categories != null && !categories.contains(shop.getIntValue("entity_category")))) {
                continue;
            }
            boolean any = false;
            for (String[] k : KINDS) {
                for (JSONObject item : db.all(k[0], "entity_id", shop.get("entity_id"))) {
                    JSONObject row = entitySummary(shop, r.d("lat", 0), r.d("lng", 0));
                    row.put(k[4], ApiServer.array(itemView(s, item, k, r, shop)));
                    rows.add(row);
                    any = true;
                }
            }
            if (!any) {
                rows.add(entitySummary(shop, r.d("lat", 0), r.d("lng", 0)));
            }
        }
        JSONObject o = ok();
        o.put("entities", page(rows, r));
        o.put("paging", paging(rows.size(), r));
        return o;
    }

    static JSONObject detail(ApiServer s, Req r, String kindName, String id, String key, String entityKey) {
        String[] k = kind(kindName);
        JSONObject item = s.store.find(k[0], k[2], id);
        if (item == null) {
            return fail("product_not_exist", "商品不存在");
        }
        JSONObject shop = shop(s.store, item);
        JSONObject v = itemView(s, item, k, r, shop);
        v.put(entityKey, entityBrief(s, shop, r));
        JSONObject o = ok();
        o.put(key, v);
        return o;
    }

    /** An item as the app reads it: its stored keys plus place, distance, review and own-purchase counts. */
    static JSONObject itemView(ApiServer s, JSONObject item, String[] k, Req r, JSONObject shop) {
        JSONObject v = new JSONObject(true);
        v.putAll(item);
        String p = k[3];
        JSONObject loc = shop.getJSONObject("entity_location");
        String lng = k[0].equals("seckill") ? "seckill_comm_lon" : p + "lon";
        v.put(lng, loc.getDoubleValue("lng"));
        v.put(k[0].equals("seckill") ? "seckill_comm_lat" : p + "lat", loc.getDoubleValue("lat"));
        String dist = distanceText(distance(shop, r));
        v.put("distance", dist);
        v.put("entity_distance", dist);
        v.put(p + "entity_id", shop.getIntValue("entity_id"));
        List<JSONObject> comments = Social.commentsOf(s.store, k[1], item.getString(k[2]));
        v.put(p + "comment_count", comments.size());
        v.put(p + "avg_stars", Social.average(comments));
        v.put(p + "total_count", item.get(p + "amount"));
        v.put(p + "limit", item.get(p + "personal_amount"));
        int mine = r.account == null ? 0 : Trade.boughtBy(s.store, r.account, k[1], item.getString(k[2]));
        v.put(p + "personal_purchased_amount", mine);
        if (k[0].equals("seckill")) {
            v.put("seckill_total_price", item.get("seckill_comm_present_price"));
            v.put("account_has_special_seckill", mine > 0 ? "1" : "0");
        }
        if (k[0].equals("coupons")) {
            v.put("voupon_total_price", item.get("coupon_present_price"));
        }
        return v;
    }

    static double price(JSONObject item, String[] k) {
        return item.getDoubleValue(k[0].equals("seckill") || k[0].equals("coupons") ? k[3] + "present_price"
                : k[0].equals("spot_products") && item.containsKey("product_special_price")
                ? "product_special_price" : "product_price");
    }

    /** The Entity2 shape of a shop (without item arrays). */
    static JSONObject entitySummary(JSONObject shop, double lat, double lng) {
        JSONObject e = new JSONObject(true);
        for (String key : shop.keySet()) {
            if (key.startsWith("entity_") || key.equals("commodity_info")) {
                e.put(key, shop.get(key));
            }
        }
        e.remove("entity_brand_type");
        e.remove("entity_brand_ads");
        JSONObject loc = shop.getJSONObject("entity_location");
        if (lat != 0 || lng != 0) {
            e.put("entity_distance", distanceText(meters(lat, lng, loc.getDoubleValue("lat"), loc.getDoubleValue("lng"))));
        }
        e.put("entity_stars", shop.getString("entity_stars"));
        e.put("wl_ent_accreditation", shop.get("wl_ent_accreditation"));
        return e;
    }

    /** The nested shop object of detail pages and branch lists. */
    static JSONObject entityBrief(ApiServer s, JSONObject shop, Req r) {
        JSONObject e = pick(shop, "entity_id", "entity_account_id", "entity_name", "entity_desc", "entity_address",
                "entity_country", "entity_images", "entity_category", "entity_type", "entity_tags", "entity_phone_no");
        e.put("entity_cellphone", shop.getString("entity_phone_no"));
        e.put("entity_category_code", shop.getIntValue("entity_category"));
        double d = distance(shop, r);
        e.put("distance_m", d);
        e.put("entity_distance", distanceText(d));
        JSONObject stats = shopStats(s, shop);
        e.put("entity_avg_stars", stats.get("entity_avg_stars"));
        e.put("entity_follow_count", stats.get("entity_follow_count"));
        e.put("entity_twice_flag", shop.getIntValue("entity_twice_price_flag"));
        return e;
    }

    static JSONObject shopStats(ApiServer s, JSONObject shop) {
        Store db = s.store;
        List<JSONObject> comments = db.all("comments", "entity_id", shop.get("entity_id"));
        int stars = 0;
        for (JSONObject c : comments) {
            stars += Math.round(c.getFloatValue("comment_star"));
        }
        int follows = 0;
        for (JSONObject f : db.all("follows", "entity_id", shop.get("entity_id"))) {
            follows += f.getIntValue("follow_status");
        }
        JSONObject o = new JSONObject(true);
        o.put("entity_comment_count", comments.size());
        o.put("entity_comment_total_stars", stars);
        o.put("entity_avg_stars", Social.average(comments));
        o.put("entity_trade_count", db.all("orders", "trade_to_entity_id", shop.get("entity_id")).size());
        o.put("entity_follow_count", follows);
        return o;
    }

    static JSONObject lastComment(Store db, JSONObject shop) {
        List<JSONObject> comments = db.all("comments", "entity_id", shop.get("entity_id"));
        if (comments.isEmpty()) {
            return null;
        }
        JSONObject c = comments.get(comments.size() - 1);
        JSONObject o = new JSONObject(true);
        o.put("account_comment_id", c.getIntValue("comment_id"));
        o.put("account_id", c.getIntValue("account_id"));
        o.put("comment_content", c.getString("comment_content"));
        o.put("comment_star", Math.round(c.getFloatValue("comment_star")));
        o.put("comment_create_date", c.getLongValue("comment_create_date"));
        o.put("account_trade_id", c.getIntValue("comment_id"));
        o.put("useful_count", c.getIntValue("comment_useful_count"));
        o.put("comment_user_name", c.getString("comment_user_name"));
        return o;
    }

    static JSONObject following(Store db, JSONObject acc, JSONObject shop) {
        for (JSONObject f : db.all("follows", "account_id", acc.get("account_id"))) {
            if (f.getIntValue("entity_id") == shop.getIntValue("entity_id") && f.getIntValue("follow_status") == 1) {
                return f;
            }
        }
        return null;
    }

    static JSONArray brandAds(JSONObject brand) {
        JSONArray ads = brand.getJSONArray("entity_brand_ads");
        return ads == null ? new JSONArray() : ads;
    }

    static JSONObject entity(Store db, String id) {
        JSONObject e = db.find("entities", "entity_id", id);
        if (e == null) {
            throw new Fail("entity_not_exist", "商家不存在");
        }
        return e;
    }

    static JSONObject shop(Store db, JSONObject item) {
        return entity(db, item.getString("entity_id"));
    }

    // ---- paging, distance ----

    static JSONArray page(List<JSONObject> all, Req r) {
        int from = Math.max(0, r.i("max_id", 0));
        int count = r.i("count", 20);
        if (count <= 0) {
            count = 20;
        }
        JSONArray a = new JSONArray();
        for (int i = from; i < all.size() && i < from + count; i++) {
            a.add(all.get(i));
        }
        return a;
    }

    static JSONObject paging(int total, Req r) {
        int from = Math.max(0, r.i("max_id", 0));
        int count = r.i("count", 20) <= 0 ? 20 : r.i("count", 20);
        int returned = Math.max(0, Math.min(count, total - from));
        JSONObject p = new JSONObject(true);
        p.put("count", total);
        p.put("returned", returned);
        p.put("has_next", from + returned < total);
        p.put("max_id", from + returned);
        return p;
    }

    /** "500m", "5km"; no or unknown value means no limit. */
    static double maxDistance(Req r) {
        String d = r.p("distance").trim().toLowerCase();
        try {
            if (d.endsWith("km")) {
                return Double.parseDouble(d.substring(0, d.length() - 2)) * 1000;
            }
            if (d.endsWith("m")) {
                return Double.parseDouble(d.substring(0, d.length() - 1));
            }
            return d.isEmpty() ? Double.MAX_VALUE : Double.parseDouble(d);
        } catch (NumberFormatException e) {
            return Double.MAX_VALUE;
        }
    }

    /** Meters from the caller (lat/lng, or lat/lon) to the shop; 0 when the caller sent no place. */
    static double distance(JSONObject shop, Req r) {
        double lat = r.d("lat", 0);
        double lng = r.params.containsKey("lng") ? r.d("lng", 0) : r.d("lon", 0);
        if (lat == 0 && lng == 0) {
            return 0;
        }
        JSONObject loc = shop.getJSONObject("entity_location");
        return meters(lat, lng, loc.getDoubleValue("lat"), loc.getDoubleValue("lng"));
    }

    static double meters(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    static String distanceText(double m) {
        return m < 1000 ? Math.round(m) + "m" : String.format("%.1fkm", m / 1000);
    }

    static List<Integer> categories(String joined) {
        List<Integer> out = new ArrayList<Integer>();
        for (String c : Arrays.asList(joined.split("[|,]"))) {
            try {
                out.add(Integer.parseInt(c.trim()));
            } catch (NumberFormatException e) {
                // skip empty parts
            }
        }
        return out.isEmpty() ? null : out;
    }

    /** entity_category arrives URL-encoded twice; the form decoding removed one layer. */
    static String decode(String once) {
        try {
            return URLDecoder.decode(once, "UTF-8");
        } catch (Exception e) {
            return once;
        }
    }
}
