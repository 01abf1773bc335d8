/*
 * Runs the QuickBooks Online OAuth 2.0 authorization-code flow through one endpoint, which serves
 * both GET and POST. A request without a code starts the flow: it stores a random state in the
 * session and redirects to the Intuit authorization page, naming this servlet as the redirect URI.
 * The callback must carry that same state, which is removed from the session on first use. The
 * code is then exchanged for tokens using Basic auth built from the stored consumer key and
 * secret. getCompanyInfo fetches the company record with the new bearer token, and the tokens,
 * absolute expiry times, realm id and company name are saved as product params before a script
 * closes the window.
 */
package com.calvodex.mspdesk.integ.qb.servlet;

import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.servicedesk.helpdesk.util.HdNotificationUtil;
import com.calvodex.integrations.IntegrationConstants;
import com.calvodex.integrations.IntegrationUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class QBOAuth2Servlet extends HttpServlet {

    private static Logger logger = Logger.getLogger(QBOAuth2Servlet.class.getName());

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        doPost(request, response);
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        logger.info("Processing code from QBOnline");
        String error = request.getParameter("error");

        if(error!=null){
        	// A provider error ends the request here, before the state check, so any state stored
        	// for this session stays in place.
        	response.sendRedirect("/jsp/AuthError.jsp?module=AuthError&ErrorMsg="+URLEncoder.encode("Message from QuickBooks Authorization Server : "+error));
            return;
        }

        try {
            logger.info("Exchanging code for access_token");
            // The same redirect_uri is sent in the authorize redirect and in the token exchange,
            // and both must match the value registered with Intuit.
            String redirect_uri = HdNotificationUtil.getInstance().getWebURL()+"/servlet/QBOAuth2Servlet";

            //STEP1: Exchanging authorization code for an access token
            String url = "https://oauth.platform.intuit.com/oauth2/v1/tokens/bearer";
            String code = request.getParameter("code");
            String realmId = request.getParameter("realmId");
            String grant_type = "authorization_code";
            ArrayList<String> paramList = new ArrayList<>();
		    paramList.add("consumer_key");
		    paramList.add("consumer_secret");
		    paramList.add("base_url");
            // The three params are read on every request, so both the start branch and the
            // callback branch depend on them being configured.
            HashMap<String,String> params = IntegrationUtil.getProductParams("QuickBooksOnline", paramList);
            String client_id = params.get("consumer_key");
            String client_secret = params.get("consumer_secret");
            String base_url = params.get("base_url");
            // With no code, the request starts a new flow rather than completing a callback.
            if(code==null){
                // Starts the authorization. The state issued here is kept in the session, and a
                // code is taken only with that state.
                String state = UUID.randomUUID().toString();
                request.getSession().setAttribute("QBOAuth2State", state);
                response.sendRedirect("https://appcenter.intuit.com/connect/oauth2?response_type=code&scope=com.intuit.quickbooks.accounting&client_id="+URLEncoder.encode(client_id)+"&redirect_uri="+URLEncoder.encode(redirect_uri)+"&state="+state);
                return;
            }
            // The state is removed before it is compared, so each issued state can be used only
            // once, even when the comparison fails.
            Object state = request.getSession().getAttribute("QBOAuth2State");
            request.getSession().removeAttribute("QBOAuth2State");
            // The state is null when this session never started a flow or has already used its
            // state.
            if(state==null || !state.equals(request.getParameter("state"))){
                response.sendRedirect("/jsp/AuthError.jsp?module=AuthError&ErrorMsg="+URLEncoder.encode("The authorization was not started from this session"));
                return;
            }

            // The Basic credential is Base64 of "client_id:client_secret", with any whitespace
            // stripped from the encoded text.
            String auth = "Basic "+ Base64.getEncoder().encodeToString((client_id + ":"+client_secret).getBytes()).replaceAll("\\s+", "");

            // paramMap holds the fields of the authorization_code grant that are posted to the
            // token endpoint.
            HashMap paramMap = new HashMap();
            paramMap.put("redirect_uri",redirect_uri);
            paramMap.put("grant_type",grant_type);
            paramMap.put("code",code);

            HashMap<String, String> respMap = IntegrationUtil.makeAPICall(url, IntegrationConstants.HttpRequestMethods.POST.toString(), paramMap, null, auth, null);
            String resp = respMap.get("Response");
            int statusCode = Integer.parseInt(respMap.get("StatusCode"));
            // When the token call does not return 200, the provider's body is written back as-is
            // and nothing is saved.
            if (statusCode != 200) {
                PrintWriter out = response.getWriter();
                out.print(resp);
                out.flush();
                out.close();
                return;
            }

            JSONObject keys = new JSONObject(resp);
            // getString, getLong and getInt throw if a field is missing, and the catch below turns
            // that into a ServletException.
            String access_token = keys.getString("access_token");
            String refresh_token = keys.getString("refresh_token");
            String x_refresh_token_expires_in = String.valueOf(keys.getLong("x_refresh_token_expires_in"));
            String expires_in = String.valueOf(keys.getInt("expires_in"));

            String authorization = "Bearer "+access_token;
            // Relative seconds become an absolute time in epoch milliseconds; for example,
            // expires_in 3600 at time T gives T + 3,600,000.
            String expires_at = String.valueOf(System.currentTimeMillis()+(Long.valueOf(expires_in)*1000));

            //STEP-2: Making a Get request to Retrieve Company Info
            String companyinfo = getCompanyInfo(base_url, authorization, realmId, expires_at, client_id, client_secret, refresh_token);

            String companyName = new JSONObject(companyinfo).getJSONObject("CompanyInfo").getString("CompanyName");

            logger.info("Saving auth keys and companyinfo");
            params = new HashMap<>();
            params.put("Authorization", authorization);
            params.put("refresh_token", refresh_token);
            // The refresh-token expiry uses the same seconds-to-absolute-milliseconds conversion
            // as expires_at.
            params.put("x_refresh_token_expires_at", String.valueOf(System.currentTimeMillis()+(Long.valueOf(x_refresh_token_expires_in)*1000)));
            params.put("expires_at", expires_at);
            params.put("realm_id", realmId);
            params.put("CompanyName", companyName);

            IntegrationUtil.updateProductParams("QuickBooksOnline",params);
            // Marks the stored Authorization param with type "headers".
            IntegrationUtil.updateProductParamType("QuickBooksOnline", "Authorization", "headers");

            com.calvodex.mspdesk.integ.IntegrationUtil.getInstance().addHistory("add",true,"QuickBooksOnline");

            response.setContentType("text/html");
            PrintWriter out = response.getWriter();
            // The script carries the current request's CSP nonce so that it is allowed to run and
            // close the popup.
            out.print("<script nonce="+com.calvodex.servicedesk.security.SecurityUtil.getInstance().getCSPNonce(SecurityUtil.getCurrentRequest())+" type=\"text/javascript\">window.close();</script>");
            out.close();


            return;
        } catch (Exception e) {
            // Every failure, including JSON parse errors, is logged and rethrown as a
            // ServletException, so nothing after the failing step is saved.
            e.printStackTrace();
            throw new ServletException(e);
        }

    }

    /**
     * Fetches the company record for realm_id and returns the raw JSON body. It first calls
     * IntegrationUtil.refreshToken with the expiry and credentials, and keeps the passed
     * authorization when that call returns null. It then issues a GET against the v3 companyinfo
     * resource. A non-200 status, like any other failure, is thrown as a RuntimeException that
     * carries the status and body.
     */
    public static String getCompanyInfo(String base_url, String authorization, String realm_id, String expires_at,
                                 String client_id, String client_secret, String refresh_token) {

        logger.info("Retreiving companyinfo");
        String companyinfo = null;
        try {
            String refreshedAuthorization = IntegrationUtil.refreshToken(expires_at, client_id, client_secret, refresh_token);
            authorization = (refreshedAuthorization==null)? authorization : refreshedAuthorization;

            // base_url is a bare host with no scheme, and realm_id appears twice: once as the
            // company path and once as the companyinfo id.
            String url = "https://" + base_url + "/v3/company/" + realm_id + "/companyinfo/" + realm_id;
            HashMap<String, String> respMap = IntegrationUtil.makeAPICall(url, IntegrationConstants.HttpRequestMethods.GET.toString(), null, null, authorization, "application/json");
            companyinfo = respMap.get("Response");
            int status = Integer.parseInt(respMap.get("StatusCode"));
            logger.log(Level.INFO, "Status code {0}", status);
            if (status != 200) {
                throw new Exception("Company info call failed with status " + status + " : " + companyinfo);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        return companyinfo;
    }

}
