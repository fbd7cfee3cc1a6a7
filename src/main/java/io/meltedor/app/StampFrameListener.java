/*
 * Stamps overlay images onto decoded video frames. On each video frame a StampEngine, created from
 * the first frame's size, returns a ProcessingResult that either passes the frame through or lists
 * overlays to draw. Writable YUV420P frames are blended in place from cached YUV copies of each
 * overlay; any other format goes through an RGBA round trip where the result draws with Java2D. In
 * async mode setVideoStreamInfo must run first, because it creates and starts the output sink that
 * both frame callbacks forward to. Scratch arrays, the overlay cache and the pooled fallback frame
 * are reused from one call to the next.
 */
package io.meltedor.app;

import io.meltedor.MelteDorApplicationAdapter;
import io.meltedor.plugin.StampPlugin;
import io.meltedor.plugin.api.IFrameListener;
import io.meltedor.plugin.api.StreamParametersInfo;
import io.meltedor.plugin.stamp.AVFramePool;
import io.meltedor.plugin.stamp.Configuration;
import io.meltedor.plugin.stamp.FrameDimension;
import io.meltedor.plugin.stamp.ImageCache;
import io.meltedor.plugin.stamp.InstructionStore;
import io.meltedor.plugin.stamp.ProcessingResult;
import io.meltedor.plugin.stamp.StampEngine;
import io.meltedor.plugin.stamp.Utils;
import io.vertx.core.Vertx;

import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.ComponentSampleModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Optional;

import org.bytedeco.ffmpeg.avcodec.AVCodecParameters;
import org.bytedeco.ffmpeg.avutil.AVChannelLayout;
import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacpp.BytePointer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StopWatch;

public class StampFrameListener implements IFrameListener {
	private static Logger logger = LoggerFactory.getLogger(StampPlugin.class);
	private final InstructionStore instructionStore;
	private final Configuration configuration;
	/**
	 * Starts at 0 and is bumped before use, so the first frame passed to the engine is number 1.
	 */
	private long videoFrameCount = 0;
	/**
	 * Frame returned by the RGBA path; it goes back to the pool on the next frame, so the caller
	 * must be done with it by then.
	 */
	private AVFrame fallbackOutputFrame;
	private AVFramePool framePool;
	private StampEngine stampEngine;
	private ImageCache imageCache;

	private Utils utils = new Utils();
	/**
	 * Rows of width*4 bytes; bufferedImage wraps this same array, so Java2D drawing lands here.
	 */
	private byte[] rgbaData;
	private BufferedImage bufferedImage;
	/**
	 * Keyed by image instance; cleared whenever a result reports its overlay changed, because the
	 * cache only notices size changes.
	 */
	private final Map<BufferedImage, YuvOverlay> yuvOverlayCache = new IdentityHashMap<>();
	/**
	 * Scratch rows for the blend loops; ensureCapacity grows them and they never shrink.
	 */
	private byte[] yBlendRow = new byte[0];
	private byte[] uBlendRow = new byte[0];
	private byte[] vBlendRow = new byte[0];
	private final Vertx vertx;
	/**
	 * Assigned only by setVideoStreamInfo in async mode and empty before that.
	 */
	private Optional<IFrameListener> outputSink ;
	private final MelteDorApplicationAdapter app;


	/**
	 * The engine stays null here because it needs frame dimensions, which are known only from the
	 * first video frame.
	 */
	public StampFrameListener(
			InstructionStore instructionStore,
			ImageCache imageCache,
			Configuration configuration,
			Vertx vertx,
			MelteDorApplicationAdapter app) {
		this.instructionStore = instructionStore;
		this.imageCache = imageCache;
		this.configuration = configuration;
		this.framePool = new AVFramePool();
		this.vertx = vertx;
		this.app = app;
	}

	@Override
	public AVFrame onAudioFrame(String streamId, AVFrame audioFrame) {
		// The sink gets the same frame and the caller still gets it back unchanged.
		if (this.configuration.isAsyncMode()) {
			this.outputSink.get().onAudioFrame(streamId, audioFrame);
		}
		return audioFrame;
	}

