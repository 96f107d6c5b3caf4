package com.taltaren;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.media.ImageReader;
import android.media.MediaDataSource;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.taltaren.ui.ScanQrActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The phone's own parts that Robolectric leaves out, for Host: the gallery (MediaStore's images,
 * files under Pictures), the system's document picker and its storage, the cameras, the
 * microphone (recorded and as a call's AudioRecord hears it) and the speaker, and the surfaces a
 * shown SurfaceView gets (what is posted on them can be read). The shadows are named
 * in robolectric.properties.
 */
public final class Devices {

	public static final String DOCUMENTS = "com.android.externalstorage.documents";

	private static Uri sPick;
	private static Bitmap sScene;
	private static final Map<SurfaceHolder, Set<SurfaceHolder.Callback>> sSurfaces = new HashMap<>();

	private Devices() {
	}

	/** A fresh phone for a test: an empty gallery and document storage, a back and a front camera. */
	static void install(Application app) {
		sPick = null;
		sScene = null;
		sSurfaces.clear();
		Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
		Robolectric.setupContentProvider(Documents.class, DOCUMENTS);
		for (int facing = 0; facing < 2; facing++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = facing;
			info.orientation = 90;
			ShadowCamera.addCameraInfo(facing, info);
		}
		// the features a phone with a back and a front camera declares
		for (String feature : new String[]{PackageManager.FEATURE_CAMERA_ANY, PackageManager.FEATURE_CAMERA, PackageManager.FEATURE_CAMERA_FRONT}) {
			Shadows.shadowOf(app.getPackageManager()).setSystemFeature(feature, true);
		}
		ShadowAudioRecord.setSource(new Tone());
	}

	/** A plain picture of one colour. */
	public static Bitmap plain(int width, int height, int color) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		return bitmap;
	}

	/** A small JPEG of one colour. */
	public static byte[] jpeg(int color) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		plain(320, 240, color).compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	/** The camera of the scanner on top sees a QR code: the scanner view hands its text over. */
	public static void scan(Host host, String text) {
		((ScanQrActivity) host.top()).handleResult(new Result(text, null, null, BarcodeFormat.QR_CODE));
		host.settle();
	}

	/** What the cameras see from now on. */
	public static void scene(Bitmap scene) {
		sScene = scene;
	}

	/** A picture in the gallery, as the phone's camera app leaves it; returns its MediaStore URI. */
	public static Uri picture(Bitmap bitmap) throws IOException {
		return picture(bitmap, ExifInterface.ORIENTATION_NORMAL);
	}

	/**
	 * A picture in the gallery as the phone's camera app leaves it, its EXIF orientation tag
	 * saying how to turn it; returns its MediaStore URI.
	 */
	public static Uri picture(Bitmap bitmap, int exifOrientation) throws IOException {
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, "IMG_" + System.nanoTime() + ".jpg");
		Uri uri = RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		File file = Gallery.file(uri);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		ExifInterface exif = new ExifInterface(file.getAbsolutePath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(exifOrientation));
		exif.saveAttributes();
		return uri;
	}

	/** The gallery's pictures, newest first: each row's DISPLAY_NAME and _data. */
	public static Cursor gallery() {
		return Gallery.sRows.query("images", null, null, null, null, null, "date_modified DESC, _id DESC");
	}

	/** A document in the phone's storage, as the picker lists it. */
	public static Uri document(String name, String mime, byte[] data) throws IOException {
		Files.write(Documents.file(name).toPath(), data);
		Documents.sMimes.put(name, mime);
		return Documents.uri(name);
	}

	/** The content of a document in the phone's storage. */
	public static byte[] document(String name) throws IOException {
		return Files.readAllBytes(Documents.file(name).toPath());
	}

	/** The user will pick this document in the next open-document picker. */
	public static void pick(Uri document) {
		sPick = document;
	}

	/**
	 * The system picker's answer to a request: the document the user picks to open, or a new
	 * document under the offered name to create; null when the user backs out.
	 */
	static Intent answer(Intent request) {
		if (Intent.ACTION_OPEN_DOCUMENT.equals(request.getAction()) && sPick != null) {
			Uri picked = sPick;
			sPick = null;
			return new Intent().setData(picked).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}
		if (Intent.ACTION_CREATE_DOCUMENT.equals(request.getAction())) {
			String name = request.getStringExtra(Intent.EXTRA_TITLE);
			try {
				return new Intent().setData(document(name == null ? "document" : name, request.getType(), new byte[0]))
						.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
		return null;
	}

	/** Gives each SurfaceView on the screen its surface, as the window system does once it shows. */
	static boolean createSurfaces(Activity activity) {
		return activity != null && createSurfaces(activity.getWindow().getDecorView());
	}

	private static boolean createSurfaces(View view) {
		boolean created = false;
		if (view instanceof SurfaceView && view.isAttachedToWindow()) {
			Screen.Holder holder = ((Screen) Shadow.extract(view)).mHolder;
			holder.create();
			Set<SurfaceHolder.Callback> done = sSurfaces.computeIfAbsent(holder, h -> new HashSet<>());
			for (SurfaceHolder.Callback callback : new HashSet<>(holder.getCallbacks())) {
				if (done.add(callback)) {
					callback.surfaceCreated(holder);
					created = true;
				}
			}
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				created |= createSurfaces(((ViewGroup) view).getChildAt(i));
			}
		}
		return created;
	}

	/** What the surface of a shown SurfaceView shows: the last picture posted on it, or null. */
	public static Bitmap shown(SurfaceView view) {
		return ((Screen) Shadow.extract(view)).mHolder.shown();
	}

	/**
	 * A SurfaceView's surface as the window system gives it: valid once the view shows, in the
	 * view's size; a picture drawn on it shows once posted.
	 */
	@Implements(SurfaceView.class)
	public static class Screen extends ShadowSurfaceView {
		@RealObject
		private SurfaceView mView;
		final Holder mHolder = new Holder();

		@Implementation
		@Override
		protected SurfaceHolder getHolder() {
			return mHolder;
		}

		@Override
		public FakeSurfaceHolder getFakeSurfaceHolder() {
			return mHolder;
		}

		/**
		 * Under Robolectric only an ImageReader's surface is valid, and a canvas draws nothing
		 * into it: the surface comes from one, and the holder's canvas draws on a picture.
		 */
		final class Holder extends FakeSurfaceHolder {
			private volatile Surface mSurface = new Surface();
			private Bitmap mDrawn, mShown;

			void create() {
				if (!mSurface.isValid()) mSurface = ImageReader.newInstance(1, 1, PixelFormat.RGBA_8888, 1).getSurface();
			}

			synchronized Bitmap shown() {
				return mShown;
			}

			@Override
			public Surface getSurface() {
				return mSurface;
			}

			@Override
			public Rect getSurfaceFrame() {
				return new Rect(0, 0, mView.getWidth(), mView.getHeight());
			}

			@Override
			public Canvas lockCanvas() {
				return lockCanvas(null);
			}

			@Override
			public Canvas lockCanvas(Rect dirty) {
				if (!mSurface.isValid() || mView.getWidth() == 0 || mView.getHeight() == 0) return null;
				if (mDrawn == null || mDrawn.getWidth() != mView.getWidth() || mDrawn.getHeight() != mView.getHeight()) {
					mDrawn = Bitmap.createBitmap(mView.getWidth(), mView.getHeight(), Bitmap.Config.ARGB_8888);
				}
				return new Canvas(mDrawn);
			}

			@Override
			public void unlockCanvasAndPost(Canvas canvas) {
				Bitmap shown = mDrawn.copy(Bitmap.Config.ARGB_8888, false);
				synchronized (this) {
					mShown = shown;
				}
			}
		}
	}

	/** MediaStore's images: rows in memory, files under the phone's Pictures folder. */
	public static final class Gallery extends ContentProvider {
		private static SQLiteDatabase sRows;

		@Override
		public boolean onCreate() {
			if (sRows != null) sRows.close();
			sRows = SQLiteDatabase.create(null);
			sRows.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, title TEXT,"
					+ " description TEXT, mime_type TEXT DEFAULT 'image/jpeg', bucket_id INTEGER, bucket_display_name TEXT,"
					+ " date_added INTEGER, date_modified INTEGER, is_pending INTEGER DEFAULT 0)");
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Without the permission an app sees none of the others' pictures.
			if (getContext().checkCallingOrSelfPermission(Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
				return new MatrixCursor(projection);
			}
			String where = "is_pending = 0" + (selection == null ? "" : " AND (" + selection + ")");
			if (uri.getPathSegments().size() > 3) where += " AND _id = " + ContentUris.parseId(uri);
			return sRows.query("images", projection, where, args, null, null, order);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
			pictures.mkdirs();
			long now = System.currentTimeMillis() / 1000;
			ContentValues row = new ContentValues(values);
			row.put("bucket_id", pictures.getAbsolutePath().hashCode());
			row.put("bucket_display_name", pictures.getName());
			if (!row.containsKey("date_modified")) row.put("date_modified", now);
			long id = sRows.insert("images", null, row);
			row.clear();
			row.put("_data", new File(pictures, id + ".jpg").getAbsolutePath());
			sRows.update("images", row, "_id = " + id, null);
			return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return sRows.update("images", values, "_id = " + ContentUris.parseId(uri), null);
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			file(uri).delete();
			return sRows.delete("images", "_id = " + ContentUris.parseId(uri), null);
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
		}

		private static File file(Uri uri) {
			try (Cursor c = sRows.query("images", new String[]{"_data"}, "_id = " + ContentUris.parseId(uri), null, null, null, null)) {
				return new File(c.moveToFirst() ? c.getString(0) : "/nonexistent");
			}
		}
	}

	/** The phone's shared storage as the system's document picker serves it. */
	public static final class Documents extends ContentProvider {
		static final Map<String, String> sMimes = new HashMap<>();

		static Uri uri(String name) {
			return new Uri.Builder().scheme("content").authority(DOCUMENTS).appendPath("document").appendPath(name).build();
		}

		static File file(String name) {
			File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
			dir.mkdirs();
			return new File(dir, name);
		}

		@Override
		public boolean onCreate() {
			sMimes.clear();
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			File file = file(uri.getLastPathSegment());
			MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
			if (file.exists()) cursor.addRow(new Object[]{file.getName(), file.length()});
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return sMimes.get(uri.getLastPathSegment());
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			return ParcelFileDescriptor.open(file(uri.getLastPathSegment()), ParcelFileDescriptor.parseMode(mode));
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return file(uri.getLastPathSegment()).delete() ? 1 : 0;
		}
	}

	/**
	 * A camera of the phone: it opens for an app that holds the camera permission, focuses, takes
	 * the scene as a JPEG of the picture size set, and hands preview frames to a callback with
	 * buffers.
	 */
	@Implements(Camera.class)
	public static class Lens extends ShadowCamera {
		@RealObject
		private Camera mReal;
		private Handler mLooper;
		private volatile Camera.PreviewCallback mCallback;
		private final Queue<byte[]> mBuffers = new ConcurrentLinkedQueue<>();
		private volatile Thread mFrames;

		@Implementation
		protected static Camera open() {
			return open(0);
		}

		@Implementation
		protected static Camera open(int id) {
			if (RuntimeEnvironment.getApplication().checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
				throw new RuntimeException("Fail to connect to camera service");
			}
			Camera camera = ShadowCamera.open(id);
			// its events come on the looper of the thread that opened it, or on the main one
			((Lens) Shadow.extract(camera)).mLooper = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
			Camera.Parameters p = camera.getParameters();
			p.set("picture-size-values", "3840x2160,2592x1944,1920x1080,1280x960");
			p.set("preview-size-values", "1920x1080,1280x720,640x480");
			camera.setParameters(p);
			return camera;
		}

		@Implementation
		@Override
		protected void setPreviewCallbackWithBuffer(Camera.PreviewCallback callback) {
			super.setPreviewCallbackWithBuffer(callback);
			mCallback = callback;
			// null stops the callbacks and clears the buffer queue
			if (callback == null) mBuffers.clear();
		}

		@Implementation
		@Override
		protected void addCallbackBuffer(byte[] buffer) {
			mBuffers.add(buffer);
		}

		/**
		 * While the preview runs, about the frame rate set, a frame of a plain picture (red) in
		 * the preview size and format set goes into the next buffer the app handed over and to
		 * its callback, on the camera's looper; with no buffer left the frame is dropped.
		 */
		@Implementation
		@Override
		protected void startPreview() {
			super.startPreview();
			Thread frames = new Thread(() -> {
				try {
					while (mFrames == Thread.currentThread()) {
						mLooper.post(this::frame);
						Thread.sleep(1000 / mReal.getParameters().getPreviewFrameRate());
					}
				} catch (InterruptedException e) {
					// the preview ends
				}
			}, "camera-frames");
			frames.setDaemon(true);
			mFrames = frames;
			frames.start();
		}

		@Implementation
		@Override
		protected void stopPreview() {
			super.stopPreview();
			mFrames = null;
		}

		@Implementation
		@Override
		protected void release() {
			stopPreview();
			super.release();
		}

		private void frame() {
			Camera.PreviewCallback callback = mCallback;
			byte[] buffer = mFrames != null && callback != null ? mBuffers.poll() : null;
			if (buffer == null) return;
			Camera.Parameters p = mReal.getParameters();
			int luma = p.getPreviewSize().width * p.getPreviewSize().height;
			Arrays.fill(buffer, 0, luma, (byte) 81);
			if (p.getPreviewFormat() == ImageFormat.YV12) {
				Arrays.fill(buffer, luma, luma + luma / 4, (byte) 240);
				Arrays.fill(buffer, luma + luma / 4, luma * 3 / 2, (byte) 90);
			} else {
				for (int i = luma; i < luma * 3 / 2; i += 2) {
					buffer[i] = (byte) 240;
					buffer[i + 1] = (byte) 90;
				}
			}
			callback.onPreviewFrame(buffer, mReal);
		}

		@Implementation
		protected void autoFocus(Camera.AutoFocusCallback callback) {
			super.autoFocus(callback);
			new Handler(Looper.getMainLooper()).post(() -> callback.onAutoFocus(true, mReal));
		}

		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
								   Camera.PictureCallback postview, Camera.PictureCallback jpeg) {
			Camera.Size size = mReal.getParameters().getPictureSize();
			Bitmap frame = sScene != null ? Bitmap.createScaledBitmap(sScene, size.width, size.height, true)
					: Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
			new Handler(Looper.getMainLooper()).post(() -> {
				if (shutter != null) shutter.onShutter();
				if (jpeg != null) jpeg.onPictureTaken(out.toByteArray(), mReal);
			});
		}
	}

	/**
	 * The microphone: it records for an app that holds the permission, and a recorder that stops
	 * leaves its output file holding AMR-NB frames of what it heard (silence).
	 */
	@Implements(MediaRecorder.class)
	public static class Microphone extends ShadowMediaRecorder {
		private long mStart;

		@Implementation
		@Override
		protected void setAudioSource(int source) {
			if (RuntimeEnvironment.getApplication().checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
				throw new RuntimeException("setAudioSource failed.");
			}
			super.setAudioSource(source);
		}

		@Implementation
		@Override
		protected void start() {
			super.start();
			mStart = SystemClock.uptimeMillis();
		}

		@Implementation
		@Override
		protected void stop() {
			super.stop();
			// "#!AMR\n", then a 12.2 kbit/s frame (header and 31 bytes) for every 20 ms
			ByteArrayOutputStream amr = new ByteArrayOutputStream();
			amr.write(new byte[]{'#', '!', 'A', 'M', 'R', '\n'}, 0, 6);
			for (long t = 0; t < SystemClock.uptimeMillis() - mStart; t += 20) {
				amr.write(0x3C);
				amr.write(new byte[31], 0, 31);
			}
			try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
				amr.writeTo(out);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** The microphone as an AudioRecord reads it (48 kHz, 16-bit mono): a 440 Hz tone, 20 ms every 20 ms. */
	static final class Tone implements ShadowAudioRecord.AudioRecordSource {
		private long mSamples;

		@Override
		public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
			try {
				Thread.sleep(size / 48);
			} catch (InterruptedException e) {
				return 0;
			}
			for (int i = 0; i < size; i++, mSamples++) {
				data[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * mSamples / 48000));
			}
			return size;
		}
	}

	/** The speaker's player: it reads an AMR-NB stream to learn how long it plays. */
	@Implements(MediaPlayer.class)
	public static class Speaker extends ShadowMediaPlayer {
		private static final int[] FRAME = {13, 14, 16, 18, 20, 21, 27, 32, 6, 1, 1, 1, 1, 1, 1, 1};

		@Implementation
		@Override
		protected void setDataSource(MediaDataSource source) throws IOException {
			byte[] data = new byte[(int) source.getSize()];
			for (int read = 0, n; read < data.length; read += n) {
				n = source.readAt(read, data, read, data.length - read);
				if (n <= 0) break;
			}
			int ms = 0;
			if (data.length > 6 && new String(data, 0, 6, "ISO-8859-1").equals("#!AMR\n")) {
				for (int at = 6; at < data.length; at += FRAME[(data[at] >> 3) & 15]) ms += 20;
			}
			DataSource key = DataSource.toDataSource(source);
			if (ms > 0) addMediaInfo(key, new MediaInfo(ms, 0));
			else addException(key, new IOException("not an AMR-NB stream"));
			super.setDataSource(source);
		}
	}
}
