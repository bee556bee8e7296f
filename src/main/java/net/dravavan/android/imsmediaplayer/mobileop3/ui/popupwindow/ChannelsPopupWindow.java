/*
 * Shows a near-full-screen popup that lists the channels the server holds for this machine's
 * location, and saves the one the user picks as the player's channel. showChannelsList builds the
 * window and calls init. init gets an auth token through AuthTokenGet when none is stored, then
 * requests the location's channels. displayingChannels filters and sorts them into
 * selectedChannelDTOs, and setChannelListAdaptor binds them to the list. D-pad keys, list taps and
 * the save button move or use defSelChIndex, the highlighted position in that list. A pick goes to
 * saveChannelAndPLay, directly or through the password dialog. mHandler with isInteract closes the
 * popup once a 15 s period passes with no interaction recorded.
 */
package net.dravavan.android.imsmediaplayer.mobileop3.ui.popupwindow;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ExecutorService;

import net.dravavan.android.imsmediaplayer.common.exception.NoConnectivityException;
import net.dravavan.android.imsmediaplayer.common.model.ChannelDTO;
import net.dravavan.android.imsmediaplayer.common.model.DbMachineLocation;
import net.dravavan.android.imsmediaplayer.common.model.MachineDbLocationBackFile;
import net.dravavan.android.imsmediaplayer.common.model.PlayerConfigBackFile;
import net.dravavan.android.imsmediaplayer.common.model.config.PlayerConfig;
import net.dravavan.android.imsmediaplayer.common.model.network.dravavan.LocationGetChannelsRequestData;
import net.dravavan.android.imsmediaplayer.common.model.network.dravavan.LocationGetChannelsResult;
import net.dravavan.android.imsmediaplayer.common.model.network.dravavan.PlayerChannelSaveRequest;
import net.dravavan.android.imsmediaplayer.common.model.network.dravavan.PlayerChannelSaveResult;
import net.dravavan.android.imsmediaplayer.common.model.network.dravavan.auth.AuthorizeRequestData;
import net.dravavan.android.imsmediaplayer.common.model.network.dravavan.auth.AuthorizeResult;
import net.dravavan.android.imsmediaplayer.common.network.api.ImsContentServer;
import net.dravavan.android.imsmediaplayer.common.settings.PreferencesManager;
import net.dravavan.android.imsmediaplayer.common.ui.dialog.OnDialogListener;
import net.dravavan.android.imsmediaplayer.mobileop3.PlayerApp;
import net.dravavan.android.imsmediaplayer.mobileop3.R;
import net.dravavan.android.imsmediaplayer.mobileop3.adaptor.PlayerChannelsAdaptor;
import net.dravavan.android.imsmediaplayer.mobileop3.db.table.MediaPlanTable;
import net.dravavan.android.imsmediaplayer.mobileop3.event.PopMessageWindowShowEvent;
import net.dravavan.android.imsmediaplayer.mobileop3.ui.activity.PlayerActivity;
import net.dravavan.android.imsmediaplayer.mobileop3.ui.activity.Widget;
import net.dravavan.android.imsmediaplayer.mobileop3.ui.fragment.ExoAudioFragment;
import net.dravavan.android.imsmediaplayer.mobileop3.ui.listener.InfoScreenListener;
import net.dravavan.android.imsmediaplayer.mobileop3.utils.ImageLoadTask;
import net.dravavan.android.imsmediaplayer.mobileop3.utils.L;
import net.dravavan.android.imsmediaplayer.mobileop3.utils.PlayerConfigGet;
import net.dravavan.android.imsmediaplayer.mobileop3.utils.UIUtils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ChannelsPopupWindow implements PlayerChannelsAdaptor.ChannelsListListener, OnDialogListener, View.OnClickListener, TextView.OnEditorActionListener {

    private static final int DEFAULT_WIDTH = 1920;
    private static final int DEFAULT_HEIGHT = 1080;
    /**
     * Runs the idle-close timer and the delayed close after a save. Its callbacks run on the
     * thread that built this object.
     */
    private final Handler mHandler = new Handler();
    private static final int COUNT_DELAY = 1000;
    private Activity activity;
    private ImsContentServer mImsContentServer;
    private ExoAudioFragment mExoAudioFragment;
    private ListView listView;
    private TextView channelNameTextView;
    private TextView channelDescriptionTextView;
    private ProgressDialog mProgressDialog = null;
    private PlayerChannelsAdaptor playerChannelsAdaptor;
    private ProgressDialog loader = null;
    /**
     * Read from preferences once, when the object is built. The value -1 makes init and
     * saveChannelAndPLay fetch a token first. Other values at or below zero stop loading, and
     * values below zero stop saving.
     */
    private double authToken = PreferencesManager.getInstance().getAuthToken();
    private int counter = 10;
    private final Runnable mLoginActivityRunnable = new Runnable() {

        @Override
        public void run() {
            mHandler.removeCallbacks(this);
            PlayerActivity.startActivity(activity);
            activity.finish();
        }
    };
    /**
     * The last server result whose channel list was non-null. displayingChannels reads it.
     */
    private LocationGetChannelsResult locationGetChannels;
    /**
     * Index into selectedChannelDTOs of the highlighted channel. The key handlers, the save
     * button, authenticatePassword and the save-success path all read it, so it must stay inside
     * the list's bounds.
     */
    private int defSelChIndex = 0;
    /**
     * Stays -1 until something sets it; saveChannelAndPLay then falls back to defSelChIndex. The
     * key handlers and channelSelected set it equal to defSelChIndex.
     */
    private int selectedChannelIndex = -1;
    private ImageView channelLogoImageView;
    private Dialog dialog;
    private EditText passwordEditText;
    private TextView nextTextView;
    private DisplayImageOptions mDisplayOptions;
    private DialogInterface passDialogInterface;
    private ExecutorService mExecutorService;
    private PopupWindow popupWindow;
    /**
     * Set true by user input and network steps. onDismiss clears it on each 15 s tick and closes
     * the popup when it finds it still false.
     */
    private boolean isInteract;
    private InfoScreenListener mInfoScreenListener;
    ImageLoadTask customerImageLoadTask;
    /**
     * Dialog ids matched in onPositiveButtonClick and onNegativeButtonClick; init's failure path
     * passes DIALOG_ID_GET_CONFIG to showRetryDialog.
     */
    private static final int DIALOG_ID_GET_CONFIG = 107;
    private static final int DIALOG_ID_OMNICAST_ID_SUCCESS = 108;
    /**
     * The idle tick. The end of showChannelsList posts it first, onDismiss posts it again, and the
     * popup's dismiss listener removes it.
     */
    private final Runnable mDismissRunnable = new Runnable() {

        @Override
        public void run() {
            onDismiss();
        }
    };
    /**
     * The filtered, sorted channels on screen. The same list object is given to the adapter and
     * indexed by defSelChIndex.
     */
    private ArrayList<ChannelDTO> selectedChannelDTOs = new ArrayList<ChannelDTO>();

    /**
     * The activity is cast to PlayerActivity to serve as the info-screen listener, so passing any
     * other Activity type throws ClassCastException here.
     */
    public ChannelsPopupWindow(Activity activity, ExoAudioFragment exoAudioFragment) {
        this.activity = activity;
        mExoAudioFragment = exoAudioFragment;
        mImsContentServer = PlayerApp.getInstance().getImsContentServer();
        setInfoScreenListener((PlayerActivity)activity);
    }

    /**
     * Builds and shows the popup, fills the header, starts loading channels through init, wires
     * the key, save and dismiss handlers, and starts the 15 s idle timer. It must run on the UI
     * thread, because it creates views and mHandler posts there.
     */
    public void showChannelsList() {
        int width = activity.getWindowManager().getDefaultDisplay().getWidth();
        int height = activity.getWindowManager().getDefaultDisplay().getHeight();
        isInteract = true;
        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View content = layoutInflater.inflate(R.layout.channel_fragment, null);
        content.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    if(mInfoScreenListener != null)
                        mInfoScreenListener.showInfoScreen();

                }
        });
        mDisplayOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).resetViewBeforeLoading(false).build();

        // The width becomes the full display width and the height 90% of it. For example, a
        // 1080-pixel-high display gives 1080 - 108 = 972.
        popupWindow = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setContentView(content);
        popupWindow.setWidth(width);
        popupWindow.setHeight(height-(int)(height*.1));
        // Focus lets the popup's content view receive the D-pad and back keys handled by the key
        // listener below; outside touches are also delivered to the window.
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.getContentView().setFocusableInTouchMode(true);
        popupWindow.showAtLocation(content, Gravity.CENTER, 0, 0);
        // Alpha 220 out of 255 gives a mostly opaque black backdrop over the player.
        content.setBackgroundColor(Color.argb(220, 0, 0, 0));
        content.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        listView = (ListView) content.findViewById(R.id.channel_list);
        ImageView customerImageView = (ImageView) content.findViewById(R.id.customerlogoImageView);
        TextView omniplayTextView = (TextView) content.findViewById(R.id.omniplayTextView);
        TextView locationNameTextView = (TextView) content.findViewById(R.id.locationNameTextView);
        TextView locationAddressTextView = (TextView) content.findViewById(R.id.locationAddressTextView);
        ImageView logoDravavanImageView = (ImageView) content.findViewById(R.id.logoDravavanImageView);
        logoDravavanImageView.setImageResource(R.drawable.logo_dravavan);
        channelNameTextView = (TextView) content.findViewById(R.id.channelNameTextView);
        channelDescriptionTextView = (TextView) content.findViewById(R.id.channelDescriptionTextView);
        channelLogoImageView = (ImageView) content.findViewById(R.id.channelLogoImageView);
        // The header shows the app name string, a version label with the machine name, and the
        // current time formatted as HH.mm.ss dd.MM.yyyy.
        CharSequence text = TextUtils.concat(Html.fromHtml(activity.getString(R.string.omniplay)),
                Html.fromHtml("<br />v2.0.610 " + PreferencesManager.getInstance().getMachineName()),
                Html.fromHtml("<br />Time " + UIUtils.getDateByFormat(System.currentTimeMillis(), "HH.mm.ss dd.MM.yyyy")));
        omniplayTextView.setText(new SpannableString(text));
        DbMachineLocation dbMachineLocation = MachineDbLocationBackFile.getInstance().getDbMachineLocation();
        // Without a stored machine location, the name, address and customer logo stay empty; init
        // also stops early in that case.
        if (dbMachineLocation != null) {
            locationNameTextView.setText(dbMachineLocation.getLocationName() == null ? "" : dbMachineLocation.getLocationName());
            locationAddressTextView.setText(UIUtils.getLocationAddress(dbMachineLocation));

            if(customerImageView != null) {
                // The location ID fills the %d of the thumbnail URL. ImageLoadTask loads it on the
                // shared AsyncTask thread pool, and the dismiss listener cancels it.
                String url = String.format(UIUtils.getServiceUrl(true)+"/thumbnailer.ashx?ID=%d&WHAT=LOCATIONLOGO&tmp=0&nodef=300", dbMachineLocation.getLocationID());
                customerImageLoadTask = new ImageLoadTask(url, customerImageView);
                customerImageLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
        // Runs after the list and detail views are looked up, because its callbacks fill listView,
        // channelNameTextView and the logo view.
        init();
        WebView previousWebview = PlayerApp.getInstance().getPreviousWebview();

        // When an earlier WebView is held and no SD storage is reported, this clears the web
        // caches and databases, blanks the WebView and drops the app's reference to it.
        if(previousWebview != null && !PlayerApp.getInstance().isSDAvailable()) {

            Widget.clearCache(activity, 0);
            activity.deleteDatabase("webview.db");
            activity.deleteDatabase("webviewCache.db");
            previousWebview.getSettings().setJavaScriptEnabled(false);
            previousWebview.loadUrl("about:blank");
            UIUtils.setWebViewClick(previousWebview, mInfoScreenListener);
            PlayerApp.getInstance().setPreviousWebView(null);

        }

        // Cleanup on every dismiss path. It closes the progress dialog, cancels the customer logo
        // load and removes the idle tick, so onDismiss does not fire on a closed window.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                if (mProgressDialog != null)
                    mProgressDialog.dismiss();
                if(customerImageLoadTask != null) {
                    customerImageLoadTask.cancel(true);
                }
                if (mHandler != null) {
                    mHandler.removeCallbacks(mDismissRunnable);
                }
            }
        });

        // Removes the click listener set above, so taps on the popup background no longer call
        // showInfoScreen.
        content.setOnClickListener(null);


        // Returns true for every key, so the popup consumes all key events, including ones it does
        // not act on.
        popupWindow.getContentView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                L.v("onKeyUp: keyCode: " + keyCode + ", event: " + keyEvent.toString());
                switch (keyCode) {
                    // Back stops any running logo downloads and closes the popup; the dismiss
                    // listener does the rest of the cleanup.
                    case KeyEvent.KEYCODE_BACK:
                        if (mExecutorService != null) {
                            mExecutorService.shutdownNow();
                        }
                        popupWindow.dismiss();
                        break;
                    // Acts only on the release of a first press. It moves one row down unless the
                    // highlight is on the last row; for example, with 5 channels and defSelChIndex
                    // 4, nothing moves.
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        if (keyEvent.getRepeatCount() == 0) {
                            if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                                isInteract = true;
                                if (defSelChIndex < selectedChannelDTOs.size()-1) {
                                    if(playerChannelsAdaptor!=null) {
                                        // The logo is cleared before moving, and refilled only
                                        // from a bitmap already stored on the DTO, so a channel
                                        // without a stored logo shows none.
                                        channelLogoImageView.setImageBitmap(null);
                                        defSelChIndex += 1;
                                        // The adapter is refreshed with the new index before
                                        // setSelection, so it redraws the highlight and then
                                        // scrolls the list to that row.
                                        playerChannelsAdaptor.refreshListView(selectedChannelDTOs, defSelChIndex);
                                        listView.setSelection(defSelChIndex);
                                        if(selectedChannelDTOs.get(defSelChIndex).getChannelLogo() != null) {
                                            channelLogoImageView.setImageBitmap(selectedChannelDTOs.get(defSelChIndex).getChannelLogo());
                                        }
                                        channelNameTextView.setText(selectedChannelDTOs.get(defSelChIndex).getChannelName());
                                        channelDescriptionTextView.setText(selectedChannelDTOs.get(defSelChIndex).getDescription());
                                        selectedChannelIndex = defSelChIndex;
                                    }
                                }
                                break;
                            }
                        }
                        // other events fall through and only mark the popup as used
                    case KeyEvent.KEYCODE_DPAD_UP:
                        if (keyEvent.getRepeatCount() == 0) {
                            if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                                isInteract = true;
                                if (defSelChIndex != 0) {
                                    if(playerChannelsAdaptor!=null) {
                                        channelLogoImageView.setImageBitmap(null);
                                        defSelChIndex -= 1;
                                        playerChannelsAdaptor.refreshListView(selectedChannelDTOs, defSelChIndex);
                                        listView.setSelection(defSelChIndex);
                                        if(selectedChannelDTOs.get(defSelChIndex).getChannelLogo() != null) {
                                            channelLogoImageView.setImageBitmap(selectedChannelDTOs.get(defSelChIndex).getChannelLogo());
                                        }
                                        channelNameTextView.setText(selectedChannelDTOs.get(defSelChIndex).getChannelName());
                                        channelDescriptionTextView.setText(selectedChannelDTOs.get(defSelChIndex).getDescription());
                                        selectedChannelIndex = defSelChIndex;
                                    }
                                }
                                break;
                            }
                        }
                    // On release, a channel other than the last one played is saved at once when
                    // it has no subscriber password, and otherwise goes through the password
                    // dialog. Re-choosing the current channel only closes the popup.
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                        isInteract = true;
                        if (keyEvent.getRepeatCount() == 0) {
                            if (keyEvent.getAction() == KeyEvent.ACTION_UP && !selectedChannelDTOs.isEmpty()) {
                                if (PreferencesManager.getInstance().getLastChannelPlayedId() != selectedChannelDTOs.get(defSelChIndex).getChannelID()) {
                                    if (TextUtils.isEmpty(selectedChannelDTOs.get(defSelChIndex).getSubscriberPassword())) {
                                        saveChannelAndPLay();
                                    } else {
                                        showPasswordDialog();
                                    }

                                } else {
                                    if (mExecutorService != null) {
                                        mExecutorService.shutdownNow();
                                    }
                                    if (popupWindow != null) {
                                        popupWindow.dismiss();
                                    }
                                }
                            }
                        }
                        break;
                }

                return true;
            }
        });

        // The touch path for choosing a channel, with the same rules as the centre key. It returns
        // early when no channels are loaded, so defSelChIndex is never read on an empty list.
        content.findViewById(R.id.channelSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                L.v("");
                if(selectedChannelDTOs == null || selectedChannelDTOs.size() == 0) {
                    return;
                }
                if(PreferencesManager.getInstance().getLastChannelPlayedId() != selectedChannelDTOs.get(defSelChIndex).getChannelID()){
                    if(TextUtils.isEmpty(selectedChannelDTOs.get(defSelChIndex).getSubscriberPassword())) {
                        saveChannelAndPLay();
                    } else {
                        showPasswordDialog();
                    }

                } else {
                    if (mExecutorService != null){
                        mExecutorService.shutdownNow();
                    }
                    if(popupWindow != null) {
                        popupWindow.dismiss();
                    }
                }
            }
        });
        // First idle tick; see onDismiss for how the 15 s period repeats.
        mHandler.postDelayed(mDismissRunnable, 15000);
    }

    public void setInfoScreenListener(InfoScreenListener infoScreenListener){

        mInfoScreenListener = infoScreenListener;

    }

    /**
     * The adapter reports a position one higher than the list index. For example, index 3 selects
     * selectedChannelDTOs[2]. The method updates both indexes and the details, then loads the
     * channel logo from the thumbnail service with memory and disk caching. The logo view is
     * hidden when the load fails or is cancelled.
     */
    @Override
    public void channelSelected(int index) {
        channelLogoImageView.setImageBitmap(null);
        selectedChannelIndex = index-1;
        defSelChIndex = selectedChannelIndex;
        isInteract = true;
        channelNameTextView.setText(selectedChannelDTOs.get(defSelChIndex).getChannelName());
        channelDescriptionTextView.setText(selectedChannelDTOs.get(defSelChIndex).getDescription());
        ImageLoader.getInstance().displayImage(String.format(UIUtils.getServiceUrl(true)+"/thumbnailer.ashx?ID=%d&WHAT=CHANNELID&tn=1&tmp=001&nodef=1", selectedChannelDTOs.get(defSelChIndex).getChannelID()), channelLogoImageView, mDisplayOptions, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                channelLogoImageView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                channelLogoImageView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                channelLogoImageView.setVisibility(View.INVISIBLE);
            }

        });

    }

    /**
     * A retry answer for the config dialog runs init again, with a new progress dialog and
     * request; the other known id finishes the activity.
     */
    @Override
    public void onPositiveButtonClick(int dialogId) {
        switch (dialogId) {
            case DIALOG_ID_GET_CONFIG:
                init();
                break;
            case DIALOG_ID_OMNICAST_ID_SUCCESS:
                activity.finish();
                break;
            default:
                L.w("Unknown dialog id: " + dialogId);
        }
    }

    @Override
    public void onNegativeButtonClick(int dialogId) {
        switch (dialogId) {
            case DIALOG_ID_GET_CONFIG:
                break;
            default:
                L.w("Unknown dialog id: " + dialogId);
        }
    }

    /**
     * Each call opens a new progress dialog, and every exit path below closes it. With no token,
     * AuthTokenGet closes it and calls init again once a token arrives. With no location or a
     * non-positive token, it closes at once.
     */
    private void init() {
        isInteract = true;
        mProgressDialog = ProgressDialog.show(activity, "Please wait ...", "Loading..", true);
        if (authToken == -1) {
            new AuthTokenGet(false).execute();
            return;
        }

        DbMachineLocation dbMachineLocation = MachineDbLocationBackFile.getInstance().getDbMachineLocation();

        if (dbMachineLocation == null || authToken <= 0) {
            mProgressDialog.dismiss();
            return;
        }

        // The location and customer IDs are narrowed to int for the request.
        LocationGetChannelsRequestData request = new LocationGetChannelsRequestData(authToken, (int) dbMachineLocation.getLocationID(),
                -1, -1,
                (int) dbMachineLocation.getCustomerID());

        mImsContentServer.getLocationChannels(request, new Callback<LocationGetChannelsResult>() {
            @Override
            public void success(LocationGetChannelsResult locationGetChannelsResult, Response response) {
                L.d("success");
                isInteract = true;
                if (locationGetChannelsResult != null) {
                    // A null channel list is handled like a missing result: the dialog closes and
                    // the current list stays as it is.
                    if(locationGetChannelsResult.getChannelDTOs() == null)  {
                        L.w("Location channels not found!");
                        ChannelsPopupWindow.this.mProgressDialog.dismiss();
                        return;
                    }
                    locationGetChannels = locationGetChannelsResult;
                    displayingChannels();
                } else {
                    ChannelsPopupWindow.this.mProgressDialog.dismiss();
                    L.w("Location channels not found!");
                }
            }

            @Override
            public void failure(RetrofitError error) {
                isInteract = true;
                ChannelsPopupWindow.this.mProgressDialog.dismiss();
                L.w("getLocationChannels: " + error.getMessage(), error);
                // On failure, the progress dialog is closed before the retry path is offered.
                showRetryDialog(error, DIALOG_ID_GET_CONFIG, R.string.message_error_loading_config_retry);
            }
        });
    }

    private void showRetryDialog(RetrofitError error, int dialogId, int messageResId) {
        if(error.getCause() instanceof NoConnectivityException) {

        }
    }

    /**
     * Gets the auth token off the main thread, then goes on where init (forSave false) or
     * saveChannelAndPLay (forSave true) stopped for it: with a token they run again, without one
     * they end as they do for a missing token.
     */
    private class AuthTokenGet extends AsyncTask<Void, Void, Double> {
        /**
         * Picks which caller to resume and which dialog to close: the loader for a save,
         * mProgressDialog for init.
         */
        private final boolean forSave;

        AuthTokenGet(boolean forSave) {
            this.forSave = forSave;
        }

        @Override
        protected void onPostExecute(Double token) {
            // The token is stored even when it is -1, so the next init or save tries to authorize
            // again.
            authToken = token;
            if (forSave) {
                loader.dismiss();
                if (token == -1) {
                    Toast.makeText(activity, R.string.message_error_in_saving_player, Toast.LENGTH_LONG).show();
                } else {
                    saveChannelAndPLay();
                }
            } else {
                mProgressDialog.dismiss();
                if (token != -1) {
                    init();
                }
            }
        }

        @Override
        protected Double doInBackground(Void... voids) {
            try {
                isInteract = true;
                AuthorizeRequestData request = new AuthorizeRequestData("player@example.com", "PASSWORD_PLACEHOLDER");
                AuthorizeResult response = mImsContentServer.authorize(request);
                if (response.getAuthToken() < 0) {
                    return new Double(-1);
                } else {

                    PreferencesManager.getInstance().setValue("net.dravavan.android.imsmediaplayer.common.KEY_AUTH_TOKEN", response.getAuthToken());
                    PreferencesManager.getInstance().setAuthToken(response.getAuthToken());
                    return response.getAuthToken();
                }
            } catch (Exception e) {
                L.v("Error:" + e.getMessage());
                return new Double(-1);
            }
        }
    }

    /**
     * Rebuilds selectedChannelDTOs from the last result. It skips null and customer-background
     * channels. When the config's content type is "A" (in any case), only channels of type "A" are
     * kept; otherwise only channels with a non-empty type other than "A" are kept. On the device
     * mode PlayerApp reports, channels whose isOrientation is true are dropped too.
     */
    private void displayingChannels() {
        isInteract = true;
        selectedChannelDTOs.clear();
        ArrayList<ChannelDTO> locChannels = locationGetChannels.getChannelDTOs();
        ChannelDTO lastPlayedChannelDto = null;

        PlayerConfig config = PlayerConfigBackFile.getInstance().getPlayerConfig();
        // Without a player config, the list stays empty after the clear above and only the dialog
        // closes.
        if(config == null) {
            mProgressDialog.dismiss();
            return;
        }

        for (int i = 0, len = locChannels.size(); i < len; i++) {

            if (locChannels.get(i) != null && !locChannels.get(i).isCustomerBackground()) {
                if ("A".equalsIgnoreCase(config.getContentType())) {
                    if (!TextUtils.isEmpty(locChannels.get(i).getContentType()) && locChannels.get(i).getContentType().equalsIgnoreCase("A")) {
                        if (PlayerApp.getInstance().isAppRunInAmazonFS()) {
                            if (!locChannels.get(i).isOrientation()) {
                                selectedChannelDTOs.add(locChannels.get(i));
                            }
                        } else {
                            selectedChannelDTOs.add(locChannels.get(i));
                        }
                    }
                } else {
                    if (!TextUtils.isEmpty(locChannels.get(i).getContentType()) && !locChannels.get(i).getContentType().equalsIgnoreCase("A")) {
                        if (PlayerApp.getInstance().isAppRunInAmazonFS()) {
                            if (!locChannels.get(i).isOrientation()) {
                                selectedChannelDTOs.add(locChannels.get(i));
                            }
                        } else {
                            selectedChannelDTOs.add(locChannels.get(i));
                        }
                    }
                }

                // The configured channel is looked for among all non-null, non-background
                // channels, including ones the type filter dropped.
                if(config.getChannelId() == locChannels.get(i).getChannelID()) {
                    lastPlayedChannelDto = locChannels.get(i);
                }
            }
        }
        // Sorting uses ChannelDTO's own ordering, so defSelChIndex must be worked out after it.
        Collections.sort(selectedChannelDTOs);
        if(lastPlayedChannelDto == null) {
            defSelChIndex = 0;
        } else {
            // If the configured channel was filtered out, indexOf gives -1 and the highlight falls
            // back to the first row. For example, a configured channel of type "V" under config
            // type "A" starts at index 0.
            defSelChIndex = selectedChannelDTOs.indexOf(lastPlayedChannelDto) == -1 ? 0 : selectedChannelDTOs.indexOf(lastPlayedChannelDto);
        }
        // The adapter is built before the empty check in setChannelListAdaptor, so
        // playerChannelsAdaptor is non-null even when nothing is shown.
        playerChannelsAdaptor = new PlayerChannelsAdaptor(activity, R.layout.channel_row, selectedChannelDTOs, defSelChIndex);
        setChannelListAdaptor();
    }

    /**
     * Binds the list and shows the highlighted channel's name, description and logo. An empty list
     * only closes the progress dialog. LoadChannelLogo calls this again after a logo arrives,
     * which rebinds the adapter and resets the selection to defSelChIndex.
     */
    private void setChannelListAdaptor() {
        if(selectedChannelDTOs == null || selectedChannelDTOs.size() == 0) {
            mProgressDialog.dismiss();
            return;
        }
        isInteract = true;
        mProgressDialog.dismiss();
        playerChannelsAdaptor.setOnChannelsListListener(this);
        listView.setAdapter(playerChannelsAdaptor);
        listView.setSelection(defSelChIndex);
        channelNameTextView.setText(selectedChannelDTOs.get(defSelChIndex).getChannelName());
        channelDescriptionTextView.setText(selectedChannelDTOs.get(defSelChIndex).getDescription());
        ImageLoader.getInstance().displayImage(String.format(UIUtils.getServiceUrl(true)+"/thumbnailer.ashx?ID=%d&WHAT=CHANNELID&tn=1&tmp=001&nodef=1", selectedChannelDTOs.get(defSelChIndex).getChannelID()), channelLogoImageView, mDisplayOptions, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                channelLogoImageView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                channelLogoImageView.setVisibility(View.INVISIBLE);
            }
            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                channelLogoImageView.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Only the Next button in the password dialog is routed here.
     */
    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.nextTextView:
                authenticatePassword();
                break;

            default:
                L.w("Unknown button id: " + view.getId());
        }
    }

    /**
     * Each call makes a new spinner that the user cannot cancel. The field keeps only the latest
     * one, and the later save steps dismiss that one.
     */
    private void showLoader() {
        loader = new ProgressDialog(activity);
        loader.setCancelable(false);
        loader.setMessage("Please wait ...");
        loader.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        loader.setProgress(0);
        loader.show();
    }

    /**
     * Shows the loader first; every path below either dismisses it or hands it on. Without a
     * token, AuthTokenGet closes this loader and calls the method again, which opens a fresh one.
     */
    private void saveChannelAndPLay() {
        isInteract = true;
        showLoader();
        if (authToken == -1) {
            new AuthTokenGet(true).execute();
            return;
        }

        if (authToken < 0) {
            loader.dismiss();
            Toast.makeText(activity, R.string.message_error_in_saving_player, Toast.LENGTH_LONG).show();
            return;
        }


        PlayerConfig config = PlayerConfigBackFile.getInstance().getPlayerConfig();
        if (config == null) {
            loader.dismiss();
            return;
        }
        // A selection made only through the key handlers or the initial highlight still gives a
        // valid index here.
        if(selectedChannelIndex == -1) {
            selectedChannelIndex = defSelChIndex;
        }

        // The request carries the token, the machine application ID narrowed to int and the chosen
        // channel's ID.
        PlayerChannelSaveRequest request = new PlayerChannelSaveRequest(authToken, (int) config.getMachineApplicationId(), selectedChannelDTOs.get(selectedChannelIndex).getChannelID());

        mImsContentServer.savePlayerChannel(request, new Callback<PlayerChannelSaveResult>() {
            @Override
            public void success(PlayerChannelSaveResult playerChannelSaveResult, Response response) {
                isInteract = true;
                if(playerChannelSaveResult == null) {
                    loader.dismiss();
                    L.w("Error in saving player channel");
                    Toast.makeText(activity, R.string.message_error_in_saving_player, Toast.LENGTH_LONG).show();
                } else if(playerChannelSaveResult.getResult() >= 1) {
                    final PlayerConfigGet playerConfigGet = new PlayerConfigGet();
                    playerConfigGet.setOnPlayerConfigListener(new PlayerConfigGet.PlayerConfigListener() {
                        @Override
                        public void onPostPlayerConfig(PlayerConfig playerConfig) {
                            playerConfigGet.setOnPlayerConfigListener(null);
                            if(playerConfig != null) {
                                isInteract = true;
                                if (mExecutorService != null) {
                                    mExecutorService.shutdownNow();
                                }
                                // Stored media plan rows are deleted only when the saved channel
                                // differs from the last one played. The query just counts rows
                                // first, and its cursor is closed either way.
                                if(PreferencesManager.getInstance().getLastChannelPlayedId() != selectedChannelDTOs.get(defSelChIndex).getChannelID())
                                {
                                    Cursor mediaPlanCursor = activity.getContentResolver().query(MediaPlanTable.CONTENT_URI, null, null, null, null);
                                    if (mediaPlanCursor.getCount() > 0) {
                                        int delCount = activity.getContentResolver().delete(MediaPlanTable.CONTENT_URI, null, null);
                                        L.d("Deleted "+ delCount+" rows.");
                                    }
                                    mediaPlanCursor.close();
                                }
                                PreferencesManager.getInstance().setLastChannelPlayedId(selectedChannelDTOs.get(defSelChIndex).getChannelID());

                                // The callback thread is not known here, so the close is moved to
                                // the UI thread and delayed 500 ms. The loader is not dismissed
                                // here: it travels in the bus event posted after the popup closes,
                                // for whoever shows the message window to close.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mHandler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                if(popupWindow != null) {
                                                    popupWindow.dismiss();
                                                }
                                                mHandler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        PlayerApp.getInstance().getBus().post(new PopMessageWindowShowEvent(loader));
                                                    }
                                                });
                                            }
                                        }, 500);
                                    }
                                });
                            } else {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        loader.dismiss();
                                        Toast.makeText(activity, R.string.message_error_in_saving_player, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    });
                    playerConfigGet.execute();
                } else {
                    loader.dismiss();
                    Toast.makeText(activity, R.string.message_error_in_saving_player, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                loader.dismiss();
                L.w("Error in saving player channel");
                Toast.makeText(activity, R.string.message_error_in_saving_player, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Builds a new password dialog each time it is called. Its key listener acts on the release of
     * a first centre or back press. Other keys return false so the EditText still gets typing.
     */
    private void showPasswordDialog() {
        dialog = new Dialog(activity);
        dialog.setContentView(R.layout.password_fragment);
        dialog.setTitle("PASSWORD");
        passwordEditText = (EditText)dialog.findViewById(R.id.passwordEditText);
        nextTextView = (TextView) dialog.findViewById(R.id.nextTextView);
        nextTextView.setOnClickListener(this);
        passwordEditText.setOnEditorActionListener(this);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                L.v("onKeyUp: keyCode: " + keyCode + ", event: " + keyEvent.toString());
                switch (keyCode) {
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                        if (keyEvent.getRepeatCount() == 0) {
                            if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                                authenticatePassword();
                            }
                        }
                        break;
                    case KeyEvent.KEYCODE_BACK:
                        if (keyEvent.getRepeatCount() == 0) {
                            if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                                dialogInterface.dismiss();
                            }
                        }
                        break;
                    default:
                        return false;
                }
                return true;
            }
        });
        dialog.show();
    }

    /**
     * The keyboard's Done action on the password field submits it, as the Next button does.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        switch(v.getId()) {
            case R.id.passwordEditText:
                if(actionId == EditorInfo.IME_ACTION_DONE) {
                    authenticatePassword();
                    return true;
                }
                break;
            default:
                L.w("Unhandled onClick event for view id: " + v.getId());
        }
        return false;
    }

    /**
     * Compares the typed text exactly, case included, with the subscriber password of the channel
     * at defSelChIndex. Only a match closes the dialog and saves.
     */
    private void authenticatePassword() {
        isInteract = true;
        if(TextUtils.isEmpty(passwordEditText.getText().toString())) {
            Toast.makeText(activity, "Enter password", Toast.LENGTH_LONG).show();
        } else if(passwordEditText.getText().toString().equals(selectedChannelDTOs.get(defSelChIndex).getSubscriberPassword())) {
            dialog.dismiss();
            saveChannelAndPLay();
        } else {
            Toast.makeText(activity, "Wrong Password", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * One idle tick. If anything marked interaction since the last tick, the flag is cleared and
     * another tick is scheduled 15 s later; otherwise the popup closes. For example, a key press
     * at 10 s keeps it open past the 15 s tick, and it closes at 30 s if nothing else happens.
     */
    private void onDismiss() {
        if(isInteract) {
            isInteract = false;
            mHandler.postDelayed(mDismissRunnable, 15000);
        } else {
            if (!isInteract) {
                if (mExecutorService != null) {
                    mExecutorService.shutdownNow();
                }
                popupWindow.dismiss();
            }
        }
    }

    /**
     * Downloads one channel logo. The bitmap is stored on the DTO, which puts it back at
     * indexToSet, and the list is rebound on the UI thread. A stream that does not decode to a
     * bitmap changes nothing, and exceptions are only printed.
     */
    private class LoadChannelLogo implements Runnable {
        String logoURL;
        ChannelDTO channelDTO;
        int indexToSet;
        public LoadChannelLogo(String logoURL, ChannelDTO channelDTO, int indexToSet) {
            this.logoURL = logoURL;
            this.channelDTO = channelDTO;
            this.indexToSet = indexToSet;
        }
        @Override
        public void run() {
            try {
                URL url = new URL(logoURL);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                Bitmap channelLogo = BitmapFactory.decodeStream(input);
                if(channelLogo != null) {
                    channelDTO.setChannelLogo(channelLogo);
                    selectedChannelDTOs.set(indexToSet, channelDTO);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setChannelListAdaptor();
                        }
                    });
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