	@Override
	public AVFrame onVideoFrame(String streamId, AVFrame videoFrame) {
	    // Created once with the first frame's width and height and a rate of 29; later frames of
	    // another size reuse it.
	    if (stampEngine == null) {
	        stampEngine = new StampEngine(streamId, instructionStore, configuration, new FrameDimension(videoFrame.width(),videoFrame.height()),29d, imageCache);
	    }

	    videoFrameCount++;
	    // The counter keeps changing, so the task captures this frame's number in an effectively
	    // final local.
	    long frameCount = videoFrameCount;

		 StopWatch stopWatch = new StopWatch("onVideoFrame");

		if (this.configuration.isAsyncMode()) {
			// The caller gets videoFrame back at once, so the task works on a clone. The clone
			// shares buffers, so av_frame_make_writable in applyOverlay gives it its own copy
			// before drawing and the original stays untouched.
			AVFrame input_frame = avutil.av_frame_clone(videoFrame);
			vertx.executeBlocking(
					promise -> {
						stopWatch.start("processFrame");
						ProcessingResult result = stampEngine.processFrame(frameCount);
						if (result.isNoOverlay()) {
							this.releaseFallbackOutputFrame();
							if (result.isOverlayChanged()) {
								this.yuvOverlayCache.clear();
							}
							this.outputSink.get().onVideoFrame(streamId, input_frame);
						}else {
							AVFrame outputFrame = applyOverlay(input_frame, result);
							stopWatch.stop();
							// Timings are logged only on every 400th frame, e.g. frames 400 and
							// 800.
							if(frameCount%400==0) {
								logger.debug(stopWatch.prettyPrint());
							}
							// outputFrame is either input_frame itself or the pooled fallback
							// frame; input_frame is freed right after this call, so the sink must
							// not keep it.
							this.outputSink.get().onVideoFrame(streamId, outputFrame);
						}

						avutil.av_frame_free(input_frame);
					},
					res -> {
						// A failed task is only logged; nothing is retried.
						if (res.failed()) {
							logger.error("Stamping frame " + frameCount + " of " + streamId + " failed", res.cause());
						}
					});
			// In async mode the caller always gets the unstamped frame; stamped frames reach only
			// the sink.
			return videoFrame;
		}else {
			ProcessingResult result = stampEngine.processFrame(videoFrameCount);
			if (result.isNoOverlay()) {
				// No frame comes from the RGBA path this time, so the previous one can go back to
				// the pool.
				this.releaseFallbackOutputFrame();
				if (result.isOverlayChanged()) {
					this.yuvOverlayCache.clear();
				}
				return videoFrame;
			}
			return applyOverlay(videoFrame, result);
		}
	}

    private AVFrame applyOverlay(AVFrame input_frame, ProcessingResult result) {
        // Clearing first forces getYuvOverlay to rebuild from the new images rather than reuse
        // stale pixels.
        if (result.isOverlayChanged()) {
            this.yuvOverlayCache.clear();
        }

        // Draw directly on writable YUV420P frames; otherwise fall back to RGBA conversion.
        if (this.canDrawDirectlyOnYuv420(input_frame) && avutil.av_frame_make_writable(input_frame) >= 0) {
            // The frame returned this time is input_frame, so the pooled frame from an earlier
            // call is no longer needed.
            this.releaseFallbackOutputFrame();
            this.drawOverlaysOnYuv420(input_frame, result);
            return input_frame;
        }

        // Also reached when av_frame_make_writable returns a negative error.
        return this.applyOverlayWithRgbaFallback(input_frame, result);
    }

    private void releaseFallbackOutputFrame() {
        if (this.fallbackOutputFrame != null) {
            this.framePool.addFrame2Pool(this.fallbackOutputFrame);
            this.fallbackOutputFrame = null;
        }
    }

    private boolean canDrawDirectlyOnYuv420(AVFrame frame) {
        // Only planar YUV 4:2:0 with 2x2 chroma subsampling is handled in place; every other
        // format takes the RGBA route.
        return frame.format() == avutil.AV_PIX_FMT_YUV420P;
    }

