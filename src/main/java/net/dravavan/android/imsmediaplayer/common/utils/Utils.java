/*
 * Groups static helpers used across the player: dp/pixel conversion and list sizing, duration,
 * size and service-hours text, checks on installed and running apps and services, and root shell
 * commands that set the clock or power the device off. getDatetimeFromApi takes the Date header
 * from a Retrofit response, getDatetimeByTimeZone parses it in a given zone, and setSystemTime
 * writes the result to the system clock through su. The RTC helpers write a string straight into a
 * driver file. The private constructor stops instantiation, so every member is used statically.
 */
package net.dravavan.android.imsmediaplayer.common.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import net.dravavan.android.imsmediaplayer.common.R;
import net.dravavan.android.imsmediaplayer.common.model.LocationServiceHours;
import net.dravavan.android.imsmediaplayer.common.model.media.MediaInfo;
import net.dravavan.android.imsmediaplayer.common.settings.PreferencesManager;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.ISOPeriodFormat;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

import retrofit.client.Header;
import retrofit.client.Response;

public class Utils {

    public static final int MARSHMALLOW_VERSION = Build.VERSION_CODES.M;

    private static Random sRnd = new Random();

    private Utils() {
    }

    public static void notImplemented(Context context) {
        Toast.makeText(context, R.string.toast_not_implemented, Toast.LENGTH_SHORT).show();
    }


