/*
 * Shows a full-screen status overlay above the player activity with the channel, playblock and
 * media titles, service hours, network, heartbeat, temperature and location details. It also
 * offers views that reset the stored configuration, leave to the home screen, restart the player
 * or open the channel list. showMediaInfoOverlay must be called first: it inflates the layout,
 * binds the views into fields, fills them (partly through init) and starts a two-step auto-close
 * driven by mHandler, mDismissRunnable and the isInteract flag. Each closing path in the class
 * removes the pending auto-close, and the popup's dismiss listener clears the app-wide
 * media-info-visible flag that showing it set.
 */
package net.dravavan.android.imsmediaplayer.mobileop3.ui.popupwindow;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import net.dravavan.android.imsmediaplayer.common.model.DbMachineLocation;
import net.dravavan.android.imsmediaplayer.common.model.LocationServiceHours;
import net.dravavan.android.imsmediaplayer.common.model.LocationServiceHoursBackFile;
import net.dravavan.android.imsmediaplayer.common.model.MachineDbLocationBackFile;
import net.dravavan.android.imsmediaplayer.common.model.PlayerConfigBackFile;
import net.dravavan.android.imsmediaplayer.common.model.WeatherDataBackFile;
import net.dravavan.android.imsmediaplayer.common.model.config.PlayerConfig;
import net.dravavan.android.imsmediaplayer.common.model.media.MediaInfo;
import net.dravavan.android.imsmediaplayer.common.model.network.WeatherData;
import net.dravavan.android.imsmediaplayer.common.settings.PreferencesManager;
import net.dravavan.android.imsmediaplayer.common.utils.Constants;
import net.dravavan.android.imsmediaplayer.common.utils.FileUtils;
import net.dravavan.android.imsmediaplayer.common.utils.NetworkUtils;
import net.dravavan.android.imsmediaplayer.common.utils.Utils;
import net.dravavan.android.imsmediaplayer.mobileop3.PlayerApp;
import net.dravavan.android.imsmediaplayer.mobileop3.R;
import net.dravavan.android.imsmediaplayer.mobileop3.db.table.MediaPlanTable;
import net.dravavan.android.imsmediaplayer.mobileop3.service.MediaDownloadService;
import net.dravavan.android.imsmediaplayer.mobileop3.service.MediaPlanUpdateService;
import net.dravavan.android.imsmediaplayer.mobileop3.ui.activity.PlayerActivity;
import net.dravavan.android.imsmediaplayer.mobileop3.ui.activity.Widget;
import net.dravavan.android.imsmediaplayer.mobileop3.ui.listener.InfoScreenListener;
import net.dravavan.android.imsmediaplayer.mobileop3.utils.ImageLoadTask;
import net.dravavan.android.imsmediaplayer.mobileop3.utils.L;
import net.dravavan.android.imsmediaplayer.mobileop3.utils.UIUtils;

import org.joda.time.DateTime;

/**
 * Handles clicks for the configure, exit and reset views; the show-channel view gets its own
 * listener in showMediaInfoOverlay, so it never reaches this switch.
 */
public class MediaInfoPopWindow implements OnClickListener {
	private PopupWindow popupWindow;
	private InfoScreenListener mInfoScreenListener;
	/**
	 * Grace flag for the auto-close: while true, the next auto-close tick only clears it and waits
	 * another 15 seconds instead of dismissing.
	 */
	private boolean isInteract;
	private TextView channelNameTextView;
	private TextView playblockTextView;
	private TextView mediaNameTextView;
	private TextView resetTextView;
	private TextView heartbeatTextView;
	private TextView locationTextView;
	private TextView networkTextView;
	private ImageView configure;
	private ImageView showChannel;
	private ImageView exit;
	private ProgressDialog mProgressDialog = null;
	private DisplayImageOptions mDisplayOptions;
	/**
	 * A no-argument Handler is bound to the looper of the thread that builds this object, so the
	 * runnables posted here run on that thread.
	 */
	private final Handler mHandler = new Handler();
	private static final int DEFAULT_WIDTH = 1920;
	private static final int DEFAULT_HEIGHT = 1080;
	int width;
	int height;
	/**
	 * Cancelled on the close paths whenever it is set.
	 */
	ImageLoadTask customerImageLoadTask;
	/**
	 * Filled by showMediaInfoOverlay with the current display size before the popup height is
	 * computed.
	 */
	DisplayMetrics metrics = new DisplayMetrics();