    private void drawOverlaysOnYuv420(AVFrame frame, ProcessingResult result) {
        // Overlays are blended in list order, so later ones end up on top of earlier ones.
        for (ProcessingResult.BufferedImageWithCoord overlay : result.getOverlays()) {
            YuvOverlay yuvOverlay = this.getYuvOverlay(overlay.getImage());
            this.blendYuv420(frame, yuvOverlay, overlay.getX(), overlay.getY());
        }
    }

    /**
     * Converts into a pooled RGBA frame, copies its pixels into a Java array that the
     * BufferedImage wraps, lets the result draw, writes the pixels back and converts to the
     * input's format. The RGBA frame goes back to the pool and the converted frame is kept in
     * fallbackOutputFrame until the next call.
     */
    private AVFrame applyOverlayWithRgbaFallback(AVFrame input_frame, ProcessingResult result) {
        this.releaseFallbackOutputFrame();

        int format = input_frame.format();
        AVFrame rgbaFrame = utils.toRGBA(input_frame, this.framePool);

        // Reallocated only when the pixel count changes, e.g. 1280x720 needs 1280*720*4 =
        // 3,686,400 bytes.
        if (this.rgbaData == null || this.rgbaData.length != rgbaFrame.width() * rgbaFrame.height() * 4) {
            this.rgbaData = new byte[rgbaFrame.width() * rgbaFrame.height() * 4];
        }

        // Copies width*height*4 contiguous bytes, read as rows of exactly width*4 bytes, which is
        // the stride toBufferedImageRgba gives the image.
        rgbaFrame.data(0).get(this.rgbaData);
        // rgbaData is replaced only when width*height changes, which also fails this check, so a
        // reused image always wraps the current array.
        if (this.bufferedImage != null &&
                this.bufferedImage.getWidth() == rgbaFrame.width() &&
                this.bufferedImage.getHeight() == rgbaFrame.height()) {
            this.updateBufferedImageData(this.bufferedImage, this.rgbaData);
        } else {
            this.bufferedImage = this.toBufferedImageRgba(rgbaFrame.width(), rgbaFrame.height(), this.rgbaData);
        }

        result.applyResult(this.bufferedImage);
        // Copies the drawn array back into plane 0 so the conversion below reads the stamped pixels.
        rgbaFrame.data(0).put(this.rgbaData);
        // Converts back to the input frame's pixel format so callers get frames in the format they
        // sent.
        this.fallbackOutputFrame = utils.toTargetFormat(rgbaFrame, format, this.framePool);
        this.framePool.addFrame2Pool(rgbaFrame);

        return this.fallbackOutputFrame;
    }

    private YuvOverlay getYuvOverlay(BufferedImage image) {
        YuvOverlay overlay = this.yuvOverlayCache.get(image);
        // A size mismatch also forces a rebuild, since the stored arrays would be indexed with the
        // wrong width.
        if (overlay == null || overlay.width != image.getWidth() || overlay.height != image.getHeight()) {
            overlay = YuvOverlay.from(image);
            this.yuvOverlayCache.put(image, overlay);
        }
        return overlay;
    }

