/*
 * Finds and manages the app's media folders and offers file helpers: SHA-1 checksums, AES
 * encryption and decryption of byte arrays, a root screen capture and removal of backup files.
 * setContext must run before any directory method, because each one reads the static context to
 * get the package name. For four known package names the folders are private app directories from
 * Context.getDir. Otherwise they are on shared storage, and getMediaStorageDirectory chooses among
 * the writable mounts that getAvailableStorages finds by parsing the output of the mount command.
 * cleanLocalBackupfiles deletes known backup files from both folders.
 */
package net.dravavan.android.imsmediaplayer.common.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import net.dravavan.android.imsmediaplayer.common.model.StorageInfo;

public class FileUtils {
	/**
	 * Set only by setContext. The directory methods call context.getPackageName(), so they throw
	 * until it has been set.
	 */
	private static Context context;
	/**
	 * When true, getMediaStorageDirectory ignores the chosen mount and uses the external storage
	 * root.
	 */
	private static boolean isAppRunInRemix;

	// Encryption configuration: 16-byte AES key (placeholder, supply the real key)
	private final static byte[] keyValue = new byte[] {
		(byte) '0', (byte) '0', (byte) '0', (byte) '0', (byte) '0', (byte) '0', (byte) '0', (byte) '0',
		(byte) '0', (byte) '0', (byte) '0', (byte) '0', (byte) '0', (byte) '0', (byte) '0', (byte) '0'
};

	private FileUtils() {

	}

	public static void setContext(Context context, boolean isAppRunInRemix) {
		FileUtils.context = context;
		FileUtils.isAppRunInRemix = isAppRunInRemix;
	}

	public static List<File> getAvailableStorages() {
		
		List<File> storages = new ArrayList<File>();
	
		Process process = null;
		try {
			// Each output line names a device, then a mount point, then a filesystem type,
			// separated by spaces.
			process = Runtime.getRuntime().exec("mount");

			InputStream is = process.getInputStream();
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader br = new BufferedReader(isr);
			String line;
			while ((line = br.readLine()) != null) {
				// Lines naming secure or asec mounts are skipped, and only fat or useblk mounts
				// are kept. For "dev /storage/x vfat rw", columns[1] is "/storage/x".
				if(!line.contains("secure") 
						&& !line.contains("asec") 
						&& (line.contains("fat") || line.contains("useblk"))) {
					String[] columns = line.split(" ");
					if(columns != null && columns.length >= 2) {
						String path = columns[1];
						File dir = new File(path);
						if (dir.exists()
								&& dir.isDirectory()
								&& dir.canWrite())
							storages.add(dir);
					}
				}
			}
			
			// The external storage root is added only when no mount matched, and only if it is
			// writable. Otherwise the list stays empty.
			if(storages.isEmpty()) {
				File dir = Environment.getExternalStorageDirectory();
				if (dir.exists() && dir.isDirectory() && dir.canWrite()) {
					storages.add(dir);
					return storages;
				}
			}
			
		} catch (Exception e) {
			// On any error the method returns whatever storages were collected before the failure.
			Log.w("", "Error", e);
		} finally {
			// Ends the mount process and closes its streams, the reader's included.
			if (process != null) {
				process.destroy();
			}
		}

		return storages;
	}
	
	public static StorageInfo getStorageInfo() {
		List<File> files = FileUtils.getAvailableStorages();
		return new StorageInfo(files);
	}