	/**
	 * Removes any other queued copy of itself, then starts PlayerActivity and finishes the current
	 * activity.
	 */
	private final Runnable mLoginActivityRunnable = new Runnable() {
		@Override
		public void run() {
			mHandler.removeCallbacks(mLoginActivityRunnable);
			PlayerActivity.startActivity(activity);
			activity.finish();
		}
	};

	/**
	 * Each run goes through onDismiss, which either grants one more 15-second wait or closes the
	 * popup.
	 */
	private final Runnable mDismissRunnable = new Runnable() {
		@Override
		public void run() {
			onDismiss();
		}
	};

	private Activity activity;
	private MediaInfo mediaInfo;

	/**
	 * Only stores its arguments; nothing is inflated or shown until showMediaInfoOverlay runs.
	 */
	public MediaInfoPopWindow(Activity activity, MediaInfo mediaInfo) {
		this.activity = activity;
		this.mediaInfo = mediaInfo;
	}

	public void showMediaInfoOverlay() {
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		height = metrics.heightPixels;
		width = metrics.widthPixels;
		// Set before the popup is built; cleared again by the dismiss listener or by
		// dismissOverlay.
		PlayerApp.getInstance().setMediaInfoVisible(true);
		mDisplayOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisk(true).resetViewBeforeLoading(false).build();
		isInteract = true;
		LayoutInflater inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.media_info_fragment, null);
		// The cast requires the host activity to be a PlayerActivity; any other Activity fails
		// here with a ClassCastException.
		setInfoScreenListener((PlayerActivity) activity);
		popupWindow = new PopupWindow(view, LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		popupWindow.setContentView(view);
		// Leaves the popup 10 percent shorter than the screen; on a 1080-pixel-high display that
		// is 1080 - 108 = 972 pixels.
		popupWindow.setHeight(height - (int) (0.1 * height));
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		// Focus in touch mode lets the content view receive key events, so the listener below can
		// close the popup on Back and report it handled; other keys are returned unhandled.
		popupWindow.getContentView().setFocusableInTouchMode(true);
		popupWindow.getContentView().setOnKeyListener(
				new OnKeyListener() {

					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						boolean handled = false;
						if (keyCode == KeyEvent.KEYCODE_BACK) {
							popupWindow.dismiss();
							handled = true;
						}
						return handled;
					}
				});
		popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
		view.setBackgroundColor(Color.argb(220, 0, 0, 0));
		view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
		final ImageView customerlogoImageView = (ImageView) view
				.findViewById(R.id.customerlogoImageView);
		TextView omniplayTextView = (TextView) view
				.findViewById(R.id.omniplayTextView);
		ImageView logoDravavanImageView = (ImageView) view
				.findViewById(R.id.logoDravavanImageView);
		TextView todaySHRTextView = (TextView) view.findViewById(R.id.todaySHR);
		ImageView showChannelImageView = (ImageView) view
				.findViewById(R.id.showChannel);
		ImageView exitImageView = (ImageView) view.findViewById(R.id.exit);
		logoDravavanImageView.setImageResource(R.drawable.logo_dravavan);
		channelNameTextView = (TextView) view.findViewById(R.id.channelName);
		playblockTextView = (TextView) view.findViewById(R.id.playblockName);
		mediaNameTextView = (TextView) view.findViewById(R.id.mediaName);
		resetTextView = (TextView) view.findViewById(R.id.resetTextView);
		heartbeatTextView = (TextView) view.findViewById(R.id.heartbeatTextView);
		locationTextView = (TextView) view.findViewById(R.id.locationTextView);
		networkTextView = (TextView) view.findViewById(R.id.networkTextView);
		configure = (ImageView) view.findViewById(R.id.configure);
		showChannel = (ImageView) view.findViewById(R.id.showChannel);
		exit = (ImageView) view.findViewById(R.id.exit);

