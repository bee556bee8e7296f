package net.dravavan.android.imsmediaplayer.common.model;

import android.os.AsyncTask;

import java.io.File;

import net.dravavan.android.imsmediaplayer.common.model.tidal.TidalSessionResult;
import net.dravavan.android.imsmediaplayer.common.utils.FileUtils;
import net.dravavan.android.imsmediaplayer.common.utils.L;
import net.dravavan.android.imsmediaplayer.common.utils.ReadFileAsyn;
import net.dravavan.android.imsmediaplayer.common.utils.WriteFileAsyn;

/**
 * Process-wide cache of the last TIDAL login (TidalSessionResult), backed by a file in the
 * internal media directory.
 * Same caching and backup pattern as LocationServiceHoursBackFile.
 */
public class TidalSessionBackFile implements ReadFileAsyn.OnReadFileAsynListner {

	private final static String FILE_NAME = "tidal_session_backup.ser";

	private TidalSessionResult tidalSession;

	private final Object lockObject = new Object();

	private static TidalSessionBackFile sInstance;

	private void writeTidalSession() {
		synchronized (lockObject) {
			try {
				new WriteFileAsyn(FILE_NAME, tidalSession).execute();
			} catch (Exception e) {
				L.e("Tidal session write Error: " + e.getMessage());
			}
		}
	}

	private TidalSessionResult readTidalSession() {
		synchronized (lockObject) {
			try {
				// get() blocks the calling thread until the background read finishes.
				tidalSession = (TidalSessionResult) new ReadFileAsyn(FILE_NAME).execute().get();
				if (tidalSession == null) {
					L.e("Tidal session read Error");
				}
			} catch (Exception e) {
				L.e("Tidal session read Error: " + e.getMessage());
			}
			return tidalSession;
		}
	}

	public TidalSessionResult getTidalSession() {
		if (tidalSession == null) {
			File tidalSessionFile = new File(FileUtils.getMediaInternalDirectory(), FILE_NAME);
			if (!tidalSessionFile.exists()) {
				return null;
			}
			return readTidalSession();
		}
		return tidalSession;
	}

	/**
	 * Null clears the cache and writes a null backup, which reads back as null.
	 */
	public void setTidalSession(TidalSessionResult tidalSession) {
		this.tidalSession = tidalSession;
		writeTidalSession();
	}

	/**
	 * The first call starts a read on the thread pool and returns before it finishes. readObject
	 * fills the cache when that read completes, unless a value was set or read meanwhile.
	 */
	public static synchronized TidalSessionBackFile getInstance() {
		if (sInstance == null) {
			sInstance = new TidalSessionBackFile();
			readLocalObject();
		}
		return sInstance;
	}

	private static void readLocalObject() {
		ReadFileAsyn readLocalFileTask = new ReadFileAsyn(FILE_NAME);
		readLocalFileTask.setOnReadFileAsynListner(sInstance);
		readLocalFileTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public void readObject(Object object) {
		if (tidalSession == null) {
			tidalSession = (TidalSessionResult) object;
		}
	}
}
