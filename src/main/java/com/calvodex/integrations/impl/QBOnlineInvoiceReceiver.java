/*
 * Builds an invoice for the remote accounting service from one account's work-log details, sends
 * it through the parent receiver, and records the outcome. The constructor loads four property
 * sets from the plugin's conf directories: account and work-log-type id maps, per-item unit
 * prices, and module settings. A missing file leaves its set empty. getRequestBody turns the field
 * map's WorkLogDetails JSON into invoice lines and its AccountId into a customer reference.
 * sendRequest reads the new invoice's Id and DocNumber from the response, then inserts or updates
 * an IntegrationsInvoiceMapping row for both success and failure.
 */
package com.calvodex.integrations.impl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.integrations.IntegrationContext;
import com.calvodex.integrations.IntegrationHandler;
import com.calvodex.sdpod.v3api.utils.MSPWorklogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QBOnlineInvoiceReceiver extends QBOnlineDataReceiver {
    private Properties accountIdMapping;
    private Properties worklogTypeIdMapping;
    private Properties config;
    private Properties unitPriceMapping;
    private static Logger logger = Logger.getLogger(QBOnlineInvoiceReceiver.class.getName());

    /**
     * super(context) must run first because every loader below builds its file path from the
     * inherited context; the loaders themselves are independent of each other.
     */
    public QBOnlineInvoiceReceiver(IntegrationContext context) throws FileNotFoundException, IOException {
        super(context);
        generateAccountIdMapping();
        generateWorkLogTypeIdMapping();
        loadUnitPriceMapping(context);
        loadConfigurations();
    }

    /**
     * Keys are item ids, as looked up in getLineItems. If the file is absent the map stays empty,
     * and any work-log line without TotalCharge then fails in Float.parseFloat(null).
     */
    private void loadUnitPriceMapping(IntegrationContext context) throws FileNotFoundException, IOException {
        unitPriceMapping = new Properties();
        String unitPriceFilePath = IntegrationHandler.getPluginDir() + File.separator
                + context.getProductName() + File.separator + "WorkLogType" + File.separator
                + "conf" + File.separator + "ItemUnitPrice.properties";
        File file = new File(unitPriceFilePath);
        if(file.exists()){
            try (FileInputStream in = new FileInputStream(file)) {
                unitPriceMapping.load(in);
            }
        }
    }

    /**
     * The file name repeats the module name: module "Invoice" reads
     * <plugin>/<product>/Invoice/conf/Invoice_configurations.properties. Only fillUnitPrice is
     * read from it.
     */
    private void loadConfigurations() throws FileNotFoundException, IOException{
        String fileName = IntegrationHandler.getPluginDir() + File.separator
                + context.getProductName() + File.separator + context.getModuleName()
                + File.separator + "conf" + File.separator + context.getModuleName() + "_configurations.properties";
        File file = new File(fileName);
        config = new Properties();
        if(file.exists()){
            try (FileInputStream in = new FileInputStream(file)) {
                config.load(in);
            }
        }
        logger.info("config " + config);
    }

    @Override
    public void initialize(String operation) throws Exception {
        super.initialize(operation);
    }
    
    @Override
    public String sendRequest() throws Exception {
        String prodName = context.getProductName();
        // This parse sits outside the try, so a non-numeric AccountId throws before any status row
        // is written.
        Long accId = new Long(getFieldMap().get("AccountId").toString());
        // The last sync time and the current sync start bound the period the invoice covers; both
        // are stored with an inserted row.
        Long startTime = context.getModule().getLastSyncTime();
        Long endTime = context.getModule().getSyncStartTime();
        // A null mappingid means no mapping row exists yet and one is inserted; otherwise the row
        // with that MAPPINGID is updated.
        Object mappingid = context.getModule().getParams().get("mappingid");
        try{
            String response = super.sendRequest();
            JSONObject resp = new JSONObject(response);
            // A missing key or a non-object "Invoice" throws here and is recorded as a failure by
            // the catch block.
            JSONObject invoiceObj = (JSONObject) resp.get("Invoice");
            String invoiceid = invoiceObj.get("Id").toString();
            String invoicename = invoiceObj.get("DocNumber").toString();
            if (mappingid == null) {
                setInvoiceDetailsinDB(prodName, accId, invoiceid, invoicename, startTime, endTime,
                    System.currentTimeMillis(), "Success");
            }
            else{
                updateStatus(mappingid, invoiceid, invoicename, true);
            }
            return response;
        }
        catch(Exception e){
            e.printStackTrace();
            if (mappingid == null) {
                setInvoiceDetailsinDB(prodName, accId, null, null, startTime, endTime,
                    System.currentTimeMillis(), "Failure : " + e.getMessage());
            }
            else{
                updateStatus(mappingid, null, null, false);
            }
            // Rethrown after the status is recorded so the caller still sees the failure.
            throw e;
        }
        
    }

    /**
     * Unlike the insert path, the status is the bare word without the exception message.
     */
    private void updateStatus(Object mappingid, String invoiceid, String invoicename, boolean success)
            throws RemoteException, DataAccessException, Exception {
        String status = success ? "Success" : "Failure";
        logger.log(Level.INFO, "Updating invoice export info {0}", status);
        UpdateQueryImpl uql = new UpdateQueryImpl("IntegrationsInvoiceMapping");
        Criteria cri = new Criteria(Column.getColumn("IntegrationsInvoiceMapping", "MAPPINGID"), Long.valueOf(mappingid.toString()),0);
            uql.setCriteria(cri);
            uql.setUpdateColumn("SYNCSTATUS", status);
            uql.setUpdateColumn("SYNCTIME", System.currentTimeMillis());
            // Invoice id and name are set only when present, so a failure update leaves any
            // earlier values in the row untouched.
            if (invoiceid != null) {
            uql.setUpdateColumn("INVOICEID", invoiceid);
            }
            if (invoicename != null) {
                uql.setUpdateColumn("INVOICENAME", invoicename);
            }
            ResourcesUtil.getInstance().update(uql);
    }

    private void generateAccountIdMapping() throws FileNotFoundException, IOException {
        accountIdMapping = generateReverseMapping("Account");
    }
    
    private void generateWorkLogTypeIdMapping() throws FileNotFoundException, IOException {
        worklogTypeIdMapping = generateReverseMapping("WorkLogType");
    }
    
    /**
     * Reads <plugin>/<product>/<module>/conf/uniquemapping_<product>_MSP.properties and swaps keys
     * and values, so getCustomerId and getItemId can look up by the id stored as the value.
     */
    private Properties generateReverseMapping(String module) throws FileNotFoundException, IOException {
        String filepath = IntegrationHandler.getPluginDir() + File.separator + context.getProductName() + File.separator + module + File.separator + "conf" + File.separator;
        File uniquemappingfile = new File(filepath + "uniquemapping_" + context.getProductName() + "_MSP.properties");
        Properties props = new Properties();
        
        if (uniquemappingfile.exists()) {
            try (FileInputStream in = new FileInputStream(uniquemappingfile)) {
                props.load(in);
            }
        }
        return getReverse(props);
    }
    
    @Override
    protected byte[] getRequestBody() throws Exception {
        // Line items are built before the customer reference, so an unmapped work-log type fails
        // before the account lookup; both failures throw out of here.
        JSONObject invoice = new JSONObject();
        invoice.put("Line", getLineItems());
        invoice.put("CustomerRef", getCustomerRef());
        logger.info("RequestBody "+invoice.toString());
        // Encoded with the platform default charset.
        return invoice.toString().getBytes();
    }

    private JSONObject getCurrencyRef() throws JSONException {
        JSONObject currencyRef = new JSONObject();
        currencyRef.put("value", "USD");
        return currencyRef;
    }
    
    /**
     * An entry "123=45" becomes "45=123". If two keys share a value, whichever key the keySet loop
     * reaches last wins.
     */
    private Properties getReverse(Properties prop){
        Properties revprops = new Properties();
        for(Object key:prop.keySet()){
            revprops.put(prop.getProperty((String)key), key);
        }
        return revprops;
    }
    
    /**
     * A null result means the account has no counterpart in the reversed account map.
     */
    private String getCustomerId(String accountId) throws Exception{
    
        String customerId = accountIdMapping.getProperty(accountId);
        if(customerId == null){
            throw new Exception("Check if Account sync is done!, Customer id is not present for MSP-AccountID " + accountId);
        }
        return customerId;
    }
    
    private JSONObject getCustomerRef() throws JSONException, Exception {
        JSONObject customerRef = new JSONObject();
        customerRef.put("value", getCustomerId(getFieldMap().get("AccountId").toString()));
        return customerRef;
    }
    
    /**
     * Each element of the WorkLogDetails array becomes one sales-item line. Example with no
     * TotalCharge, unit price "50" and Quantity "2": Amount is 50*2 = "100.0", and with
     * fillUnitPrice true UnitPrice is "50".
     */
    private JSONArray getLineItems() throws Exception {
        JSONArray lineItemsArray = new JSONArray();
        try {
            String worklogdetails = (String) getFieldMap().get("WorkLogDetails");
            JSONArray workLogdetailsArray = new JSONArray(worklogdetails);
            for (int i = 0; i < workLogdetailsArray.length(); i++) {
                JSONObject worklogDetail = workLogdetailsArray.getJSONObject(i);
                // When TotalCharge is present it is used as the Amount and the unit price file is
                // not consulted for it.
                String totalCharge = worklogDetail.has("TotalCharge") ? worklogDetail.get("TotalCharge").toString() : null;
    
                String itemId = getItemId(worklogDetail.get("WorkLogTypeId").toString());
                String quantity = worklogDetail.get("Quantity").toString();
                JSONObject line = new JSONObject();
                // Float arithmetic renders results such as "100.0"; with a TotalCharge the
                // original string is passed through unchanged.
                String amount = totalCharge == null ? String.valueOf(Float.parseFloat(unitPriceMapping.getProperty(itemId))*Float.parseFloat(quantity)) : totalCharge;
                line.put("Amount", amount);
                line.put("DetailType", "SalesItemLineDetail");
                line.put("Description", worklogDetail.getString("WorkLogDescription"));
                JSONObject itemRef = new JSONObject();
                itemRef.put("value", itemId);
                JSONObject salesItemDetail = new JSONObject();
                salesItemDetail.put("ItemRef", itemRef);
                // Boolean.parseBoolean returns false for null, so a missing setting omits
                // UnitPrice.
                if(Boolean.parseBoolean(config.getProperty("fillUnitPrice"))){
                    // With TotalCharge "90" and Quantity "3", UnitPrice is 90/3 = "30.0".
                    String unitPrice = totalCharge == null ? unitPriceMapping.getProperty(itemId) : String.valueOf(Float.parseFloat(totalCharge)/Float.parseFloat(quantity));
                    salesItemDetail.put("UnitPrice", unitPrice);
                }
                salesItemDetail.put("Qty", quantity);
                line.put("SalesItemLineDetail", salesItemDetail);
                lineItemsArray.put(line);
            }
            return lineItemsArray;
        }
        catch(Exception e){
            // The stack trace is printed and the same exception is rethrown, so request building
            // stops at the first bad line.
            e.printStackTrace();
            throw e;
        }
    }

    private String getItemId(String workLogTypeId) throws Exception {
        String itemId = worklogTypeIdMapping.getProperty(workLogTypeId);
        if (itemId == null) {
            // A system error notice is raised before throwing, so the unmapped type is reported
            // outside this sync as well.
            String title = "SDPMSP to QuickBooksOnline WorkLog Export Failure!";
            // The type name comes from the map of all work-log types keyed by Long id; an id
            // missing from that map prints as null.
            String content = "Unable to export worklogs as Invoice. Please make sure that the Worklog Type "+MSPWorklogUtil.getInstance().getAllWorkLogTypes().get(Long.valueOf(workLogTypeId))+" is available in QuickBooksOnline";
            WorkOrderUtil.getInstance().notifySystemError(title, content);
            throw new Exception("WorkLogType is unavailable in QuickBooksOnline Id - "+workLogTypeId + " Name - "+MSPWorklogUtil.getInstance().getAllWorkLogTypes().get(Long.valueOf(workLogTypeId)));
        }
        return itemId;
    }
    
    /**
     * Static and stateless: every call inserts a new row, even for the same account and period.
     */
    public static void setInvoiceDetailsinDB(String prodName, Long accId, String invoiceID, String invoiceName, Long startTime, Long endTime, Long syncTime, String statusString) throws Exception {
        logger.log(Level.INFO, "Adding invoice export info {0}", statusString);
        DataObject dObj = DataAccessUtil.getInstance().constructDataObject();
        Row r = new Row("IntegrationsInvoiceMapping");
        r.set("PRODUCTNAME", prodName);
        r.set("ACCOUNTID", accId);
        r.set("INVOICEID", invoiceID);
        r.set("INVOICENAME", invoiceName);
        r.set("SYNCPERIODSTARTTIME", startTime);
        r.set("SYNCPERIODENDTIME", endTime);
        // SYNCTIME is taken from the clock at insert time, not from the syncTime argument.
        r.set("SYNCTIME", System.currentTimeMillis());
        // SYNCSTATUS is capped at 500 characters: a 620-character failure message keeps its first
        // 500, while "Success" is stored whole.
        r.set("SYNCSTATUS", statusString.substring(0, Math.min(statusString.length(), 500)));
        dObj.addRow(r);
        ResourcesUtil.getInstance().add(dObj);
    }
}
