/*
 * Syncs items from an integrated product into service desk worklog types and keeps per-item side
 * data in properties files. setRecord picks the item id and setFields captures the name,
 * description, unit price and item code. send then updates the worklog type found by name, or adds
 * a new one. For Xero, the lookup first tries a file that maps item ids to worklog ids. After
 * saving, the unit price is written under the item id, and for Xero the item code as well. The
 * mappings are loaded once in the constructor, kept in memory across records, and each write
 * rewrites the whole file.
 */
package com.calvodex.integrations.impl;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.admin.util.HdAdminUtil;
import com.calvodex.integrations.DataReceiver;
import com.calvodex.integrations.IntegrationContext;
import com.calvodex.integrations.IntegrationHandler;
import com.calvodex.integrations.Record;
import com.calvodex.sdpod.v3api.utils.MSPWorklogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.logging.Logger;

public class MSPWorkLogTypeDataReceiver implements DataReceiver {

    /**
     * Configuration type passed to both the admin add call and the update call.
     */
    private static final String WORKLOGTYPE = "worklogType";
    private static Logger logger = Logger.getLogger(MSPWorkLogTypeDataReceiver.class.getName());
    private String itemId;
    private String name;
    private String description;
    private String unitPrice;
    private String itemCode;

    /**
     * In-memory copy of ItemUnitPrice.properties, loaded once and rewritten in full on every send.
     */
    private Properties unitPriceMapping;
    private String unitPriceFilePath;
    private Properties xeroMspMapping;
    private Properties itemCodeMapping;
    private String itemCodeFilePath;

    /**
     * Set once from the integrated product name; only when it is "Xero" are the item-code and
     * item-to-worklog mappings loaded and used.
     */
    private boolean isXero = false;

    /**
     * A missing file leaves an empty mapping. For a product other than Xero, itemCodeMapping and
     * xeroMspMapping stay null, and every use is guarded by isXero.
     */
    public MSPWorkLogTypeDataReceiver(IntegrationContext context) throws FileNotFoundException, IOException {
        loadUnitPriceMapping(context);
        this.isXero = context.getIntegratedProductName().equals("Xero");
        if (this.isXero) {
            loadItemCodeMapping(context);
            xeroMspMapping(context);
        }

    }

    private void loadUnitPriceMapping(IntegrationContext context) throws FileNotFoundException, IOException {
        unitPriceMapping = new Properties();
        // For example: <pluginDir>/Xero/<module>/conf/ItemUnitPrice.properties, which is also the
        // file mapUnitPrice writes back to.
        this.unitPriceFilePath = IntegrationHandler.getPluginDir() + File.separator + context.getIntegratedProductName() + File.separator + context.getModuleName() + File.separator + "conf" + File.separator + "ItemUnitPrice.properties";
        File file = new File(this.unitPriceFilePath);
        if (file.exists()) {
            try (FileInputStream in = new FileInputStream(file)) {
                unitPriceMapping.load(in);
            }
        }
    }

    private void loadItemCodeMapping(IntegrationContext context) throws FileNotFoundException, IOException {
        itemCodeMapping = new Properties();
        this.itemCodeFilePath = IntegrationHandler.getPluginDir() + File.separator + context.getIntegratedProductName() + File.separator + context.getModuleName() + File.separator + "conf" + File.separator + "ItemCode.properties";
        File file = new File(this.itemCodeFilePath);
        if (file.exists()) {
            try (FileInputStream in = new FileInputStream(file)) {
                itemCodeMapping.load(in);
            }
        }
    }

    /**
     * Maps item ids to worklog type ids; it is only read here and in send and is never written
     * back.
     */
    private void xeroMspMapping(IntegrationContext context) throws FileNotFoundException, IOException {
        xeroMspMapping = new Properties();
        String xeroMspFilePath = IntegrationHandler.getPluginDir() + File.separator + context.getIntegratedProductName() + File.separator + context.getModuleName() + File.separator + "conf" + File.separator + "uniquemapping_Xero_MSP.properties";
        File file = new File(xeroMspFilePath);
        if (file.exists()) {
            try (FileInputStream in = new FileInputStream(file)) {
                xeroMspMapping.load(in);
            }
        }
    }

