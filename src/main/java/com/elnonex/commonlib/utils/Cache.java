/*
 * Stores objects as Gson JSON strings in a private preferences file named "Cache", one key each,
 * through a single lazily created instance bound to the application context. putObject and
 * getObject must use the same Type for a key.
 */
package com.elnonex.commonlib.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Type;
import java.util.Map;

/**
 * Objects kept as JSON in private shared preferences, so they survive a restart.
 */
public class Cache {
	private static Cache instance;
	private final SharedPreferences store;
	private final Gson gson = new Gson();

	private Cache(Context context) {
		store = context.getApplicationContext().getSharedPreferences("Cache", Context.MODE_PRIVATE);
	}

	public static synchronized Cache getInstance(Context context) {
		if (instance == null) {
			instance = new Cache(context);
		}
		return instance;
	}

	public Object getObject(String key, Type type) {
		String json = store.getString(key, null);
		// A missing key gives null, not a default object.
		return json == null ? null : gson.fromJson(json, type);
	}

	public void putObject(String key, Object value, Type type) {
		// commit writes synchronously.
		store.edit().putString(key, gson.toJson(value, type)).commit();
	}

	/**
	 * The whole cache as one JSON object, a member a key.
	 */
	public String getJson() {
		JsonObject all = new JsonObject();
		for (Map.Entry<String, ?> entry : store.getAll().entrySet()) {
			// Each stored string is parsed back into JSON, so a member is the object itself and
			// not a quoted string.
			all.add(entry.getKey(), JsonParser.parseString(String.valueOf(entry.getValue())));
		}
		return all.toString();
	}
}
