package net.dravavan.android.imsmediaplayer.mobileop3.ui.activity;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import net.dravavan.android.imsmediaplayer.common.model.DbMachineLocation;
import net.dravavan.android.imsmediaplayer.common.model.MachineDbLocationBackFile;
import net.dravavan.android.imsmediaplayer.common.model.WeatherDataBackFile;
import net.dravavan.android.imsmediaplayer.common.model.WeatherDataInfo;
import net.dravavan.android.imsmediaplayer.common.model.network.WeatherData;
import net.dravavan.android.imsmediaplayer.common.utils.Constants;
import net.dravavan.android.imsmediaplayer.mobileop3.PlayerApp;
import net.dravavan.android.imsmediaplayer.mobileop3.R;
import net.dravavan.android.imsmediaplayer.mobileop3.utils.UIUtils;

import org.joda.time.DateTime;

/**
 * The bottom bar of the message screens (downloading, screen message): location logo, name and
 * address, weather icon and temperature, and a clock that a runnable keeps current.
 */
public class PlayerCommonUIDetails {

    private static PlayerCommonUIDetails sInstance;

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * The bar last displayed; the clock ticks on it.
     */
    private View mView;

    private final Runnable mClockRunnable = new Runnable() {
        @Override
        public void run() {
            updateClockAndTemperature();
            long now = System.currentTimeMillis();
            mHandler.postDelayed(this, 60000 - now % 60000);
        }
    };

    /**
     * A screen replacing another shows its bar before the old screen is torn down and calls
     * removeRunnable, so the clock is restarted when the bar it drives is still on screen.
     */
    private final Runnable mRestartCheck = new Runnable() {
        @Override
        public void run() {
            if (mView != null && mView.isAttachedToWindow()) {
                mClockRunnable.run();
            } else {
                mView = null;
            }
        }
    };

    private PlayerCommonUIDetails() { }

    public static synchronized PlayerCommonUIDetails getInstance() {
        if (sInstance == null) {
            sInstance = new PlayerCommonUIDetails();
        }
        return sInstance;
    }

    /**
     * Fills the bar into the given container (null-safe: nothing happens without a container or
     * activity) and starts its clock.
     */
    public void displayCommonUIDetails(View view, Activity activity) {
        if (view == null || activity == null) {
            return;
        }
        if (view.findViewById(R.id.commonTimeTextView) == null && view instanceof ViewGroup) {
            LayoutInflater.from(activity).inflate(R.layout.common_ui_details, (ViewGroup) view, true);
        }
        if (view.findViewById(R.id.commonTimeTextView) == null) {
            return;
        }
        mView = view;
        DbMachineLocation location = MachineDbLocationBackFile.getInstance().getDbMachineLocation();
        if (location != null) {
            ((TextView) view.findViewById(R.id.commonLocationTextView))
                    .setText(location.getLocationName() + "\n" + UIUtils.getLocationAddress(location));
            ImageLoader.getInstance().displayImage(UIUtils.getLocationLogo(location.getLocationID(), false),
                    (ImageView) view.findViewById(R.id.commonLogoImageView));
        }
        WeatherDataInfo weather = PlayerApp.getInstance().getWeatherDataInfo();
        if (weather != null && weather.getCurrentWeatherInfo() != null
                && weather.getCurrentWeatherInfo().getSymbolWeatherInfo() != null) {
            ImageLoader.getInstance().displayImage(weather.getCurrentWeatherInfo().getSymbolWeatherInfo().getFileUrl(),
                    (ImageView) view.findViewById(R.id.commonWeatherImageView));
        }
        mHandler.removeCallbacks(mClockRunnable);
        mHandler.removeCallbacks(mRestartCheck);
        mClockRunnable.run();
    }

    public void removeRunnable() {
        mHandler.removeCallbacks(mClockRunnable);
        mHandler.post(mRestartCheck);
    }

    private void updateClockAndTemperature() {
        if (mView == null) {
            return;
        }
        ((TextView) mView.findViewById(R.id.commonTimeTextView)).setText(DateTime.now().toString(Constants.DATE_TIME_FORMAT));
        WeatherData weatherData = WeatherDataBackFile.getInstance().getWeatherData();
        // -9999 marks an unknown temperature, as on the other screens.
        int temperature = weatherData == null ? -9999 : weatherData.getCurrentTemperature();
        ((TextView) mView.findViewById(R.id.commonTemperatureTextView)).setText(temperature == -9999
                ? mView.getContext().getString(R.string.label_temperature_not_available)
                : mView.getContext().getString(R.string.label_temperature_d_c, String.valueOf(temperature)));
    }

    /**
     * Sets the typeface on every TextView under the group; a null group or typeface changes
     * nothing.
     */
    public static void setFont(ViewGroup group, Typeface typeface) {
        if (group == null || typeface == null) {
            return;
        }
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView) {
                ((TextView) child).setTypeface(typeface);
            } else if (child instanceof ViewGroup) {
                setFont((ViewGroup) child, typeface);
            }
        }
    }
}
