/*
 * Shows a local PDF file as one timed item of the media sequence and then ends the item through
 * the base class. onCreateView checks the local file and loads it into the PDFView; once
 * loadComplete fires, two runnables share mHandler: one ends the item after the media duration and
 * one turns pages every 10 seconds. A separate handler nudges the root layout's padding every 3
 * minutes when the player config enables pixel shift. onDestroyView recycles the PDF view,
 * unregisters from the bus and removes all three runnables, so none of them fires on a destroyed
 * view.
 */
package net.dravavan.android.imsmediaplayer.mobileop3.ui.fragment;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.joanzapata.pdfview.PDFView;
import com.joanzapata.pdfview.listener.OnLoadCompleteListener;

import java.util.concurrent.TimeUnit;

import net.dravavan.android.imsmediaplayer.common.model.PlayerConfigBackFile;
import net.dravavan.android.imsmediaplayer.common.model.media.MediaInfo;
import net.dravavan.android.imsmediaplayer.mobileop3.PlayerApp;
import net.dravavan.android.imsmediaplayer.mobileop3.R;
import net.dravavan.android.imsmediaplayer.mobileop3.ui.activity.Widget;
import net.dravavan.android.imsmediaplayer.mobileop3.utils.L;
import net.dravavan.android.imsmediaplayer.mobileop3.utils.UIUtils;

import org.joda.time.DateTime;

/**
 * PDF Fragment The class is responsible for displaying range of pages in the PDF
 * file
 */
public class PdfFragment extends BaseMediaFragment implements OnLoadCompleteListener {

    /**
     * Stays null until onCreateView finds it; mPagerRunnable ends the item instead of paging while
     * it is null.
     */
    private PDFView mPdfView;

    /**
     * The duration during which each PDF slide is displayed.
     */
    private final long mSwipeDelay = TimeUnit.SECONDS.toMillis( 10 );

    /**
     * Handler for changing media item
     */
    private final Handler mHandler = new Handler();

    /**
     * Runnable for changing media item
     */
    private final Runnable mPlayNextMediaRunnable = new Runnable() {
        @Override
        public void run() {
            // Posted from loadComplete with the item's duration as delay, so it ends the PDF once
            // that time has passed.
            PdfFragment.this.onCompletion( false );
        }
    };

    /**
     * Handler object that will be used to move the View every 3 minutes. The
     * delay is hard coded.
     */
    private final Handler mHandlerPixelShift = new Handler();

    /**
     * The interval that pixels need to move. The delay is in minutes hard
     * coded.
     */
    private final long PIXEL_SHIFT_DELAY = TimeUnit.MINUTES.toMillis( 3 );

    /**
     * Runnable that shifts the padding of the root layout by 2 pixels every 3 minutes.
     */
    private final Runnable mPixelShiftRunnable = new Runnable() {

        @Override
        public void run() {
            // Runs on the main thread through mHandlerPixelShift; pixelShift posts this runnable
            // again itself, which keeps the cycle going.
            pixelShift();
        }
    };

    private WebView webView;

    /**
     * Root layout
     */
    private RelativeLayout rootLayout;

    private View view;

    /**
     * Shows the next page
     */
    private final Runnable mPagerRunnable = new Runnable() {

        @Override
        public void run() {
            // Without a PDF view there are no pages to advance, so the item ends.
            if ( mPdfView == null ) {
                PdfFragment.this.onCompletion( false );
            } else {
                // Steps two past getCurrentPage and wraps to 0 once past getPageCount: with 5
                // pages and current page 3 the target is 5; with current page 4 it is 6, which
                // exceeds 5 and becomes 0.
                int nextPage = mPdfView.getCurrentPage() + 2;
                if ( nextPage > mPdfView.getPageCount() ) {
                    nextPage = 0;
                }
                mPdfView.jumpTo( nextPage );
                // Reposts itself every mSwipeDelay (10 s); it keeps running until onDestroyView,
                // or a later loadComplete, removes it.
                mHandler.postDelayed( this, mSwipeDelay );
            }

        }
    };

    /**
     * Constructor
     */
    public PdfFragment() {
    }

    /**
     * Gets PdfFragment instance
     *
     * @param mediaInfo the media information
     * @return the instance
     */
    public static PdfFragment newInstance( MediaInfo mediaInfo ) {
        Bundle args = new Bundle();
        // Media info travels in the arguments Bundle as a Serializable, so the framework can
        // recreate the fragment with the same item.
        args.putSerializable( "EXTRA_KEY_MEDIA_INFO", mediaInfo );
        PdfFragment fragment = new PdfFragment();
        fragment.setArguments( args );
        return fragment;
    }

