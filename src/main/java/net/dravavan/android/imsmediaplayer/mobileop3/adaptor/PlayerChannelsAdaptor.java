/*
 * Backs a channel list with an ArrayAdapter whose count and items come from its own replaceable
 * list rather than the list given to the superclass. getView fills a new or reused row and paints
 * it by comparing its position with the shared selected index. It also installs a click handler
 * that moves that index and redraws every row before calling the listener.
 */
package net.dravavan.android.imsmediaplayer.mobileop3.adaptor;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import net.dravavan.android.imsmediaplayer.common.model.ChannelDTO;
import net.dravavan.android.imsmediaplayer.mobileop3.R;

/**
 * The location's channels, one row each (logo and name); the selected row is highlighted. A tap
 * selects the row and reports it to the listener, numbered from 1.
 */
public class PlayerChannelsAdaptor extends ArrayAdapter<ChannelDTO> {

    /**
     * Alpha 120 of 255 keeps the row's logo and name partly visible through the highlight.
     */
    private static final int SELECTED_COLOR = Color.argb(120, 41, 228, 249);

    private final Activity mActivity;
    private final int mLayoutResId;
    private List<ChannelDTO> mChannels;
    /**
     * Zero-based position of the highlighted row; a value outside 0..count-1 highlights no row.
     */
    private int mSelectedIndex;
    private ChannelsListListener mChannelsListListener;

    public interface ChannelsListListener {
        /**
         * @param index the row's position plus 1
         */
        void channelSelected(int index);
    }

    public PlayerChannelsAdaptor(Activity activity, int layoutResId, List<ChannelDTO> channels, int selectedIndex) {
        super(activity, layoutResId, channels);
        mActivity = activity;
        mLayoutResId = layoutResId;
        mChannels = channels;
        mSelectedIndex = selectedIndex;
    }

    public void setOnChannelsListListener(ChannelsListListener listener) {
        mChannelsListListener = listener;
    }

    /**
     * Swaps in a new list and selection without rebuilding the adapter; notifyDataSetChanged makes
     * the list ask getCount and getView again.
     */
    public void refreshListView(List<ChannelDTO> channels, int selectedIndex) {
        mChannels = channels;
        mSelectedIndex = selectedIndex;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list shows as an empty list instead of failing.
        return mChannels == null ? 0 : mChannels.size();
    }

    @Override
    public ChannelDTO getItem(int position) {
        return mChannels.get(position);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mActivity.getLayoutInflater().inflate(mLayoutResId, parent, false);
        }
        ChannelDTO channel = getItem(position);
        ((TextView) convertView.findViewById(R.id.channelRowNameTextView)).setText(channel.getChannelName());
        ((ImageView) convertView.findViewById(R.id.channelRowLogoImageView)).setImageBitmap(channel.getChannelLogo());
        // Both branches set a color, so a recycled view that was the selected row loses its old
        // highlight.
        convertView.setBackgroundColor(position == mSelectedIndex ? SELECTED_COLOR : Color.TRANSPARENT);
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The handler captures this call's position; since getView runs again for each
                // recycled view, the listener is replaced and a click always matches the row now
                // shown.
                mSelectedIndex = position;
                notifyDataSetChanged();
                if (mChannelsListListener != null) {
                    // Adds 1, so the row at position 0 is reported as 1.
                    mChannelsListListener.channelSelected(position + 1);
                }
            }
        });
        return convertView;
    }
}
