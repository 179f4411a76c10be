/*
 * Runs one HTTPS Jetty server that serves the Jersey REST controllers under /api/v1, as a
 * singleton whose life cycle follows the STOPPED and STARTED states held in AService. start()
 * creates a one-thread executor, submits a ServiceRoutine and blocks on its Future. The routine
 * builds the context, CORS filter, TLS connector and Jersey servlet, then starts Jetty and keeps
 * the Server. stop() takes that Server from the same routine, stops and destroys it, and shuts the
 * executor down. Both methods are synchronized, so their state checks and field updates never
 * interleave.
 */
package com.lorrivel.pcs.ws;

import com.lorrivel.sjwsa.ws.SslContextFactoryHelper;
import com.lorrivel.x509.rest.common.core.IModel;
import com.lorrivel.x509.rest.common.core.IService;
import com.lorrivel.x509.rest.common.impl.AService;
import com.lorrivel.x509.rest.common.impl.ServiceManager;
import com.lorrivel.x509.rest.common.impl.ctrl.CacheControlFilter;
import com.lorrivel.x509.rest.common.impl.exception.CodelessDetailedExceptionMapper;
import com.lorrivel.x509.rest.common.impl.exception.RestCtrlRuntimeExceptionMapper;
import com.lorrivel.x509.rest.common.impl.util.LoggerHelper;
import com.lorrivel.x509.rest.common.impl.util.ResourceHelper;
import com.lorrivel.x509.rest.ctrl.CaptchaController;
import com.lorrivel.x509.rest.ctrl.DecryptorController;
import com.lorrivel.x509.rest.ctrl.DsController;
import com.lorrivel.x509.rest.ctrl.EncryptorController;
import com.lorrivel.x509.rest.ctrl.EsBulkController;
import com.lorrivel.x509.rest.ctrl.KeyGeneratorController;
import com.lorrivel.x509.rest.ctrl.KeyStoreController;
import com.lorrivel.x509.rest.ctrl.KeySupportController;
import com.lorrivel.x509.rest.ctrl.LanguageController;
import com.lorrivel.x509.rest.ctrl.ServiceController;
import com.lorrivel.x509.rest.ctrl.TicketComplementController;
import com.lorrivel.x509.rest.ctrl.TicketController;
import com.lorrivel.x509.rest.ctrl.TsController;
import com.lorrivel.x509.rest.ctrl.UiSupportController;

import javax.servlet.DispatcherType;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.alpn.server.ALPNServerConnectionFactory;
import org.eclipse.jetty.http2.server.HTTP2ServerConnectionFactory;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.server.handler.HandlerList;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.servlets.CrossOriginFilter;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.glassfish.jersey.servlet.ServletContainer;

public class RestWebService extends AService {

	/**
	 * Class initialization creates INSTANCE on the first getInstance() call, and the JVM makes
	 * that creation thread-safe without locking.
	 */
	private static class InstanceHolder {
		static final RestWebService INSTANCE = new RestWebService();
	}

	/**
	 * call() either returns true or throws, so every start failure reaches start() as an
	 * ExecutionException from the Future.
	 */
	private class ServiceRoutine implements Callable<Boolean> {

		/**
		 * This is written on the executor thread and read by stop() through getJettyInstance();
		 * start() waiting on Future.get() makes the write visible. It stays null until call()
		 * reaches the Server construction.
		 */
		private Server jettyServer;

		public Server getJettyInstance() {

			return jettyServer;
		}

