/*
 * Keeps the list of MediaFileStatus records in memory and mirrors it in
 * media_played_status_backup.ser in the media internal directory. The first getInstance call
 * starts a background read, and readObject takes its result only if no list has been set or read
 * yet. setMediaPlayedStatusList replaces the list reference and starts a write.
 * getMediaPlayedStatusList returns the cached list, or, when none is cached and the file exists,
 * waits for a fresh read. The list is held by reference, so any caller's changes to it are seen by
 * every later caller of the getter.
 */
package net.dravavan.android.imsmediaplayer.common.model;

import android.os.AsyncTask;

import java.io.File;
import java.util.List;

import net.dravavan.android.imsmediaplayer.common.model.network.dravavan.MediaFileStatus;
import net.dravavan.android.imsmediaplayer.common.utils.FileUtils;
import net.dravavan.android.imsmediaplayer.common.utils.L;
import net.dravavan.android.imsmediaplayer.common.utils.ReadFileAsyn;
import net.dravavan.android.imsmediaplayer.common.utils.WriteFileAsyn;

public class MediaPlayedStatusBackFile implements ReadFileAsyn.OnReadFileAsynListner {

	private final static String FILE_NAME = "media_played_status_backup.ser";

	private List<MediaFileStatus> mediaFileStatuses;

	private final Object lockObject = new Object();

	private static MediaPlayedStatusBackFile sInstance;

	private void writeMediaPlayedStatusList() {
		synchronized (lockObject) {
			try {
				new WriteFileAsyn(FILE_NAME, mediaFileStatuses)
						.execute();
			} catch (Exception e) {
				L.e("Media played status write Error: " + e.getMessage());
			}
		}
	}

	@SuppressWarnings("unchecked")
	private List<MediaFileStatus> readMediaPlayedStatusList() {
		synchronized (lockObject) {
			try {
				// The cast checks only that the object is a List, and a non-List ends in the
				// logged exception. Element types are not checked here.
				mediaFileStatuses = (List<MediaFileStatus>) new ReadFileAsyn(
						FILE_NAME).execute().get();
				if (mediaFileStatuses == null) {
					L.e("Media played status read Error");
				}
			} catch (Exception e) {

				L.e("Media played status read Error: " + e.getMessage());
			}
			return mediaFileStatuses;
		}
	}

	public List<MediaFileStatus> getMediaPlayedStatusList() {

		if (mediaFileStatuses == null) {
			File mediaPlayedStausListFile = new File(
					FileUtils.getMediaInternalDirectory(), FILE_NAME);
			if (!mediaPlayedStausListFile.exists()) {
				return null;
			}
			return readMediaPlayedStatusList();
		}
		return mediaFileStatuses;
	}

	public void setMediaPlayedStatusList(List<MediaFileStatus> mediaFileStatuses) {
		this.mediaFileStatuses = mediaFileStatuses;
		writeMediaPlayedStatusList();
	}
	
	/**
	 * The first call starts a read on the thread pool and returns before it finishes. readObject
	 * sets the list when that read completes, unless a list was set or read meanwhile.
	 */
	public static synchronized MediaPlayedStatusBackFile getInstance(){
		if(sInstance == null){
			sInstance = new MediaPlayedStatusBackFile();
			readLocalObject();
		}
		return sInstance;
	}
	
	private static void readLocalObject(){
		ReadFileAsyn readLocalFileTask = new ReadFileAsyn(FILE_NAME);
		readLocalFileTask.setOnReadFileAsynListner(sInstance);
		readLocalFileTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void readObject(Object objects) {
		if (mediaFileStatuses == null) {
			mediaFileStatuses = (List<MediaFileStatus>) objects;
		}
	}
}