    /**
     * Clips the overlay rectangle to the frame, blends luma row by row, then blends chroma from a
     * precomputed table when nothing was clipped or from averages computed on the spot otherwise.
     * Example: frame 1920x1080, overlay 200x100 at (-50, 1000) gives columns 0..150 and rows
     * 1000..1080, so each row starts at overlay column 50.
     */
    void blendYuv420(AVFrame frame, YuvOverlay overlay, int x, int y) {
        int frameWidth = frame.width();
        int frameHeight = frame.height();
        int startX = Math.max(0, x);
        int startY = Math.max(0, y);
        int endX = Math.min(frameWidth, x + overlay.width);
        int endY = Math.min(frameHeight, y + overlay.height);

        // The overlay lies wholly outside the frame, so no plane is touched.
        if (startX >= endX || startY >= endY) {
            return;
        }

        BytePointer yPlane = frame.data(0);
        int yLineSize = frame.linesize(0);
        int blendWidth = endX - startX;
        this.yBlendRow = this.ensureCapacity(this.yBlendRow, blendWidth);

        for (int frameY = startY; frameY < endY; frameY++) {
            int overlayY = frameY - y;
            int yRowOffset = frameY * yLineSize;
            // Skips the overlay columns cut off on the left, i.e. startX - x of them.
            int overlayIndex = overlayY * overlay.width + (startX - x);

            // Each row is copied into yBlendRow, blended in Java and written back with one put.
            yPlane.position(yRowOffset + startX).get(this.yBlendRow, 0, blendWidth);
            for (int rowX = 0; rowX < blendWidth; rowX++) {
                int alpha = overlay.a[overlayIndex] & 0xFF;
                // Alpha 0 keeps the frame pixel, 255 replaces it, and anything between mixes the
                // two with alphaBlend.
                if (alpha != 0) {
                    int srcY = overlay.y[overlayIndex] & 0xFF;
                    this.yBlendRow[rowX] = alpha == 255
                            ? (byte) srcY
                            : (byte) alphaBlend(srcY, this.yBlendRow[rowX] & 0xFF, alpha);
                }
                overlayIndex++;
            }
            yPlane.position(yRowOffset + startX).put(this.yBlendRow, 0, blendWidth);
        }

        // Chroma samples cover 2x2 luma pixels, so an unclipped overlay uses the table built for
        // the parity of its position. Example: x=101, y=50 selects index (0<<1)|1 = 1, the table
        // with xParity 1 and yParity 0.
        if (startX == x && startY == y && endX == x + overlay.width && endY == y + overlay.height) {
            this.blendPrecomputedYuv420Chroma(frame, overlay.chroma[((y & 1) << 1) | (x & 1)], x, y);
            return;
        }
        this.blendClippedYuv420Chroma(frame, overlay, x, y, startX, startY, endX, endY);
    }

    private void blendPrecomputedYuv420Chroma(AVFrame frame, ChromaOverlay chroma, int x, int y) {
        // With odd x the chroma column covers luma x-1 and x, and the table for that parity
        // already has the matching one-pixel shift.
        int startChromaX = x >> 1;
        int startChromaY = y >> 1;
        this.blendChromaRows(frame, chroma, startChromaX, startChromaY);
    }

    /**
     * Writes a chroma.width by chroma.height block at the given chroma position without bounds
     * checks, so callers must keep it inside the planes. For an unclipped overlay the block ends
     * at (x + width + 1) >> 1, which never exceeds the chroma width (W + 1) >> 1.
     */
    private void blendChromaRows(AVFrame frame, ChromaOverlay chroma, int startChromaX, int startChromaY) {
        BytePointer uPlane = frame.data(1);
        BytePointer vPlane = frame.data(2);
        int uLineSize = frame.linesize(1);
        int vLineSize = frame.linesize(2);

        this.uBlendRow = this.ensureCapacity(this.uBlendRow, chroma.width);
        this.vBlendRow = this.ensureCapacity(this.vBlendRow, chroma.width);

        for (int row = 0; row < chroma.height; row++) {
            int uOffset = (startChromaY + row) * uLineSize + startChromaX;
            int vOffset = (startChromaY + row) * vLineSize + startChromaX;
            uPlane.position(uOffset).get(this.uBlendRow, 0, chroma.width);
            vPlane.position(vOffset).get(this.vBlendRow, 0, chroma.width);

            int overlayIndex = row * chroma.width;
            for (int column = 0; column < chroma.width; column++) {
                int alpha = chroma.a[overlayIndex] & 0xFF;
                // Zero alpha entries, including those never written when a 2x2 group was fully
                // transparent, leave U and V untouched.
                if (alpha != 0) {
                    int srcU = chroma.u[overlayIndex] & 0xFF;
                    int srcV = chroma.v[overlayIndex] & 0xFF;
                    if (alpha == 255) {
                        this.uBlendRow[column] = (byte) srcU;
                        this.vBlendRow[column] = (byte) srcV;
                    } else {
                        this.uBlendRow[column] = (byte) alphaBlend(srcU, this.uBlendRow[column] & 0xFF, alpha);
                        this.vBlendRow[column] = (byte) alphaBlend(srcV, this.vBlendRow[column] & 0xFF, alpha);
                    }
                }
                overlayIndex++;
            }
            uPlane.position(uOffset).put(this.uBlendRow, 0, chroma.width);
            vPlane.position(vOffset).put(this.vBlendRow, 0, chroma.width);
        }
    }

