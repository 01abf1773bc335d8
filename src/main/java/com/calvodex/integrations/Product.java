/*
 * Wraps the "product" object of a product.json and gives its name, its params grouped by Type, and
 * its modules looked up by name.
 */
package com.calvodex.integrations;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An integrated product's settings, in the shape IntegrationUtil.getIntegJSON gives.
 */
public class Product {
	private final JSONObject productJSON;

	public Product(JSONObject integJSON) {
		this.productJSON = integJSON.getJSONObject("product");
	}

	public String getName() {
		return productJSON.getString("name");
	}

	/** Type to (Name to Value), e.g. get("default"). */
	public HashMap<String, HashMap<String, String>> getParams() {
		return DataClass.groupByType(productJSON.getJSONArray("params"));
	}

	/** The module of that name, or null. */
	public Module getModule(String name) {
		JSONArray modules = productJSON.getJSONArray("modules");
		for (int i = 0; i < modules.length(); i++) {
			JSONObject module = modules.getJSONObject(i).getJSONObject("module");
			if (module.getString("name").equals(name)) {
				// A new Module each call, so params added to one are not seen by another; the
				// first module of that name wins.
				return new Module(module);
			}
		}
		return null;
	}
}
