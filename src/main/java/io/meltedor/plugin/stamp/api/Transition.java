package io.meltedor.plugin.stamp.api;

import java.util.Objects;

/**
 * How a caption comes in or goes out: fade, ticker, ticker-rtl, ticker-up or scroll; duration and
 * delay in seconds, speed in pixels a second (0 stretches a ticker over its duration).
 */
public class Transition {
	private String type;
	private double duration;
	private double speed;
	private double delay;

	public String getType() {
		return type;
	}

	public double getDuration() {
		return duration;
	}

	public double getSpeed() {
		return speed;
	}

	public double getDelay() {
		return delay;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Transition t && Objects.equals(type, t.type) && duration == t.duration && speed == t.speed && delay == t.delay;
	}

	@Override
	public int hashCode() {
		return Objects.hash(type, duration, speed, delay);
	}
}
