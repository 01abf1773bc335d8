/*
 * Receives one account record at a time from an integration sync and writes it to the account API
 * as an add or update. Callers reset state with initialize(operation), feed each source field
 * through setFields, then call send(). setFields fills accountInputJSON with API keys, keeps the
 * account id separately, and stores unrecognised fields in attributeProps. send() settles the
 * operation and account id, fills defaults (description, login URL, additional fields, country
 * id), calls the API, swaps in the stored account JSON, and converts it back into a Record. The
 * helpdesk id used for the call is pushed into MDHThreadLocal only for the duration of send().
 */
package com.calvodex.integrations.impl;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.servicedesk.setup.util.ADUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.integrations.DataReceiver;
import com.calvodex.integrations.IntegrationContext;
import com.calvodex.integrations.Record;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Implementation of Reconcile Data Receiver class for MSP Account API
 */
public class MSPAccountDataReceiver implements DataReceiver {

	private static Logger logger = Logger.getLogger(MSPAccountDataReceiver.class.getName());
	private IntegrationContext context = null;
	private String product = null;
	private String module = null;
	/**
	 * Starts as the default helpdesk; initialize(String) replaces it with the "portal" default
	 * param under an SCP license.
	 */
	private String helpdeskId = MDHSettings.getInstance().getDefaultHelpdeskId().toString();
	
	private JSONObject accountInputJSON = null;
	private Long accountID = null;
	/**
	 * Unmatched source fields keyed by lowercased name, later matched against the account's
	 * additional field names.
	 */
	private Properties attributeProps = new Properties();
	
	public MSPAccountDataReceiver(IntegrationContext context) {
		this.context = context;
		this.product = context.getProductName();
		this.module = context.getModuleName();
	}

	public Record record = null;
	private String operation = null;

	/**
	 * Resets the per-record state but leaves operation and helpdeskId as they were.
	 */
	public void initialize() throws Exception{
		
		accountInputJSON = new JSONObject();
		accountID = null;
		attributeProps = new Properties();
	}
	
	@Override
	public void setFields(String field_name, String fieldvalue) throws Exception {
		
		
		 if(field_name.equals("Account Name")){
		       accountInputJSON.put("name",fieldvalue);
	    }
	    else if(field_name.equals("Description")){
	    	accountInputJSON.put("description",fieldvalue);
	    }
	    else if(field_name.equals("DoorNumber")){
	    	accountInputJSON.put("doornumber",fieldvalue);
	    }
	    else if(field_name.equals("Street")){
	    	accountInputJSON.put("street",fieldvalue);
	    }
	    else if(field_name.equals("City")){
	    	accountInputJSON.put("city",fieldvalue);
	    }
	    else if(field_name.equals("Landmark")){
	    	accountInputJSON.put("landmark",fieldvalue);
	    }
	    else if(field_name.equals("PostalCode")){
	    	accountInputJSON.put("postalcode",fieldvalue);
	    }
	    else if(field_name.equals("State")){
	    	accountInputJSON.put("state",fieldvalue);
	    }
	    else if(field_name.equals("Country")){
	    	// Country is sent as an object holding only the name; handleAccountInputJSON later
	    	// adds the matching id or drops it.
	    	accountInputJSON.put("country",new JSONObject().put("name", fieldvalue));
	    }
	    else if(field_name.equals("EmailId")){
	    	accountInputJSON.put("emailid",fieldvalue);
	    }
	    else if(field_name.equals("Landline")){
	    	accountInputJSON.put("landline",fieldvalue);
	    }
	    else if(field_name.equals("Fax")){
	    	accountInputJSON.put("fax",fieldvalue);
	    }
	    else if(field_name.equals("Site")){
	    	// Site and DefaultSiteName both write default_site, so whichever arrives later wins.
	    	accountInputJSON.put("default_site",new JSONObject().put("name", fieldvalue));
	    }
	  //Account related fields
	    else if(field_name.equals("WebUrl")){
	    	accountInputJSON.put("weburl",fieldvalue);
	    }
	    else if(field_name.equals("LoginURL")){
	    	accountInputJSON.put("loginurl",fieldvalue);
	    }
	    else if(field_name.equals("LoginWebURL")){
	    	accountInputJSON.put("loginweburl",fieldvalue);
	    }
	    else if(field_name.equals("SupportMailAddress")){
	    	accountInputJSON.put("supportmailaddress",fieldvalue);
	    }
	    else if(field_name.equals("DefaultSiteName")){
	    	accountInputJSON.put("default_site",new JSONObject().put("name", fieldvalue));
	    }
	    else if(field_name.equals("Account Id")){
	    	// Long.valueOf throws NumberFormatException for non-numeric ids, which reaches the
	    	// caller.
	    	accountID = Long.valueOf(fieldvalue); 
	   } else {
           // Null names or values are not kept as additional fields.
           if(field_name!=null && fieldvalue!=null){
               attributeProps.put(field_name.toLowerCase(),fieldvalue);
           }
       }
	
	}
	