		@Override
		public Boolean call() {

			IModel model = ServiceManager.getModel();

			// SESSIONS turns on HttpSession support for this context.
			ServletContextHandler contextHandler = new ServletContextHandler(ServletContextHandler.SESSIONS);
			contextHandler.setContextPath("/api/v1");
			// Only requests whose Host header names one of these hosts are handled by this
			// context, which is why the test calls through localhost.
			contextHandler.setVirtualHosts(new String[] { "local.vendor.example", "localhost" });
			// The filter covers every path, but only for REQUEST dispatches, so forwards and
			// includes inside the server are not filtered again.
			FilterHolder cors = contextHandler.addFilter(CrossOriginFilter.class, "/*",
					EnumSet.of(DispatcherType.REQUEST));
			// The vendor's pages only; a page of another origin may not read the answers.
			cors.setInitParameter("allowedOrigins", "https://vendor.example,https://*.vendor.example");
			// This is the method list the filter accepts in preflight requests from the allowed
			// origins.
			cors.setInitParameter("allowedMethods", "GET,POST,HEAD,PUT,DELETE,OPTIONS");

			jettyServer = new Server();

			// Wrapping the single context in a HandlerList leaves room for more handlers without
			// changing how the server is set up.
			HandlerList hl = new HandlerList();
			hl.setHandlers(new Handler[] { contextHandler });
			jettyServer.setHandler(hl);

			// One HttpConfiguration is shared by the HTTP/2 and HTTP/1.1 factories;
			// SecureRequestCustomizer marks requests as secure and adds the TLS session data to
			// them.
			HttpConfiguration https = new HttpConfiguration();
			https.addCustomizer(new SecureRequestCustomizer());
			SslContextFactory.Server sslContextFactory = new SslContextFactory.Server();
			// If the key store resource is missing, getResource returns null and this line throws
			// NullPointerException while the server is still unstarted.
			sslContextFactory
					.setKeyStorePath(ServiceRoutine.class.getResource("/local.cipher.kiev.ua.jks").toExternalForm());
			SslContextFactoryHelper.prepareKeyStore(sslContextFactory, "0000000000000000000000000");

			// When the client offers no protocol that ALPN can match, the connection falls back to
			// http/1.1.
			ALPNServerConnectionFactory alpn = new ALPNServerConnectionFactory();
			alpn.setDefaultProtocol("http/1.1");

			// The factory order sets the protocol chain: after the TLS handshake the connection
			// passes to ALPN, which picks h2 or http/1.1 from the factories that follow. The test
			// asserts that HTTP/2 is negotiated.
			ServerConnector sslConnector = new ServerConnector(jettyServer,
					new ConnectionFactory[] { new SslConnectionFactory(sslContextFactory, alpn.getProtocol()), alpn,
							new HTTP2ServerConnectionFactory(https), new HttpConnectionFactory(https) });
			sslConnector.setPort(model.getHttpsPort());

			jettyServer.addConnector(sslConnector);

			// Registers the Jersey servlet that handles all HTTP requests.
			ServletHolder jerseyServlet = contextHandler.addServlet(ServletContainer.class, "/*");
			// Init order 0 loads Jersey when the server starts, so a bad provider class makes
			// start() fail rather than the first request.
			jerseyServlet.setInitOrder(0);

			// Tells the Jersey Servlet which REST service/class to load.
			List<String> configItems = Arrays.asList(CacheControlFilter.class.getCanonicalName(),
					CaptchaController.class.getCanonicalName(), DecryptorController.class.getCanonicalName(),
					DsController.class.getCanonicalName(), EsBulkController.class.getCanonicalName(),
					EncryptorController.class.getCanonicalName(), KeyGeneratorController.class.getCanonicalName(),
					KeyStoreController.class.getCanonicalName(), KeySupportController.class.getCanonicalName(),
					LanguageController.class.getCanonicalName(), ServiceController.class.getCanonicalName(),
					TicketController.class.getCanonicalName(),
					TicketComplementController.class.getCanonicalName(),
					RestCtrlRuntimeExceptionMapper.class.getCanonicalName(),
					CodelessDetailedExceptionMapper.class.getCanonicalName(),
					TsController.class.getCanonicalName(),
					UiSupportController.class.getCanonicalName(),
					"org.glassfish.jersey.media.multipart.MultiPartFeature");
			// Jersey registers each listed class, including the filter, the exception mappers and
			// multipart support, from this semicolon-separated string.
			jerseyServlet.setInitParameter("jersey.config.server.provider.classnames", String.join(";", configItems));
			// With WADL disabled, Jersey publishes no generated application description.
			jerseyServlet.setInitParameter("jersey.config.server.wadl.disableWadl", "true");

			// A failed start stops the server to release the port; an exception from stop()
			// replaces the original cause.
			try {
				jettyServer.start();
			} catch (Exception e) {
				try {
					jettyServer.stop();
				} catch (Exception e1) {
					throw new RuntimeException(e1);
				}
				throw new RuntimeException(e);
			}

			return true;
		}
	}

