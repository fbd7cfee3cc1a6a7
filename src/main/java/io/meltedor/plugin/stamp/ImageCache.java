package io.meltedor.plugin.stamp;

/**
 * Local copies of http(s) images, in the configured folder, downloaded in the background.
 */
public class ImageCache {

	public ImageCache(String directory) {
		// TODO issue 4
	}

	public boolean exists(String url) {
		throw new UnsupportedOperationException("TODO");
	}

	public void initiateDownload(String url) {
		throw new UnsupportedOperationException("TODO");
	}

	public boolean isDownloadInProgress(String url) {
		throw new UnsupportedOperationException("TODO");
	}

	/** The local file's path. */
	public String get(String url) {
		throw new UnsupportedOperationException("TODO");
	}
}