	private void out(String msg) {
		logger.log(Level.INFO, msg);
	}

	@Override
	public Record send() throws Exception {
		
		out("accountname::::;"+accountInputJSON.optString("name", null));
		out("Modulename::::;"+module);
		out("HelpdeskId::::;"+helpdeskId);
		
		try {
			
			// Every API call in this method runs against this helpdesk; the finally block clears
			// it again.
			MDHThreadLocal.setHelpdeskId(Long.parseLong(helpdeskId));
			
	         // Any other module skips all processing, but a Record is still built from whatever
	         // setFields collected.
	         if ("Account".equals(module)) {
                 
	        	 setValueinMSPThreadLocal();
	        	 if (("update").equals(operation)) {
	        		// On update the name is replaced with the one already stored for this account
	        		// id, so a sync never renames an existing account.
	        		accountInputJSON.put("name", AccountUtil.getInstance().getAccountName(accountID));
					logger.log(Level.FINE, "Setting existing account name in form from account id {0}", accountID);
				 }
	        	 // Fallback description, e.g. "Account created through X Integration" when the
	        	 // product name is X.
	        	 if(!accountInputJSON.has("description") || accountInputJSON.isNull("description")){
	        		 accountInputJSON.put("description","Account created through "+product+" Integration");
	        	 }
	        	 // retrieving accound ID from DB
				 if (accountID == null) {
					// No id supplied: the account is looked up by name, and a non-null id found
					// below switches the operation to update.
					accountID = AccountUtil.getInstance().getMSPAccountId(accountInputJSON.getString("name"));
					out("Getting accountID from account name::::;"+accountID);
						 
					Map availableAccountsMapforIntegration = AccountUtil.getInstance().getAllAccounts_Integration(context.getProductName(), Long.parseLong(helpdeskId));
						if (!availableAccountsMapforIntegration.containsKey(accountID)) { // To handle duplicate name
							out("Trying to update while add operation. But AccountID already present in mapping, hence not proceeding further:;"+accountID);
							throw new Exception("Trying to update while add operation. But AccountID already present in mapping, hence not proceeding further : " +accountID );
						}
						if(accountID != null){
							operation = "update";
						}
				 }
				 
				 //putting login url if not found
				 if (!accountInputJSON.has("loginurl") || accountInputJSON.isNull("loginurl")) {
                     String loginUrl = "";
                     if ("update".equals(operation)) {
						loginUrl = AccountUtil.getInstance().getLoginUrlForAccount(accountID);
					 } else if ("add".equals(operation)) {
						// Add operation derives the login URL from the name with everything but
						// letters and digits stripped and lowercased, e.g. "Acme Corp-01" becomes
						// "acmecorp01"; an empty result is not stored.
						loginUrl = accountInputJSON.getString("name").replaceAll("[^a-zA-Z0-9]", "").toLowerCase();
					 }
					 if (loginUrl != null && !loginUrl.isEmpty()) {
						accountInputJSON.put("loginurl",loginUrl);
					 }
				 }
				 
				 //putting addition field to input json
				 if(!attributeProps.isEmpty()){
			            JSONObject additionalFieldJSON = new JSONObject();
			            // Element 13 of the template data is used as the list of additional field
			            // names; keys were lowercased in setFields so they match here.
			            Vector addFieldVec = (Vector)MSPDeskUtil.getInstance().getCustomModuleFieldsForTemplate("Account", true).get(13);
			            attributeProps.forEach((propKey, propValue) -> {
			                if(addFieldVec.contains(propKey)) {
			                	String additionalFieldValue = null;
			                	// Date fields are converted to the API's date format; a conversion
			                	// failure is wrapped in a RuntimeException to leave the lambda and
			                	// aborts send().
			                	if(propKey.toString().startsWith("udf_date")) {
			                		try {
										additionalFieldValue = ADUtil.getInstance().convertToDateFormat(propValue.toString());
									} catch (Exception e) {
										throw new RuntimeException(e);
									}
			                	}else {
			                		additionalFieldValue = propValue.toString();
			                	}
			                	if(additionalFieldValue != null) {
									additionalFieldJSON.put(propKey.toString(),additionalFieldValue);
								}
							}
			            });
			            // The additional-fields object is attached only when at least one value
			            // matched.
			            if(!additionalFieldJSON.isEmpty()){
			            	accountInputJSON.put("accountudf_fields", additionalFieldJSON);
						}
				 }
				 EntityOperation operationToPerform = null;
				 if("update".equals(operation)){
					 operationToPerform = EntityOperation.UPDATE;
					 logger.log(Level.INFO,"Updating an account");
				 } else if ("add".equals(operation)){
					 operationToPerform = EntityOperation.ADD;
					 logger.log(Level.INFO,"Adding an account");
				 }
				 // Operations other than add or update make no API call; the Record then carries
				 // the collected input unchanged.
				 if (operationToPerform != null) {
					 handleAccountInputJSON(accountInputJSON);
					 APIRequest apiRequest = SDPAPIUtil.invokeAPICall("account", accountID, operationToPerform, accountInputJSON, null, null, null, true, false, false, MDHThreadLocal.getUserId(), true, null, true, true);
					if (!SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
						logger.log(Level.WARNING, "{0} ## Record : Failed", operation);
						if(apiRequest.er != null){
							JSONObject errorJson = apiRequest.er.getResultJSON(operationToPerform); //Response received
							if(errorJson != null && errorJson != JSONObject.NULL) {
								logger.log(Level.INFO, "errorJson : {0}", errorJson.toString());
							}
						}
						// Thrown after the error body is logged, so the caller sees the record as
						// failed.
						throw new Exception("Exception while performing "+operation+" via Account API");
					}
					// The input JSON is replaced with the account as stored by the API, so the
					// returned Record shows server-side values.
					accountInputJSON =  apiRequest.er.getResultJSON(operationToPerform).getJSONObject("account");
					// A response without an id keeps the account id already known.
					long accountIdL = accountInputJSON.optLong("id", -1);
					if(accountIdL != -1) {
						accountID = accountIdL;
					}
				}
				 
	         }
		} catch (Exception e) {
			e.printStackTrace();
			logger.log(Level.WARNING, operation + "## Record : Failed with the exception"+e.getMessage());
			throw e;
		} finally {
			MDHThreadLocal.setHelpdeskId(null);
		}
         return convertAccFormToRecord();
	}

