package io.meltedor.licence;

/**
 * Stand-in for the media server's licence check. There is no licence server here, so it always
 * refuses.
 */
public final class LicenceCheck {

	private LicenceCheck() {
	}

	public static boolean isLicensed(String product) {
		return false;
	}
}