    /**
     * Builds a temporary chroma table covering only the visible part, then reuses blendChromaRows.
     * End bounds round up so a trailing chroma sample that is only half covered is included, e.g.
     * endX 151 gives endChromaX 76.
     */
    private void blendClippedYuv420Chroma(AVFrame frame, YuvOverlay overlay, int x, int y,
                                          int startX, int startY, int endX, int endY) {
        int startChromaX = startX >> 1;
        int startChromaY = startY >> 1;
        int endChromaX = (endX + 1) >> 1;
        int endChromaY = (endY + 1) >> 1;
        int chromaWidth = endChromaX - startChromaX;
        int chromaHeight = endChromaY - startChromaY;

        ChromaOverlay clipped = new ChromaOverlay(chromaWidth, chromaHeight);
        for (int cy = startChromaY; cy < endChromaY; cy++) {
            for (int cx = startChromaX; cx < endChromaX; cx++) {
                int alphaSum = 0;
                int weightedU = 0;
                int weightedV = 0;

                for (int dy = 0; dy < 2; dy++) {
                    int frameY = (cy << 1) + dy;
                    // Skipping pixels outside the clip keeps overlayIndex within the overlay
                    // arrays.
                    if (frameY < startY || frameY >= endY) {
                        continue;
                    }
                    int overlayY = frameY - y;
                    for (int dx = 0; dx < 2; dx++) {
                        int frameX = (cx << 1) + dx;
                        if (frameX < startX || frameX >= endX) {
                            continue;
                        }

                        int overlayIndex = overlayY * overlay.width + (frameX - x);
                        int alpha = overlay.a[overlayIndex] & 0xFF;
                        if (alpha != 0) {
                            alphaSum += alpha;
                            weightedU += (overlay.u[overlayIndex] & 0xFF) * alpha;
                            weightedV += (overlay.v[overlayIndex] & 0xFF) * alpha;
                        }
                    }
                }

                if (alphaSum != 0) {
                    int index = (cy - startChromaY) * chromaWidth + (cx - startChromaX);
                    // Alpha is the mean over all four positions, so missing or transparent pixels
                    // count as 0: two opaque pixels of four give (510 + 2) / 4 = 128. U and V are
                    // alpha-weighted so transparent pixels add no tint, e.g. U 90 at alpha 255 and
                    // U 200 at alpha 85 give 39950 / 340 = 117.
                    clipped.a[index] = (byte) Math.min(255, (alphaSum + 2) / 4);
                    clipped.u[index] = (byte) (weightedU / alphaSum);
                    clipped.v[index] = (byte) (weightedV / alphaSum);
                }
            }
        }

        this.blendChromaRows(frame, clipped, startChromaX, startChromaY);
    }

    private byte[] ensureCapacity(byte[] buffer, int requiredCapacity) {
        // A new buffer loses the old contents, which is harmless because callers fill each row
        // with get before reading it.
        return buffer.length >= requiredCapacity ? buffer : new byte[requiredCapacity];
    }

    /**
     * Rounded integer mix of src over dst. Example: src 200, dst 100, alpha 128 gives (25600 +
     * 12700 + 127) / 255 = 150.
     */
    private int alphaBlend(int src, int dst, int alpha) {
        return (src * alpha + dst * (255 - alpha) + 127) / 255;
    }

