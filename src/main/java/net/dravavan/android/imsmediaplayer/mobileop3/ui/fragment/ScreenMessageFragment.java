/*
 * Builds a full-screen message from its arguments Bundle: a background drawable, a head text with
 * an icon and, in the two-text layout, a description. The boolean under
 * EXTRA_KEY_IS_ONLY_HEAD_TEXT picks between the centered single-text layout and the
 * head-plus-description layout, and EXTRA_KEY_IS_PORTRAIT moves the icon above or to the left of
 * the head text. Each view also schedules a PlayMediaEvent on the app bus, and taps open the info
 * screen through the listener given to setInfoScreenListener.
 */
package net.dravavan.android.imsmediaplayer.mobileop3.ui.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import net.dravavan.android.imsmediaplayer.mobileop3.PlayerApp;
import net.dravavan.android.imsmediaplayer.mobileop3.R;
import net.dravavan.android.imsmediaplayer.mobileop3.event.PlayMediaEvent;
import net.dravavan.android.imsmediaplayer.mobileop3.ui.activity.PlayerCommonUIDetails;
import net.dravavan.android.imsmediaplayer.mobileop3.ui.listener.InfoScreenListener;

/**
 * Fragment with screen banner and middle text
 */
public class ScreenMessageFragment extends Fragment {

    /**
     * Delay before the PlayMediaEvent is posted: 15 minutes, which is 900000 ms.
     */
    private static final long CHECK_TIDAL_CONFIGURATION_DEALY = TimeUnit
        .MINUTES.toMillis( 15 );
    /**
     * Argument keys; the banner key must be present or onCreateView throws.
     */
    public static final String EXTRA_KEY_BANNER_RESOURCE_ID = "EXTRA_KEY_BANNER_RESOURCE_ID";
    public static final String EXTRA_KEY_LEFT_DRAWABLE_RESOURCE_ID = "EXTRA_KEY_LEFT_DRAWABLE_RESOURCE_ID";
    public static final String EXTRA_KEY_HEAD_TEXT = "EXTRA_KEY_HEAD_TEXT";
    public static final String EXTRA_KEY_DESCRIPTION_TEXT = "EXTRA_KEY_DESCRIPTION_TEXT";
    public static final String EXTRA_KEY_IS_ONLY_HEAD_TEXT = "EXTRA_KEY_IS_ONLY_HEAD_TEXT";
    public static final String EXTRA_KEY_CENTER_DES_TEXT = "EXTRA_KEY_CENTER_DES_TEXT";
    public static final String EXTRA_KEY_IS_PORTRAIT = "EXTRA_KEY_IS_PORTRAIT";

    /**
     * Listener for showing info screen
     */
    private InfoScreenListener mInfoScreenListener;

    /**
     * Bound to the main looper, so the delayed event is posted on the main thread.
     */
    private final Handler mHandler = new Handler( Looper.getMainLooper() );

