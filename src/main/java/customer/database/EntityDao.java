/*
 * Keeps entity records in the wn_entity table, keyed by entity id, through a lazily created
 * singleton holding one writable SQLite handle. getEntity turns a row into an EntityDetail. It
 * reads the typed columns directly and builds image lists from the JSON text in wn_ent_ext. save
 * writes an EntityDetail back, updating the row with the same entity id or inserting a new one.
 * Unlike the address table, these queries do not filter on the signed-in account.
 */
package customer.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import customer.entity.EntityDetail;
import customer.state.DatabaseHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class EntityDao {

	private static EntityDao instance = null;
	private SQLiteDatabase database;

	/**
	 * Name/type pairs for wn_entity; wn_ent_ext holds a JSON object whose entity_images array
	 * getEntity expands.
	 */
	public final static String[][] COLUMNS = {
	/* 0 */{ "_id", "INTEGER PRIMARY KEY" }, // row id
			/* 1 */{ "wn_ent_id", "INTEGER" }, // entity id
			/* 2 */{ "wn_ent_type", "INTEGER" }, // entity type
			/* 3 */{ "wn_ent_name", "TEXT" }, // entity name
			/* 4 */{ "wn_ent_city", "TEXT" }, // city
			/* 5 */{ "wn_ent_address", "TEXT" }, // address
			/* 6 */{ "wn_ent_longitude", "DOUBLE" }, // longitude
			/* 7 */{ "wn_ent_latitude", "DOUBLE" }, // latitude
			/* 8 */{ "wn_ent_phone_no", "TEXT" }, // phone number
			/* 9 */{ "wn_ent_web", "TEXT" }, // website URL
			/* 10 */{ "wn_ent_acct_id", "INTEGER" }, // account id
			/* 11 */{ "wn_ent_status", "INTEGER" }, // entity status
			/* 12 */{ "wn_ent_version_no", "TEXT" }, // entity version
			/* 13 */{ "wn_ent_category", "INTEGER" }, // category
			/* 14 */{ "wn_ent_ext", "TEXT" } };

	/**
	 * Creates the instance on the first call and returns that same one afterwards; the constructor
	 * is private, so this is the only way to get one.
	 */
	public static EntityDao getInstance() {
		if (instance == null) {
			instance = new EntityDao();
		}

		return instance;
	}

	private EntityDao() {
		database = DatabaseHelper.getInstance().getWritableDatabase();
	}

	public EntityDetail getEntity(int entityId) {
		EntityDetail entity = null;
		// Only the first row for the id is read; if no row matches, null is returned.
		Cursor cursor = database.rawQuery("SELECT * FROM 'wn_entity' WHERE " + "wn_ent_id = " + entityId, null);
		if (cursor.moveToFirst()) {
			entity = new EntityDetail();
			entity.mEntityId = cursor.getInt(cursor.getColumnIndex("wn_ent_id"));
			entity.mEntityType = cursor.getInt(cursor.getColumnIndex("wn_ent_type"));
			entity.mEntityName = cursor.getString(cursor.getColumnIndex("wn_ent_name"));
			entity.mCityCode = cursor.getString(cursor.getColumnIndex("wn_ent_city"));
			entity.mEntityAddress = cursor.getString(cursor.getColumnIndex("wn_ent_address"));
			entity.mLongitude = cursor.getDouble(cursor.getColumnIndex("wn_ent_longitude"));
			entity.mlatitude = cursor.getDouble(cursor.getColumnIndex("wn_ent_latitude"));
			entity.mEntityPhoneNumber = cursor.getString(cursor.getColumnIndex("wn_ent_phone_no"));
			entity.mEntityVersion = cursor.getString(cursor.getColumnIndex("wn_ent_version_no"));
			entity.mEntityCategory = cursor.getInt(cursor.getColumnIndex("wn_ent_category"));
			entity.mAccountId = cursor.getInt(cursor.getColumnIndex("wn_ent_acct_id"));

			// The extra column is parsed apart from the typed ones; when it has no entity_images
			// key, the three image arrays are left unset.
			String jsonString = cursor.getString(cursor.getColumnIndex("wn_ent_ext"));
			JSONTokener jsonParser = new JSONTokener(jsonString);
			JSONObject root;
			// A JSONException ends the parse and is swallowed, so the entity is still returned
			// with its typed columns, and its image arrays keep only the slots filled before the
			// error.
			try {
				root = (JSONObject) jsonParser.nextValue();
				if (root.has("entity_images")) {
					JSONArray entityImages = root.getJSONArray("entity_images");
					// All three arrays hold one slot per image, so index i in each refers to the
					// same image. A missing img_thumb leaves that slot null, and a missing img_normal
					// leaves an empty path.
					entity.mThumbnails = new String[entityImages.length()];
					entity.mImageDescriptions = new String[entityImages.length()];
					entity.mImagePaths = new String[entityImages.length()];

					for (int i = 0; i < entityImages.length(); i++) {
						JSONObject entityImage = entityImages.getJSONObject(i);
						if (entityImage.has("img_thumb")) {
							entity.mThumbnails[i] = entityImage.getString("img_thumb");
						}

						// A missing img_desc leaves that description slot null.
						if (entityImage.has("img_desc")) {
							entity.mImageDescriptions[i] = entityImage.getString("img_desc");
						}

						if (entityImage.has("img_normal")) {
							entity.mImagePaths[i] = entityImage.getString("img_normal");
						} else {
							entity.mImagePaths[i] = "";
						}
					}
				}

			} catch (JSONException e) {

			}
		}
		cursor.close();

		return entity;
	}

	public void save(EntityDetail entity) {
		ContentValues values = entity.toContentValues();
		// Rows are matched by entity id alone; if update changes zero rows, the values are
		// inserted. For example, saving entity 7 twice inserts it the first time and updates that
		// row the second time.
		if (database.update("wn_entity", values, "wn_ent_id = ?", new String[] { "" + entity.mEntityId }) == 0) {
			database.insert("wn_entity", null, values);
		}
	}
}