    /**
     * DataBufferByte uses the given array directly, so the image and rgbaData share storage. Band
     * offsets 0..3 give R,G,B,A byte order, and the color model has alpha that is not
     * premultiplied.
     */
    BufferedImage toBufferedImageRgba(int width, int height, byte[] rgbaData) {
        DataBuffer dataBuffer = new DataBufferByte(rgbaData, width * height * 4, 0);
        ColorModel colorModel = new ComponentColorModel(
                ColorSpace.getInstance(ColorSpace.CS_sRGB),
                new int[]{8, 8, 8, 8},
                true,
                false,
                ComponentColorModel.TRANSLUCENT,
                DataBuffer.TYPE_BYTE
        );

        WritableRaster raster = Raster.createInterleavedRaster(
                dataBuffer,
                width,
                height,
                width * 4,
                4,
                new int[]{0, 1, 2, 3},
                null
        );

        return new BufferedImage(colorModel, raster, false, null);
    }

    private void updateBufferedImageData(BufferedImage bufferedImage, byte[] rgbaData) {
        DataBuffer dataBuffer = bufferedImage.getRaster().getDataBuffer();
        // Copies only into a byte-backed image; any other buffer type is left unchanged.
        if (dataBuffer instanceof DataBufferByte byteBuffer) {
            System.arraycopy(rgbaData, 0, byteBuffer.getData(), 0, rgbaData.length);
        }
    }

	public void writeTrailer(String streamId) {

	}

	@Override
	public void setVideoStreamInfo(String streamId, StreamParametersInfo videoStreamInfo) {
		// Creates a broadcast named streamId plus the configured suffix, stores it as the sink and
		// starts it before any async frame is forwarded.
		if (this.configuration.isAsyncMode()) {
			this.outputSink = Optional.of(this.app.createCustomBroadcast(streamId + this.configuration.getAsyncSuffix()));
			logger.info("Starting custom broadcast");
			startBroadcast(streamId + this.configuration.getAsyncSuffix(), this.outputSink.get(), true, true, videoStreamInfo);
		}
	}

	@Override
	public void setAudioStreamInfo(String streamId, StreamParametersInfo audioStreamInfo) {

	}

	/**
	 * Video settings copy width, height, codec id and type, format and tag from the incoming
	 * stream, plus its time base. Audio is always described as mono AAC with float planar samples
	 * at 44100 Hz. Both stream infos are set before start.
	 */
	private void startBroadcast(String streamId, IFrameListener broadcast, boolean videoEnabled, boolean audioEnabled, StreamParametersInfo videoStreamInfo) {
		AVCodecParameters videoCodecParameters = new AVCodecParameters();
		videoCodecParameters.width(videoStreamInfo.getCodecParameters().width());
		videoCodecParameters.height(videoStreamInfo.getCodecParameters().height());
		videoCodecParameters.codec_id(videoStreamInfo.getCodecParameters().codec_id());
		videoCodecParameters.codec_type(videoStreamInfo.getCodecParameters().codec_type());
		videoCodecParameters.format(videoStreamInfo.getCodecParameters().format());
		videoCodecParameters.codec_tag(videoStreamInfo.getCodecParameters().codec_tag());

		AVCodecParameters audioCodecParameters = new AVCodecParameters();
		audioCodecParameters.codec_id(avcodec.AV_CODEC_ID_AAC);
		audioCodecParameters.codec_type(avutil.AVMEDIA_TYPE_AUDIO);
		audioCodecParameters.format(avutil.AV_SAMPLE_FMT_FLTP);
		audioCodecParameters.sample_rate(44100);
		AVChannelLayout avChannelLayout = new AVChannelLayout();
		avutil.av_channel_layout_from_mask(avChannelLayout, avutil.AV_CH_LAYOUT_MONO);
		audioCodecParameters.ch_layout(avChannelLayout);
		audioCodecParameters.codec_tag(0);

		StreamParametersInfo videoStreamParametersInfo = new StreamParametersInfo();
		StreamParametersInfo audioStreamParametersInfo = new StreamParametersInfo();

		videoStreamParametersInfo.setCodecParameters(videoCodecParameters);
		videoStreamParametersInfo.setEnabled(videoEnabled);

		audioStreamParametersInfo.setCodecParameters(audioCodecParameters);
		audioStreamParametersInfo.setEnabled(audioEnabled);

		if (videoEnabled) {
			videoStreamParametersInfo.setTimeBase(videoStreamInfo.getTimeBase());
			// Video info is passed on only when enabled, while audio info is always sent with its
			// enabled flag.
			broadcast.setVideoStreamInfo(streamId, videoStreamParametersInfo);
		}
		broadcast.setAudioStreamInfo(streamId, audioStreamParametersInfo);
		broadcast.start();
	}