	private ServiceRoutine serviceRoutine;
	private ExecutorService es;

	/**
	 * The name is handed to AService and shows up in this class's log messages through getName().
	 */
	private RestWebService() {
		super("webService");
	}

	public static RestWebService getInstance() {
		return InstanceHolder.INSTANCE;
	}

	@Override
	public synchronized boolean start() {

		// Starting is allowed only from STOPPED. STARTED or STOPPING logs a warning and returns
		// false.
		if (internalState != IService.EServiceState.STOPPED) {
			String lMessage = ResourceHelper.getInstance().getLocalizedString(AService.class, "alreadyRunned");
			LoggerHelper.getLogger().warn(getName() + " " + lMessage);
			return false;
		}

		// A new executor is needed because stop() shuts down the previous one and clears the
		// field.
		es = Executors.newSingleThreadExecutor();
		serviceRoutine = new ServiceRoutine();
		Future<Boolean> f = es.submit(serviceRoutine);

		boolean jettyStartResult = false;
		try {
			// This blocks until call() finishes. On an InterruptedException or ExecutionException
			// only the message and cause are logged, and jettyStartResult stays false.
			jettyStartResult = f.get();
		} catch (InterruptedException e) {
			String lMessage = ResourceHelper.getInstance().getLocalizedString(getClass(), "failureWhileStartingJetty");
			LoggerHelper.getLogger().error(lMessage, e);
		} catch (ExecutionException e) {
			String lMessage = ResourceHelper.getInstance().getLocalizedString(getClass(), "failureWhileStartingJetty");
			LoggerHelper.getLogger().error(lMessage, e.getCause());
		}

		// On failure the state is left as STOPPED, so start() may be called again.
		if (!jettyStartResult) {
			String lMessage = ResourceHelper.getInstance().getLocalizedString(AService.class, "notRunned");
			LoggerHelper.getLogger().info(getName() + " " + lMessage);
			return false;
		}

		internalState = IService.EServiceState.STARTED;

		String lMessage = ResourceHelper.getInstance().getLocalizedString(AService.class, "succesfullyRunned");
		LoggerHelper.getLogger().info(getName() + " " + lMessage);

		return true;
	}

	@Override
	public synchronized void stop() {

		// Stopping is allowed only from STARTED; any other state logs a warning and returns.
		if (internalState != IService.EServiceState.STARTED) {
			String lMessage = ResourceHelper.getInstance().getLocalizedString(AService.class, "alreadyStopped");
			LoggerHelper.getLogger().warn(getName() + " " + lMessage);
			return;
		}

		// STOPPING is what readers of the state see while the server shuts down.
		internalState = IService.EServiceState.STOPPING;

		Server s = serviceRoutine.getJettyInstance();

		try {

			if (s != null)
				s.stop();
			// shutdown() lets the worker end, and awaitTermination waits at most one second for
			// it.
			es.shutdown();
			es.awaitTermination(1, TimeUnit.SECONDS);
		} catch (Exception e) {

			String lMessage = ResourceHelper.getInstance().getLocalizedString(getClass(), "failureWhileStopping");
			LoggerHelper.getLogger().error(String.format(lMessage, getName()), e);
		} finally {

			// This block always runs, so the executor is torn down, the state goes back to STOPPED
			// and the Server is destroyed even when stopping threw.
			es.shutdownNow();
			es = null;
			internalState = IService.EServiceState.STOPPED;
			if (s != null)
				s.destroy();

			String lMessage = ResourceHelper.getInstance().getLocalizedString(AService.class, "stopped");
			LoggerHelper.getLogger().info(getName() + " " + lMessage);
		}
	}

}
