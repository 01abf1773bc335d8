/*
 * Scheduled task that keeps the QuickBooks Online integration's OAuth credentials usable, reading
 * all settings from the integration's "product" JSON, whose "params" array holds Name/Value
 * objects and whose "modules" array holds enable flags. The run does nothing unless at least one
 * module is enabled. For OAuth 1 setups it renews the token only inside a stored renewal window:
 * it calls the reconnect endpoint signed with the current credentials, saves the returned token
 * pair, and pushes the next window forward. For OAuth 2 setups it only raises a system
 * notification when the stored expiry is less than seven days away. Failures are written to the
 * system log rather than thrown.
 */
package com.adventnet.mspdesk.task;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.integrations.IntegrationUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.logging.Logger;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.basic.DefaultOAuthConsumer;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MSPIntegrationTask implements Task {
	private static Logger logger = Logger.getLogger("com.adventnet.mspdesk.task.MSPIntegrationTask");
	@Override
	public void executeTask(TaskContext context) {
		logger.info("Executing MSPIntegrationTask...");
		// All work happens in this one call; its exceptions are caught inside, so the task itself
		// never fails from them.
		handleQBTokenexpiry();		
	}

	private void handleQBTokenexpiry() {

		try {

			JSONObject integJSON = IntegrationUtil.getIntegJSON("QuickBooksOnline");
			JSONObject productJSON = integJSON.getJSONObject("product");
			JSONArray productParams = productJSON.getJSONArray("params");
			// Stays empty when no CompanyName param exists; it is used only in notification text.
			String companyName = "";
			for(int k=0;k<productParams.length();k++){
				JSONObject param = productParams.getJSONObject(k);
				if(param.getString("Name").equals("CompanyName")) {
					companyName = param.getString("Value");
				}
			}
			if(!qbenabled(integJSON)) {
				logger.info("All of QuickBooks Online Modules are disabled");
				return;
			}
			// OAuth 1 path: renewal happens only when the current time falls inside the saved
			// window.
			if(getOAuthVersion(integJSON)==1) {
				
				if(qbRenewWindow(integJSON)) {
					String exception = fetchAndUpdateNewKeys(integJSON);
					// A null result means the new token pair was stored; any other value is the
					// "code:message" text from the reconnect response.
					if(exception==null) {
						ServiceDeskUtil.getInstance().populateSystemLog("Integration", "QuickBooks Online","OAuth Renewal Success", "Schedule", 2, 4);
						//update time in globalconfig
						String renewTime = String.valueOf(System.currentTimeMillis() + 150L * 24 * 60 * 60 * 1000); 
						// Next window opens 150 days from now (12,960,000,000 ms) and, per
						// qbRenewWindow, stays open 30 days, so renewal runs between day 150 and
						// day 180 after the last success.
						GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("OAuthRenewTime", "QBOnline", renewTime);
					}else {
						ServiceDeskUtil.getInstance().populateSystemLog("Integration", "QuickBooks Online","OAuth Renewal Failure", exception, 1, 4);
						notifyFailure(exception,companyName);
					}
				}
				
			}
			else {
				Long expires_at = getOAuth2ExpiryTime(integJSON);
				// OAuth 2 path: 7 days is 604,800,000 ms; with no expires_at param the expiry is
				// Long.MAX_VALUE, so no notice is raised.
				if( expires_at < System.currentTimeMillis()+ 7L * 24 * 60 * 60 * 1000)
				{
					WorkOrderUtil.getInstance().notifySystemError("SDPMSP: QuickBooksOnline expiry notification","The Access Token you were using to connect " +
							"with QuickBooksOnline company \""+companyName+"\" will expire at "+ServiceDeskUtil.getDateAsString(null, expires_at, expires_at.toString())+". Please reconnect to avoid sync failure");
				}
			}
			
		}catch(Exception e) {
			e.printStackTrace();
			try {
				ServiceDeskUtil.getInstance().populateSystemLog("Integration", "QuickBooks Online","Exception in OAuth Renewal Failure", e.getMessage(), 1, 4);
			}catch(Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	/**
	 * Returns the first expires_at value as epoch milliseconds; Long.valueOf throws
	 * NumberFormatException on non-numeric text.
	 */
	private Long getOAuth2ExpiryTime(JSONObject integJSON) throws JSONException {
		JSONObject productJSON = integJSON.getJSONObject("product");
		JSONArray productParams = productJSON.getJSONArray("params");
		for(int k = 0 ; k < productParams.length(); k++){
			JSONObject param = productParams.getJSONObject(k);
			if(param.getString("Name").equals("expires_at")) {
				return Long.valueOf(param.getString("Value"));
			}
		}
		return Long.MAX_VALUE;
	}
	/**
	 * Version 2 is chosen when any param is named Authorization with Type "headers"; otherwise the
	 * setup is treated as OAuth 1.
	 */
	public static int getOAuthVersion(JSONObject integJSON) throws JSONException {
		JSONObject productJSON = integJSON.getJSONObject("product");
		JSONArray productParams = productJSON.getJSONArray("params");
		for(int k = 0 ; k < productParams.length(); k++){
			JSONObject param = productParams.getJSONObject(k);
			if(param.getString("Name").equals("Authorization") && param.getString("Type").equals("headers")) {
				logger.info("OAuthVersion 2");
				return 2;
			}	
		}
		logger.info("OAuthVersion 1");
		return 1;
	}

	private boolean qbenabled(JSONObject integJSON) {
		try {
			JSONObject productJSON = integJSON.getJSONObject("product");
			JSONArray modulesArray = productJSON.getJSONArray("modules");
			for(int i =0;i<modulesArray.length();i++) {
				// Compares the string form, so both a boolean true and the string "true" count as
				// enabled; one enabled module is enough.
				if(modulesArray.getJSONObject(i).getJSONObject("module").get("enabled").toString().equals("true")) {
					logger.info("One of the modules is enabled");
					return true;
				}
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		logger.info("none of the modules is enabled");
		return false;
	}

	private boolean qbRenewWindow(JSONObject integJSON) throws Exception {
		String renewTime = GlobalConfigUtil.getInstance().getGlobalConfigValue("OAuthRenewTime","QBOnline");
		// Without a stored renewal time the window is never open, so OAuth 1 renewal starts only
		// after OAuthRenewTime has been saved.
		if(renewTime==null || renewTime.equals("")) {
			logger.info("Outside QuickBooks Online renew window");
			return false;
		}
		Long currentTime = System.currentTimeMillis();
		Long start = Long.valueOf(renewTime);
		// Window is 30 days (2,592,000,000 ms); both bounds are exclusive in the check below.
		Long end = start + 30L * 24 * 60 * 60 * 1000;
		if(renewTime!=null && !renewTime.equals("") && currentTime > start && currentTime < end) {
			logger.info("Inside QuickBooks Online renew window");
			return true;
		}
		logger.info("Outside QuickBooks Online renew window");
		return false;

	}

	private String fetchAndUpdateNewKeys(JSONObject integJSON) throws Exception {
		String response = reconnectQB(integJSON);
		return handleQBResponse(response);		
	}
	/*
	 * QuickBook Credentials to renew tokens
	 */
	public static String reconnectQB(JSONObject integJSON) throws IOException, JSONException, OAuthMessageSignerException, OAuthExpectationFailedException, OAuthCommunicationException
	{
		JSONObject productJSON = integJSON.getJSONObject("product");
		JSONArray productparamsJSONArray = productJSON.getJSONArray("params");


		String consumer_key = null;
		String consumer_secret =null;
		String access_token = null;
		String access_token_secret =null;
		
		for(int i=0;i<productparamsJSONArray.length();i++){
			JSONObject param = productparamsJSONArray.getJSONObject(i);
			String key = param.getString("Name");
			if (key.equals("consumer_key")){
				consumer_key = param.getString("Value");
			}else if (key.equals("consumer_secret")){
				consumer_secret = param.getString("Value");
			}else if (key.equals("access_token")){
				access_token = param.getString("Value");
			}else if (key.equals("access_token_secret")){
				access_token_secret = param.getString("Value");
			}
		}

		return callOAuth("https://appcenter.intuit.com/api/v1/connection/reconnect", "GET", consumer_key, consumer_secret, access_token, access_token_secret);
	}	
	private String handleQBResponse(String response) throws JSONException, IOException, InvalidKeyException, NoSuchPaddingException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException {
		JSONObject resp = new JSONObject(response);
		// ErrorCode "0" marks success; only then are access_token and access_token_secret replaced
		// in the stored params.
		if(resp.get("ErrorCode").toString().equals("0"))
		{
			HashMap <String,String> params =new HashMap <String,String>();							
			params.put("access_token", resp.get("OAuthToken").toString());
			params.put("access_token_secret", resp.get("OAuthTokenSecret").toString());	
			IntegrationUtil.updateProductParams("QuickBooksOnline", params);
			logger.info("Successfully updated new keys");
		}
		else
		{
			logger.info("Error: "+resp);
			// Returned text becomes the failure detail in the system log and in the notification.
			return resp.get("ErrorCode")+":"+resp.get("ErrorMessage").toString();

		}	
		return null;

	}
	private static void notifyFailure(String exception, String companyName) throws Exception {
		String title = "SDPMSP to QuickBooksOnline OAuth Failure!";
		String content = "Unable to renew QuickBooksOnline OAuth token used to connect with company \""+companyName+"\"  . Error : " + exception + ". Please reconnect to continue integration" ;
		WorkOrderUtil.getInstance().notifySystemError(title, content);
	}
	
	private static String callOAuth(String url, String method, String consumerKey, String consumerSecret, String accesstoken, String accessstokensecret) throws IOException, OAuthMessageSignerException, OAuthExpectationFailedException, OAuthCommunicationException {
		// OAuth 1 consumer signs the request with the consumer pair plus the current token pair.
		OAuthConsumer ouathconsumer = new DefaultOAuthConsumer(consumerKey, consumerSecret);
		ouathconsumer.setTokenWithSecret(accesstoken, accessstokensecret);
		BufferedReader rd = null;
		String response = null;
		try{
			HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
			urlConnection.setConnectTimeout(20000);
			urlConnection.setReadTimeout(20000);
			urlConnection.setRequestMethod(method);
			urlConnection.setUseCaches(false);
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);
			urlConnection.setRequestProperty("Connection", "Keep-Alive");
			urlConnection.setRequestProperty("Content-Type", "application/json"); 
			urlConnection.setRequestProperty("Accept", "application/json"); 
			// Because this later setting wins, the effective connect timeout is 5 s while reads
			// wait up to 20 s.
			urlConnection.setConnectTimeout(5000);
			// Signing adds the OAuth header to the connection, so it must happen before connect().
			ouathconsumer.sign(urlConnection);
			urlConnection.connect();
			rd = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
			// Only the first line of the body is read; handleQBResponse parses it as a single JSON
			// object.
			response = rd.readLine();
			rd.close();
		} finally {
			if(rd!=null) {
				rd.close();
			} 			
		}
		return response;
	}
	@Override
	public void stopTask() throws TaskExecutionException {
		logger.info("Stopping MSPIntegrationTask...");
	}

}