	@Override
	public void start() {

	}

	/**
	 * Full-resolution Y, U, V and alpha arrays stored row-major as width*height bytes, plus four
	 * half-resolution chroma tables indexed by (yParity << 1) | xParity.
	 */
	static class YuvOverlay {
		private final int width;
		private final int height;
		private final byte[] y;
		private final byte[] u;
		private final byte[] v;
		private final byte[] a;
		private final ChromaOverlay[] chroma = new ChromaOverlay[4];

		private YuvOverlay(int width, int height) {
			this.width = width;
			this.height = height;
			int size = width * height;
			this.y = new byte[size];
			this.u = new byte[size];
			this.v = new byte[size];
			this.a = new byte[size];
		}

		/**
		 * The whole image is converted once per cache miss; byte-backed rasters with four elements
		 * per pixel are read directly and all others go through getRGB.
		 */
		static YuvOverlay from(BufferedImage image) {
			YuvOverlay overlay = new YuvOverlay(image.getWidth(), image.getHeight());
			if (image.getRaster().getDataBuffer() instanceof DataBufferByte
					&& image.getRaster().getSampleModel() instanceof ComponentSampleModel
					&& image.getRaster().getNumDataElements() == 4) {
				copyFromByteBackedImage(image, overlay);
			} else {
				copyFromGenericImage(image, overlay);
			}
			for (int yParity = 0; yParity < 2; yParity++) {
				for (int xParity = 0; xParity < 2; xParity++) {
					overlay.chroma[(yParity << 1) | xParity] = ChromaOverlay.from(overlay, xParity, yParity);
				}
			}
			return overlay;
		}

		/**
		 * Bands are read through bandOffsets so any byte order works; the fourth band is taken as
		 * alpha.
		 */
		private static void copyFromByteBackedImage(BufferedImage image, YuvOverlay overlay) {
			Raster raster = image.getRaster();
			DataBufferByte dataBuffer = (DataBufferByte) raster.getDataBuffer();
			byte[] data = dataBuffer.getData();
			int bufferOffset = dataBuffer.getOffset();
			ComponentSampleModel sampleModel = (ComponentSampleModel) raster.getSampleModel();
			int[] bandOffsets = sampleModel.getBandOffsets();
			int type = image.getType();
			int width = overlay.width;
			int height = overlay.height;
			int scanlineStride = sampleModel.getScanlineStride();
			int pixelStride = sampleModel.getPixelStride();

			for (int py = 0; py < height; py++) {
				for (int px = 0; px < width; px++) {
					int dataOffset = bufferOffset + py * scanlineStride + px * pixelStride;
					int r = data[dataOffset + bandOffsets[0]] & 0xFF;
					int g = data[dataOffset + bandOffsets[1]] & 0xFF;
					int b = data[dataOffset + bandOffsets[2]] & 0xFF;
					int alpha = data[dataOffset + bandOffsets[3]] & 0xFF;
					// Only premultiplied ABGR images are unpremultiplied; alpha 0 is skipped to
					// avoid dividing by zero and 255 would change nothing.
					if (type == BufferedImage.TYPE_4BYTE_ABGR_PRE && alpha > 0 && alpha < 255) {
						r = unpremultiply(r, alpha);
						g = unpremultiply(g, alpha);
						b = unpremultiply(b, alpha);
					}
					putRgb(overlay, py * width + px, r, g, b, alpha);
				}
			}
		}

