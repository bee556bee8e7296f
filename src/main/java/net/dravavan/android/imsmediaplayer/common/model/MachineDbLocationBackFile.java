/*
 * Caches one DbMachineLocation and backs it up with Java serialization to
 * db_machine_location_backup.ser in the media internal directory, doing all file access on the
 * calling thread. setDbMachineLocation replaces the cache and rewrites the file.
 * getDbMachineLocation returns the cache, or, when it is null and the file exists, deserializes
 * the file into the cache. Reads and writes take one shared lock, so the two never overlap for
 * this instance.
 */
package net.dravavan.android.imsmediaplayer.common.model;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import net.dravavan.android.imsmediaplayer.common.utils.FileUtils;
import net.dravavan.android.imsmediaplayer.common.utils.L;

public class MachineDbLocationBackFile {

	private DbMachineLocation dbMachineLocation;

	private final Object lockObject = new Object();
	
	private static MachineDbLocationBackFile sInstance;
	
	private void writeDbMachineLocation() {
		synchronized (lockObject) {
			try {
				File dbMachineLocationFile = new File(FileUtils.getMediaInternalDirectory(), "db_machine_location_backup.ser");
				// Opening the stream without append truncates the file, so each write replaces the
				// earlier backup. A failure is only logged, and the cache already holds the new
				// value.
				FileOutputStream fileOutputStream = new FileOutputStream(dbMachineLocationFile);
				try {
					ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream);
					objectOutputStream.writeObject(dbMachineLocation);
					objectOutputStream.close();
				} finally {
					fileOutputStream.close();
				}
			} catch (Exception e) {

				L.e("DB Machine Location write Error: " + e.getMessage());
			}
		}
	}

	private DbMachineLocation readDBMachineLocation() {
        synchronized (lockObject) {
            try {
                File dbMachineLocationFile = new File(FileUtils.getMediaInternalDirectory(), "db_machine_location_backup.ser");
                FileInputStream fileInputStream = new FileInputStream(dbMachineLocationFile);
                try {
                    ObjectInputStream objectInputStream = new ObjectInputStream(fileInputStream);
                    // If deserialization fails, the field keeps its previous value, and that value
                    // is what gets returned. A file that holds a serialized null yields null on
                    // every call and is read again each time, since the cache never fills.
                    dbMachineLocation = (DbMachineLocation) objectInputStream.readObject();
                    objectInputStream.close();
                } finally {
                    fileInputStream.close();
                }
            } catch (Exception e) {

                L.e("DB Machine Location read Error: " + e.getMessage());
            }
            return dbMachineLocation;
        }
    }

	public DbMachineLocation getDbMachineLocation() {
		if(dbMachineLocation == null){
			File dbMachineLocationFile = new File(FileUtils.getMediaInternalDirectory(), "db_machine_location_backup.ser");
			if (!dbMachineLocationFile.exists()) {
				return null;
			}
			return readDBMachineLocation();
		}
		return dbMachineLocation;
	}

	public void setDbMachineLocation(DbMachineLocation dbMachineLocation) {
		this.dbMachineLocation = dbMachineLocation;
		writeDbMachineLocation();
	}
	
	public static synchronized MachineDbLocationBackFile getInstance(){
		if(sInstance == null){
			sInstance = new MachineDbLocationBackFile();
		}
		return sInstance;
	}

}