    @Override
    public View onCreateView( LayoutInflater inflater,
        ViewGroup container, Bundle savedInstanceState ) {
        // Inflate the layout for this fragment
        View root = view = inflater.inflate(
            R.layout.fragment_pdf, container,
            false );

        // A tap anywhere on the root opens the info screen when a listener is set; with none set
        // the tap is ignored.
        root.setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick( View v ) {
                if ( mInfoScreenListener != null ) {
                    mInfoScreenListener.showInfoScreen();
                }
            }
        } );

        // Registers on every path, including a missing file; onDestroyView unregisters.
        PlayerApp.getInstance().getBus().register( this );

        // A null or absent local file ends the item at once; the cached flag is cleared and
        // written back only if it was still set, and a null view is returned.
        if ( mMediaInfo.getLocalFile() == null || !mMediaInfo.getLocalFile().exists() ) {
            L.w( "Local file not found: " + mMediaInfo.getFileName() );
            if ( mMediaInfo.isExistsLocal() ) {
                mMediaInfo.setExistsLocal( false );
                updateMediaInfoLocalCache( mMediaInfo );
            }
            // Stamped with the current time right before onCompletion, on a path where
            // onMediaPlaybackStarted is skipped.
            mStartTime = DateTime.now();
            onCompletion( false );
            root = null;
        } else {

            onMediaPlaybackStarted( mMediaInfo );

            String url;

            try {

                // Builds a file URI string from the local path; it is only logged, as the PDF
                // itself is loaded from the File below.
                url = Uri.fromFile( mMediaInfo.getLocalFile() )
                    .toString();

                L.d( "Url: " + url );

                // Full-size and centered in the parent RelativeLayout; applied to mPdfView just
                // before loading.
                RelativeLayout.LayoutParams settings = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT );
                settings.addRule( RelativeLayout.CENTER_IN_PARENT );

                mPdfView = (PDFView) view.findViewById( R.id.pdfView );

                rootLayout = (RelativeLayout) view
                    .findViewById( R.id.mainLayout );

                // Pixel shift starts only when a player config exists and enables it; the first
                // shift comes after 3 minutes.
                if ( PlayerConfigBackFile.getInstance().getPlayerConfig() != null ) {
                    if ( PlayerConfigBackFile.getInstance().getPlayerConfig().isPixelShift() ) {
                        mHandlerPixelShift.postDelayed( mPixelShiftRunnable,
                            PIXEL_SHIFT_DELAY );
                    }
                }
                mPdfView.setLayoutParams( settings );
                // Opens at page 0 and reports back through loadComplete, which starts both timers;
                // if loading never completes, neither timer is posted.
                mPdfView.fromFile( mMediaInfo.getLocalFile() ).defaultPage( 0 )
                    .onLoad( this ).load();

                WebView mWebView = null;
                Activity activity = this.getActivity();
                // The previous WebView is cleaned only while attached, because the cleanup needs
                // the activity for cache and database removal.
                if ( isAdded() ) {
                    mWebView = PlayerApp.getInstance()
                        .getPreviousWebview();

                    if ( mWebView != null ) {

                        // Cleanup runs only when isSDAvailable is false: JavaScript off,
                        // Widget.clearCache called, the two WebView databases deleted, a blank
                        // page loaded, clicks rewired to the info screen, and the stored reference
                        // cleared so it is not cleaned twice.
                        if ( !PlayerApp.getInstance().isSDAvailable() ) {

                            mWebView.getSettings().setJavaScriptEnabled( false );
                            Widget.clearCache( activity, 0 );
                            activity.deleteDatabase( "webview.db" );
                            activity.deleteDatabase( "webviewCache.db" );
                            mWebView.loadUrl( "about:blank" );
                            UIUtils.setWebViewClick(
                                mWebView, mInfoScreenListener );
                            PlayerApp.getInstance()
                                .setPreviousWebView( null );
                        }
                    }
                }
            } catch ( Exception e ) {

                // Any exception during setup ends the item and returns a null view, the same
                // result as a missing file.
                L.e( "Error", e );
                this.onCompletion( false );
                root = null;
            }
        }
        return root;
    }

    @Override
    public void loadComplete( int nbPages ) {
        L.d( "loadComplete: " + nbPages );

        long duration = mMediaInfo.getDuration();
        L.d( "duration: " + duration );

        // Removing before posting leaves one pending end and one pending page turn even if
        // loadComplete is called again.
        mHandler.removeCallbacks( mPlayNextMediaRunnable );
        // The media duration is used directly as a delay in milliseconds; a duration of 60000 ends
        // the item one minute after loading.
        mHandler.postDelayed( mPlayNextMediaRunnable, duration );

        mHandler.removeCallbacks( mPagerRunnable );
        mHandler.postDelayed( mPagerRunnable, mSwipeDelay );
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Releases the PDF view's resources; skipped when onCreateView returned before finding it.
        if ( mPdfView != null ) {
            mPdfView.recycle();
        }

        PlayerApp.getInstance().getBus().unregister( this );
        mHandler.removeCallbacks( mPlayNextMediaRunnable );
        mHandler.removeCallbacks( mPagerRunnable );

        if ( mHandlerPixelShift != null ) {
            mHandlerPixelShift.removeCallbacks( mPixelShiftRunnable );
        }
    }

    /**
     * Pixel Shift moves the padding of the root layout by 2 pixels from side
     * to side every 3 minutes.
     */
    private void pixelShift() {
        // Without a root layout nothing moves, but the next attempt is still scheduled 3 minutes
        // later.
        if ( rootLayout == null ) {
            mHandlerPixelShift.postDelayed( mPixelShiftRunnable,
                PIXEL_SHIFT_DELAY );
            return;
        }

        // Each call moves the 2-pixel padding to the next side; in a left-to-right layout start is
        // left and end is right, so the order runs none, left, right, top, bottom, then left
        // again.
        if ( rootLayout.getPaddingBottom() > 0 ) {
            // Padding on the left
            rootLayout.setPadding( 2, 0, 0, 0 );
        } else if ( rootLayout.getPaddingTop() > 0 ) {
            // Padding on the bottom
            rootLayout.setPadding( 0, 0, 0, 2 );
        } else if ( rootLayout.getPaddingStart() > 0 ) {
            // Padding on the right
            rootLayout.setPadding( 0, 0, 2, 0 );
        } else if ( rootLayout.getPaddingEnd() > 0 ) {
            // Padding on the top
            rootLayout.setPadding( 0, 2, 0, 0 );
        } else {
            // Padding on the left
            rootLayout.setPadding( 2, 0, 0, 0 );
        }

        // Schedule the next shift.
        mHandlerPixelShift.postDelayed( mPixelShiftRunnable,
            PIXEL_SHIFT_DELAY );

    }
}
