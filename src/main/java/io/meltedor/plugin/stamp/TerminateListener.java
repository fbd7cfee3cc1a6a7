/*
 * Single no-argument callback, so it can be given as a lambda.
 */
package io.meltedor.plugin.stamp;

@FunctionalInterface
public interface TerminateListener {
	void onTerminated();
}