    // Tablet checking
    public static boolean isTablet(Context context) {
        // The size bits of screenLayout are masked out, so both LARGE and XLARGE screens count as
        // tablets.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    // Convert dip to pixels
    public static int convertDpToPixels(Context context, float sizeInDip) {
        // At density 2.0, 16 dp gives 32.0 px; the int cast truncates any fraction, so 10.5 dp
        // gives 21 and 10.3 dp gives 20 rather than rounding.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                sizeInDip, context.getResources().getDisplayMetrics());
    }

    // Convert pixels to dip
    public static float convertPixelsToDp(Context context, int sizeInPx) {
        // Divides by the display density, so 30 px at density 1.5 gives 20.0 dp.
        return sizeInPx / context.getResources().getDisplayMetrics().density;
    }

    // Resize listView height to fit all its children
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();

        if (listAdapter != null) {
            // Rows are measured at the list's current width, so the list must already be laid out;
            // before layout getWidth() returns 0.
            int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.EXACTLY);
            int totalHeight = 0;
            // Header and footer views are rows of the adapter too, so every row is measured.
            int childrenCount = listAdapter.getCount();

            for (int i = 0; i < childrenCount; i++) {
                // Passing null as convertView makes the adapter build a fresh view for every row,
                // and measuring with UNSPECIFIED height gives each row its natural height.
                View listItem = listAdapter.getView(i, null, listView);
                listItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
                totalHeight += listItem.getMeasuredHeight();
            }

            ViewGroup.LayoutParams params = listView.getLayoutParams();
            // Item heights are summed, and one divider is added between each pair of adjacent
            // adapter rows; an empty list is 0 high.
            params.height = totalHeight + (listView.getDividerHeight() * Math.max(listAdapter.getCount() - 1, 0));
            // Setting the params again is what asks the list to lay out at the new height.
            listView.setLayoutParams(params);
        }
    }

    // Generate device name from manufacturer, model and serial
    public static String generateDeviceName() {
        // Spaces in any part become underscores and everything is upper-cased, so the parts "a b",
        // "c" and "d1" give "A_B_C_D1".
        return String.format("%s_%s_%s", Build.MANUFACTURER, Build.MODEL, Build.SERIAL).replace(' ', '_').toUpperCase();
    }

    public static String getFormattedDuration(long duration) {
        // Duration.toPeriod() splits only into hours, minutes, seconds and millis, so hours are
        // not carried into days: 90000000 ms gives 25 hours.
        Duration standardDuration = new Duration(duration);

        PeriodFormatter formatter = new PeriodFormatterBuilder()
                .appendHours()
                .printZeroAlways()
                .appendSuffix(":")
                .appendMinutes()
                .printZeroAlways()
                .appendSuffix(":")
                .appendSeconds()
                .printZeroAlways()
                .toFormatter();
        // Fields are not zero-padded and milliseconds are dropped: 3725000 ms prints as "1:2:5",
        // and 0 prints as "0:0:0".
        return formatter.print(standardDuration.toPeriod());
    }

    public static String getFormattedDurationWithTitles(long duration) {
        Duration standardDuration = new Duration(duration);

        PeriodFormatter formatter = new PeriodFormatterBuilder()
                .appendHours()
                .printZeroAlways()
                .appendSuffix(" hours ")
                .appendMinutes()
                .printZeroAlways()
                .appendSuffix(" min ")
                .appendSeconds()
                .printZeroAlways()
                .appendSuffix(" sec ")
                .toFormatter();

        // The same split with word suffixes: 3725000 ms prints as "1 hours 2 min 5 sec ", with a
        // trailing space.
        return formatter.print(standardDuration.toPeriod());
    }

    public static String getFormattedSize(long fileSize) {

        if (fileSize <= 0) {
            return "0";
        }

        // The unit index is the whole number of times 1024 fits as a power: 1536 gives log1024 ≈
        // 1.06, so index 1, 1.5 and "1.5 KB"; 500 gives index 0 and "500 B".
        int digitGroups = (int) (Math.log10(fileSize) / Math.log10(1024));
        // The pattern "#,##0.#" keeps at most one decimal and groups thousands, so 1023.96 KB
        // prints as "1,024 KB".
        return new DecimalFormat("#,##0.#").format(fileSize / Math.pow(1024, digitGroups)) + " " + UNITS[digitGroups];
    }

    private static final String[] UNITS = new String[]{"B", "KB", "MB", "GB", "TB"};

    public static boolean isNumeric(String str) {
        try {
            // Double.parseDouble trims surrounding whitespace and accepts forms such as "1e3",
            // "NaN" and "Infinity", all of which count as numeric here; a null argument throws
            // NullPointerException, which this catch does not handle.
            double d = Double.parseDouble(str);
        } catch (NumberFormatException nfe) {
            return false;
        }
        return true;
    }

    public static boolean checkPlayerInstalled(Context context, String packageName) {
        try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed, and
            // that lands in the catch and returns false.
            PackageInfo pi = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            if (pi == null) {
                return false;
            }
        } catch (Exception e) {
            L.w("Error", e);
            return false;
        }
        return true;
    }


    public static String getTodaySHR(LocationServiceHours locationServiceHours) {
        String todaySHR = "";

        DecimalFormat df = new DecimalFormat("00");
        // Joda numbers ISO weekdays from 1 for Monday to 7 for Sunday, which the cases below
        // follow.
        int currentDay = DateTime.now().getDayOfWeek();
        // Open and close times are ISO-8601 period strings: "PT9H30M" parses to 9 hours and 30
        // minutes.
        PeriodFormatter format = ISOPeriodFormat.standard();

        // The 24/7 preference takes precedence over the per-day hours, and the hours object is not
        // read at all in that case.
        if (PreferencesManager.getInstance().isActual24_7()) {
            todaySHR = "00:00 - 24:00";
        } else {

            switch (currentDay) {
                case 1:
                    // Hours and minutes are zero-padded by the "00" format, so an open time of
                    // "PT9H" and a close time of "PT17H30M" give "09:00 - 17:30".
                    todaySHR = df.format(format.parsePeriod(locationServiceHours.getMonOpenTime()).getHours()) + ":" +
                            df.format(format.parsePeriod(locationServiceHours.getMonOpenTime()).getMinutes()) + " - " +
                            df.format(format.parsePeriod(locationServiceHours.getMonCloseTime()).getHours()) + ":" +
                            df.format(format.parsePeriod(locationServiceHours.getMonCloseTime()).getMinutes());
                    break;
                case 2:
                    todaySHR = df.format(format.parsePeriod(locationServiceHours.getTueOpenTime()).getHours()) + ":" +
                            df.format(format.parsePeriod(locationServiceHours.getTueOpenTime()).getMinutes()) + " - " +
                            df.format(format.parsePeriod(locationServiceHours.getTueCloseTime()).getHours()) + ":" +
                            df.format(format.parsePeriod(locationServiceHours.getTueCloseTime()).getMinutes());
                    break;
                case 3:
                    todaySHR = df.format(format.parsePeriod(locationServiceHours.getWedOpenTime()).getHours()) + ":" +
                            df.format(format.parsePeriod(locationServiceHours.getWedOpenTime()).getMinutes()) + " - " +
                            df.format(format.parsePeriod(locationServiceHours.getWedCloseTime()).getHours()) + ":" +
                            df.format(format.parsePeriod(locationServiceHours.getWedCloseTime()).getMinutes());
                    break;
                case 4:
                    todaySHR = df.format(format.parsePeriod(locationServiceHours.getThuOpenTime()).getHours()) + ":" +
                            df.format(format.parsePeriod(locationServiceHours.getThuOpenTime()).getMinutes()) + " - " +
                            df.format(format.parsePeriod(locationServiceHours.getThuCloseTime()).getHours()) + ":" +
                            df.format(format.parsePeriod(locationServiceHours.getThuCloseTime()).getMinutes());
                    break;
                case 5:
                    todaySHR = df.format(format.parsePeriod(locationServiceHours.getFriOpenTime()).getHours()) + ":" +
                            df.format(format.parsePeriod(locationServiceHours.getFriOpenTime()).getMinutes()) + " - " +
                            df.format(format.parsePeriod(locationServiceHours.getFriCloseTime()).getHours()) + ":" +
                            df.format(format.parsePeriod(locationServiceHours.getFriCloseTime()).getMinutes());
                    break;
                case 6:
                    todaySHR = df.format(format.parsePeriod(locationServiceHours.getSatOpenTime()).getHours()) + ":" +
                            df.format(format.parsePeriod(locationServiceHours.getSatOpenTime()).getMinutes()) + " - " +
                            df.format(format.parsePeriod(locationServiceHours.getSatCloseTime()).getHours()) + ":" +
                            df.format(format.parsePeriod(locationServiceHours.getSatCloseTime()).getMinutes());
                    break;
                case 7:
                    todaySHR = df.format(format.parsePeriod(locationServiceHours.getSunOpenTime()).getHours()) + ":" +
                            df.format(format.parsePeriod(locationServiceHours.getSunOpenTime()).getMinutes()) + " - " +
                            df.format(format.parsePeriod(locationServiceHours.getSunCloseTime()).getHours()) + ":" +
                            df.format(format.parsePeriod(locationServiceHours.getSunCloseTime()).getMinutes());
                    break;
                default:
                    // Fixed hours used when the weekday matches no case.
                    todaySHR = "07:00 - 23:00";
            }
        }
        return todaySHR;
    }

    public static boolean isVideoExistInPlayerMP(ArrayList<MediaInfo> MediaPlayerPool) {

        boolean isExist = false;

        try {

            if (MediaPlayerPool == null || MediaPlayerPool.size() == 0)
                return false;

            for (int i = 0; i < MediaPlayerPool.size(); i++) {
                // Stops at the first item whose type is VIDEO or YOUTUBE; other media types are
                // ignored.
                if (MediaPlayerPool.get(i).getMediaType() == MediaInfo.MediaType.VIDEO || MediaPlayerPool.get(i).getMediaType() == MediaInfo.MediaType.YOUTUBE) {
                    isExist = true;
                    break;
                }
            }

        } catch (Exception ex) {
            L.v("Error in checking video existence in player media plan: " + ex.getMessage());
            // Any failure while scanning counts as a video being present.
            isExist = true;
        }

        return isExist;
    }

    public static List<Boolean> isServicesRunning(List<Class<?>> serviceClassList, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<Boolean> serviceRunningStatusList = new ArrayList<>();
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            for (Class<?> serviceClass : serviceClassList) {
                if (serviceClass.getName().equals(service.service.getClassName())) {
                    serviceRunningStatusList.add(true);
                    continue;
                }
                serviceRunningStatusList.add(false);
            }
        }
        return serviceRunningStatusList;
    }

    public static boolean isServiceRunning(Class<?> serviceClass, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Matches by fully qualified class name; Integer.MAX_VALUE puts no cap on how many running
        // services are returned.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static boolean openApplicationInMarket(Context context, String packageName) {
        try {
            Uri marketIntentUri = Uri.parse(String.format("market://details?id=%s", packageName));
            Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketIntentUri);
            // The activity is started from the application context, which is not an Activity, so
            // NEW_TASK is required.
            marketIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // When nothing handles the URI, startActivity throws ActivityNotFoundException, and
            // the catch turns that into false.
            context.getApplicationContext().startActivity(marketIntent);
        } catch (Exception e) {
            L.w("Can't open market", e);
            return false;
        }
        return true;
    }

    public static boolean isPlayerRunning(Context context, String packageName) {
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> runningAppProcess = am.getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : runningAppProcess) {
                if (runningAppProcessInfo != null) {
                    // Compares the process name with the package name, ignoring case; an app's
                    // default process carries its package name. A null process list throws inside
                    // the try, so the method returns false.
                    if (runningAppProcessInfo.processName.equalsIgnoreCase(packageName))
                        return true;
                }
            }
        } catch (Exception ex) {
            L.w("Error", ex);
        }
        return false;
    }

    public static void launchApplication(Context context, String packageName) {
        Intent i;
        try {
            // Uses the package's launcher entry; if this lookup or the start fails, the error is
            // only logged.
            i = context.getPackageManager().getLaunchIntentForPackage(packageName);
            context.startActivity(i);
        } catch (Exception e) {
            L.w("Error", e);
        }
    }

    @SuppressLint("NewApi")
    public static Point getScreenSize(Activity context) {
        Point size = new Point();
        Display display = context.getWindowManager().getDefaultDisplay();
        // Display.getSize exists from API 13; older releases fall back to getWidth and getHeight.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            display.getSize(size);
        } else {
            size.x = display.getWidth();
            size.y = display.getHeight();
        }


        return size;
    }

    public static DateTime getDatetimeByTimeZone(String date, String TimeZoneID) {
        // The pattern matches the form of the HTTP Date header returned by getDatetimeFromApi, whose
        // day and month names are English whatever the default locale. An unknown zone ID makes
        // DateTimeZone.forID throw IllegalArgumentException.
        return DateTimeFormat.forPattern("EEE, dd MMM YYYY HH:mm:ss z").withLocale(Locale.US).withZone(DateTimeZone.forID(TimeZoneID)).parseDateTime(date);

    }

    public static void setSystemTime(DateTime dateTime) {
        // Only a rooted device has su: elsewhere (a host running the app under Robolectric as root)
        // the date command below would reset the host's clock.
        if (!SystemUtils.isRooted()) {
            return;
        }

        try {
            // The command is written to the su shell's standard input rather than passed as
            // arguments.
            Process process = Runtime.getRuntime().exec("su");
            OutputStream os = process.getOutputStream();
            String command = null;

            // Newer releases take the date operand as MMDDhhmmCCYY.ss; older ones use "date -s"
            // with YYYYMMDD.hhmmss.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                command = "date  "
                        + String.format(Locale.getDefault(), "%02d", dateTime.getMonthOfYear())
                        + String.format(Locale.getDefault(), "%02d", dateTime.getDayOfMonth())
                        + String.format(Locale.getDefault(), "%02d", dateTime.getHourOfDay())
                        + String.format(Locale.getDefault(), "%02d", dateTime.getMinuteOfHour())
                        + String.format(Locale.getDefault(), "%02d", Integer.parseInt(Integer.toString(dateTime.getYear()).substring(0, 2)))
                        + String.format(Locale.getDefault(), "%02d", dateTime.getYearOfCentury())
                        + "."
                        + String.format(Locale.getDefault(), "%02d", dateTime.getSecondOfMinute())
                        + "; \n";
            } else {
                command = "date -s "
                        + String.format(Locale.getDefault(), "%04d", dateTime.getYear())
                        + String.format(Locale.getDefault(), "%02d", dateTime.getMonthOfYear())
                        + String.format(Locale.getDefault(), "%02d", dateTime.getDayOfMonth())
                        + "."
                        + String.format(Locale.getDefault(), "%02d", dateTime.getHourOfDay())
                        + String.format(Locale.getDefault(), "%02d", dateTime.getMinuteOfHour())
                        + String.format(Locale.getDefault(), "%02d", dateTime.getSecondOfMinute())
                        + "; \n";
            }
            // Closing the output stream ends su's input, so the shell exits and waitFor can
            // return.
            os.write(command.getBytes("ASCII"));
            os.flush();
            os.close();
            // Blocks until the su process exits; interruption and IO errors are only printed.
            process.waitFor();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Pads each part below 10 with a leading zero and adds no separator, so h=7 and m=5 give
     * "0705", and h=14 and m=30 give "1430".
     */
    public static String formatAlarmTime(int h, int m) {
        StringBuffer buf = new StringBuffer();
        if (h < 10) {
            buf.append("0" + h);
        } else {
            buf.append("" + h);
        }
        if (m < 10) {
            buf.append("0" + m);
        } else {
            buf.append("" + m);
        }
        return buf.toString();
    }

    public static void shutdown() {
        try {
            String[] command = new String[]{
                    "su",
                    "-c",
                    "reboot -p"
            };
            // Passing an array hands "reboot -p" to su as the -c argument without the whole line
            // being split on spaces.
            Process process = Runtime.getRuntime().exec(command);
            process.waitFor();
        } catch (Exception ex) {
            L.w("Could not reboot", ex);
            // When the command cannot run, the report-after-reboot flag is cleared.
            PreferencesManager.getInstance().setIsReportAfterReboot(false);
        }
    }

    public static void powerOFF() {
        try {
            Process process = Runtime.getRuntime().exec("su");
            OutputStream os = process.getOutputStream();
            String command;
            // Written without a trailing newline; the shell reads it when the stream is closed
            // below.
            command = "input keyevent 26";
            os.write(command.getBytes("ASCII"));
            os.flush();
            os.close();
            process.waitFor();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static String getDatetimeFromApi(Response response) {
        // Returns the value of the first non-null header whose name equals "Date" ignoring case
        // and whose name and value are both non-empty, or null when there is no such header.
        for (Header header : response.getHeaders()) {
            if (header != null && !TextUtils.isEmpty(header.getName()) && !TextUtils.isEmpty(header.getValue())) {
                if (header.getName().equalsIgnoreCase("Date")) {
                    return header.getValue();
                }
            }
        }
        return null;
    }

    public static void deleteAppCache(Context context) {
        try {
            File dir = context.getCacheDir();
            // The cache directory itself is removed along with its contents, and any exception is
            // swallowed.
            deleteDir(dir);
        } catch (Exception e) {
        }
    }

    /**
     * Deletes depth-first, so each directory is emptied before it is removed; the first child that
     * fails stops the walk and returns false, leaving the remaining entries in place. A null or
     * non-existent path returns false.
     */
    public static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
            // Succeeds only if every child was removed, since a non-empty directory cannot be
            // deleted.
            return dir.delete();
        } else if (dir != null && dir.isFile()) {
            return dir.delete();
        } else {
            return false;
        }
    }

    public static int[] splitToComponentTimes(long sec) {

        if (sec == 0) {
            return new int[]{0, 0, 0};
        } else {
            // The cast applies to sec before the division, so 3725 gives 1 hour, a remainder of
            // 125, then 2 minutes and 5 seconds: {1, 2, 5}.
            int hours = (int) sec / 3600;
            int remainder = (int) sec - hours * 3600;
            int mins = remainder / 60;
            remainder = remainder - mins * 60;
            int secs = remainder;
            return new int[]{hours, mins, secs};
        }

    }

    /**
     * Does nothing when the driver path does not exist; write errors are logged and not rethrown.
     */
    public static void setRtcTime(String driverPath, String time) {

        File rtcFile = new File(driverPath);
        if (rtcFile.exists()) {
            try {
                RandomAccessFile file = new RandomAccessFile(driverPath, "rw");
                try {
                    // The string is written as bytes in the platform default charset from the
                    // start of the file, with no newline added.
                    file.write(time.getBytes());
                } finally {
                    file.close();
                }
                L.d(" SetRtcTime:  " + time);
            } catch (IOException ex) {
                L.d(" SetRtcTime IO Exception");
            } catch (NumberFormatException nf) {
                L.d(" SetRtcTime NumberFormatException");
            }
        }
    }

    public static void setRtcMode(String driverPath, int mode) {

        File rtcModeFile = new File(driverPath);
        if (rtcModeFile.exists()) {
            try {
                RandomAccessFile file = new RandomAccessFile(driverPath, "rw");
                try {
                    // The mode goes out as its decimal text, so 1 is written as the single
                    // character "1".
                    file.write(String.valueOf(mode).getBytes());
                } finally {
                    file.close();
                }
                L.d(" SetRtcMode AIE = " + mode);
            } catch (IOException ex) {
                L.e(" SetRtcMode IO Exception");
            } catch (NumberFormatException nf) {
                L.e(" SetRtcMode NumberFormatException");
            }
        }
    }
}