	/**
	 * For the four private-storage packages, returns the app's getDir("dravavan") folder.
	 * Otherwise it returns a "dravavan" subfolder of the writable storage with the most usable
	 * space. Unlike the other directory methods, this branch does not create the folder.
	 */
	public static File getMediaStorageDirectory() {
		
		File availableOneFile;
		
		if (context.getPackageName().equalsIgnoreCase(
				Constants.MOBILE_PLAYER_PACKAGE_NAME)
				|| context.getPackageName().equalsIgnoreCase(
						Constants.OMNI_POWER_PACKAGE_NAME)
				|| context.getPackageName().equalsIgnoreCase(
						Constants.OMNIPLAY_GP_PACKAGE_NAME)
				|| context.getPackageName().equalsIgnoreCase(
						Constants.OMNIPLAY_INDIA_GP_PACKAGE_NAME)) {
			return getMediaStorageDataDirectory();
		} else {
			List<File> availableStorages = FileUtils.getAvailableStorages();

			if (availableStorages.isEmpty()) {
				availableOneFile = Environment.getExternalStorageDirectory();
			} else {
				// Seleccion default
				availableOneFile = availableStorages.get(0);
				
				long maxAvailableSize = availableOneFile.getUsableSpace();
	
				for (File storage : availableStorages) {
					// The comparison is strict, so ties keep the earlier storage. With usable
					// sizes 10, 30 and 30, the second entry is chosen.
					if (storage.getUsableSpace() > maxAvailableSize) {
						maxAvailableSize = storage.getUsableSpace();
						availableOneFile = storage;
					}
				}
			}
	
			File mediaStorageDir;
			if (isAppRunInRemix)
				mediaStorageDir = new File(Environment
						.getExternalStorageDirectory() + "/dravavan/");
			else
				mediaStorageDir = new File(availableOneFile.getAbsolutePath()
						+ "/dravavan/");
	
			return mediaStorageDir;
		}
	}

	public static File getMediaInternalDirectory() {

		if (context.getPackageName().equalsIgnoreCase(
				Constants.MOBILE_PLAYER_PACKAGE_NAME)
				|| context.getPackageName().equalsIgnoreCase(
						Constants.OMNI_POWER_PACKAGE_NAME)
				|| context.getPackageName().equalsIgnoreCase(
						Constants.OMNIPLAY_GP_PACKAGE_NAME)
				|| context.getPackageName().equalsIgnoreCase(
						Constants.OMNIPLAY_INDIA_GP_PACKAGE_NAME)) {
			return getMediaInternalDataDirectory();
		} else {
			File mediaInternalDir;
	
			mediaInternalDir = new File(Environment
					.getExternalStorageDirectory().getAbsolutePath()
					+ "/Dravavan_filearchive/");
	
			if (!mediaInternalDir.exists()) {
				// mkdir creates only the last path level, and its result is ignored. The directory
				// is returned even if creation failed.
				mediaInternalDir.mkdir();
			}
	
			return mediaInternalDir;
		}
	}

	private static File getMediaInternalDataDirectory() {
		File mediaInternalDir;

		// The name and mode are fixed, so every call returns the same private folder for this app.
		mediaInternalDir = context.getDir("Dravavan_filearchive",
				Context.MODE_PRIVATE);

		if (!mediaInternalDir.exists()) {
			mediaInternalDir.mkdir();
		}

		return mediaInternalDir;
	}

	private static File getMediaStorageDataDirectory() {
		File mediaStorageDir;

		mediaStorageDir = context.getDir("dravavan", Context.MODE_PRIVATE);

		if (!mediaStorageDir.exists()) {
			mediaStorageDir.mkdir();
		}

		return mediaStorageDir;
	}

	public static void deleteFile(File localFile) {
		// A failed delete is only logged, so callers get no error.
		boolean deleted = localFile.delete();

		if (!deleted) {
			L.w("Can't delete local file: " + localFile.getName());
		}
	}

	/**
	 * Streams the file through SHA-1 in 1024-byte chunks and returns the digest as lowercase hex,
	 * or null when the algorithm, the file or a read fails. The timing is used only in the log
	 * line.
	 */
	public static String sha1Checksum(File file) {

		try {
			long startTime = System.nanoTime();

			MessageDigest md = MessageDigest.getInstance("SHA1"); // replace
																	// with MD5
																	// to check
																	// checksum

			try {
				FileInputStream fis = new FileInputStream(file);

				try {
					byte[] dataBytes = new byte[1024];
					int nread = 0;
					while ((nread = fis.read(dataBytes)) != -1) {
						md.update(dataBytes, 0, nread);
					}

					byte[] mdbytes = md.digest();

					// convert the byte to hex format
					StringBuilder sb = new StringBuilder();
					for (byte mdbyte : mdbytes) {
						sb.append(Integer
								.toString((mdbyte & 0xff) + 0x100, 16)
								.substring(1));
					}

					long endTime = System.nanoTime();

					L.d("SHA1 checksum: " + sb + ", time: "
							+ TimeUnit.NANOSECONDS.toMillis(endTime - startTime)
							+ "ms");

					return sb.toString();
				} catch (IOException e) {
					L.e("SHA1 checksum: io - ", e);
				} finally {
					try {
						fis.close();
					} catch (IOException e) {
						// nothing more to release
					}
				}

			} catch (FileNotFoundException e) {
				L.e("SHA1 checksum: fis - ", e);
			}
		} catch (NoSuchAlgorithmException e) {
			L.e("SHA1 checksum: md - ", e);
		}

		return null;
	}