	/**
	 * Validates and processes the given JSON for the account operation.
	 *
	 * @param accountInputJSON JSON containing account details
	 * @throws Exception if there is an issue processing the country information
	 */
	private void handleAccountInputJSON(JSONObject accountInputJSON) throws Exception {
		if (accountInputJSON.has("country") && !accountInputJSON.isNull("country")) {
			JSONObject country = accountInputJSON.getJSONObject("country");

			// Remove country if the JSON is empty
			if (country.isEmpty()) {
				accountInputJSON.remove("country");
				return;
			}

			// Process country name if available and valid
			if (country.has("name") && !country.isNull("name")) {
				String countryName = country.getString("name");

				// Find the matching country ID (case-insensitive) if not already present
				if (!country.has("id") || country.isNull("id")) {
					Long matchedId = null;
					HashMap<Long, String> allCountries = AccountUtil.getInstance().getAllCountries();

					for (HashMap.Entry<Long, String> entry : allCountries.entrySet()) {
						String name = entry.getValue();
						if (name != null && name.equalsIgnoreCase(countryName)) {
							matchedId = entry.getKey();
							break;
						}
					}
					// Remove country if no match is found
					if (matchedId == null) {
						logger.log(Level.WARNING, "No matching country found for name : {0}. Removing country from account input.", countryName);
						accountInputJSON.remove("country");
						return;
					}
					country.put("id", matchedId);
				}
				// Update the account JSON with the processed country object
				accountInputJSON.put("country", country);
			}
		}
	}

