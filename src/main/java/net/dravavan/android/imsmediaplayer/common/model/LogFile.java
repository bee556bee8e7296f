/*
 * Appends each string passed to setLog to logfile.txt in the media storage directory. It writes
 * synchronously, under a lock, so concurrent calls on the instance do not interleave. Each call
 * writes one object of the form {"log":"\n<text>"} in append mode, so the file becomes a run of
 * such objects rather than a single JSON document.
 */
package net.dravavan.android.imsmediaplayer.common.model;

import android.util.JsonWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

import net.dravavan.android.imsmediaplayer.common.utils.FileUtils;
import net.dravavan.android.imsmediaplayer.common.utils.L;

public class LogFile {
	
	private String log;

	private final Object lockObject = new Object();
	
	private static LogFile sInstance;
	
	private void writelog() {
		synchronized (lockObject) {
			try {
				File statusFile = new File(
						FileUtils.getMediaStorageDirectory(), "logfile.txt");

				FileOutputStream fOut;
				fOut = new FileOutputStream(statusFile, true);
				try {
					JsonWriter jsonWriter = new JsonWriter(new OutputStreamWriter(
							fOut, "UTF-8"));
					jsonWriter.beginObject();
					jsonWriter.name("log").value("\n"+log);
					jsonWriter.endObject();
					jsonWriter.close();
				} finally {
					fOut.close();
				}
			} catch (Exception e) {
				L.e("PlayStatusInfo write Error: " + e.getMessage());
			}
		}
	}
	
	public void setLog(String log) {
		this.log = log;
		writelog();
	}
	
	public static synchronized LogFile getInstance(){
		if(sInstance == null){
			sInstance = new LogFile();
		}
		return sInstance;
	}

}
