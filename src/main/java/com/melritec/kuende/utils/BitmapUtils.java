/*
 * Loads image and video files as bitmaps through Glide, sized to caller limits or to a 1080-pixel
 * short side. Synchronous methods block on Glide's future and return the bitmap or null.
 * Asynchronous ones return a status string at once and hand the result to native callbacks later.
 * getImageOptions reads only the image bounds, which the full-HD helpers and getBitmapWithDimens
 * use to pick target sizes before decoding. Video thumbnails are decoded on the main looper,
 * written as JPEG and reported through success or failure callbacks.
 */
package com.melritec.kuende.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melritec.kuende.KuendeApplication;
import com.bumptech.glide.BitmapRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

public class BitmapUtils {

	public static final String TAG = "BitmapUtils";

	/**
	 * Implemented in native code; receives each asynchronous decode result, or null when Glide
	 * reports a load failure.
	 */
	public static native void gotBitmap(Bitmap bitmap);

	@NonNull
	public static String getBitmapFromFileAsync(final int maxWidth, final int maxHeight, final String filePath) {
		File file = new File(filePath);
		if (!file.exists() || maxWidth <= 0 || maxHeight <= 0) {
			return "File not found!";
		} else {
			try {
				// atMost with dontTransform downsamples the image to fit inside maxWidth by
				// maxHeight without cropping, so the aspect ratio is kept.
				Glide.with(KuendeApplication.getInstance())
						.load(filePath)
						.asBitmap()
						.format(DecodeFormat.PREFER_ARGB_8888)
						.atMost()
						.override(maxWidth, maxHeight)
						.dontTransform()
						.into(new SimpleTarget<Bitmap>(maxWidth, maxHeight) {
							@Override
							public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> anim) {
								gotBitmap(bitmap);
							}

							@Override
							public void onLoadFailed(Exception e, Drawable errorDrawable) {
								gotBitmap(null);
							}
						});
				return "Fetching Bitmap";
			} catch (Exception e) {
				e.printStackTrace();
				return "Fetching exception occurred";
			}
		}
	}

	/**
	 * @param maxWidth desired max width for the new bitmap
	 * @param maxHeight desired max height for the new bitmap
	 * @param keepOriginalRatio center-crops the result to exactly the requested dimensions instead of scaling it to fit within them
	 * @param filePath path of the original bitmap
	 * @return resulting bitmap or null if the file is missing, the dimensions are not positive or loading failed
	 */
	@Nullable
	public static Bitmap getBitmapFromFileSync(final int maxWidth, final int maxHeight, final boolean keepOriginalRatio, final String filePath) {
		File file = new File(filePath);
		if (!file.exists() || maxWidth <= 0 || maxHeight <= 0) {
			return null;
		} else {
			try {
				// Each branch ends in get, which blocks the calling thread until Glide finishes
				// decoding, so call this off the main thread. Exceptions other than the three
				// caught here propagate to the caller.
				BitmapRequestBuilder<File, Bitmap> builder = Glide.with(KuendeApplication.getInstance())
						.load(file)
						.asBitmap()
						.format(DecodeFormat.PREFER_ARGB_8888);

				// Center crop fills exactly maxWidth by maxHeight and cuts off the overflow; the
				// other branch keeps the whole image inside the box.
				if (keepOriginalRatio) {
					return builder
							.centerCrop()
							.override(maxWidth, maxHeight)
							.into(maxWidth, maxHeight)
							.get();
				} else {
					return builder
							.atMost()
							.override(maxWidth, maxHeight)
							.dontTransform()
							.into(maxWidth, maxHeight)
							.get();
				}
			} catch (InterruptedException | ExecutionException | CancellationException e) {
				e.printStackTrace();
				return null;
			}
		}
	}

	@Nullable
	public static Bitmap getFullHDBitmapAtMostSync(@Nullable String filePath) {
		if (!new File(filePath).exists()) {
			return null;
		}

		// Passes the file's own bounds on, so only images whose shorter side exceeds 1080 are
		// shrunk.
		BitmapFactory.Options options = getImageOptions(filePath);

		return getFullHdBitmapAtMaxSync(options.outWidth, options.outHeight, false, filePath);
	}

	@Nullable
	public static Bitmap getFullHdBitmapAtMaxSync(int width, int height, boolean keepOriginalRatio, String filePath) {
		// Scales both sides by the same factor so the shorter one becomes 1080. For 4000x3000 the
		// ratio is 0.36 and the request is 1440x1080; smaller images keep their size.
		int minimum = Math.min(width, height);

		if (minimum > 1080) {
			float ratio = 1080.0F / minimum;
			return getBitmapFromFileSync((int) (width * ratio), (int) (height * ratio), keepOriginalRatio, filePath);
		} else {
			return getBitmapFromFileSync(width, height, keepOriginalRatio, filePath);
		}
	}

	@NonNull
	public static String getFullHdBitmapAtMaxAsync(String filePath, int width, int height) {
		// Applies the same 1080 short-side scaling as the synchronous variant, then returns the
		// status string from getBitmapFromFileAsync.
		int minimum = Math.min(width, height);

		if (minimum > 1080) {
			float ratio = 1080.0F / minimum;
			return getBitmapFromFileAsync((int) (width * ratio), (int) (height * ratio), filePath);
		} else {
			return getBitmapFromFileAsync(width, height, filePath);
		}
	}

	@NonNull
	public static String getFullHDBitmapAtMostAsync(String filePath) {
		File file = new File(filePath);
		if (!file.exists()) {
			return "File not found!";
		} else {
			try {
				// Unlike getBitmapFromFileAsync, the limit here is a fixed 1920x1080 box and the
				// target has no explicit size; results still arrive through gotBitmap.
				Glide.with(KuendeApplication.getInstance())
						.load(filePath)
						.asBitmap()
						.format(DecodeFormat.PREFER_ARGB_8888)
						.atMost()
						.override(1920, 1080)
						.dontTransform()
						.into(new SimpleTarget<Bitmap>() {
							@Override
							public void onResourceReady(Bitmap bitmap, GlideAnimation glideAnimation) {
								gotBitmap(bitmap);
							}

							@Override
							public void onLoadFailed(Exception e, Drawable errorDrawable) {
								gotBitmap(null);
							}
						});
				return "Fetching Bitmap";
			} catch (Exception e) {
				e.printStackTrace();
				return "Fetching exception occurred";
			}
		}
	}

	@NonNull
	public static Bitmap getBitmapWithDimens(int width, int height, String filePath) {
		final File file = new File(filePath);
		Bitmap result;

		// A missing file or no usable dimension falls back to a full-HD decode. For a missing file
		// that decode returns null, which is turned into an exception so the placeholder is
		// returned instead.
		if (!file.exists() || (width <= 0 && height <= 0)) {
			try {
				BitmapFactory.Options options = getImageOptions(filePath);
				result = getFullHdBitmapAtMaxSync(options.outWidth, options.outHeight, false, filePath);
				if (result == null) {
					throw new IOException("Could not load " + filePath);
				}
			} catch (Exception e) {
				e.printStackTrace();
				// A 1x1 single-pixel placeholder, so the method never returns null.
				result = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
				result.setPixel(0, 0, 0xffffff00);
			}
			return result;
		}

		try {
			// When one side is zero, it is derived from the image's aspect ratio: for a 4000x3000
			// original and width 800, height becomes 3000 * 0.2 = 600.
			if (width == 0 || height == 0) {
				BitmapFactory.Options options = getImageOptions(filePath);

				int originalWidth = options.outWidth;
				int originalHeight = options.outHeight;

				if (width != 0) {
					height = (int) (originalHeight * ((float) width / originalWidth));
				} else {
					width = (int) (originalWidth * ((float) height / originalHeight));
				}
			}

			result = Glide.with(KuendeApplication.getInstance())
					.load(file)
					.asBitmap()
					.format(DecodeFormat.PREFER_ARGB_8888)
					.centerCrop()
					.override(width, height)
					.into(width, height)
					.get();
		} catch (Exception e) {
			e.printStackTrace();
			result = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
			result.setPixel(0, 0, 0xffffff00);
		}
		return result;
	}

	@NonNull
	public static BitmapFactory.Options getImageOptions(@NonNull String filePath) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Decodes only the header, which fills outWidth and outHeight without allocating pixel
		// memory.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, options);
		return options;
	}

	/**
	 * Native callbacks for thumbnail requests; both carry the video path so the receiver can match
	 * a result to its request.
	 */
	public static native void videoThumbnailSuccess(String videoPath, String thumbnailPath);

	public static native void videoThumbnailFail(String videoPath, String error);

	@NonNull
	public static void getThumbnailForVideoAsync(final String videoPath, final String thumbnailPath) {
		final File videoFile = new File(videoPath);
		// A missing video reports failure synchronously, before this method returns.
		if (!videoFile.exists()) {
			//File does not exist
			videoThumbnailFail(videoPath, "Video file does not exist.");
		} else {
			try {
				// The request is posted to the main looper, where Glide starts target-based loads.
				// This try covers only the posting, so failures inside run reach the callbacks
				// below instead.
				Handler handler = new Handler(KuendeApplication.getInstance().getMainLooper());
				handler.post(new Runnable() {
					@Override
					public void run() {
						Glide.with(KuendeApplication.getInstance())
								.load(videoFile)
								.asBitmap()
								.format(DecodeFormat.PREFER_ARGB_8888)
								.atMost()
								.dontTransform()
								.into(new SimpleTarget<Bitmap>() {
									@Override
									public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
										FileOutputStream out = null;
										try {
											out = new FileOutputStream(thumbnailPath);
											// Quality 100 is the maximum JPEG quality. The success
											// callback fires only after compress returns true.
											if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
												throw new IOException("JPEG compression failed");
											}
											videoThumbnailSuccess(videoPath, thumbnailPath);
										} catch (Exception e) {
											e.printStackTrace();
											videoThumbnailFail(videoPath, "Failed to write thumbnail to path.");
										} finally {
											// A close failure also reports videoThumbnailFail, so
											// the receiver may get it after videoThumbnailSuccess
											// for the same video.
											try {
												if (out != null) {
													out.close();
												}
											} catch (IOException e) {
												e.printStackTrace();
												videoThumbnailFail(videoPath, "Failed to close the thumbnail file stream.");
											}
										}
									}

									@Override
									public void onLoadFailed(Exception e, Drawable errorDrawable) {
										videoThumbnailFail(videoPath, "Failed to load the video.");
									}
								});
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
				videoThumbnailFail(videoPath, "Fetching exception occured.");
			}
		}
	}
}
