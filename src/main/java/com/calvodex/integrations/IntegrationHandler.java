/*
 * Runs a sync. sync loads the product's settings, builds the module's receiver by reflection and
 * feeds it each record. It chooses add or update from the module's mapping file of source ids to
 * desk ids. The mapping is read once, updated in memory and written back after each record that
 * returns an id. At the end, the sync's start time is saved into product.json under the same lock
 * IntegrationUtil uses.
 */
package com.calvodex.integrations;

import com.calvodex.integrations.impl.RecordImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Plays the integration engine's part: syncs records of an integrated product's module into the
 * desk through the module's receiver.
 */
public class IntegrationHandler {
	private static Logger logger = Logger.getLogger(IntegrationHandler.class.getName());

	/** The plugin folder (system property backend.plugins). */
	public static String getPluginDir() {
		return System.getProperty("backend.plugins", "plugins");
	}

	/**
	 * Sends each record to the module's receiver: "update" with the desk id when the record's
	 * source id (Id, else ItemID) is in the module's mapping, else "add". The returned record's id
	 * field is mapped to the source id. A record that fails is reported and the rest go on.
	 *
	 * @param runParams module params for this run only, e.g. mappingid
	 * @return each returned record as JSON, or the failure of the record
	 */
	public static List<String> sync(String productName, String moduleName, JSONArray records, Map<String, String> runParams) throws Exception {
		Product product = new Product(IntegrationUtil.getIntegJSON(productName));
		Module module = product.getModule(moduleName);
		if (module == null || !module.isEnabled()) {
			throw new Exception("Module " + moduleName + " of " + productName + " is not enabled");
		}
		// Run params replace module params of the same name, on this Module object only;
		// product.json is not changed.
		module.getParams().putAll(runParams);
		File mappingFile = mappingFile(productName, moduleName);
		// Creates the conf folder so the mapping file can be written on the first sync.
		mappingFile.getParentFile().mkdirs();
		// The receiver class must have a public constructor that takes an IntegrationContext.
		DataReceiver receiver = (DataReceiver) Class.forName(module.getReceiver()).getConstructor(IntegrationContext.class).newInstance(new IntegrationContext(product, module));
		// Taken before any record is sent, and saved as lastsynctime even when records fail.
		module.setSyncStartTime(System.currentTimeMillis());
		Properties mapping = getMapping(productName, moduleName);
		List<String> results = new ArrayList<>();
		for (int i = 0; i < records.length(); i++) {
			RecordImpl record = new RecordImpl(records.getJSONObject(i));
			// A record with neither Id nor ItemID is always added and never mapped.
			String sourceId = (String) (record.get("Id") != null ? record.get("Id") : record.get("ItemID"));
			String deskId = sourceId == null ? null : mapping.getProperty(sourceId);
			try {
				receiver.initialize(deskId == null ? "add" : "update");
				if (deskId != null) {
					receiver.setFields(module.getIdField(), deskId);
				}
				receiver.setRecord(record);
				// Each field value is cast to String, so a value that is not text fails that
				// record only.
				for (Map.Entry<String, Object> field : record.entrySet()) {
					receiver.setFields(field.getKey(), (String) field.getValue());
				}
				Record returned = receiver.send();
				Object id = returned.getValue(module.getIdField());
				if (sourceId != null && id != null) {
					// Because the in-memory mapping is updated at once, a later record with the
					// same source id in this batch is sent as an update.
					mapping.setProperty(sourceId, id.toString());
					try (FileOutputStream out = new FileOutputStream(mappingFile)) {
						mapping.store(out, productName + " id=desk id");
					}
				}
				// A returned Record that is not a Map makes this cast fail, and the record is then
				// reported as failed even though it was already sent.
				results.add(new JSONObject((Map<?, ?>) returned).toString());
			} catch (Exception e) {
				// Record numbers in messages count from 1.
				logger.log(Level.WARNING, "Record " + (i + 1) + " of " + productName + " " + moduleName + " failed", e);
				results.add("Record " + (i + 1) + " failed : " + e.getMessage());
			}
		}
		saveLastSyncTime(productName, moduleName, module.getSyncStartTime());
		return results;
	}

	private static File mappingFile(String productName, String moduleName) {
		// E.g. product P and module M give plugins/P/M/conf/uniquemapping_P_MSP.properties under
		// the default plugin folder.
		return new File(getPluginDir() + File.separator + productName + File.separator + moduleName + File.separator + "conf" + File.separator + "uniquemapping_" + productName + "_MSP.properties");
	}

	/** The module's mapping of source ids to desk ids; empty before its first sync. */
	public static Properties getMapping(String productName, String moduleName) throws IOException {
		Properties mapping = new Properties();
		File file = mappingFile(productName, moduleName);
		if (file.exists()) {
			try (FileInputStream in = new FileInputStream(file)) {
				mapping.load(in);
			}
		}
		return mapping;
	}

	private static void saveLastSyncTime(String productName, String moduleName, Long syncTime) throws Exception {
		// Holding IntegrationUtil's class lock makes this read and write atomic with the static
		// synchronized methods there, so a concurrent param update is not lost.
		synchronized (IntegrationUtil.class) {
			JSONObject integJSON = IntegrationUtil.getIntegJSON(productName);
			JSONArray modules = integJSON.getJSONObject("product").getJSONArray("modules");
			for (int i = 0; i < modules.length(); i++) {
				JSONObject module = modules.getJSONObject(i).getJSONObject("module");
				if (module.getString("name").equals(moduleName)) {
					module.put("lastsynctime", syncTime);
				}
			}
			IntegrationUtil.saveIntegJSON(productName, integJSON);
		}
	}
}
