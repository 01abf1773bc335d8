/*
 * Adds bookkeeping around the Zoho Invoice worklog export: every send records its result in
 * IntegrationsInvoiceMapping. When the module params carry a mappingid, that row's status is
 * updated. Otherwise a new row is inserted with the product, account, sync window, time and
 * status. On success the invoice id and number come from the parent's response JSON; on failure
 * the outcome is recorded and the exception is rethrown.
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
import com.calvodex.integrations.IntegrationContext;
import com.calvodex.integrations.Record;

import java.rmi.RemoteException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MSPZohoInvoiceWorklogDataReceiver extends ZohoInvoiceWorkLogDataReceiver
{
	private static Logger logger = Logger.getLogger(MSPZohoInvoiceWorklogDataReceiver.class.getName());
	private IntegrationContext context = null;
	private String responseData = null;
	
	public MSPZohoInvoiceWorklogDataReceiver(IntegrationContext context)
	{
		super(context);
		this.context = context;
	}
	
	/**
	 * Only delegates to the parent.
	 */
	@Override
	public void initialize(String operation) throws Exception {
		super.initialize(operation);
	}
	
	@Override
	public Record send() throws Exception
	{
		Record returnRec = null;
		// Read before the export so the same choice, update or insert, applies on success and on
		// failure.
		Object mappingid = context.getModule().getParams().get("mappingid");
		String prodName = context.getProductName();
		Long accId = new Long(this.getFieldMap().get("AccountId").toString());
		// The recorded sync period runs from the module's last sync time to the start time of the
		// current sync.
		Long startTime = context.getModule().getLastSyncTime();
		Long endTime = context.getModule().getSyncStartTime();
		try
		{
			returnRec =  super.send();
			responseData = super.getResponseData();
			// The response must hold an "invoice" object with invoice_id and invoice_number. A
			// missing key throws here, and the catch then records a failure.
			JSONObject resObject = new JSONObject(responseData);
			JSONObject invObject = resObject.getJSONObject("invoice");
			String invoiceID = invObject.get("invoice_id").toString();
			String invoiceName = invObject.get("invoice_number").toString();
			if(mappingid == null)
			{
				setInvoiceDetailsinDB(prodName, accId, invoiceID, invoiceName, startTime, endTime, System.currentTimeMillis(), "Success");
			}
			else
			{
				updateStatus(mappingid, invoiceID, invoiceName, true);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			// The failure is recorded and then rethrown, so the caller still sees the error.
			if(mappingid == null)
			{
				setInvoiceDetailsinDB(prodName, accId, null, null, startTime, endTime, System.currentTimeMillis(), "Failure : "+e.getMessage());
			}
			else
			{
				updateStatus(mappingid, null, null, false);
			}
			throw e;
		}
		return returnRec;
	}
	
	/**
	 * Always sets the status text and the sync time. The invoice id and name are set only when
	 * non-null, so a failure keeps whatever values the row already had.
	 */
	private void updateStatus(Object mappingid, String invoiceid, String invoicename, boolean success) throws RemoteException, DataAccessException, Exception
	{
		String status = success?"Success":"Failure";
		logger.log(Level.INFO, "Updating invoice export info {0}",status);
		UpdateQueryImpl uql = new UpdateQueryImpl("IntegrationsInvoiceMapping");
		Criteria cri = new Criteria(Column.getColumn("IntegrationsInvoiceMapping","MAPPINGID"), Long.valueOf(mappingid.toString()), 0);
		uql.setCriteria(cri);
		uql.setUpdateColumn("SYNCSTATUS", status);
		uql.setUpdateColumn("SYNCTIME", System.currentTimeMillis());
		if(invoiceid!=null)
		{
			uql.setUpdateColumn("INVOICEID", invoiceid);
		}
		if(invoicename!=null)
		{
			uql.setUpdateColumn("INVOICENAME", invoicename);
		}
		ResourcesUtil.getInstance().update(uql);
	}
	
	private static void setInvoiceDetailsinDB(String prodName, Long accId, final String invoiceID, final String invoiceName, Long startTime,
			Long endTime, Long syncTime, String statusString) throws Exception {
		DataObject dObj = DataAccessUtil.getInstance().constructDataObject();
		Row r = new Row("IntegrationsInvoiceMapping");
		r.set("PRODUCTNAME", prodName);
		r.set("ACCOUNTID", accId);
		r.set("INVOICEID", invoiceID);
		r.set("INVOICENAME", invoiceName);
		r.set("SYNCPERIODSTARTTIME", startTime);
		r.set("SYNCPERIODENDTIME", endTime);
		r.set("SYNCTIME", syncTime);
		// Status is cut to at most 500 characters, since a failure status carries "Failure : "
		// plus an exception message of any length.
		r.set("SYNCSTATUS", statusString.substring(0, Math.min(statusString.length(), 500)));
		dObj.addRow(r);
		ResourcesUtil.getInstance().add(dObj);
	}

}
