/*
 * Runs embedded Jetty with this servlet mapped at every path under /app, its static adaptor built
 * once in init with an empty bundle factory and logger. Each GET makes sure a session exists,
 * bumps a visits counter in all five user states and commits them. It then either streams the
 * resource named by the file parameter from module example, or prints the five states and, given a
 * path parameter, lists that module path.
 */
package com.pelvaro.wing.example;

import com.pelvaro.wing.Logger;
import com.pelvaro.wing.servletadaptor.ServletStaticAdaptor;
import com.pelvaro.wing.servletadaptor.ServletUserAdaptor;
import com.pelvaro.wing.util.ResourceBundleFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * An example, not a test: a servlet that uses both adaptors as a framework's servlet does,
 * served by embedded Jetty at /app. Arguments: the port (8080) and the web app's folder (".").
 */
public class Example extends HttpServlet {

	private ServletStaticAdaptor environment = null;

	public static void main(String [] args) throws Exception {
		Server server = new Server(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.setContextPath("/app");
		context.setResourceBase(args.length > 1 ? args[1] : ".");
		// Gives module example its resource root, as RESOURCE-ROOT:app does in
		// ServletStaticAdaptorTest; a module with no root gets null from getResourceStream.
		context.setInitParameter("RESOURCE-ROOT:example", "/");
		context.addServlet(Example.class, "/*");
		server.setHandler(context);
		server.start();
		server.join();
	}

	public void init() {
		this.environment = new ServletStaticAdaptor(getServletContext()) {
			public ResourceBundleFactory getResourceBundleFactory(String moduleName) {
				return new ResourceBundleFactory() {};
			}
			public Logger getDiagnosticLogger() {
				return new Logger() {};
			}
		};
	}

	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		// Must come before initialize: on a request with no session, initialize throws
		// IllegalStateException.
		request.getSession(true);
		ServletUserAdaptor user = new ServletUserAdaptor(request, response);
		// The state getters throw IllegalStateException until initialize has run.
		user.initialize();
		Map [] states = {user.getSessionCache(), user.getSessionState(),
				user.getClientSessionState(), user.getUserState(), user.getDeviceState()};
		for(int i=0; i < states.length; i++) {
			// Cookie state comes back as strings, so every count is kept as one.
			Object visits = states[i].get("visits");
			// A first visit stores "1"; a stored "1" becomes "2".
			states[i].put("visits", String.valueOf(visits == null ? 1 : Integer.parseInt((String) visits) + 1));
		}
		// Committed before anything is written, because the cookies it adds are headers and must
		// be set before the response is committed.
		user.commitState();

		String file = request.getParameter("file");
		if(file != null) {
			InputStream in = this.environment.getResourceStream("example", file);
			// A module path with no resource gives null, which is answered with 404.
			if(in == null) {
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
			OutputStream out = response.getOutputStream();
			byte [] buffer = new byte [4096];
			for(int read = in.read(buffer); read >= 0; read = in.read(buffer)) {
				out.write(buffer, 0, read);
			}
			in.close();
			return;
		}

		response.setContentType("text/plain; charset=UTF-8");
		PrintWriter out = response.getWriter();
		out.println("session cache: " + states[0]);
		out.println("session state: " + states[1]);
		out.println("client session state: " + states[2]);
		out.println("user state: " + states[3]);
		out.println("device state: " + states[4]);
		String path = request.getParameter("path");
		if(path != null) {
			String [] names = this.environment.listResourcePath("example", path);
			for(int i=0; i < names.length; i++) {
				out.println(names[i]);
			}
		}
	}

}
