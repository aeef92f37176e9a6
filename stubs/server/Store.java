/*
 * Store: the API server's in-memory data (part of the ApiServer stand-in). It starts as a copy of
 * seed.json: one JSON array of records per kind (accounts, entities, seckill, coupons, products,
 * bookings, spot_products, welfare, ads, pages, ...), and grows as the app's calls create records.
 */
package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

class Store {

    private final JSONObject data;
    private int nextId = 100000;

    private Store(JSONObject data) {
        this.data = data;
    }

    static Store load() throws IOException {
        byte[] seed;
        InputStream in = Store.class.getResourceAsStream("/server/seed.json");
        if (in != null) {
            seed = ApiServer.readAll(in);
            in.close();
        } else {
            File file = new File(System.getProperty("wn.seed", "stubs/server/seed.json"));
            seed = Files.readAllBytes(file.toPath());
        }
        JSONObject data = JSON.parseObject(new String(seed, StandardCharsets.UTF_8), Feature.OrderedField);
        // Seed times are seconds relative to the start, so that sales are running whenever the server starts.
        long now = System.currentTimeMillis() / 1000;
        for (Object kind : data.values()) {
            if (kind instanceof JSONArray) {
                for (Object o : (JSONArray) kind) {
                    JSONObject rec = (JSONObject) o;
                    for (String key : rec.keySet()) {
                        if ((key.endsWith("_time") || key.endsWith("_date") || key.endsWith("_deadline"))
                                && rec.get(key) instanceof Number) {
                            rec.put(key, now + rec.getLongValue(key));
                        }
                    }
                }
            }
        }
        return new Store(data);
    }

    synchronized JSONArray list(String kind) {
        JSONArray a = data.getJSONArray(kind);
        if (a == null) {
            a = new JSONArray();
            data.put(kind, a);
        }
        return a;
    }

    JSONObject config() {
        return data.getJSONObject("config");
    }

    /** The first record of the kind whose key equals value (compared as text), or null. */
    JSONObject find(String kind, String key, Object value) {
        String v = String.valueOf(value);
        for (Object o : list(kind)) {
            JSONObject rec = (JSONObject) o;
            if (v.equals(String.valueOf(rec.get(key)))) {
                return rec;
            }
        }
        return null;
    }

    List<JSONObject> all(String kind, String key, Object value) {
        String v = String.valueOf(value);
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (Object o : list(kind)) {
            JSONObject rec = (JSONObject) o;
            if (v.equals(String.valueOf(rec.get(key)))) {
                out.add(rec);
            }
        }
        return out;
    }

    List<JSONObject> records(String kind) {
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (Object o : list(kind)) {
            out.add((JSONObject) o);
        }
        return out;
    }

    synchronized int newId() {
        return nextId++;
    }

    JSONObject add(String kind, JSONObject rec) {
        list(kind).add(rec);
        return rec;
    }
}