		private static void copyFromGenericImage(BufferedImage image, YuvOverlay overlay) {
			int width = overlay.width;
			int height = overlay.height;
			for (int py = 0; py < height; py++) {
				for (int px = 0; px < width; px++) {
					// getRGB returns non-premultiplied ARGB in the default sRGB model whatever the
					// image's storage.
					int argb = image.getRGB(px, py);
					int alpha = (argb >>> 24) & 0xFF;
					int r = (argb >>> 16) & 0xFF;
					int g = (argb >>> 8) & 0xFF;
					int b = argb & 0xFF;
					putRgb(overlay, py * width + px, r, g, b, alpha);
				}
			}
		}

		private static void putRgb(YuvOverlay overlay, int index, int r, int g, int b, int alpha) {
			// Limited-range BT.601 integer coefficients; white 255,255,255 gives Y 235 and U and V
			// 128. Clamping keeps results in byte range. Color is stored even for transparent
			// pixels because later averages weight it by alpha.
			overlay.y[index] = (byte) clamp(((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
			overlay.u[index] = (byte) clamp(((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
			overlay.v[index] = (byte) clamp(((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
			overlay.a[index] = (byte) alpha;
		}

		private static int unpremultiply(int value, int alpha) {
			// Rounded inverse of premultiplication, capped at 255; e.g. value 64 at alpha 128
			// gives (16320 + 64) / 128 = 128.
			return Math.min(255, (value * 255 + alpha / 2) / alpha);
		}

		private static int clamp(int value) {
			return Math.max(0, Math.min(255, value));
		}
	}

	/**
	 * Half-resolution U, V and alpha for 4:2:0 chroma; entries left at zero count as fully
	 * transparent.
	 */
	private static class ChromaOverlay {
		private final int width;
		private final int height;
		private final byte[] u;
		private final byte[] v;
		private final byte[] a;

		private ChromaOverlay(int width, int height) {
			this.width = width;
			this.height = height;
			this.u = new byte[width * height];
			this.v = new byte[width * height];
			this.a = new byte[width * height];
		}

		/**
		 * Parity shifts the overlay one pixel right or down, so chroma sample cx covers overlay
		 * columns 2cx - xParity and the one after. Example: width 5 with xParity 1 gives (1 + 5 +
		 * 1) >> 1 = 3 columns covering overlay columns -1..4, where -1 is skipped.
		 */
		private static ChromaOverlay from(YuvOverlay overlay, int xParity, int yParity) {
			int width = (xParity + overlay.width + 1) >> 1;
			int height = (yParity + overlay.height + 1) >> 1;
			ChromaOverlay chroma = new ChromaOverlay(width, height);
			for (int cy = 0; cy < height; cy++) {
				for (int cx = 0; cx < width; cx++) {
					int alphaSum = 0;
					int weightedU = 0;
					int weightedV = 0;
					for (int dy = 0; dy < 2; dy++) {
						int overlayY = (cy << 1) + dy - yParity;
						if (overlayY < 0 || overlayY >= overlay.height) {
							continue;
						}
						for (int dx = 0; dx < 2; dx++) {
							int overlayX = (cx << 1) + dx - xParity;
							if (overlayX < 0 || overlayX >= overlay.width) {
								continue;
							}
							int overlayIndex = overlayY * overlay.width + overlayX;
							int alpha = overlay.a[overlayIndex] & 0xFF;
							alphaSum += alpha;
							weightedU += (overlay.u[overlayIndex] & 0xFF) * alpha;
							weightedV += (overlay.v[overlayIndex] & 0xFF) * alpha;
						}
					}
					if (alphaSum != 0) {
						int index = cy * width + cx;
						// Same rounding as the clipped path: the mean alpha over four positions,
						// with colors weighted by alpha.
						chroma.a[index] = (byte) Math.min(255, (alphaSum + 2) / 4);
						chroma.u[index] = (byte) (weightedU / alphaSum);
						chroma.v[index] = (byte) (weightedV / alphaSum);
					}
				}
			}
			return chroma;
		}
	}
}
