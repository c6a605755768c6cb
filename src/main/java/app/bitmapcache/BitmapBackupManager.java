package app.bitmapcache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import valdero.log.ValdeRoLogger;

/**
 * Backs up bitmaps to the cache folder and restores them.
 */
public class BitmapBackupManager {

    /**
     * Single process-wide instance holding the first Context passed to getInstance; later contexts
     * are ignored.
     */
    private static BitmapBackupManager instance;
    /**
     * Bitmaps whose backup is queued or running, keyed by name; guarded by this object's lock.
     */
    private Map<String, Bitmap> pendingBitmaps = new HashMap<>();
    private Handler handler;
    private Context context;

    private BitmapBackupManager(final Context context) {
        this.context = context;
	}

	public synchronized static BitmapBackupManager getInstance(final Context context) {
		if (instance == null) {
			synchronized(BitmapBackupManager.class) {
				if (instance == null)
					instance = new BitmapBackupManager(context);
			}
		}
		return instance;
	}

	/**
	 * The worker thread is started lazily and quit again once no backups are pending, so an idle
	 * manager holds no thread.
	 */
	private void initHandler() {
        if (handler == null) {
            ValdeRoLogger.logInfo("BitmapBackupManager",
					"initHandler: creating thread handler");
            // create thread
            final HandlerThread handlerThread = new HandlerThread("BitmapBackupManager thread");
            handlerThread.start();

			final Looper looper = handlerThread.getLooper();
            handler = new Handler(looper);
        }
    }

    private void quitHandler() {
		ValdeRoLogger.logInfo("BitmapBackupManager", "recycleHandler: no tasks to do");
        if (handler != null) {
            handler.getLooper().quit();
            handler = null;
        }
    }

	/**
	 * Requests to backup a bitmap
	 */
	public synchronized void backup(final String name, final Bitmap bmp) {
		ValdeRoLogger.logInfo("BitmapBackupManager", "backup: name=%s, bmp=%s", name, bmp);

		// A second backup under a pending name is dropped, so the first bitmap is the one written
		// and recycled.
		if (pendingBitmaps.containsKey(name)) {
			// don't process the same bitmap again
			ValdeRoLogger.logInfo("BitmapBackupManager",
					"backup: bitmap with this name is already being processed");
			return;
		}

		pendingBitmaps.put(name, bmp);
		initHandler();
		// File writing runs on the worker thread; the caller only records the bitmap and returns.
		handler.post(() -> performBackup(name, bmp));
	}

	/**
	 * Called from a background thread
	 */
	private void performBackup(String name, Bitmap bitmap) {
		try {
			writeBackupFile(name, bitmap);
		} catch (IOException e) {
			ValdeRoLogger.logInfo("BitmapBackupManager", "backup: error occured " + e);
			e.printStackTrace();
		} finally {
			// Cleanup holds the same lock as backup and restore so the pending map and handler
			// state change together.
			synchronized (this) {
				// If restore already took the bitmap it is no longer the pending entry here and is
				// not recycled, because the caller now owns it.
				if (pendingBitmaps.get(name) == bitmap) {
					pendingBitmaps.remove(name);
					ValdeRoLogger.logInfo("BitmapBackupManager", "backup: recycling %s %s ", name, bitmap);
					bitmap.recycle();
				}
				if (pendingBitmaps.isEmpty()) {
					quitHandler();
				}
			}
		}
	}

	/**
	 * Called from a background thread
	 * @throws IOException
	 */
	private void writeBackupFile(String name, Bitmap bitmap) throws IOException {
		ValdeRoLogger.logInfo("BitmapBackupManager", "onBackup: name=%s, bmp=%s", name, bitmap);

		// prepare cache file
		final File cacheDir = new File(context.getCacheDir(), "photo_backup");
		if (!cacheDir.exists() && !cacheDir.mkdirs()) {
			ValdeRoLogger.logInfo("BitmapBackupManager", "onBackup: can't create backup dir");
			return;
		}

		final File cfile = new File(cacheDir, name + ".bak");
		if (cfile.exists() && !cfile.delete()) {
			ValdeRoLogger.logInfo("BitmapBackupManager", "onBackup: can't remove previous file");
			return;
		}

		ValdeRoLogger.logInfo("BitmapBackupManager", "onBackup: compressing ...");

		// Restore may have handed the bitmap out, so compressing is skipped unless it is still
		// pending; the lock keeps it from being handed out while compressing.
		synchronized (this) {
			if (pendingBitmaps.get(name) != bitmap || bitmap.isRecycled()) {
				ValdeRoLogger.logInfo("BitmapBackupManager", "onBackup: bitmap has been recycled!!! Skipping backup");
				return;
			}

			// save bitmap
			try (final FileOutputStream fos = new FileOutputStream(cfile.getAbsolutePath())) {
				ValdeRoLogger.logInfo("BitmapBackupManager", "onBackup: compressed=%b",
						bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos));
			}
		}
	}

	/**
	 * Restores the backup bitmap by its name.
	 * Removes the backup file after restoring.
	 */
	public synchronized Bitmap restore(String name) {
		ValdeRoLogger.logInfo("BitmapBackupManager", "restore: name=%s", name);

		// A still-pending bitmap is returned from memory and removed, so the background task will
		// not recycle it.
		Bitmap bitmap = pendingBitmaps.get(name);
		if (bitmap != null) {
			ValdeRoLogger.logInfo("BitmapBackupManager", "restore: cache hit", name);
			pendingBitmaps.remove(name);
			new File(new File(context.getCacheDir(), "photo_backup"), name + ".bak").delete();
			return bitmap;
		}

		bitmap = readBackupFile(name);
		ValdeRoLogger.logInfo("BitmapBackupManager", "restore: finished ok=%b", bitmap != null);
		return bitmap;
	}

	/**
	 * The backup file is deleted once decoding is attempted, whether or not it succeeds, so each
	 * backup restores at most once.
	 */
	private Bitmap readBackupFile(String name) {
		ValdeRoLogger.logInfo("BitmapBackupManager", "onRestore: name=%s", name);

		final File cacheDir = new File(context.getCacheDir(), "photo_backup");
		if (!cacheDir.exists()) {
			ValdeRoLogger.logInfo("BitmapBackupManager", "onRestore: backup dir does NOT exist");
			return null;
		}

		// get cache file
		final File cacheFile = new File(cacheDir, name + ".bak");
		if (!cacheFile.exists()) {
			ValdeRoLogger.logInfo("BitmapBackupManager", "onRestore: backup file does NOT exist!");
			return null;
		}

		ValdeRoLogger.logInfo("BitmapBackupManager", "onRestore: decoding ...");

		// restore bitmap
		try {
			return BitmapFactory.decodeFile(cacheFile.getAbsolutePath());
		} finally {
			ValdeRoLogger.logInfo("BitmapBackupManager", "onRestore: removing backup file");
			cacheFile.delete();
		}
	}
}
