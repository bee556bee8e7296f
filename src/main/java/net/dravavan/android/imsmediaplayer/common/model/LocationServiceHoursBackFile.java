/*
 * Keeps one cached LocationServiceHours for the process and mirrors it in a backup file in the
 * media internal directory. getInstance creates the single instance and launches a background
 * read, whose result arrives in readObject. setLocationServiceHours updates the cache and starts a
 * write. getLocationServiceHours returns the cache, or, if the cache is still null and the file
 * exists, reads the file by waiting on a second read task. A value that is set or read before the
 * background read finishes is kept, because readObject only fills an empty cache.
 */
package net.dravavan.android.imsmediaplayer.common.model;

import android.os.AsyncTask;

import java.io.File;

import net.dravavan.android.imsmediaplayer.common.utils.FileUtils;
import net.dravavan.android.imsmediaplayer.common.utils.L;
import net.dravavan.android.imsmediaplayer.common.utils.ReadFileAsyn;
import net.dravavan.android.imsmediaplayer.common.utils.WriteFileAsyn;

public class LocationServiceHoursBackFile implements ReadFileAsyn.OnReadFileAsynListner {

	private final static String FILE_NAME = "location_service_hours_backup.ser";

	private LocationServiceHours locationServiceHours;

	private final Object lockObject = new Object();
	
	private static LocationServiceHoursBackFile sInstance;
	
	private void writeLocationServiceHours() {
		synchronized (lockObject) {
			try {
				// The lock is held only while the write task is created and started. A failure is
				// logged, and the cache keeps the new value.
				new WriteFileAsyn(FILE_NAME, locationServiceHours)
						.execute();
			} catch (Exception e) {
				L.e("Location Service Hours write Error: " + e.getMessage());
			}
		}
	}

	private LocationServiceHours readLocationServiceHours() {
        synchronized (lockObject) {
            try {
                // get() blocks the calling thread until the read finishes. On failure the cache
                // keeps its previous value, and that value is returned.
                locationServiceHours = (LocationServiceHours) new ReadFileAsyn(FILE_NAME).execute().get();
                if(locationServiceHours == null) {
                	L.e("Location Service read Error");
                }
            } catch (Exception e) {

                L.e("Location Service read Error: " + e.getMessage());
            }
            return locationServiceHours;
        }
    }

	public LocationServiceHours getLocationServiceHours() {
		if (locationServiceHours == null) {
			File locationServiceHoursFile = new File(
					FileUtils.getMediaInternalDirectory(), FILE_NAME);
			if (!locationServiceHoursFile.exists()) {
				return null;
			}
			return readLocationServiceHours();
		}
		return locationServiceHours;
	}

	public void setLocationServiceHours(LocationServiceHours locationServiceHours) {
		this.locationServiceHours = locationServiceHours;
		writeLocationServiceHours();
	}
	
	/**
	 * The first call starts a read on the thread pool and returns before it finishes. readObject
	 * fills the cache when that read completes, unless a value was set or read meanwhile.
	 */
	public static synchronized LocationServiceHoursBackFile getInstance(){
		if(sInstance == null){
			sInstance = new LocationServiceHoursBackFile();
			readLocalObject();
		}
		return sInstance;
	}
	
	private static void readLocalObject(){
		ReadFileAsyn readLocalFileTask = new ReadFileAsyn(FILE_NAME);
		readLocalFileTask.setOnReadFileAsynListner(sInstance);
		readLocalFileTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public void readObject(Object object) {
		if (locationServiceHours == null) {
			locationServiceHours = (LocationServiceHours) object;
		}
	}

}