    /**
     * Gets ScreenMessageFragment instance
     *
     * @param arguments arguments should contains EXTRA_KEY_BANNER_RESOURCE_ID
     * @return instance
     */
    public static ScreenMessageFragment newInstance( Bundle arguments ) {
        ScreenMessageFragment fragment = new ScreenMessageFragment();
        fragment.setArguments( arguments );
        return fragment;
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        // Only the banner key is checked here, but the boolean and drawable values read below are
        // unboxed casts, so EXTRA_KEY_IS_ONLY_HEAD_TEXT, EXTRA_KEY_IS_PORTRAIT and
        // EXTRA_KEY_LEFT_DRAWABLE_RESOURCE_ID must also be present.
        if ( ( getArguments() == null ) || !getArguments().containsKey( EXTRA_KEY_BANNER_RESOURCE_ID ) ) {
            throw new IllegalArgumentException( "Use " + ScreenMessageFragment.class.getSimpleName() + ".newInstance " +
                "method." );
        }

        View view;

        RelativeLayout relativeLayout;

        boolean isOnlyMessage = (boolean) getArguments().get( EXTRA_KEY_IS_ONLY_HEAD_TEXT );

        if ( isOnlyMessage ) {
            // Inflate the layout for this fragment
            view = inflater.inflate(
                R.layout.fragment_centered_one_screen_message, container, false );
        } else {
            // Inflate the layout for this fragment
            view = inflater.inflate(
                R.layout.fragment_screen_message, container, false );
        }

        // Set on the root view, so a tap anywhere opens the info screen once a listener is set.
        view.setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick( View v ) {

                if ( mInfoScreenListener != null ) {
                    mInfoScreenListener.showInfoScreen();
                }
            }
        } );

        relativeLayout = (RelativeLayout) view.findViewById( R.id.rootLayout );

        // Sets the background
        view.setBackground( getResources().getDrawable(
            (int) getArguments().get( EXTRA_KEY_BANNER_RESOURCE_ID ) ) );

        // Sets the head text
        TextView headTextView = (TextView) view.findViewById( R.id.headText );
        headTextView.setText( (String) getArguments().get( EXTRA_KEY_HEAD_TEXT ) );

        boolean isPortrait = (boolean) getArguments().get( EXTRA_KEY_IS_PORTRAIT );

        // Portrait puts the icon above the head text and centers the text horizontally; otherwise
        // the icon sits to its left. The drawable id is read in both cases.
        if ( isPortrait ) {
            headTextView.setCompoundDrawablesWithIntrinsicBounds( 0, (int) getArguments().get(
                EXTRA_KEY_LEFT_DRAWABLE_RESOURCE_ID ), 0, 0 );
            headTextView.setGravity( Gravity.CENTER_HORIZONTAL );
        } else {
            headTextView.setCompoundDrawablesWithIntrinsicBounds( (int) getArguments().get(
                EXTRA_KEY_LEFT_DRAWABLE_RESOURCE_ID ), 0, 0, 0 );
        }

        if ( !isOnlyMessage ) {
            // Sets the description
            TextView descriptionTextView = (TextView) view.findViewById( R.id.descriptionText );

            // Read only in the two-text layout, so single-text callers may leave
            // EXTRA_KEY_CENTER_DES_TEXT out.
            boolean isCenterDescription = (boolean) getArguments().get( EXTRA_KEY_CENTER_DES_TEXT );
            if ( isCenterDescription ) {
                // The layout params are changed in place and set back on the view so the added
                // rules take effect.
                RelativeLayout.LayoutParams relativeLayoutParams = (RelativeLayout.LayoutParams)
                    descriptionTextView.getLayoutParams();
                relativeLayoutParams.addRule( RelativeLayout.ALIGN_START );
                relativeLayoutParams.addRule( RelativeLayout.CENTER_HORIZONTAL );
                descriptionTextView.setLayoutParams( relativeLayoutParams );
                descriptionTextView.setGravity( Gravity.CENTER_HORIZONTAL );
            }

            descriptionTextView.setText( (String) getArguments().get( EXTRA_KEY_DESCRIPTION_TEXT ) );
        }

        // Posted once per view creation and fires once, 15 minutes later, unless the view is
        // destroyed first.
        mHandler.postDelayed( new Runnable() {

            @Override
            public void run() {
                // The event is posted on the app bus with no data attached.
                PlayerApp.getInstance().getBus().post( new PlayMediaEvent() );
            }
        }, CHECK_TIDAL_CONFIGURATION_DEALY );

        // Set the common UI details layout
        PlayerCommonUIDetails.getInstance().displayCommonUIDetails( view
                .findViewById( R.id.commonUIDetailsLayout )
            ,
            getActivity() );

        PlayerCommonUIDetails.setFont( relativeLayout, PlayerApp.getInstance().getFont() );

        return view;
    }

    /**
     * Sets InfoScreenListener
     *
     * @param infoScreenListener the listener for showing info screen
     */
    public void setInfoScreenListener( InfoScreenListener infoScreenListener ) {
        // May be null; taps are then ignored.
        mInfoScreenListener = infoScreenListener;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the pending PlayMediaEvent of this view; a new view posts its own.
        mHandler.removeCallbacksAndMessages( null );
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        PlayerCommonUIDetails.getInstance().removeRunnable();
    }
}
