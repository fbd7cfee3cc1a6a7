package io.meltedor.plugin.stamp;

/**
 * Marker for classes whose names and members must stay as written.
 */
public interface NotObfuscated {
}