	/**
	 * Keys here are the names the integration reads back; accountID must be non-null by now,
	 * coming from setFields, the name lookup or the API response.
	 */
	private Record convertAccFormToRecord() throws Exception{
		RecordImpl rec = new RecordImpl();
					rec.put("AccountName", accountInputJSON.optString("name", null));
					rec.put("Description", accountInputJSON.optString("description", null));
					rec.put("DoorNumber", accountInputJSON.optString("doornumber", null));
					rec.put("Street", accountInputJSON.optString("street", null));
					rec.put("City", accountInputJSON.optString("city",null));
					rec.put("Landmark", accountInputJSON.optString("landmark", null));
					rec.put("PostalCode", accountInputJSON.optString("postalcode", null));
					rec.put("State", accountInputJSON.optString("state", null));
					if (accountInputJSON.has("country") && !accountInputJSON.isNull("country")) {
						rec.put("Country", accountInputJSON.getJSONObject("country").optString("name", null));
					}else{
						rec.put("Country", null);
					}
					rec.put("emailid", accountInputJSON.optString("emailid",null));
					rec.put("landline", accountInputJSON.optString("landline",null));
					rec.put("Fax", accountInputJSON.optString("fax",null));
					//Account related fields
					rec.put("WebUrl", accountInputJSON.optString("weburl",null));
					rec.put("LoginURL", accountInputJSON.optString("loginurl",null));
					rec.put("LoginWebURL", accountInputJSON.optString("loginweburl",null));
					rec.put("SupportMailAddress", accountInputJSON.optString("supportmailaddress",null));
					if (accountInputJSON.has("default_site")  && !accountInputJSON.isNull("default_site")) {
						rec.put("DefaultSiteName", accountInputJSON.getJSONObject("default_site").optString("name",null));
					}else{
						rec.put("DefaultSiteName", null);
					}	
					logger.info("accountid from db ::" +  accountID);		
					rec.put("Account Id", accountID.toString());
					
					return rec;

	}

	/**
	 * Flags the current thread's resources as integration-originated; this method never removes
	 * the flag.
	 */
	private void setValueinMSPThreadLocal() {
		Map resources = MSPThreadLocal.get();
		resources.put("FromInteg",true);
	}
	
	@Override
	public void     setRecord(Record record) throws Exception {
       this.record = record;
	}

	@Override
	public void initialize(String operation) throws Exception {
			this.operation = operation;
			accountID = null;
			attributeProps = new Properties();
			// Default product params supply the portal used as helpdesk id under an SCP license.
			HashMap defaultParams = context.getIntegratedProduct().getParams().get("default");
			accountInputJSON = new JSONObject();
			if (ServiceDeskUtil.isSCPLicense()) {
			 	 helpdeskId = defaultParams.get("portal").toString();
			}
	}

}
