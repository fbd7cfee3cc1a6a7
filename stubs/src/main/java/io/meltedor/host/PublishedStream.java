package io.meltedor.host;

import io.meltedor.MelteDorApplicationAdapter;

import java.util.Properties;

/**
 * Part of the stand-in host: publishes one stream of generated frames (settings host.stream,
 * host.width, host.height, host.fps, host.pixfmt, host.png.every, host.out).
 */
public class PublishedStream implements AutoCloseable {

	public PublishedStream(MelteDorApplicationAdapter app, Properties settings) {
		// TODO issue 6
	}

	/** Tells the application that the stream started, then publishes frames on its own thread. */
	public void start() {
		// TODO issue 6
	}

	@Override
	public void close() {
		// TODO issue 6
	}
}
