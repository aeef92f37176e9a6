package server;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

/** Test-side view of the stand-in server's records, to set up a buyer and check what a job left on the server. */
public final class ServerData {
	private ServerData() {
	}

	public static List<JSONObject> all(ApiServer server, String kind, String key, Object value) {
		return server.store.all(kind, key, value);
	}

	public static JSONObject find(ApiServer server, String kind, String key, Object value) {
		return server.store.find(kind, key, value);
	}

	/**
	 * A buyer of its own (password 123456, the given wallet balance, one default address), like a seeded
	 * one. Its id is drawn at random, so that no other test run sharing the chat host signs in as it.
	 */
	public static JSONObject newBuyer(ApiServer server, double balance) {
		JSONObject acc = (JSONObject) find(server, "accounts", "account_id", 1).clone();
		int id = ThreadLocalRandom.current().nextInt(10_000_000, 90_000_000);
		acc.put("account_id", id);
		acc.put("cellphone_no", "15" + id + "1");
		acc.put("balance", balance);
		acc.remove("token");
		acc.remove("old_tokens");
		server.store.add("accounts", acc);
		JSONObject address = (JSONObject) find(server, "addresses", "account_id", 1).clone();
		address.put("delivery_addr_id", id);
		address.put("account_id", id);
		address.put("delivery_is_default", "1");
		address.put("delivery_consignee", "张三");
		server.store.add("addresses", address);
		return acc;
	}
}
