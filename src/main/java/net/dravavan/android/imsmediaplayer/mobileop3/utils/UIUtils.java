package net.dravavan.android.imsmediaplayer.mobileop3.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.dravavan.android.imsmediaplayer.common.model.DbMachineLocation;
import net.dravavan.android.imsmediaplayer.common.model.LocationServiceHours;
import net.dravavan.android.imsmediaplayer.common.model.media.MediaInfo;
import net.dravavan.android.imsmediaplayer.common.settings.PreferencesManager;
import net.dravavan.android.imsmediaplayer.common.utils.Constants;
import net.dravavan.android.imsmediaplayer.mobileop3.PlayerApp;
import net.dravavan.android.imsmediaplayer.mobileop3.ui.fragment.ScreenMessageFragment;
import net.dravavan.android.imsmediaplayer.mobileop3.ui.listener.InfoScreenListener;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.ISOPeriodFormat;

/**
 * Small UI and server helpers shared by the player screens.
 */
public class UIUtils {

    private UIUtils() {
    }

    /**
     * The content server's web root (GetPlayerName.ashx, thumbnailer.ashx, media files); the REST
     * endpoint adds the virtual dir to it. With withScheme the http(s):// prefix is included
     * (the stored url may already carry it), otherwise only host[:port] is returned.
     */
    public static String getServiceUrl(boolean withScheme) {
        String url = PreferencesManager.getInstance().getServerUrl();
        url = url == null ? "" : url;
        int scheme = url.indexOf("://");
        if (withScheme) {
            return scheme < 0 ? Constants.HTTP_PREFIX + url : url;
        }
        return scheme < 0 ? url : url.substring(scheme + 3);
    }

    /**
     * Url of the location's logo on the thumbnailer; thumbnail asks for the small version.
     */
    public static String getLocationLogo(long locationId, boolean thumbnail) {
        return String.format(Locale.US, "%s/thumbnailer.ashx?ID=%d&WHAT=LOCATIONLOGO%s&tmp=0&nodef=300",
                getServiceUrl(true), locationId, thumbnail ? "&tn=1" : "");
    }

