package net.dravavan.android.imsmediaplayer.common.model;

import android.os.AsyncTask;

import java.io.File;

import net.dravavan.android.imsmediaplayer.common.model.config.PlayerConfig;
import net.dravavan.android.imsmediaplayer.common.utils.FileUtils;
import net.dravavan.android.imsmediaplayer.common.utils.L;
import net.dravavan.android.imsmediaplayer.common.utils.ReadFileAsyn;
import net.dravavan.android.imsmediaplayer.common.utils.WriteFileAsyn;

/**
 * Process-wide cache of the last PlayerConfig, backed by a file in the internal media directory.
 * Same caching and backup pattern as LocationServiceHoursBackFile.
 */
public class PlayerConfigBackFile implements ReadFileAsyn.OnReadFileAsynListner {

	private final static String FILE_NAME = "player_config_backup.ser";

	private PlayerConfig playerConfig;

	private final Object lockObject = new Object();

	private static PlayerConfigBackFile sInstance;

	private void writePlayerConfig() {
		synchronized (lockObject) {
			try {
				new WriteFileAsyn(FILE_NAME, playerConfig).execute();
			} catch (Exception e) {
				L.e("Player config write Error: " + e.getMessage());
			}
		}
	}

	private PlayerConfig readPlayerConfig() {
		synchronized (lockObject) {
			try {
				// get() blocks the calling thread until the background read finishes.
				playerConfig = (PlayerConfig) new ReadFileAsyn(FILE_NAME).execute().get();
				if (playerConfig == null) {
					L.e("Player config read Error");
				}
			} catch (Exception e) {
				L.e("Player config read Error: " + e.getMessage());
			}
			return playerConfig;
		}
	}

	public PlayerConfig getPlayerConfig() {
		if (playerConfig == null) {
			File playerConfigFile = new File(FileUtils.getMediaInternalDirectory(), FILE_NAME);
			if (!playerConfigFile.exists()) {
				return null;
			}
			return readPlayerConfig();
		}
		return playerConfig;
	}

	/**
	 * Null clears the cache and writes a null backup, which reads back as null.
	 */
	public void setPlayerConfig(PlayerConfig playerConfig) {
		this.playerConfig = playerConfig;
		writePlayerConfig();
	}

	/**
	 * The first call starts a read on the thread pool and returns before it finishes. readObject
	 * fills the cache when that read completes, unless a value was set or read meanwhile.
	 */
	public static synchronized PlayerConfigBackFile getInstance() {
		if (sInstance == null) {
			sInstance = new PlayerConfigBackFile();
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
		if (playerConfig == null) {
			playerConfig = (PlayerConfig) object;
		}
	}
}