		configure.setOnClickListener(this);
		exit.setOnClickListener(this);
		resetTextView.setOnClickListener(this);
		// Stays hidden until the logo download completes, so a failed or cancelled load leaves the
		// logo hidden.
		customerlogoImageView.setVisibility(View.INVISIBLE);
		// Joins three HTML fragments into one text: the app label string, a line with the machine
		// name, and a line with the current time as hours.minutes.seconds day.month.year.
		omniplayTextView.setText(new SpannableString(TextUtils.concat(
				Html.fromHtml(activity.getString(R.string.omniplay)),
				Html.fromHtml("<br />v2.0.610 "
						+ PreferencesManager.getInstance().getMachineName()),
						Html.fromHtml("<br />Time "
								+ UIUtils.getDateByFormat(
										System.currentTimeMillis(),
										"HH.mm.ss dd.MM.yyyy")))));
		PlayerConfig playerConfig = PlayerConfigBackFile.getInstance()
				.getPlayerConfig();
		// Both the player config and the media info must exist; if either is null, these three
		// text views keep whatever the layout gives them.
		if (playerConfig != null && mediaInfo != null) {
			channelNameTextView.setText(playerConfig.getChannelName());
			playblockTextView.setText(new SpannableString(TextUtils.concat(Html
					.fromHtml("<b>" + "Playblock:&nbsp&nbsp&nbsp</b>"), Html
							.fromHtml("<font color=gray>"
									+ mediaInfo.getPlayBlockTitle() + "</font>"))));
			mediaNameTextView.setText(new SpannableString(TextUtils.concat(Html
					.fromHtml("<b>" + "Mediafile:&nbsp&nbsp&nbsp</b>"), Html
							.fromHtml("<font color=gray>"
									+ mediaInfo.getMediaTitle() + "</font>"))));
		}
		LocationServiceHours locationServiceHours = LocationServiceHoursBackFile
				.getInstance().getLocationServiceHours();
		if (locationServiceHours != null && todaySHRTextView != null) {
			todaySHRTextView.setText("Service Hour: "
					+ Utils.getTodaySHR(locationServiceHours));
		}
		DbMachineLocation machineLocation = MachineDbLocationBackFile
				.getInstance().getDbMachineLocation();
		// The logo URL is the service base URL with the location ID substituted for %d. The
		// listener only toggles visibility: it shows the view on success and keeps it hidden on
		// failure or cancellation.
		if (machineLocation != null && customerlogoImageView != null) {
			ImageLoader.getInstance().displayImage(
					String.format(UIUtils.getServiceUrl(true)
							+ "/thumbnailer.ashx?ID=%d&WHAT=LOCATIONLOGO&tmp=0&nodef=300",
							machineLocation.getLocationID()),
							customerlogoImageView, mDisplayOptions,
							new SimpleImageLoadingListener() {
						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {
							customerlogoImageView.setVisibility(View.VISIBLE);
						}

						@Override
						public void onLoadingFailed(String imageUri, View view,
								FailReason failReason) {
							customerlogoImageView.setVisibility(View.INVISIBLE);
						}

						@Override
						public void onLoadingCancelled(String imageUri, View view) {
							customerlogoImageView.setVisibility(View.INVISIBLE);
						}
					});
		}
		// Runs after the views are bound, since init writes to the network, heartbeat and location
		// fields.
		init();
		WebView webView = PlayerApp.getInstance().getPreviousWebview();
		// Without SD storage, a WebView the app still holds is wiped: its cache and databases are
		// removed, scripts are turned off, it is pointed at a blank page and the app drops its
		// reference to it.
		if (webView != null) {
			if (!PlayerApp.getInstance().isSDAvailable()) {
				Widget.clearCache(activity, 0);
				activity.deleteDatabase("webview.db");
				activity.deleteDatabase("webviewCache.db");
				webView.getSettings().setJavaScriptEnabled(false);
				webView.loadUrl("about:blank");
				PlayerApp.getInstance().setPreviousWebView(null);
			}
		}

