/*
 * Turns one requester record from an integration into a user add or update through the service
 * desk user API. Each record starts with initialize, which resets the per-record state, picks the
 * operation and builds the list of dropped fields. Next, setFields is called for each field, and
 * finally send. setFields fills a JSON payload and keeps account, site, department and requester
 * id aside. send resolves the account, may switch an add into an update when a matching contact
 * exists, and attaches either an account or a department. It then calls the API and returns a
 * Record read back from the payload.
 */
package com.calvodex.integrations.impl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.servicedesk.cmdb.util.MSPCMDBUtil;
import com.adventnet.servicedesk.setup.form.MSPRequesterDefForm;
import com.adventnet.servicedesk.setup.util.MSPUserAdminUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.integrations.DataClass;
import com.calvodex.integrations.DataReceiver;
import com.calvodex.integrations.IntegrationContext;
import com.calvodex.integrations.IntegrationHandler;
import com.calvodex.integrations.Module;
import com.calvodex.integrations.Product;
import com.calvodex.integrations.Record;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MSPRequesterDataReceiver implements DataReceiver
{
	private static Logger logger = Logger.getLogger(MSPRequesterDataReceiver.class.getName());
	private IntegrationContext context = null;
	private String product = null;
	private String module = null;
	private MSPRequesterDefForm reqDefForm = null;
	private JSONObject userInputJSON = null;
	private String accountID = null;
	private String accountName = null;
	private String siteName = null;
	private String deptName = null;
	private Long requesterId = null;
	/**
	 * Catches any field that setFields does not map, keyed by the lowercased field name, so "Cost
	 * Center" is stored under "cost center".
	 */
	private Properties attributeProps = new Properties();
	private String pluginDir=null; 
	private String integProductName = null;
	/**
	 * Built in initialize and read at the top of setFields, so initialize must run before the
	 * first setFields call.
	 */
	private ArrayList<String> blackListedFields = null;
	/**
	 * Starts as the default helpdesk id in text form; under an SCP license initialize replaces it
	 * with the "portal" default param, and send parses it with Long.parseLong.
	 */
	private String helpdeskId = MDHSettings.getInstance().getDefaultHelpdeskId().toString();

	/**
	 * Only copies names from the context; the per-record state stays null until initialize runs.
	 */
	public MSPRequesterDataReceiver(IntegrationContext context)
	{
		this.context = context;
		this.product = context.getProductName();
		this.module = context.getModuleName();
		this.pluginDir = IntegrationHandler.getPluginDir();
		this.integProductName = context.getIntegratedProductName();
	}

	public Record record = null;
	
	/**
	 * Set to the caller's operation by initialize; send changes it to "update" when a lookup finds
	 * an existing contact.
	 */
	private String operation = null;

	/**
	 * Known labels map to user API keys, so "E-Mail" becomes email_id. Account, site, department
	 * and requester id go into fields because send resolves them into ids. "Service Request
	 * Approver" uses Boolean.valueOf, so any value other than "true" (any case) gives false.
	 */
	@Override
	public void setFields(String fieldName, String fieldvalue) throws Exception
	{
		// Checked before any mapping, so a dropped field reaches neither the payload nor the side
		// fields.
		if(this.blackListedFields.contains(fieldName)){
		    return;
		}
		if(fieldName.equals("First Name"))
		{
			userInputJSON.put("first_name",fieldvalue);
		}
		else if(fieldName.equals("Full Name"))
		{
			userInputJSON.put("name", fieldvalue);
		}
		else if(fieldName.equals("Middle Name"))
		{
			userInputJSON.put("middle_name",fieldvalue);
		}
		else if(fieldName.equals("Last Name"))
		{
			userInputJSON.put("last_name",fieldvalue);
		}
		else if(fieldName.equals("Job title"))
		{
			userInputJSON.put("jobtitle",fieldvalue);
		}
		else if(fieldName.equals("Description"))
		{
			userInputJSON.put("description",fieldvalue);
		}
		else if(fieldName.equals("E-Mail"))
		{
			userInputJSON.put("email_id",fieldvalue);
		}
		else if(fieldName.equals("Phone"))
		{
			userInputJSON.put("phone",fieldvalue);
		}
		else if(fieldName.equals("Mobile"))
		{
			userInputJSON.put("mobile",fieldvalue);
		}
		else if(fieldName.equals("Domain Name"))
		{
			userInputJSON.put("domain",fieldvalue);
		}
		else if(fieldName.equals("Login Name"))
		{
			userInputJSON.put("login_name",fieldvalue);
		}
		else if(fieldName.equals("User Password"))
		{
			userInputJSON.put("password",fieldvalue);
		}
		else if(fieldName.equals("EmployeeID"))
		{
			userInputJSON.put("employee_id",fieldvalue);
		}
		else if(fieldName.equals("Service Request Approver"))
		{
			userInputJSON.put("service_request_approver",Boolean.valueOf(fieldvalue));
		}
		else if(fieldName.equals("Department Name"))
		{
			this.deptName = fieldvalue;
		}
		else if(fieldName.equals("Site"))
		{
			this.siteName = fieldvalue;
		}
		else if(fieldName.equals("Account Id"))
		{
			this.accountID = fieldvalue;
		}
		else if(fieldName.equals("Account Name"))
		{
			this.accountName = fieldvalue;
		}
		else if(fieldName.equals("RequesterId"))
		{
			// A value that is not numeric throws NumberFormatException here, before send runs.
			this.requesterId = Long.parseLong(fieldvalue);
		}
		else if(fieldName.equals("IsVIPUser"))
		{
			userInputJSON.put("is_vipuser",Boolean.parseBoolean(fieldvalue));
		}
		else if(fieldName != null && fieldvalue != null)
		{
			this.attributeProps.put(fieldName.toLowerCase(), fieldvalue);
		}
	}
	
	private void out(String msg)
	{
	    logger.log(Level.INFO, msg);
	}

	/**
	 * Works only for the "Requester" module; any other module makes no API call and just returns
	 * the record built from the payload.
	 */
	@Override
	public Record send() throws Exception
	{
		out("accountname::::;"+accountName);
        try {
        	// The thread-local helpdesk id and schedule flag are set before any account or user
        	// lookup, so those calls run in that helpdesk; the finally block clears both.
        	MDHThreadLocal.setHelpdeskId(Long.parseLong(helpdeskId));
	        MDHThreadLocal.setAdditionalInfo("isSchedule", "true");
	    	if ("Requester".equals(this.module)) {
	    		// When only an id was given, the account name is looked up from it, because the
	    		// site lookup further down needs the name.
	    		if(accountName==null && accountID!=null){
	    			accountName=AccountUtil.getInstance().getAccountName(Long.parseLong(accountID));
	    		}
	    		
	    		if(!ServiceDeskUtil.isSCPLicense() && accountName==null){
	    			throw new Exception("Accountname cannot be null");
	    		}
	    		
	    		// Under an SCP license the name may be null here, so accountId can also be null
	    		// and the account is then sent as JSONObject.NULL.
	    		Long accountId= AccountUtil.getInstance().getMSPAccountId(accountName);
	    		
	    		// With no explicit requester id, the code looks for an existing contact by email,
	    		// login name and domain within the account. A hit switches the operation to
	    		// update, so the same person is not added twice.
	    		if(this.requesterId == null){
	    			this.requesterId = MSPUserAdminUtil.getInstance().getUserIdToUpdate(
	    					userInputJSON.optString("email_id",null), 
	    					userInputJSON.optString("login_name",null), 
	    					userInputJSON.optString("domain",null),
	    					accountId, null, "Contact");
	    			if(requesterId != null){
	    				this.operation = "update";
	    			}
	    		}
	    		
	    		//fullname is mandatory when adding user
	    		if(userInputJSON.opt("name")==null && this.operation.equals("add")){
	    			StringBuilder fullName = new StringBuilder();
	    			if(userInputJSON.opt("first_name") != null){
	    				fullName.append(userInputJSON.optString("first_name"));
	    				
	    			}
	    			if(userInputJSON.opt("middle_name") != null){
	    				if(fullName.length() != 0){
	    					fullName.append(" ");
	    				}
	    				fullName.append(userInputJSON.optString("middle_name"));
	    			}
	    			if(userInputJSON.opt("last_name") != null){
	    				if(fullName.length() != 0){
	    					fullName.append(" ");
	    				}
	    				fullName.append(userInputJSON.optString("last_name"));
	    			}
	    			String fullNameString = fullName.toString();
	    			if(fullNameString.isEmpty()){
	    				fullNameString = "Contact Name not provided in "+this.integProductName;
	    			}
	    			  
	    			userInputJSON.put("name", fullNameString);
	    		}
	    		
	    		//populate account or department
	    		
	    		if(ServiceDeskUtil.isSCPLicense()){
	    			if(accountId!=null){
		        		 userInputJSON.put("account", contructIDEntityJSON(accountId));
		        	 }else{
		        		 userInputJSON.put("account", JSONObject.NULL);
		        	 }
	    			logger.log(Level.FINE,"Requester Account ID is {0}",accountId);
	    		}else{
	    			 // The site comes from the account and site names, falling back to the
	    			 // account's default site when no site of that name is found.
	    			 Long siteId = AccountUtil.getInstance().getSiteId(accountName,siteName);
	 	        	 if(siteId==null){
	 	        		 siteId = AccountUtil.getInstance().getDefaultSiteForAccount(accountId);
	 	        	 }
	 	        	 // The department is matched by name within that site, so two sites can each
	 	        	 // have a department with the same name.
	 	        	 Criteria deptCriteria = new Criteria(Column.getColumn("DepartmentDefinition","DEPTNAME"), deptName, 0);
	 	             deptCriteria = deptCriteria.and(new Criteria(Column.getColumn("DepartmentDefinition","SITEID"), siteId.toString(), 0));
	 	             Object deptId= DBUtilities.getInstance().getResultObject("DepartmentDefinition", deptCriteria, "DEPTID");
	 	             if(deptId==null){
	 	            	// With no match, the site's unassigned department is used; if that is null
	 	            	// too, no department key is sent.
	 	            	deptId= MSPDeskUtil.getInstance().getUnassignedDepartmentForSite(siteId);
	 	             }
	 	             if(deptId!=null){
	 	            	 userInputJSON.put("department", contructIDEntityJSON(deptId));
	 	             }
	 	             logger.log(Level.FINE, "Dept id  is {0} \n Site is {1}", new Object[]{deptId,siteId});
	    		}
	        	 
	        	 // An operation other than "add" or "update" leaves this null, so no API call is
	        	 // made but a record is still returned.
	        	 EntityOperation operationToPerform = null;
	             if ("update".equals(this.operation)) {
	                     operationToPerform = EntityOperation.UPDATE;
	             }
	             else if ("add".equals(this.operation)) {
	                     operationToPerform = EntityOperation.ADD;
	             }
	             if (operationToPerform != null)
	             {
	                     // requesterId is null for an add and holds the target id for an update.
	                     APIRequest apiRequest = SDPAPIUtil.invokeAPICall("user", requesterId, operationToPerform, userInputJSON, null, null, null, true, false, false, MDHThreadLocal.getUserId(), true, null, true);
	                     if (apiRequest != null)
	                     {
	                    	 JSONObject responseObj = apiRequest.er.getResultJSON(EntityOperation.GET);
	                    	 if(responseObj.has("response_status")){
	                    		 JSONObject output = responseObj.getJSONObject("response_status");
	                    		 String status = output.getString("status");
	                    		 // A status other than "success" throws; the catch below logs it
	                    		 // and rethrows it to the caller.
	                    		 if(!"success".equals(status)){
	                    			logger.log(Level.WARNING, "{0} ## Record : Failed", this.operation);
	                    		 	throw new Exception("Exception while performing "+this.operation+" via User API");
	                    		 }
	                    		 else if(EntityOperation.ADD.equals(operationToPerform) && responseObj.has("user")){
	                    			 // After an add, the new id is read from user.id. The default
	                    			 // of -1 marks it as missing, which leaves requesterId null.
	                    			 long requesterIdL = responseObj.getJSONObject("user").optLong("id", -1);
	                    			 this.requesterId = null;
	                    			 if(requesterIdL !=-1){
	                    			  this.requesterId = requesterIdL;
	                    			 }
	                    		 }
	                    	 }
	                     }
	             }
	    	}
        }
        catch (Exception e) {
        		logger.log(Level.WARNING, this.operation+ "## Record : Failed with the exception:", e);
                throw e;
        }
        finally{
        	// Clears the thread-local values whether the call worked or not, so later work on this
        	// thread does not inherit this helpdesk.
        	MDHThreadLocal.setHelpdeskId(null);
        	MDHThreadLocal.setAdditionalInfo("isSchedule", null);
        }
		// Runs only when no exception escaped, and reads the payload as it stands after the call.
		return convertReqFormToRecord();
	}
	

	/**
	 * Maps payload keys back to the integration's labels; absent keys give null, except Domain
	 * Name, which defaults to "-". The approver flag comes back as the text "true" or "false", and
	 * only when ServiceCatalog is enabled. RequesterId carries the id found or created in send.
	 */
	private Record convertReqFormToRecord() throws Exception{
		RecordImpl rec = new RecordImpl();
		rec.put("First Name",userInputJSON.optString("first_name", null));
		rec.put("Description",userInputJSON.optString("description", null));
		rec.put("Middle Name",userInputJSON.optString("middle_name", null));
		rec.put("Last Name",userInputJSON.optString("last_name", null));
		rec.put("Full Name",userInputJSON.optString("name", null));
		rec.put("Job title",userInputJSON.optString("jobtitle", null));
		rec.put("CostPerHour",userInputJSON.optString("cost_per_hour", null));
		rec.put("E-Mail",userInputJSON.optString("email_id", null));
		rec.put("Phone",userInputJSON.optString("phone", null));
		rec.put("Mobile",userInputJSON.optString("mobile", null));
		rec.put("Domain Name",userInputJSON.optString("domain", "-"));
		rec.put("Login Name",userInputJSON.optString("login_name", null));
		rec.put("User Password",userInputJSON.optString("password", null));
		rec.put("EmployeeID",userInputJSON.optString("employee_id", null));
		rec.put("RequesterId",this.requesterId == null ? null : this.requesterId.toString());
		if(ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")){
			rec.put("Service Request Approver",userInputJSON.optString("service_request_approver", null));
		}
		return rec;
	}
	
	@Override
	public void setRecord(Record record) throws Exception
	{
		this.record = record;
	}

	/**
	 * Must be called once per record before setFields. It clears every per-record field and the
	 * payload so nothing leaks from the previous record. helpdeskId is only overwritten under an
	 * SCP license; otherwise it keeps its current value.
	 */
	@Override
	public void initialize(String operation) throws Exception
	{
		this.operation = operation;
		reqDefForm = new MSPRequesterDefForm();
		userInputJSON = new JSONObject();
		this.accountName=null;
		this.siteName=null;
		this.deptName=null;
		this.accountID=null;
		this.requesterId=null;
		this.attributeProps = new Properties();
		this.blackListedFields = getBlackListedFields();
		HashMap defaultParams = this.context.getIntegratedProduct().getParams().get("default");
		if(ServiceDeskUtil.isSCPLicense()){
			this.helpdeskId = defaultParams.get("portal").toString();
		}
		
	}
	
	/**
	 * Reads datetimeformat and dateformat from the Requester module source's default params, using
	 * an empty string when a key is absent, and passes both with the date to the CMDB formatter.
	 */
	public String getFormattedDate(String date) throws Exception
	{
		String dateTimeFormat="";
		String dateFormat="";
		Product integratedProd = this.context.getIntegratedProduct();
		Module module = integratedProd.getModule("Requester");
		DataClass source = module.getSource();
		HashMap params = source.getParams();
		HashMap defaultParams =  (HashMap) params.get("default");
		if(defaultParams.containsKey("datetimeformat"))
		{
			dateTimeFormat = defaultParams.get("datetimeformat").toString();
		}
		if(defaultParams.containsKey("dateformat"))
		{
			dateFormat = defaultParams.get("dateformat").toString();
		}
		String formattedDate = MSPCMDBUtil.getInstance().getFormattedDate(dateTimeFormat, dateFormat, date);
		return formattedDate;
	}
	
	/**
	 * Wraps an id as {"id": "<text>"}, so 42L becomes {"id":"42"}; a null id gives an empty
	 * object.
	 */
	private JSONObject contructIDEntityJSON(Object entityID) {
        JSONObject returnJSON = new JSONObject();
        if (entityID != null) {
            returnJSON.put("id", entityID.toString());
        }
        return returnJSON;
    }
	
	/**
	 * Dropped fields depend on setup. Site-enabled drops Site, a desk without ServiceCatalog drops
	 * the approver flag, and SCP drops department and VIP flag.
	 */
	private ArrayList<String> getBlackListedFields() throws Exception{
		ArrayList<String> blackList= new ArrayList<String>();
		if(ServiceDeskUtil.getInstance().isSiteEnabled()){
			blackList.add("Site");
		}
		if(!ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")){
			blackList.add("Service Request Approver");
		}
		if(ServiceDeskUtil.isSCPLicense()){
			blackList.add("Department Name");
			blackList.add("IsVIPUser");
		}
		return blackList;
	}
}
