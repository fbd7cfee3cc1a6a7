package io.meltedor.plugin.api;

/**
 * Stand-in for the media server's API: told when a stream of the application starts.
 */
@FunctionalInterface
public interface IStreamListener {

	void streamStarted(String streamId);
}