		// Runs however the popup closes, including Back and outside touches. It clears the visible
		// flag and removes any pending auto-close, so no tick fires against a dismissed popup.
		popupWindow
		.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				PlayerApp.getInstance().setMediaInfoVisible(false);
				if (null != customerImageLoadTask) {
					customerImageLoadTask.cancel(true);
				}
				if (null != mHandler) {
					mHandler.removeCallbacks(mDismissRunnable);
				}
			}
		});

		// With isInteract already true, the first tick at 15 s only clears the flag and re-posts.
		// The popup closes at the second tick, about 30 s after showing, unless something sets
		// isInteract again in between.
		mHandler.postDelayed(mDismissRunnable, 15000);

		// Stops the auto-close before dismissing, then opens the channel list; ChannelsPopupWindow
		// receives the activity and a null second argument.
		view.findViewById(R.id.showChannel).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (null != customerImageLoadTask) {
					customerImageLoadTask.cancel(true);
				}
				if (null != mHandler) {
					mHandler.removeCallbacks(mDismissRunnable);
				}
				popupWindow.dismiss();
				ChannelsPopupWindow channelsPopupWindow = new ChannelsPopupWindow(
						MediaInfoPopWindow.this.activity, null);
				channelsPopupWindow.showChannelsList();
			}
		});
	}

	/**
	 * Clears the visible flag directly, which the dismiss listener would also do. It leaves the
	 * popup alone if showMediaInfoOverlay never created one.
	 */
	public void dismissOverlay() {
		PlayerApp.getInstance().setMediaInfoVisible(false);
		if (popupWindow != null)
			popupWindow.dismiss();
	}

	public void setInfoScreenListener(InfoScreenListener infoScreenListener) {
		mInfoScreenListener = infoScreenListener;
	}

	/**
	 * Rebuilds the network, heartbeat/temperature and location texts from the current stored
	 * state. Setting isInteract here gives the auto-close its extra 15-second round.
	 */
	private void init() {
		isInteract = true;
		String networkType = NetworkUtils
				.getNetworkTypeName(activity);
		// A null network type counts as not connected; the type part of the second line is then
		// blank, leaving the IP address after a single space.
		String connected = networkType == null ? activity
				.getString(R.string.label_not_connected) : activity
				.getString(R.string.label_connected_to_omni);

		String network = String.format("%s %s", networkType == null ? ""
				: networkType.toUpperCase(), NetworkUtils.getIPAddress(true));

		SpannableStringBuilder networkSpannable = new SpannableStringBuilder();
		networkSpannable.append(connected);
		networkSpannable.append("\n");
		networkSpannable.append(network);
		networkTextView.setText(networkSpannable);

		// HEARTBEAT
		long lastHeartbeatTime = PreferencesManager.getInstance()
				.getLastHeartbeatTime();
		// A stored time of zero or less means no heartbeat has been recorded, and N/A is shown
		// instead of a formatted time.
		String lastHeartbeat = activity.getString(
				R.string.label_last_heartbeat_s,
				lastHeartbeatTime > 0 ? new DateTime(lastHeartbeatTime)
				.toString(Constants.TIME_DATE_FORMAT) : "N/A");
		int currentTemperature = getCurrentTemperature();
		// -9999 marks a missing temperature
		String temperature = currentTemperature == -9999 ? activity
				.getString(R.string.label_temperature_not_available) : activity
				.getString(R.string.label_temperature_d_c,
						String.valueOf(currentTemperature));
		SpannableStringBuilder heartbeatSpannable = new SpannableStringBuilder();
		heartbeatSpannable.append(lastHeartbeat);
		heartbeatSpannable.append("\n");
		heartbeatSpannable.append(temperature);
		heartbeatTextView.setText(heartbeatSpannable);

		// LOCATION
		DbMachineLocation machineLocation = MachineDbLocationBackFile
				.getInstance().getDbMachineLocation();
		// Without a stored location, the location view keeps its layout text. Otherwise the name
		// is shown bold on the first line, and the address, zip, city and country follow on a
		// second line at 14 density-independent pixels (the true flag in AbsoluteSizeSpan).
		if (machineLocation != null) {
			Spannable locationName = new SpannableString(
					machineLocation.getLocationName());
			locationName.setSpan(new StyleSpan(Typeface.BOLD), 0,
					locationName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			String address = machineLocation.getAddress();
			String zip = machineLocation.getZip();
			String city = machineLocation.getCity();
			String country = machineLocation.getCountry();
			Spannable locationDescriptionSpannable = new SpannableString(
					String.format("%s %s %s %s", address, zip, city, country));
			locationDescriptionSpannable.setSpan(new AbsoluteSizeSpan(14, true),
					0, locationDescriptionSpannable.length(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			SpannableStringBuilder locationAndDescription = new SpannableStringBuilder(
					locationName);
			locationAndDescription.append('\n');
			locationAndDescription.append(locationDescriptionSpannable);
			locationTextView.setText(locationAndDescription);
		}
	}

	/**
	 * Reads the cached weather data; the -9999 it returns when none is cached is the value init
	 * tests for.
	 */
	private int getCurrentTemperature() {
		WeatherData weatherData = WeatherDataBackFile.getInstance()
				.getWeatherData();
		if (weatherData == null) {
			L.w("Weather data not found.");
			return -9999;
		}

		return weatherData.getCurrentTemperature();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Clears the running state before leaving. The download and plan executors are stopped
		// with interrupts and their static references set to null. Then the stored media plan
		// rows, local backup files, player config and previous plans are removed, and the
		// auto-close and popup are shut down.
		case R.id.configure:
			mProgressDialog = ProgressDialog.show(activity,
					"Please wait ...", "Processing...", true);
			PlayerApp.getInstance().setByPassMediaPlan(true);
			PlayerApp.getInstance().getMediaQueue().clear();
			PlayerApp.getInstance().getRunningTasks().clear();
			// Cancel download tasks
			if (MediaDownloadService.mExecutorService != null) {
				MediaDownloadService.mExecutorService.shutdownNow();
				MediaDownloadService.mExecutorService = null;
			}
			if (MediaPlanUpdateService.mediaPlanExecutorService != null) {
				MediaPlanUpdateService.mediaPlanExecutorService.shutdownNow();
				MediaPlanUpdateService.mediaPlanExecutorService = null;
			}
			int deletedRows = activity.getContentResolver().delete(
					MediaPlanTable.CONTENT_URI, null, null);
			L.v("deletedRows:" + deletedRows);
			FileUtils.cleanLocalBackupfiles();
			PlayerConfigBackFile.getInstance().setPlayerConfig(null);
			MediaPlanUpdateService.mOldTidalMediaPlan = null;
			MediaPlanUpdateService.mOldMediaPlan = null;
			if (null != customerImageLoadTask) {
				customerImageLoadTask.cancel(true);
			}
			if (null != mHandler) {
				mHandler.removeCallbacks(mDismissRunnable);
			}
			if (popupWindow != null)
				popupWindow.dismiss();

			// The progress dialog stays up for 2 seconds after the popup closes, then the home
			// screen is launched; the fragment in mediaContentView is removed right away, before
			// that delay ends.
			mHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					mProgressDialog.dismiss();
					PlayerApp.getInstance().launchHome();
				}
			}, 2000);
			PlayerApp.getInstance().setChannelChanged(true);
			activity.getFragmentManager()
			.beginTransaction()
			.remove(activity.getFragmentManager()
					.findFragmentById(R.id.mediaContentView))
					.commit();
			break;
		// Cancels the auto-close, closes the popup and finishes the activity, then starts the home
		// launcher with a MAIN intent in the HOME category.
		case R.id.exit:
			if (null != customerImageLoadTask) {
				customerImageLoadTask.cancel(true);
			}
			if (null != mHandler) {
				mHandler.removeCallbacks(mDismissRunnable);
			}
			if (popupWindow != null)
				popupWindow.dismiss();
			activity.finish();
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			activity.startActivity(intent);
			break;
		// Marks interaction so the auto-close waits another round, then asks for confirmation.
		// Only OK restarts the player, passing false; Cancel just closes the dialog.
		case R.id.resetTextView:
			isInteract = true;
			AlertDialog dialog = new AlertDialog.Builder(activity)
			.setTitle(R.string.title_warning)
			.setMessage(R.string.message_restart_player)
			.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							PlayerApp.getInstance().restartPlayer(false);
						}
					})
					.setNegativeButton(android.R.string.cancel, null)
					.create();
			dialog.show();
			break;
		default:
			L.w("Unknown button id: " + v.getId());
			break;
		}
	}

	/**
	 * Two-step close: a tick that finds isInteract true clears it and schedules another tick in 15
	 * s, and a tick that finds it false dismisses the popup. Example: shown at 0 s, ticks at 15 s
	 * (flag cleared) and 30 s (closed). A reset tap at 20 s sets the flag again, so the 30 s tick
	 * re-posts and the popup closes at 45 s.
	 */
	private void onDismiss() {
		if (isInteract) {
			isInteract = false;
			mHandler.postDelayed(mDismissRunnable, 15000);
		} else if (!isInteract) {
			popupWindow.dismiss();
		}
	}
}
