package com.calvodex.mspdesk.integ.xero;

import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.servicedesk.helpdesk.util.HdNotificationUtil;
import com.calvodex.integrations.XeroIntegrationUtil;
import com.calvodex.mspdesk.integ.IntegrationUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class XeroOAuth2Servlet extends HttpServlet {

    private static Logger logger = Logger.getLogger(XeroOAuth2Servlet.class.getName());

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        doPost(request, response);
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        logger.info("Getting code for Xero");

        String error = request.getParameter("error");
        if(error!=null){
            response.sendRedirect("/jsp/AuthError.jsp?module=AuthError&ErrorMsg="+URLEncoder.encode("Message from Xero Authorization Server : "+error));
            return;
        }

        try {

            String code = request.getParameter("code");
            if(code==null){
                // Starts the authorization. The state issued here is kept in the session, and a
                // code is taken only with that state.
                String state = UUID.randomUUID().toString();
                request.getSession().setAttribute("XeroOAuth2State", state);
                // client_id is read only in the start branch, because the code exchange in
                // XeroIntegrationUtil takes just the code.
                String client_id = com.calvodex.integrations.IntegrationUtil.getProductParams("Xero", List.of("client_id")).get("client_id");
                response.sendRedirect("https://login.xero.com/identity/connect/authorize?response_type=code&scope="+URLEncoder.encode("offline_access accounting.settings accounting.transactions")+"&client_id="+URLEncoder.encode(client_id)+"&redirect_uri="+URLEncoder.encode(HdNotificationUtil.getInstance().getWebURL()+"/servlet/XeroOAuth2Servlet")+"&state="+state);
                return;
            }
            // Removing the state before the comparison makes each issued state usable only once.
            Object state = request.getSession().getAttribute("XeroOAuth2State");
            request.getSession().removeAttribute("XeroOAuth2State");
            if(state==null || !state.equals(request.getParameter("state"))){
                // Throwing here sends a mismatched or missing state to the catch block's error
                // redirect, the same path as any other failure.
                throw new Exception("The authorization was not started from this session");
            }
            // The code is exchanged first, and getTenants runs after it.
            XeroIntegrationUtil.accessTokenGeneratorXero(code);
            XeroIntegrationUtil.getTenants();

            IntegrationUtil.getInstance().addHistory("add",true,"Xero");
            logger.log(Level.INFO, "Xero integration Success");
            response.setContentType("text/html");
            PrintWriter out = response.getWriter();
            out.print("<script nonce= "+com.calvodex.servicedesk.security.SecurityUtil.getInstance().getCSPNonce(SecurityUtil.getCurrentRequest())+" type=\"text/javascript\">window.close();</script>");
            out.close();

        } catch (Exception e) {
            logger.log(Level.INFO, "Xero integration Failed");
            // String.valueOf turns a null exception message into the text "null" rather than
            // failing inside the encoder.
            response.sendRedirect("/jsp/AuthError.jsp?module=AuthError&ErrorMsg="+URLEncoder.encode(String.valueOf(e.getMessage())));
            logger.log(Level.INFO, e.getMessage(), e);
        }

    }

}
