/*
 * Keeps three values of player state in one process-wide instance and copies them to a JSON file.
 * Each setter stores its value and then rewrites the file from scratch with all three current
 * values, so the file always holds the latest of each, as in
 * {"processId":1,"lastPlayedIndex":4,"lastPlayedProgressTime":9000}. Writes take lockObject one at
 * a time, and a failed write is only logged.
 */
package net.dravavan.android.imsmediaplayer.common.model;

import android.util.JsonWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

import net.dravavan.android.imsmediaplayer.common.utils.FileUtils;
import net.dravavan.android.imsmediaplayer.common.utils.L;

/**
 * The player's play status, rewritten whole to statusplay.txt in the media storage directory on
 * every change, as one JSON object, for a watchdog to read.
 */
public class PlayStatusInfo {

	private int processId;
	private int lastPlayedIndex;
	private long lastPlayedProgressTime;

	private final Object lockObject = new Object();

	private static PlayStatusInfo sInstance;

	private void writeStatus() {
		synchronized (lockObject) {
			try {
				File statusFile = new File(FileUtils.getMediaStorageDirectory(), "statusplay.txt");
				JsonWriter jsonWriter = new JsonWriter(new OutputStreamWriter(
						new FileOutputStream(statusFile, false), "UTF-8"));
				jsonWriter.beginObject();
				jsonWriter.name("processId").value(processId);
				jsonWriter.name("lastPlayedIndex").value(lastPlayedIndex);
				jsonWriter.name("lastPlayedProgressTime").value(lastPlayedProgressTime);
				jsonWriter.endObject();
				jsonWriter.close();
			} catch (Exception e) {
				L.e("PlayStatusInfo write Error: " + e.getMessage());
			}
		}
	}

	public void setProcessId(int processId) {
		this.processId = processId;
		writeStatus();
	}

	public void setLastPlayedIndex(int lastPlayedIndex) {
		this.lastPlayedIndex = lastPlayedIndex;
		writeStatus();
	}

	public void setLastPlayedProgressTime(long lastPlayedProgressTime) {
		this.lastPlayedProgressTime = lastPlayedProgressTime;
		writeStatus();
	}

	/**
	 * Creates the single instance the first time it is asked for; synchronized, so two threads
	 * cannot each create one.
	 */
	public static synchronized PlayStatusInfo getInstance() {
		if (sInstance == null) {
			sInstance = new PlayStatusInfo();
		}
		return sInstance;
	}
}
