/*
 * Wires the stamp feature into the host once Spring passes in the application context. It builds
 * the configuration and image cache from the application's name and starts one caption controller
 * thread that shares the instruction queue. For each stream id the stream listener receives, it
 * registers a frame listener. Callers reach the queue and the controller, the latter as an
 * InstructionStore.
 */
package io.meltedor.plugin;

import io.meltedor.MelteDorApplicationAdapter;
import io.meltedor.app.StampFrameListener;
import io.meltedor.licence.LicenceCheck;
import io.meltedor.plugin.stamp.CaptionControllerThread;
import io.meltedor.plugin.stamp.Configuration;
import io.meltedor.plugin.stamp.ImageCache;
import io.meltedor.plugin.stamp.InstructionStore;
import io.meltedor.plugin.stamp.api.CaptionInstruction;
import io.vertx.core.Vertx;

import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * The plug-in as the host starts it: the caption controller over the instruction queue, and a
 * StampFrameListener on every stream of the application.
 */
@Component("plugin.stamp")
public class StampPlugin implements ApplicationContextAware, DisposableBean {
	private static final Logger logger = LoggerFactory.getLogger(StampPlugin.class);
	private static final int CONTROLLER_SLEEP_MILLIS = 100;

	/**
	 * Callers add to this same queue object through getInstructionQueue and the controller reads
	 * it, so the concurrent queue is shared across threads without locking.
	 */
	private final ConcurrentLinkedQueue<CaptionInstruction> instructionQueue = new ConcurrentLinkedQueue<>();
	/**
	 * Null until setApplicationContext has run; destroy and getInstructionStore rely on that call
	 * having happened first.
	 */
	private CaptionControllerThread controller;

	@Override
	public void setApplicationContext(ApplicationContext context) {
		MelteDorApplicationAdapter app = context.getBean(MelteDorApplicationAdapter.class);
		Vertx vertx = context.getBean(Vertx.class);
		Configuration configuration = new Configuration(app.getName());
		ImageCache imageCache = new ImageCache(configuration.getImageCacheDir());

		controller = new CaptionControllerThread(instructionQueue, 0, CONTROLLER_SLEEP_MILLIS, imageCache, configuration);
		// The controller is started before the stream listener is added, so it already exists when
		// the first StampFrameListener is built.
		controller.start();
		app.addStreamListener(streamId -> {
			logger.info("Stamping stream " + streamId + " in " + app.getName());
			// Every stream gets its own StampFrameListener, but all of them share the one
			// controller, image cache, configuration and Vert.x instance.
			app.addFrameListener(streamId, new StampFrameListener(controller, imageCache, configuration, vertx, app));
		});
	}

	@Override
	public void destroy() {
		// Only raises the controller's flag; nothing here waits for the thread to end.
		controller.setQuitFlag();
	}

	public ConcurrentLinkedQueue<CaptionInstruction> getInstructionQueue() {
		return instructionQueue;
	}

	public InstructionStore getInstructionStore() {
		// The controller itself serves as the store, so edits through it act on the live
		// instructions.
		return controller;
	}

	public boolean isLicensed() {
		return LicenceCheck.isLicensed("stamp");
	}
}
