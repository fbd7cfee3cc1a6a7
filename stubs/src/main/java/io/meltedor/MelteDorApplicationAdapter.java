package io.meltedor;

import io.meltedor.host.FrameRecorder;
import io.meltedor.plugin.api.IFrameListener;
import io.meltedor.plugin.api.IStreamListener;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the media server's application adapter: one application with its name, the
 * listeners told of its streams, the frame listeners attached to each stream and the custom
 * broadcasts made for plug-ins.
 */
public class MelteDorApplicationAdapter {
	private final String name;
	private final File outputDir;
	private final int pngEvery;
	private final List<IStreamListener> streamListeners = new CopyOnWriteArrayList<>();
	private final Map<String, List<IFrameListener>> frameListeners = new ConcurrentHashMap<>();
	private final Map<String, IFrameListener> customBroadcasts = new ConcurrentHashMap<>();

	public MelteDorApplicationAdapter(String name, File outputDir, int pngEvery) {
		this.name = name;
		this.outputDir = outputDir;
		this.pngEvery = pngEvery;
	}

	public String getName() {
		return name;
	}

	public void addStreamListener(IStreamListener listener) {
		streamListeners.add(listener);
	}

	public void addFrameListener(String streamId, IFrameListener listener) {
		frameListeners.computeIfAbsent(streamId, id -> new CopyOnWriteArrayList<>()).add(listener);
	}

	public List<IFrameListener> getFrameListeners(String streamId) {
		return frameListeners.getOrDefault(streamId, List.of());
	}

	/**
	 * Tells the stream listeners that the stream started, so they can attach frame listeners.
	 */
	public void streamStarted(String streamId) {
		streamListeners.forEach(listener -> listener.streamStarted(streamId));
	}

	/**
	 * A broadcast that the host publishes under the given name; here it records what it is sent.
	 */
	public IFrameListener createCustomBroadcast(String streamId) {
		IFrameListener broadcast = new FrameRecorder(streamId, outputDir, pngEvery);
		customBroadcasts.put(streamId, broadcast);
		return broadcast;
	}

	public IFrameListener getCustomBroadcast(String streamId) {
		return customBroadcasts.get(streamId);
	}
}
