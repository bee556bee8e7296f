package net.dravavan.android.imsmediaplayer.mobileop3.service;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.dravavan.android.imsmediaplayer.common.settings.PreferencesManager;
import net.dravavan.android.imsmediaplayer.mobileop3.model.LogsInfo;
import net.dravavan.android.imsmediaplayer.mobileop3.model.SendLogsResult;
import net.dravavan.android.imsmediaplayer.mobileop3.network.LogServer;
import net.dravavan.android.imsmediaplayer.mobileop3.utils.L;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Service to read and send the logcat logs to a server.
 * This service needs root permissions to work.
 */
public class LogService extends Service {
    /**
     * 1 minute delay between each triggers
     */
    public static final long REPEAT_DELAY = TimeUnit.MINUTES.toMillis(1);

    private ExecutorService mExecutorService;
    private ReadThread mReadThread;

    @Override
    public void onCreate() {
        super.onCreate();
        L.v(LogService.class.getSimpleName() + " created.");

        mExecutorService = Executors.newFixedThreadPool(1);

        // Thread that keeps collecting logcat output until it is sent
        mReadThread = new ReadThread();
        mReadThread.start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        L.v("onStartCommand: " + startId);

        mExecutorService.execute(new LogsTask());
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        mExecutorService.shutdown();
        mReadThread.interrupt();
        if (mReadThread.mProcess != null) {
            mReadThread.mProcess.destroy();
        }
    }

    private class ReadThread extends Thread {
        final List<String> mResults;
        final Object lockObject;
        volatile Process mProcess;

        public ReadThread() {
            mResults = new ArrayList<>();
            lockObject = new Object();
        }

        @Override
        public void run() {
            try {
                Process process = mProcess = Runtime.getRuntime().exec("su");
                DataOutputStream os = new DataOutputStream(process.getOutputStream());
                os.writeBytes("logcat -v time\n");
                os.flush();

                BufferedReader in = new BufferedReader(
                        new InputStreamReader(process.getInputStream()), 1024);

                String line;
                while ((line = in.readLine()) != null) {
                    synchronized (lockObject) {
                        mResults.add(line);
                    }
                }
            } catch (IOException e) {
                L.e("Error reading logs.", e);
            }
        }

        public List<String> getLogs() {
            synchronized (lockObject) {
                List<String> ret = new ArrayList<String>(mResults);
                mResults.clear();
                return ret;
            }
        }
    }

    /**
     * Task to read and send the logcat logs
     */
    private class LogsTask implements Runnable {

        @Override
        public void run() {
            List<String> logs;

            logs = mReadThread.getLogs();
            if (logs != null) {
                L.i("Read: " + logs.size());
                sendLogs(logs);
            }
        }

        private void sendLogs(List<String> logs) {
            RestAdapter requestbRestAdapter = new RestAdapter.Builder()
                    .setEndpoint("https://www.requestb.in")
                    .setLogLevel(RestAdapter.LogLevel.NONE)
                    .build();

            String playerName = PreferencesManager.getInstance().getMachineName();
            String playerModel = Build.MODEL;
            LogsInfo logsInfo = new LogsInfo();

            logsInfo.setPlayerName(playerName);
            logsInfo.setPlayerModel(playerModel);
            logsInfo.setLogs(logs);
            logsInfo.setFingerPrint(Build.FINGERPRINT);
            logsInfo.setSystemProps(System.getProperties());

            LogServer server = requestbRestAdapter.create(LogServer.class);

            server.sendLogs(logsInfo, new Callback<SendLogsResult>() {
                @Override
                public void success(SendLogsResult result, Response response) {
                    L.v("Success");
                }

                @Override
                public void failure(RetrofitError error) {
                    L.w("sendLogs: " + error.getMessage(), error);
                }
            });
        }
    }
}