    /**
     * "address zip city country", leaving out empty parts; "" without a location.
     */
    public static String getLocationAddress(DbMachineLocation location) {
        if (location == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (String part : new String[]{location.getAddress(), location.getZip(), location.getCity(), location.getCountry()}) {
            if (!TextUtils.isEmpty(part)) {
                sb.append(sb.length() > 0 ? " " : "").append(part.trim());
            }
        }
        return sb.toString();
    }

    public static String getDateByFormat(long millis, String format) {
        return DateTimeFormat.forPattern(format).print(millis);
    }

    /**
     * True when now lies within today's open and close time (ISO periods from midnight). A 24/7
     * location is always open, a day not flagged open never is. A close time not after the open
     * time runs past midnight.
     */
    public static boolean isWithinServiceHours(LocationServiceHours hours) {
        if (hours.is24_7()) {
            return true;
        }
        DateTime now = DateTime.now();
        boolean open;
        String from, to;
        switch (now.getDayOfWeek()) {
            case 1: open = hours.isMonday(); from = hours.getMonOpenTime(); to = hours.getMonCloseTime(); break;
            case 2: open = hours.isTuesday(); from = hours.getTueOpenTime(); to = hours.getTueCloseTime(); break;
            case 3: open = hours.isWednesday(); from = hours.getWedOpenTime(); to = hours.getWedCloseTime(); break;
            case 4: open = hours.isThursday(); from = hours.getThuOpenTime(); to = hours.getThuCloseTime(); break;
            case 5: open = hours.isFriday(); from = hours.getFriOpenTime(); to = hours.getFriCloseTime(); break;
            case 6: open = hours.isSaturday(); from = hours.getSatOpenTime(); to = hours.getSatCloseTime(); break;
            default: open = hours.isSunday(); from = hours.getSunOpenTime(); to = hours.getSunCloseTime(); break;
        }
        if (!open) {
            return false;
        }
        long start = ISOPeriodFormat.standard().parsePeriod(from).toStandardDuration().getMillis();
        long end = ISOPeriodFormat.standard().parsePeriod(to).toStandardDuration().getMillis();
        long current = now.getMillisOfDay();
        return end > start ? current >= start && current < end : current >= start || current < end;
    }

    /**
     * "id1,id2,…" of the non-null entries, in list order.
     */
    public static String getCommaSeparatedMediaIDs(List<MediaInfo> mediaInfos) {
        StringBuilder sb = new StringBuilder();
        for (MediaInfo mediaInfo : mediaInfos) {
            if (mediaInfo != null) {
                sb.append(sb.length() > 0 ? "," : "").append(mediaInfo.getMediaID());
            }
        }
        return sb.toString();
    }

    public static List<MediaInfo> getMediaInfosByMediaID(List<MediaInfo> mediaInfos, long mediaId) {
        List<MediaInfo> result = new ArrayList<>();
        for (MediaInfo mediaInfo : mediaInfos) {
            if (mediaInfo != null && mediaInfo.getMediaID() == mediaId) {
                result.add(mediaInfo);
            }
        }
        return result;
    }

    /**
     * Shows a ScreenMessageFragment (banner, icon, head text and, unless isOnlyHeadText, a
     * description) in the activity's container.
     */
    public static void displayScreenMessage(int bannerResId, int leftDrawableResId, int headTextResId,
                                            int descriptionResId, boolean isOnlyHeadText, Activity activity,
                                            boolean isPortrait, int containerId, boolean isCenterDescription) {
        Bundle args = new Bundle();
        args.putInt(ScreenMessageFragment.EXTRA_KEY_BANNER_RESOURCE_ID, bannerResId);
        args.putInt(ScreenMessageFragment.EXTRA_KEY_LEFT_DRAWABLE_RESOURCE_ID, leftDrawableResId);
        args.putString(ScreenMessageFragment.EXTRA_KEY_HEAD_TEXT, activity.getString(headTextResId));
        args.putString(ScreenMessageFragment.EXTRA_KEY_DESCRIPTION_TEXT, activity.getString(descriptionResId));
        args.putBoolean(ScreenMessageFragment.EXTRA_KEY_IS_ONLY_HEAD_TEXT, isOnlyHeadText);
        args.putBoolean(ScreenMessageFragment.EXTRA_KEY_CENTER_DES_TEXT, isCenterDescription);
        args.putBoolean(ScreenMessageFragment.EXTRA_KEY_IS_PORTRAIT, isPortrait);
        ScreenMessageFragment fragment = ScreenMessageFragment.newInstance(args);
        if (activity instanceof InfoScreenListener) {
            fragment.setInfoScreenListener((InfoScreenListener) activity);
        }
        activity.getFragmentManager().beginTransaction().replace(containerId, fragment).commitAllowingStateLoss();
    }

    /**
     * A tap on the web view calls the listener; the page still gets the touch.
     */
    public static void setWebViewClick(WebView webView, final InfoScreenListener listener) {
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP && listener != null) {
                    listener.showInfoScreen();
                }
                return false;
            }
        });
    }

    /**
     * Draws the view into a bitmap, scaled down to maxWidth when that is above 0; null while the
     * view has no size.
     */
    public static Bitmap generateScaledScreenshot(View view, int maxWidth, Bitmap.Config config) {
        int width = view.getWidth(), height = view.getHeight();
        if (width <= 0 || height <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, config);
        view.draw(new Canvas(bitmap));
        if (maxWidth > 0 && width > maxWidth) {
            bitmap = Bitmap.createScaledBitmap(bitmap, maxWidth, height * maxWidth / width, true);
        }
        return bitmap;
    }

    /**
     * Philips displays let the app run screencap itself (no su); null when that fails.
     */
    public static Bitmap getScreenCapPhilips() {
        try {
            File file = new File(PlayerApp.getInstance().getCacheDir(), "screen.png");
            Process process = Runtime.getRuntime().exec(new String[]{"/system/bin/screencap", "-p", file.getPath()});
            process.waitFor();
            return file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
        } catch (Exception e) {
            L.e("getScreenCapPhilips: " + e.getMessage());
            return null;
        }
    }

    /**
     * Deletes the files in the app's cache dir last changed more than numDays days ago (0: all).
     */
    public static int clearCache(Context context, int numDays) {
        return clearCacheFolder(context.getCacheDir(), System.currentTimeMillis() - numDays * DateUtils.DAY_IN_MILLIS);
    }

    private static int clearCacheFolder(File dir, long before) {
        int deleted = 0;
        File[] files = dir == null ? null : dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    deleted += clearCacheFolder(file, before);
                }
                if (file.lastModified() <= before && file.delete()) {
                    deleted++;
                }
            }
        }
        return deleted;
    }
}
