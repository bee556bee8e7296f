/*
 * Reads one Java-serialized object from a named file in the directory given by
 * FileUtils.getMediaInternalDirectory(), on a background thread, and hands the result to the
 * listener on the main thread. If the file is absent or any read step throws, the error is logged
 * and the listener receives null. Set the listener before calling execute so that it is in place
 * when onPostExecute runs.
 */
package net.dravavan.android.imsmediaplayer.common.utils;

import android.os.AsyncTask;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

public class ReadFileAsyn extends AsyncTask<Void, Void, Object> {

	private String fileName;
    /**
     * Holds the value returned by doInBackground; it stays null unless readObject succeeds.
     */
    private Object object;
    private OnReadFileAsynListner mOnReadFileAsynListner;

	public ReadFileAsyn(String fileName) {
		this.fileName = fileName;
	}

	@Override
    protected Object doInBackground(Void... params) {

    	FileInputStream fileIn = null;
    	ObjectInputStream in = null;

    	try {
			File file = new File(FileUtils.getMediaInternalDirectory(), fileName);
			
			if (file.exists()) {
				fileIn = new FileInputStream(file);
				
				in = new ObjectInputStream(fileIn);
	            object = in.readObject();
	            // Closing the ObjectInputStream also closes the wrapped FileInputStream, so the
	            // closes in the finally block below are repeats and only matter when an exception
	            // skipped this line.
	            in.close();
			}
		} catch (EOFException ex) {
        	L.e("Object Data read Error: " + ex.getMessage());
        } catch (Exception ex) {
        	L.e("Object Data read Error: " + ex.getMessage());
		
		} finally {

			if (fileIn != null) {
				try {
					fileIn.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return object;
	}

	@Override
	protected void onPostExecute(Object object) {
		super.onPostExecute(object);
		
		// The listener is optional: with none set, the loaded object is dropped.
		if(mOnReadFileAsynListner != null)
			mOnReadFileAsynListner.readObject(object);
	}
	
	
	/**
	 * Listener for sending result in main thread
	 */
	public interface OnReadFileAsynListner {
		void readObject(Object object);
	}
	
	public void setOnReadFileAsynListner(OnReadFileAsynListner onReadFileAsynListner) {
		mOnReadFileAsynListner = onReadFileAsynListner;
	}
}
