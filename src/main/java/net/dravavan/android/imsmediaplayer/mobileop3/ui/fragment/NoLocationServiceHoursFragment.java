package net.dravavan.android.imsmediaplayer.mobileop3.ui.fragment;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.dravavan.android.imsmediaplayer.common.model.LocationServiceHours;
import net.dravavan.android.imsmediaplayer.common.model.LocationServiceHoursBackFile;
import net.dravavan.android.imsmediaplayer.common.utils.Utils;
import net.dravavan.android.imsmediaplayer.mobileop3.PlayerApp;
import net.dravavan.android.imsmediaplayer.mobileop3.R;
import net.dravavan.android.imsmediaplayer.mobileop3.utils.UIUtils;

import org.joda.time.DateTime;

/**
 * Shown instead of media outside the location's service hours (or when no media is scheduled).
 * While attached, PlayerApp's out-of-service flag is set so PlayerActivity doesn't replace it
 * again on every play attempt.
 */
public class NoLocationServiceHoursFragment extends Fragment {

    /**
     * A replacing instance attaches before the replaced one detaches, so the flag is cleared only
     * when the last attached instance goes.
     */
    private static int sAttachedCount;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        sAttachedCount++;
        PlayerApp.getInstance().setIsOutOfServeiceFragmentAttached(true);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (--sAttachedCount <= 0) {
            sAttachedCount = 0;
            PlayerApp.getInstance().setIsOutOfServeiceFragmentAttached(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_no_service_hours, container, false);
        LocationServiceHours hours = LocationServiceHoursBackFile.getInstance().getLocationServiceHours();
        String text;
        if (hours == null) {
            text = getString(R.string.label_out_of_media_schedule);
        } else {
            boolean[] open = {hours.isMonday(), hours.isTuesday(), hours.isWednesday(), hours.isThursday(),
                    hours.isFriday(), hours.isSaturday(), hours.isSunday()};
            text = getString(UIUtils.isWithinServiceHours(hours) ? R.string.label_out_of_media_schedule
                    : R.string.label_out_of_service_hours) + "\n"
                    + (open[DateTime.now().getDayOfWeek() - 1]
                    ? getString(R.string.label_service_hours_today_s, Utils.getTodaySHR(hours))
                    : getString(R.string.label_closed_today));
        }
        TextView textView = (TextView) view.findViewById(R.id.serviceHoursTextView);
        textView.setText(text);
        textView.setTypeface(PlayerApp.getInstance().getFont());
        return view;
    }
}