    /**
     * Resets the per-record fields so nothing carries over from the previous record.
     */
    @Override
    public void initialize(String operation) throws Exception {
        this.itemId = null;
        this.name = null;
        this.description = null;
        this.unitPrice = null;
        this.itemCode = null;
    }

    @Override
    public void setFields(String fieldName, String fieldvalue) throws Exception {
        switch (fieldName) {
            case "NAME":
                this.name = fieldvalue;
                break;
            case "DESCRIPTION":
                this.description = fieldvalue;
                break;
            case "UnitPrice":
                this.unitPrice = fieldvalue;
                break;
            case "ItemCode":
                this.itemCode = fieldvalue;
                break;
            default:
                break;
        }
    }

    @Override
    public void setRecord(Record record) throws Exception {
        // Prefers the "Id" value and falls back to "ItemID"; the result keys both mapping files.
        this.itemId = record.getValue("Id") == null ? (String) record.getValue("ItemID") : (String) record.getValue("Id");
    }

    @Override
    public Record send() throws Exception {
        Record record = null;
        // When an item code is present it replaces the name, so the worklog type is looked up and
        // saved under the code. For example, name "Consulting" with code "CONS" gives "CONS".
        this.name = this.itemCode == null ? this.name : this.itemCode;
        Object worklogid = MSPWorklogUtil.getInstance().getAllWorkLogTypesRevMap().get(this.name);
        if (this.isXero) {
            // For Xero, the file mapping by item id wins, and the name lookup is only a fallback
            // when the item id is not listed.
            worklogid = this.xeroMspMapping.get(itemId);
            if (worklogid == null) {
                worklogid = MSPWorklogUtil.getInstance().getAllWorkLogTypesRevMap().get(this.name);
            }
        }
        if (worklogid == null) {
            record = addWorkLogType();
        } else {
            record = updateWorkLogType(worklogid.toString());
        }
        // Runs only after the add or update returns; if either throws, no mapping is written for
        // this item.
        postOperation(itemId, unitPrice, itemCode);
        return record;
    }

    private Record updateWorkLogType(String id) throws Exception {
        DataObject dObj = HdAdminUtil.getInstance().updateAdminConfiguration(WORKLOGTYPE, id, this.name, this.description, String.valueOf(Boolean.FALSE));
        return convertDOToRecord(dObj);
    }

    private Record addWorkLogType() throws Exception {
        DataObject dObj = HdAdminUtil.getInstance().addAdminConfiguration(WORKLOGTYPE, this.name, this.description);
        return convertDOToRecord(dObj);
    }

    private void postOperation(String id, String unitPrice, String itemCode) throws FileNotFoundException, IOException {
        mapUnitPrice(id, unitPrice);
        if (this.isXero) {
            mapItemCode(id, itemCode);
        }

    }

    private void mapUnitPrice(String id, String unitPrice) throws FileNotFoundException, IOException {
        // A null price is stored as an empty string, because Properties rejects null values.
        unitPriceMapping.put(id, unitPrice == null ? "" : unitPrice);
        try (FileOutputStream out = new FileOutputStream(new File(unitPriceFilePath))) {
            unitPriceMapping.store(out, "ItemId=Price");
        }
    }

    private void mapItemCode(String id, String code) throws FileNotFoundException, IOException {
        itemCodeMapping.put(id, code == null ? "" : code);
        try (FileOutputStream out = new FileOutputStream(new File(itemCodeFilePath))) {
            itemCodeMapping.store(out, "ItemId=ItemCode");
        }
    }

    private Record convertDOToRecord(DataObject dObj) throws DataAccessException {
        // Reads positions 1, 2 and 3 of the WorkLogTypeDefinition row as the id, name and
        // description that the returned record carries.
        Row row = dObj.getRow("WorkLogTypeDefinition");
        RecordImpl record = new RecordImpl();
        record.put("WORKLOGTYPEID", row.get(1).toString());
        record.put("NAME", (String) row.get(2));
        record.put("DESCRIPTION", (String) row.get(3));

        return record;
    }
}
