/*
 * Runs an embedded Jetty HTTPS server that serves the Jersey REST controllers under /api/v1,
 * managed as a singleton service. start() builds and starts Jetty inside ServiceRoutine on a
 * one-thread executor and blocks until that task returns, so it ends already knowing whether
 * startup worked. The routine keeps the Server it created, and stop() later reads it from there to
 * shut it down. internalState moves from STOPPED to STARTED in start(), then to STOPPING and back
 * to STOPPED in stop(); both methods are synchronized, so these moves never overlap.
 */
package com.lorrivel.sjwsa.ws;

import com.lorrivel.x509.rest.common.core.IModel;
import com.lorrivel.x509.rest.common.core.IService;
import com.lorrivel.x509.rest.common.impl.AService;
import com.lorrivel.x509.rest.common.impl.ServiceManager;
import com.lorrivel.x509.rest.common.impl.ctrl.CacheControlFilter;
import com.lorrivel.x509.rest.common.impl.exception.CodelessDetailedExceptionMapper;
import com.lorrivel.x509.rest.common.impl.exception.RestCtrlRuntimeExceptionMapper;
import com.lorrivel.x509.rest.common.impl.util.LoggerHelper;
import com.lorrivel.x509.rest.common.impl.util.ResourceHelper;
import com.lorrivel.x509.rest.ctrl.AccessTokenController;
import com.lorrivel.x509.rest.ctrl.CertificateDataController;
import com.lorrivel.x509.rest.ctrl.DsController;
import com.lorrivel.x509.rest.ctrl.FeaturesController;
import com.lorrivel.x509.rest.ctrl.KeySupportController;
import com.lorrivel.x509.rest.ctrl.LanguageController;
import com.lorrivel.x509.rest.ctrl.PersonalKeysController;
import com.lorrivel.x509.rest.ctrl.ServiceController;
import com.lorrivel.x509.rest.ctrl.SjwsaServiceController;
import com.lorrivel.x509.rest.ctrl.TicketComplementController;
import com.lorrivel.x509.rest.ctrl.TicketController;
import com.lorrivel.x509.rest.ctrl.TsController;
import com.lorrivel.x509.rest.ctrl.UiSupportController;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.servlet.DispatcherType;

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
	 * Builds the whole server configuration and starts Jetty. It returns true on success; a
	 * failure surfaces as an exception that the executor wraps in an ExecutionException.
	 */
	private class ServiceRoutine implements Callable<Boolean> {

		/**
		 * Stays null until call() reaches the point where it creates the server.
		 */
		private Server jettyServer;

		public Server getJettyInstance() {
			return jettyServer;
		}

		@Override
		public Boolean call() {
			IModel model = ServiceManager.getModel();
			// Requests only match this context if their Host header equals the virtual host, and
			// every endpoint sits under the /api/v1 prefix.
			ServletContextHandler contextHandler = new ServletContextHandler(ServletContextHandler.SESSIONS);
			contextHandler.setContextPath("/api/v1");
			contextHandler.setVirtualHosts(new String[] { "local.agency.example" } );


			// The CORS filter runs only on direct REQUEST dispatches. Its allowed origins are
			// joined into the comma-separated list that CrossOriginFilter reads.
			FilterHolder cors = contextHandler.addFilter(CrossOriginFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
			Stream<String> allowedOrigin = Stream.of("https://*.agency.example",
					"https://portal.agency.example",
					"https://ca.agency.example",
					"https://vendor.example",
					"https://vendor-corp.example");
			cors.setInitParameter("allowedOrigins", allowedOrigin.collect(Collectors.joining(",")));
			cors.setInitParameter("allowedMethods", "GET,POST,HEAD,PUT,DELETE,OPTIONS");

			jettyServer = new Server();
			HandlerList hl = new HandlerList();
			hl.setHandlers(new Handler[] { contextHandler });
			jettyServer.setHandler(hl);

			HttpConfiguration https = new HttpConfiguration();
			https.addCustomizer(new SecureRequestCustomizer());

			// The keystore is read from the classpath by URL. SslContextFactoryHelper sets both
			// the store password and the key manager password from the encoded argument.
			SslContextFactory sslContextFactory = new SslContextFactory.Server();
			sslContextFactory.setKeyStorePath(ServiceRoutine.class.getResource("/local.gp.gov.ua.jks").toExternalForm());
			SslContextFactoryHelper.prepareKeyStore(sslContextFactory, "0000000000000000000000000");

			// TLS is handled first, then the decrypted stream goes to the HTTP/1.1 factory. Its
			// SecureRequestCustomizer marks each request as secure.
			ServerConnector sslConnector = new ServerConnector(jettyServer,
					new ConnectionFactory[] { new SslConnectionFactory(sslContextFactory, "http/1.1"), new HttpConnectionFactory(https) });
			sslConnector.setPort(model.getHttpsPort());

			jettyServer.addConnector(sslConnector);

			ServletHolder jerseyServlet = contextHandler.addServlet(ServletContainer.class, "/*");
			// Init order 0 loads Jersey when the context starts, not on the first request.
			jerseyServlet.setInitOrder(0);

			List<String> configItems = Arrays.asList(
					ServiceController.class.getCanonicalName(),
					CertificateDataController.class.getCanonicalName(),
					FeaturesController.class.getCanonicalName(),
					KeySupportController.class.getCanonicalName(),
					LanguageController.class.getCanonicalName(),
					SjwsaServiceController.class.getCanonicalName(),
					UiSupportController.class.getCanonicalName(),
					TicketController.class.getCanonicalName(),
					TicketComplementController.class.getCanonicalName(),
					RestCtrlRuntimeExceptionMapper.class.getCanonicalName(),
					CodelessDetailedExceptionMapper.class.getCanonicalName(),
					DsController.class.getCanonicalName(),
					AccessTokenController.class.getCanonicalName(),
					TsController.class.getCanonicalName(),
					PersonalKeysController.class.getCanonicalName(),
					CacheControlFilter.class.getCanonicalName(),
					"org.glassfish.jersey.media.multipart.MultiPartFeature"
			);
			// All resource controllers, both exception mappers, the cache-control filter and
			// multipart support are registered by class name through this single init parameter. A
			// class left out of this list is never exposed.
			jerseyServlet.setInitParameter("jersey.config.server.provider.classnames", String.join(";", configItems));

			try {
				jettyServer.start();
			} catch (Exception e) {
				// The server is stopped after a failed start to free any connectors that did open.
				// If stop also fails, its exception replaces the one from start.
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

	/**
	 * The holder class is initialized on the first getInstance() call, and JVM class
	 * initialization makes that creation happen only once.
	 */
	private static class InstanceHolder {
		static final RestWebService INSTANCE = new RestWebService();
	}

	private ServiceRoutine serviceRoutine;
	private ExecutorService es;

	private RestWebService() {
		super("webService");
	}

	public static RestWebService getInstance() {
		return InstanceHolder.INSTANCE;
	}

	@Override
	public synchronized boolean start() {
		if (internalState != IService.EServiceState.STOPPED) {
			String lMessage = ResourceHelper.getInstance().getLocalizedString(AService.class, "alreadyRunned");
			LoggerHelper.getLogger().warn(getName() + " " + lMessage);
			return false;
		}

		es = Executors.newSingleThreadExecutor();

		serviceRoutine = new ServiceRoutine();
		Future<Boolean> f = es.submit(serviceRoutine);

		boolean jettyStartResult = false;
		try {
			// This blocks until call() finishes. If it throws, the exception is logged and
			// jettyStartResult stays false.
			jettyStartResult = f.get();
		} catch (InterruptedException e) {
			String lMessage = ResourceHelper.getInstance().getLocalizedString(getClass(), "failureWhileStartingJetty");
			LoggerHelper.getLogger().error(lMessage, e);
		} catch (ExecutionException e) {
			String lMessage = ResourceHelper.getInstance().getLocalizedString(getClass(), "failureWhileStartingJetty");
			LoggerHelper.getLogger().error(lMessage, e.getCause());
		}

		if (jettyStartResult == false) {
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
		if (internalState != IService.EServiceState.STARTED) {
			String lMessage = ResourceHelper.getInstance().getLocalizedString(AService.class, "alreadyStopped");
			LoggerHelper.getLogger().warn(getName() + " " + lMessage);
			return;
		}

		internalState = IService.EServiceState.STOPPING;
		Server s = serviceRoutine.getJettyInstance();
		try {
			if (s != null) {
				s.stop();
			}
			es.shutdown();
			// This waits at most one second for the routine thread. The finally block then forces
			// the executor down with shutdownNow.
			es.awaitTermination(1, TimeUnit.SECONDS);
		} catch (Exception e) {
			String lMessage = ResourceHelper.getInstance().getLocalizedString(getClass(), "failureWhileStopping");
			LoggerHelper.getLogger().error(String.format(lMessage, getName()), e);
		} finally {
			es.shutdownNow();
			es = null;
			// The state returns to STOPPED, and the server is destroyed, even when stopping
			// failed. This lets a later start() go ahead.
			internalState = IService.EServiceState.STOPPED;
			if (s != null) {
				s.destroy();
			}
			String lMessage = ResourceHelper.getInstance().getLocalizedString(AService.class, "stopped");
			LoggerHelper.getLogger().info(getName() + " " + lMessage);
		}
	}

}
