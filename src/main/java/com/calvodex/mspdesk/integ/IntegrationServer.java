/*
 * Entry point with two modes chosen by the arguments. Sync mode reads a JSON array of records from
 * a file and passes it, with the product, the module and name=value run params, to
 * IntegrationHandler.sync, then prints each result. Otherwise start brings up Jetty with the
 * QuickBooks and Xero OAuth callbacks behind a request filter. A single-thread scheduler then runs
 * MSPIntegrationTask at once and every day after, and main blocks on server.join.
 */
package com.calvodex.mspdesk.integ;

import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.mspdesk.task.MSPIntegrationTask;
import com.adventnet.servicedesk.helpdesk.util.HdNotificationUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.integrations.IntegrationHandler;
import com.calvodex.mspdesk.integ.qb.servlet.QBOAuth2Servlet;
import com.calvodex.mspdesk.integ.xero.XeroOAuth2Servlet;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.DispatcherType;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.json.JSONArray;

/**
 * The start. With no argument: serves the OAuth 2 callbacks under /servlet/ on the port of the
 * desk's web URL and runs MSPIntegrationTask now and then daily. With
 * "sync Product Module records.json [name=value...]": syncs the records and prints each result.
 */
public class IntegrationServer {
	private static Logger logger = Logger.getLogger(IntegrationServer.class.getName());

	public static void main(String[] args) throws Exception {
		// Fewer than four arguments, or a first argument other than sync, falls through to server
		// mode.
		if (args.length >= 4 && args[0].equals("sync")) {
			HashMap<String, String> runParams = new HashMap<>();
			for (int i = 4; i < args.length; i++) {
				// Splits at the first = only, so a=b=c gives a the value b=c, and an argument with
				// no = gets an empty value.
				String[] param = args[i].split("=", 2);
				runParams.put(param[0], param.length > 1 ? param[1] : "");
			}
			JSONArray records = new JSONArray(Files.readString(Path.of(args[3])));
			IntegrationHandler.sync(args[1], args[2], records, runParams).forEach(System.out::println);
			return;
		}
		Server server = start();
		Task task = new MSPIntegrationTask();
		Executors.newSingleThreadScheduledExecutor().scheduleAtFixedRate(() -> {
			// Caught and logged so that one failed run does not stop the schedule;
			// scheduleAtFixedRate suppresses all later runs once a task throws.
			try {
				task.executeTask(new TaskContext());
			} catch (Exception e) {
				logger.log(Level.WARNING, "MSPIntegrationTask failed", e);
			}
		}, 0, 1, TimeUnit.DAYS);
		server.join();
	}

	/** Serves both OAuth 2 callbacks behind the request filter. */
	public static Server start() throws Exception {
		URL webURL = new URL(HdNotificationUtil.getInstance().getWebURL());
		// URL.getPort returns -1 when the web URL names no port, so the scheme's default applies,
		// e.g. 443 for https.
		Server server = new Server(webURL.getPort() == -1 ? webURL.getDefaultPort() : webURL.getPort());
		ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.SESSIONS);
		handler.addFilter(SecurityUtil.RequestFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
		handler.addServlet(QBOAuth2Servlet.class, "/servlet/QBOAuth2Servlet");
		handler.addServlet(XeroOAuth2Servlet.class, "/servlet/XeroOAuth2Servlet");
		server.setHandler(handler);
		server.start();
		return server;
	}
}
