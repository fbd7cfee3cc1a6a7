/*
 * Builds its parts in a fixed order: the adapter and Vert.x are registered in the Spring context
 * as singletons before the scan and refresh, so scanned plug-in beans can be wired with them; the
 * web server starts next, then the stream. Close takes them down in reverse order and carries on
 * even if stopping the server fails.
 */
package io.meltedor.host;

import io.meltedor.MelteDorApplicationAdapter;
import io.vertx.core.Vertx;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.Properties;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.web.context.WebApplicationContext;

/**
 * Stand-in for the live media server, the host part and no more: a Spring root context that finds
 * the plug-in by scanning io.meltedor.plugin and holds the application adapter and a Vert.x
 * instance, Jetty with Jersey serving io.meltedor.rest under http://127.0.0.1:PORT/APP/rest, and
 * one published stream. Settings are system properties: host.port (5080, 0 for a free one),
 * host.app (LiveApp), host.out (target/host-output) and the stream's (see PublishedStream).
 */
public final class StandInHost implements AutoCloseable {
	private static final Logger logger = LoggerFactory.getLogger(StandInHost.class);

	private final MelteDorApplicationAdapter app;
	private final Vertx vertx;
	private final AnnotationConfigApplicationContext context;
	private final Server server;
	private final PublishedStream stream;

	private StandInHost(Properties settings) throws Exception {
		String name = settings.getProperty("host.app", "LiveApp");
		File outputDir = new File(settings.getProperty("host.out", "target/host-output"));
		outputDir.mkdirs();
		app = new MelteDorApplicationAdapter(name, outputDir, Integer.parseInt(settings.getProperty("host.png.every", "25")));
		vertx = Vertx.vertx();

		context = new AnnotationConfigApplicationContext();
		context.getBeanFactory().registerSingleton("app.adapter", app);
		context.getBeanFactory().registerSingleton("vertxCore", vertx);
		context.scan("io.meltedor.plugin");
		context.refresh();

		ServletContextHandler handler = new ServletContextHandler("/" + name);
		handler.setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, context);
		ResourceConfig resources = new ResourceConfig().packages("io.meltedor.rest").register(JacksonFeature.class);
		handler.addServlet(new ServletHolder(new ServletContainer(resources)), "/rest/*");
		server = new Server(new InetSocketAddress("127.0.0.1", Integer.parseInt(settings.getProperty("host.port", "5080"))));
		server.setHandler(handler);
		server.start();

		stream = new PublishedStream(app, settings);
		stream.start();
	}

	public static StandInHost start(Properties settings) throws Exception {
		return new StandInHost(settings);
	}

	public static void main(String[] args) throws Exception {
		StandInHost host = start(System.getProperties());
		Runtime.getRuntime().addShutdownHook(new Thread(host::close));
		logger.info("Stand-in host serving http://127.0.0.1:{}/{}/rest", host.getPort(), host.app.getName());
		host.server.join();
	}

	public AnnotationConfigApplicationContext getContext() {
		return context;
	}

	public MelteDorApplicationAdapter getApplication() {
		return app;
	}

	public PublishedStream getStream() {
		return stream;
	}

	public int getPort() {
		return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	@Override
	public void close() {
		stream.close();
		try {
			server.stop();
		} catch (Exception e) {
			logger.warn("Stopping the web server failed", e);
		}
		context.close();
		vertx.close();
	}
}
