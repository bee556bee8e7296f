package net.dravavan.android.imsmediaplayer.common.model;

import android.os.AsyncTask;

import java.io.File;

import net.dravavan.android.imsmediaplayer.common.model.network.WeatherData;
import net.dravavan.android.imsmediaplayer.common.utils.FileUtils;
import net.dravavan.android.imsmediaplayer.common.utils.L;
import net.dravavan.android.imsmediaplayer.common.utils.ReadFileAsyn;
import net.dravavan.android.imsmediaplayer.common.utils.WriteFileAsyn;

/**
 * Process-wide cache of the last WeatherData (the weather XML), backed by a file in the internal
 * media directory.
 * Same caching and backup pattern as LocationServiceHoursBackFile.
 */
public class WeatherDataBackFile implements ReadFileAsyn.OnReadFileAsynListner {

	private final static String FILE_NAME = "weather_data_backup.ser";

	private WeatherData weatherData;

	private final Object lockObject = new Object();

	private static WeatherDataBackFile sInstance;

	private void writeWeatherData() {
		synchronized (lockObject) {
			try {
				new WriteFileAsyn(FILE_NAME, weatherData).execute();
			} catch (Exception e) {
				L.e("Weather data write Error: " + e.getMessage());
			}
		}
	}

	private WeatherData readWeatherData() {
		synchronized (lockObject) {
			try {
				// get() blocks the calling thread until the background read finishes.
				weatherData = (WeatherData) new ReadFileAsyn(FILE_NAME).execute().get();
				if (weatherData == null) {
					L.e("Weather data read Error");
				}
			} catch (Exception e) {
				L.e("Weather data read Error: " + e.getMessage());
			}
			return weatherData;
		}
	}

	public WeatherData getWeatherData() {
		if (weatherData == null) {
			File weatherDataFile = new File(FileUtils.getMediaInternalDirectory(), FILE_NAME);
			if (!weatherDataFile.exists()) {
				return null;
			}
			return readWeatherData();
		}
		return weatherData;
	}

	/**
	 * Null clears the cache and writes a null backup, which reads back as null.
	 */
	public void setWeatherData(WeatherData weatherData) {
		this.weatherData = weatherData;
		writeWeatherData();
	}

	/**
	 * The first call starts a read on the thread pool and returns before it finishes. readObject
	 * fills the cache when that read completes, unless a value was set or read meanwhile.
	 */
	public static synchronized WeatherDataBackFile getInstance() {
		if (sInstance == null) {
			sInstance = new WeatherDataBackFile();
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
		if (weatherData == null) {
			weatherData = (WeatherData) object;
		}
	}
}