	public static byte[] encrypt(byte[] buffer) {
		try {
			SecretKeySpec key = new SecretKeySpec(keyValue, "AES");
			// The bare "AES" transformation leaves mode and padding to the provider's defaults,
			// and decrypt must use the same ones.
			Cipher c = Cipher.getInstance("AES");
			c.init(Cipher.ENCRYPT_MODE, key);
			return c.doFinal(buffer);
		} catch (Exception e) {
			L.e("encrypt error?");
			// On any failure the input array itself is returned, so the caller gets the original
			// bytes back with no exception.
			return buffer;
		}
	}

	public static byte[] decrypt(byte[] buffer) {
		try {
			SecretKeySpec key = new SecretKeySpec(keyValue, "AES");
			Cipher c = Cipher.getInstance("AES");
			c.init(Cipher.DECRYPT_MODE, key);
			return c.doFinal(buffer);
		} catch (Exception e) {
			L.e("decrypt error?");
			return buffer;
		}
	}

	public static Bitmap getScreenCap() {
		try {
			// The capture command is written to the su shell's standard input. Closing that stream
			// ends the shell's input so that waitFor can return.
			Process sh = Runtime.getRuntime().exec("su", null, null);
			OutputStream os = sh.getOutputStream();
			os.write(("/system/bin/screencap -p /sdcard/screen.png")
					.getBytes("ASCII"));
			os.flush();
			os.close();
			sh.waitFor();

			File screenCapFile = new File("/sdcard/screen.png");
			// Returns null when the PNG file does not exist or any step throws. decodeStream can
			// also give null for unreadable data.
			if (screenCapFile.exists()) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPreferredConfig = Bitmap.Config.ARGB_8888;

				FileInputStream screenCapStream = new FileInputStream(screenCapFile);
				try {
					return BitmapFactory.decodeStream(screenCapStream, null, options);
				} finally {
					screenCapStream.close();
				}
			}
		} catch (Exception e) {
			L.e("getScreenCap Error: " + e.getMessage());
		}

		return null;
	}

	public static void cleanLocalBackupfiles() {
		// Each getMediaInternalDirectory call recomputes the folder and may try to create it.
		// Files that are missing are skipped.
		File locationServiceHoursFile = new File(FileUtils.getMediaInternalDirectory(), "location_service_hours_backup.ser");
		if(locationServiceHoursFile.exists()) {
			FileUtils.deleteFile(locationServiceHoursFile);
		}
		
		File dbMachineLocationFile = new File(FileUtils.getMediaInternalDirectory(), "db_machine_location_backup.ser");
		if(dbMachineLocationFile.exists()) {
			FileUtils.deleteFile(dbMachineLocationFile);
		}
		
		File playerConfigFile = new File(FileUtils.getMediaInternalDirectory(), "player_config_backup.ser");
		if(playerConfigFile.exists()) {
			FileUtils.deleteFile(playerConfigFile);
		}
		
		File tidalSessionFile = new File(FileUtils.getMediaInternalDirectory(), "tidal_session_backup.ser");
		if(tidalSessionFile.exists()) {
			FileUtils.deleteFile(tidalSessionFile);
		}
		
		File weatherDataFile = new File(FileUtils.getMediaInternalDirectory(), "weather_data_backup.ser");
		if(weatherDataFile.exists()) {
			FileUtils.deleteFile(weatherDataFile);
		}
		
		// This copy in the media storage folder is removed with a plain delete, so a failure here
		// is not logged.
		File dataFile = new File(FileUtils.getMediaStorageDirectory(),
				"player_config_backup.ser");
		if (dataFile.exists()) {
			dataFile.delete();
		}
		
		
	}	
}
