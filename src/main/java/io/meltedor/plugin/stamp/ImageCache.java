/*
 * Keeps local copies of http(s) images in one directory, each named by a name-based UUID of its
 * URL plus the path's extension. initiateDownload starts at most one download per URL at a time:
 * it records the URL in a concurrent set and streams the body into a temporary .part file. On HTTP
 * 200 it moves that file atomically to its final name; otherwise it deletes it. Either way the URL
 * then leaves the set, so callers can poll exists and isDownloadInProgress and start again later.
 */
package io.meltedor.plugin.stamp;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Local copies of http(s) images, in the configured folder, downloaded in the background. A file
 * is named from its URL and appears under that name only once it is complete.
 */
public class ImageCache {
	private final Logger logger = LoggerFactory.getLogger(ImageCache.class);
	private final Path directory;
	/**
	 * URLs whose download is running; a false result from add is what stops a second start.
	 */
	private final Set<String> downloads = ConcurrentHashMap.newKeySet();
	/**
	 * NORMAL follows redirects except a switch from https to http.
	 */
	private final HttpClient client = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build();

	public ImageCache(String directory) {
		this.directory = Paths.get(directory);
	}

	public boolean exists(String url) {
		return Files.exists(file(url));
	}

	public void initiateDownload(String url) {
		if (!downloads.add(url))
			return;
		try {
			Files.createDirectories(directory);
			// The temporary file sits in the target directory, so the later atomic move stays
			// within one file system.
			Path part = Files.createTempFile(directory, "download", ".part");
			client.sendAsync(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofFile(part)).whenComplete((response, e) -> {
				try {
					if (e == null && response.statusCode() == 200) {
						// REPLACE_EXISTING lets a new download overwrite an earlier copy of the
						// same URL.
						Files.move(part, file(url), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
						logger.info("Downloaded image " + url + " to " + file(url));
					} else {
						Files.deleteIfExists(part);
						logger.error("Could not download image " + url + ": " + (e != null ? e : "HTTP " + response.statusCode()));
					}
				} catch (IOException io) {
					logger.error("Could not store image " + url, io);
				} finally {
					// Done in finally so that, after success or failure, the same URL can be
					// started again.
					downloads.remove(url);
				}
			});
		} catch (IOException | IllegalArgumentException e) {
			downloads.remove(url);
			logger.error("Could not start downloading image " + url, e);
		}
	}

	public boolean isDownloadInProgress(String url) {
		return downloads.contains(url);
	}

	/** The local file's path. */
	public String get(String url) {
		return file(url).toString();
	}

	private Path file(String url) {
		String path = URI.create(url).getPath();
		int dot = path.lastIndexOf('.');
		// The extension is kept only when the last dot follows the last slash: /a.b/logo.png gives
		// .png, /a.b/logo gives none.
		String extension = dot > path.lastIndexOf('/') ? path.substring(dot) : "";
		// nameUUIDFromBytes is deterministic, so the same URL always maps to the same file name.
		return directory.resolve(UUID.nameUUIDFromBytes(url.getBytes(StandardCharsets.UTF_8)) + extension);
	}
}
