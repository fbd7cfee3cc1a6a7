package io.meltedor.plugin.stamp;

/**
 * Thrown when an instruction endpoint is called without a valid licence; mapped to 402.
 */
public class NotLicensedException extends RuntimeException {

	private static final long serialVersionUID = 1L;
}
