/*
 * Lets an operator choose the content server (the default cloud host, or a local address with
 * optional SSL), enter a machine name and, for a protected channel, a password, and then
 * configures the player. Pressing OK, or Done on the keyboard, stores the server settings, tells
 * the app the address changed and fetches the player config by name. An unprotected config is
 * persisted at once; a protected one unlocks the password field, loads the channel's media plan
 * for display and waits for a successful channel authentication. Both paths end in onConfigured,
 * which closes the hosting activity and opens the home screen. Separately, a handler-driven poll
 * that connection changes start looks up the machine name by serial number and refreshes the
 * config until an update event reports one available.
 */
package net.dravavan.android.imsmediaplayer.mobileop3.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.squareup.otto.Subscribe;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import net.dravavan.android.imsmediaplayer.common.exception.NoConnectivityException;
import net.dravavan.android.imsmediaplayer.common.model.PlayerConfigBackFile;
import net.dravavan.android.imsmediaplayer.common.model.config.PlayerConfig;
import net.dravavan.android.imsmediaplayer.common.model.config.PlayerConfigurationalData;
import net.dravavan.android.imsmediaplayer.common.model.media.MediaPlanRequestData;
import net.dravavan.android.imsmediaplayer.common.model.media.MediaPlanResult;
import net.dravavan.android.imsmediaplayer.common.model.network.dravavan.AuthChannelRequestData;
import net.dravavan.android.imsmediaplayer.common.model.network.dravavan.AuthChannelResult;
import net.dravavan.android.imsmediaplayer.common.model.network.dravavan.config.GetPlayerConfigRequestData;
import net.dravavan.android.imsmediaplayer.common.model.network.dravavan.config.GetPlayerConfigResult;
import net.dravavan.android.imsmediaplayer.common.network.api.ImsContentServer;
import net.dravavan.android.imsmediaplayer.common.settings.PreferencesManager;
import net.dravavan.android.imsmediaplayer.common.ui.dialog.DialogHelper;
import net.dravavan.android.imsmediaplayer.common.ui.dialog.OnDialogListener;
import net.dravavan.android.imsmediaplayer.common.ui.dialog.ProgressDialogFragment;
import net.dravavan.android.imsmediaplayer.common.utils.Constants;
import net.dravavan.android.imsmediaplayer.common.utils.NetworkUtils;
import net.dravavan.android.imsmediaplayer.common.utils.Utils;
import net.dravavan.android.imsmediaplayer.mobileop3.PlayerApp;
import net.dravavan.android.imsmediaplayer.mobileop3.R;
import net.dravavan.android.imsmediaplayer.mobileop3.event.ConnectionChangeEvent;
import net.dravavan.android.imsmediaplayer.mobileop3.event.PlayerConfigUpdateEvent;
import net.dravavan.android.imsmediaplayer.mobileop3.event.ServerUrlChangeEvent;
import net.dravavan.android.imsmediaplayer.mobileop3.utils.L;
import net.dravavan.android.imsmediaplayer.mobileop3.utils.PlayerConfigGet;
import net.dravavan.android.imsmediaplayer.mobileop3.utils.UIUtils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Configure dialog fragment.
 */
public class ConfigDialogFragment extends DialogFragment implements View.OnClickListener, OnDialogListener, TextView.OnEditorActionListener {

	/**
	 * Ids passed to DialogHelper question and retry dialogs. The same id comes back in
	 * onPositiveButtonClick or onNegativeButtonClick, which tells the fragment which request to
	 * repeat.
	 */
	private static final int DIALOG_ID_GET_CONFIG = 100;
	private static final int DIALOG_ID_GET_MEDIA_PLAN = 101;
	private static final int DIALOG_ID_CHECK_PASSWORD = 102;
	private static final int DIALOG_ID_REBOOT_DEVICE = 103;


	/**
	 * Bundle keys under which onSaveInstanceState stores the loaded config and media plan;
	 * onCreateView reads them back after recreation.
	 */
	private static final String EXTRA_KEY_PLAYER_CONFIG = "EXTRA_KEY_PLAYER_CONFIG";
	private static final String EXTRA_KEY_MEDIA_PLAN = "EXTRA_KEY_MEDIA_PLAN";

	private ImsContentServer mImsContentServer;
	private EditText mMachineNameEditText;

	private EditText mPasswordEditText;

	private EditText mChannelNameEditText;
	private TextView mFilesCountTextView;
	private TextView mDurationTextView;
	private TextView ipAddressTextView;
	private TextView mFilesSizeTextView;
	private CheckBox mIsBetaCheckbox;
	private TextView serialNoTextView;

	private CheckBox mLocalServerCheckBox,mSSLCheckBox;
	EditText mLocalServerUrlEditText;

	private View mPasswordLayout;

	/**
	 * One progress dialog is shared by the config, media plan and password requests. Each caller
	 * checks isDialogVisible before showing it, so chained requests never show it twice.
	 */
	private final ProgressDialogFragment mProgressDialog = ProgressDialogFragment.newInstance(R.string.message_loading);
	private OnConfigDialogListener mOnConfigDialogListener;
	/**
	 * Set by a successful config fetch and cleared when the fetch fails. A null value makes
	 * sendPasswordCheckRequest fall back to fetching the config, and onOkButtonClick refetch.
	 */
	private PlayerConfig mPlayerConfig;
	private MediaPlanResult mMediaPlanResult;

	/**
	 * Written by the polling runnable; the local variable of the same name in onCreateView shadows
	 * it.
	 */
	private String playerName;
	/**
	 * Name and server address used by the last config request. onOkButtonClick compares against
	 * them to decide whether the loaded config can be reused.
	 */
	private String currentMachineName;
	private String currentServerUrl;
	private final Handler mHandler = new Handler();
	/**
	 * Polling task. If no machine name is stored, it asks the server for one by serial number;
	 * otherwise it starts a config refresh for the stored name. Either way it reschedules itself.
	 */
	private final Runnable mGetPlayerName = new Runnable() {
		@Override
		public void run() {
			try {
				playerName = PreferencesManager.getInstance().getMachineName();
				if (TextUtils.isEmpty(playerName)) {
					// The name lookup is keyed only by the device serial, sent as the SN query
					// parameter.
					String url = UIUtils.getServiceUrl(true) + "/GetPlayerName.ashx?SN=" + Build.SERIAL;
					LoadPlayerName loadPlayerName = new LoadPlayerName(url);
					loadPlayerName.execute();
				} else {
					getLatestPlayerConfig(playerName);
				}
			} catch (Exception ex) {

				L.e(ex.getMessage());
			}
			// Removing any pending copy before posting keeps a single scheduled run, 2 * 60 * 1000
			// = 120000 ms (two minutes) later, even if run was triggered early by
			// onConnectionChange.
			mHandler.removeCallbacks(mGetPlayerName);
			mHandler.postDelayed(mGetPlayerName, 2 * 60 * 1000);
		}
	};

	/**
	 * Read once when the fragment is constructed and not updated when the SSL box changes. It
	 * decides how many scheme characters are stripped from the stored address in onCreateView and
	 * in the local-server listener.
	 */
	private boolean isHTTPs = PreferencesManager.getInstance().isHTTPs();

	/**
	 * The empty Bundle is what lets the null-arguments check in onCreate pass. A non-cancelable
	 * dialog can only be left through the configuration flow.
	 */
	public static ConfigDialogFragment newInstance() {
		Bundle args = new Bundle();
		ConfigDialogFragment fragment = new ConfigDialogFragment();
		fragment.setArguments(args);
		fragment.setCancelable(false);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The title feature is requested on the freshly created dialog, before any content is
		// attached, because Android rejects requestFeature after content is set.
		final Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Raises an app-wide flag that the configuration dialog is showing.
		PlayerApp.getInstance().setIsDialogConfigOpen(true);

		// Guards against construction without newInstance, which would leave the dialog
		// cancelable.
		if (getArguments() == null) {
			throw new IllegalArgumentException("Use " + ConfigDialogFragment.class.getSimpleName() + ".newInstance method.");
		}


		mImsContentServer = PlayerApp.getInstance().getImsContentServer();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.dialog_config, container, false);

		mMachineNameEditText = (EditText) view.findViewById(R.id.machineNameEditText);

		mMachineNameEditText.setOnEditorActionListener(this);
		// AllCaps upper-cases typed machine names, so the name sent in the config request is
		// always upper case.
		mMachineNameEditText.setFilters(new InputFilter[]{new InputFilter.AllCaps()});

		mLocalServerCheckBox = (CheckBox) view.findViewById(R.id.localServerCheckBox);
		mSSLCheckBox = (CheckBox) view.findViewById(R.id.sslCheckBox);
		mLocalServerUrlEditText = (EditText) view.findViewById(R.id.localServerUrlEditText);
		mLocalServerUrlEditText.setSelectAllOnFocus(true);
		// Initialises the server controls from the stored address, and rewrites the stored
		// settings to match the mode detected.
		String serviceURL = PreferencesManager.getInstance().getServerUrl();
		if (!TextUtils.isEmpty(serviceURL)) {
			if (serviceURL.contains("www.playercloud.example".substring(4)) || serviceURL.contains("www.playercloud.example".substring(4))) {
				L.v("DEBUG-TEST 6:" + serviceURL);
				PreferencesManager.getInstance().setLocalServer(false);
				PreferencesManager.getInstance().setServerUrl("www.playercloud.example");
				PlayerConfigurationalData.getInstance().setServerUrl("www.playercloud.example");
				PlayerConfigurationalData.getInstance().setVirtualDir("/wcf");
				PreferencesManager.getInstance().setVirtualDir("/wcf");
				mLocalServerCheckBox.setChecked(false);
				mLocalServerUrlEditText.setVisibility(View.INVISIBLE);
				if (mSSLCheckBox != null) {
					mSSLCheckBox.setVisibility(View.INVISIBLE);
					mSSLCheckBox.setChecked(false);
					mSSLCheckBox.setTextColor(Color.LTGRAY);
				}
				mLocalServerUrlEditText.setText("");
			} else {
				// Any other stored address is treated as a local server. The SSL box reflects
				// isHTTPs, drawn green when checked and light grey otherwise.
				L.v("DEBUG-TEST 7:" + serviceURL);
				PreferencesManager.getInstance().setLocalServer(true);
				if (isHTTPs && mSSLCheckBox != null) {
					L.v("DEBUG-TEST 8:" + serviceURL);
					mSSLCheckBox.setChecked(true);
					mSSLCheckBox.setTextColor(Color.parseColor("#FF00FF0B"));
					mSSLCheckBox.setVisibility(View.VISIBLE);
				} else {
					if (mSSLCheckBox != null) {
						L.v("DEBUG-TEST 9:" + serviceURL);
						mSSLCheckBox.setChecked(false);
						mSSLCheckBox.setTextColor(Color.LTGRAY);
						mSSLCheckBox.setVisibility(View.VISIBLE);
					}

				}
				mLocalServerCheckBox.setChecked(true);
				mLocalServerUrlEditText.setVisibility(View.VISIBLE);
				mLocalServerUrlEditText.setText(serviceURL.substring(isHTTPs ? 8 : 7, serviceURL.length()));// renoved http://
			}
		} else {
			// With no stored address, only the preferences get the default host and directory; the
			// check boxes keep their layout defaults.
			PreferencesManager.getInstance().setServerUrl("www.playercloud.example");
			PreferencesManager.getInstance().setVirtualDir("/wcf");
		}

		// Checking shows the URL and SSL controls and fills the field from the stored address
		// unless it is the cloud host. Unchecking hides and clears them and immediately stores the
		// cloud host with an https prefix, before OK is pressed.
		mLocalServerCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				String serviceURL = PreferencesManager.getInstance().getServerUrl();
				if (isChecked) {
					L.v("DEBUG-TEST 10:" + serviceURL);
					mLocalServerUrlEditText.setVisibility(View.VISIBLE);
					if (mSSLCheckBox != null) {
						mSSLCheckBox.setVisibility(View.VISIBLE);
					}
					PreferencesManager.getInstance().setLocalServer(true);
					if (!serviceURL.contains("www.playercloud.example".substring(4)) && !serviceURL.contains("www.playercloud.example".substring(4))) {
						mLocalServerUrlEditText.setText(serviceURL.substring(isHTTPs ? 8 : 7, serviceURL.length()));// renoved http://
					}
				} else {
					L.v("DEBUG-TEST 11:" + serviceURL);
					mLocalServerUrlEditText.setVisibility(View.INVISIBLE);
					if (mSSLCheckBox != null) {
						mSSLCheckBox.setVisibility(View.INVISIBLE);
						mSSLCheckBox.setChecked(false);
					}

					PreferencesManager.getInstance().setLocalServer(false);
					mLocalServerUrlEditText.setText("");
					// Global prefix used when requests are built. The cloud host is always reached
					// over https, whatever the SSL box held.
					Constants.HTTP_PREFIX = "https://";
					PreferencesManager.getInstance().setServerUrl("www.playercloud.example");
					PlayerConfigurationalData.getInstance().setServerUrl("www.playercloud.example");
					PlayerConfigurationalData.getInstance().setVirtualDir("/wcf");
					PreferencesManager.getInstance().setVirtualDir("/wcf");
					L.v("DEBUG-TEST 15:" + PreferencesManager.getInstance().getServerUrl());
				}
			}
		});
		// Only recolours the label. The SSL choice takes effect when onOkButtonClick copies it
		// into HTTP_PREFIX and the preferences.
		mSSLCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				if (isChecked) {
					if (mSSLCheckBox != null) {
						mSSLCheckBox.setTextColor(Color.parseColor("#FF00FF0B"));
					}
				} else {
					if (mSSLCheckBox != null) {
						mSSLCheckBox.setTextColor(Color.LTGRAY);
					}
				}
			}
		});

		mPasswordLayout = view.findViewById(R.id.passwordLayout);
		// Stays hidden until a config fetch, or restored state, reports a protected channel.
		mPasswordLayout.setVisibility(View.GONE);
		CheckBox showPasswordCheckBox = (CheckBox) view.findViewById(R.id.showPasswordCheckBox);
		showPasswordCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// A null transformation method shows the password as plain text; unchecking
				// restores masking.
				mPasswordEditText.setTransformationMethod(isChecked ? null : new PasswordTransformationMethod());
			}
		});
		mPasswordEditText = (EditText) view.findViewById(R.id.passwordEditText);
		mPasswordEditText.setOnEditorActionListener(this);

		mChannelNameEditText = (EditText) view.findViewById(R.id.channelNameEditText);
		mFilesCountTextView = (TextView) view.findViewById(R.id.filesCountTextView);
		ipAddressTextView = (TextView) view.findViewById(R.id.ipAddressTextView);
		mDurationTextView = (TextView) view.findViewById(R.id.durationTextView);
		mFilesSizeTextView = (TextView) view.findViewById(R.id.filesSizeTextView);
		mIsBetaCheckbox = (CheckBox) view.findViewById(R.id.chkBoxIsBeta);
		serialNoTextView = (TextView) view.findViewById(R.id.serialNoTextView);

		view.findViewById(R.id.okTextView).setOnClickListener(this);
		view.findViewById(R.id.configureTextView).setOnClickListener(this);
		view.findViewById(R.id.configVncImageBtn).setOnClickListener(this);
		view.findViewById(R.id.rebootImageBtn).setOnClickListener(this);
		boolean isBeta = PreferencesManager.getInstance().isBeta();
		mIsBetaCheckbox.setChecked(isBeta);

		// Opens the soft keyboard only if the channel field already holds focus when the view is
		// built.
		if (mChannelNameEditText.hasFocus()) {
			getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		}

		String ipAddress = NetworkUtils.getIPAddress(true);
		if (serialNoTextView != null) {
			serialNoTextView.setText(Build.SERIAL);
		}
		// Beta changes are saved to both stores as soon as the box is toggled; onOkButtonClick
		// writes the same value again.
		mIsBetaCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				PreferencesManager.getInstance().setIsBeta(isChecked);
				PlayerConfigurationalData.getInstance().setIsBeta(isChecked);
			}
		});
		// The address view is left untouched when no IP is found. Otherwise it gets a wifi icon
		// when the network type name equals "wifi" ignoring case, and a LAN icon for any other
		// name.
		if (ipAddress != null) {
			ipAddressTextView.setText(ipAddress);
			String networkName = NetworkUtils.getNetworkTypeName(getActivity());
			boolean isNetworkWireless = networkName != null && networkName.equalsIgnoreCase("wifi");
			if (isNetworkWireless) {
				ipAddressTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_wifi, 0, 0, 0);
			} else {
				ipAddressTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_lan, 0, 0, 0);
			}
		}
		// Pre-fills the stored machine name and puts the cursor after its last character.
		String playerName = PreferencesManager.getInstance().getMachineName();
		if (!TextUtils.isEmpty(playerName)) {
			mMachineNameEditText.setText(playerName);
			if (playerName.length() > 0) {
				mMachineNameEditText.setSelection(mMachineNameEditText.getText().length());
			}
		}

		// After recreation, restores the loaded config and media plan. For a protected channel it
		// also locks the name field again and re-shows the password layout.
		if (savedInstanceState != null) {
			mPlayerConfig = (PlayerConfig) savedInstanceState.getSerializable(EXTRA_KEY_PLAYER_CONFIG);
			mMediaPlanResult = (MediaPlanResult) savedInstanceState.getSerializable(EXTRA_KEY_MEDIA_PLAN);
			if (mPlayerConfig != null && mPlayerConfig.isChannelProtected()) {
				mMachineNameEditText.setEnabled(false);
				mChannelNameEditText.setText(mPlayerConfig.getChannelName());
				mPasswordLayout.setVisibility(View.VISIBLE);
				mPasswordLayout.requestFocus();
			}
			// updateChannelInfo ignores null, so a restore without a media plan leaves the labels
			// as inflated.
			updateChannelInfo(mMediaPlanResult);
		}
		// Register dialog as an event listener.
		PlayerApp.getInstance().getBus().register(this);
		return view;
	}

	/**
	 * Saving both objects lets a rotation in the middle of the protected-channel flow resume
	 * without refetching.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable(EXTRA_KEY_PLAYER_CONFIG, mPlayerConfig);
		outState.putSerializable(EXTRA_KEY_MEDIA_PLAN, mMediaPlanResult);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.rebootImageBtn:
				DialogHelper.showQuestionDialog(getActivity(), DIALOG_ID_REBOOT_DEVICE, R.string.title_warning, R.string.message_restart_player, this);
				break;
			case R.id.configVncImageBtn:
				// Opens an external screen-sharing app through Utils, identified by its package
				// name.
				Utils.launchApplication(getActivity(), "com.schumi.vncs");
				break;
			case R.id.okTextView:
				onOkButtonClick();
				break;
			case R.id.configureTextView:
				break;
			default:
				L.w("Unhandled onClick event for view id: " + v.getId());
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Done on the name, server or password field behaves like the OK button. Returning true
	 * consumes the action, so the keyboard's default Done handling does not run.
	 */
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		switch (v.getId()) {
			case R.id.machineNameEditText:
			case R.id.localServerUrlEditText:
			case R.id.passwordEditText:
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					onOkButtonClick();
					return true;
				}
				break;
			default:
				L.w("Unhandled onClick event for view id: " + v.getId());
		}
		return false;
	}

	/**
	 * Cancel notifies the listener and stops the polling runnable.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		if (mOnConfigDialogListener != null) {
			mOnConfigDialogListener.onCancelled();
		}

		if (mHandler != null) {
			mHandler.removeCallbacks(mGetPlayerName);
		}
	}

	/**
	 * Stops polling and unregisters from the event bus. The bus registration is made at the end of
	 * onCreateView.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		mHandler.removeCallbacks(mGetPlayerName);
		PlayerApp.getInstance().getBus().unregister(this);
	}

	/**
	 * Positive button of a retry dialog: repeats the request named by the dialog id that
	 * showRetryDialog was given.
	 */
	@Override
	public void onPositiveButtonClick(int dialogId) {
		switch (dialogId) {
			case DIALOG_ID_GET_CONFIG:
				getPlayerConfig();
				break;
			case DIALOG_ID_GET_MEDIA_PLAN:
				getMediaPlanForChannel();
				break;
			case DIALOG_ID_CHECK_PASSWORD:
				sendPasswordCheckRequest();
				break;
			case DIALOG_ID_REBOOT_DEVICE:
				break;
			default:
				L.w("Unknown dialog id: " + dialogId);
		}
	}

	@Override
	public void onNegativeButtonClick(int dialogId) {
		switch (dialogId) {
			case DIALOG_ID_GET_CONFIG:
			case DIALOG_ID_GET_MEDIA_PLAN:
			case DIALOG_ID_CHECK_PASSWORD:
				// Ignore
				break;
			case DIALOG_ID_REBOOT_DEVICE:
				break;
			default:
				L.w("Unknown dialog id: " + dialogId);
		}
	}

	/**
	 * Applies the server settings typed in the dialog, then either checks the password against the
	 * loaded config or fetches a fresh config.
	 */
	private void onOkButtonClick() {
		// Clears the app's bypass flag for the media plan before configuring.
		PlayerApp.getInstance().setByPassMediaPlan(false);
		PreferencesManager.getInstance().setIsBeta(mIsBetaCheckbox.isChecked());
		PlayerConfigurationalData.getInstance().setIsBeta(mIsBetaCheckbox.isChecked());

		if (mLocalServerCheckBox.isChecked()) {
			// A checked local-server box with an empty address shows a warning and stops; nothing
			// else is stored.
			if (TextUtils.isEmpty(mLocalServerUrlEditText.getText())) {
				DialogHelper.showMessageDialog(getActivity(), R.string.title_warning, R.string.message_enter_server_url);
				return;
			} else {
				// The SSL box picks the global scheme prefix, and the trimmed address (without
				// scheme) is stored in both settings stores.
				if (mSSLCheckBox.isChecked()) {
					L.v("DEBUG-TEST 12:" + Constants.HTTP_PREFIX);
					Constants.HTTP_PREFIX = "https://";
				} else {
					L.v("DEBUG-TEST 13:" + Constants.HTTP_PREFIX);
					Constants.HTTP_PREFIX = "http://";
				}
				PreferencesManager.getInstance().setServerUrl(mLocalServerUrlEditText.getText().toString().trim());
				PlayerConfigurationalData.getInstance().setServerUrl(mLocalServerUrlEditText.getText().toString().trim());


			}
		}
		// Stored for both modes, so a hidden, unchecked SSL box saves false in cloud mode.
		PreferencesManager.getInstance().setHTTPs(mSSLCheckBox.isChecked());
		PlayerConfigurationalData.getInstance().setHTTPs(mSSLCheckBox.isChecked());
		PreferencesManager.getInstance().setVirtualDir("/wcf");
		PlayerConfigurationalData.getInstance().setVirtualDir("/wcf");

		// Tells the app the address changed. The content-server client is read again after that
		// call so the requests below use the instance the app now holds.
		PlayerApp.getInstance().onServerUrlChange(new ServerUrlChangeEvent());
		mImsContentServer = PlayerApp.getInstance().getImsContentServer();
		if (mPlayerConfig != null && mMachineNameEditText.getText().toString().trim().equalsIgnoreCase(currentMachineName)) {
			// The password check runs directly only when a config is already loaded, the typed
			// machine name matches the one last fetched, and the stored server address is the one
			// it was fetched from. Any difference fetches the config again.
			if (PreferencesManager.getInstance().getServerUrl().equalsIgnoreCase(currentServerUrl)) {

				sendPasswordCheckRequest();
				return;
			}


		}
		getPlayerConfig();
		return;
	}

	/**
	 * Sends the trimmed machine name and a device description to the server and branches on the
	 * first config returned. An empty name only shows a warning and sends nothing.
	 */
	private void getPlayerConfig() {
		// Remembers the name and server this request used; onOkButtonClick compares against them to
		// decide whether a refetch is needed.
		currentMachineName = mMachineNameEditText.getText().toString().trim();
		currentServerUrl = PreferencesManager.getInstance().getServerUrl();
		if (!TextUtils.isEmpty(currentMachineName)) {
			if (!mProgressDialog.isDialogVisible()) {
				mProgressDialog.show(getChildFragmentManager(), null);
			}
			// The device description is the IP, the wlan0 MAC, the eth0 MAC and the serial joined
			// by spaces. For values A, B, C and S it reads "A B C sn_S".
			String deviceIp = NetworkUtils.getIPAddress(true);
			String macWifi = NetworkUtils.getMACAddress("wlan0");
			String macLan = NetworkUtils.getMACAddress("eth0");

			String macIP = deviceIp + " " + macWifi + " " + macLan + " sn_" + Build.SERIAL;

			GetPlayerConfigRequestData configRequestData = new GetPlayerConfigRequestData(currentMachineName, macIP);
			mImsContentServer.getPlayerConfig(configRequestData, new Callback<GetPlayerConfigResult>() {
				@Override
				public void success(GetPlayerConfigResult playerConfigResult, Response response) {
					L.d("success: " + playerConfigResult);

					// A null result, a null list and an empty list are all treated as "config not
					// found". Only the first config in the list is used.
					if (playerConfigResult != null && playerConfigResult.getConfigs() != null && !playerConfigResult.getConfigs().isEmpty()) {
						mPlayerConfig = playerConfigResult.getConfigs().get(0);
						if (mPlayerConfig == null) {
							mProgressDialog.dismissAllowingStateLoss();
							DialogHelper.showMessageDialog(getActivity(), R.string.title_warning, R.string.message_player_config_not_found);
						} else if (mPlayerConfig.isChannelProtected()) {
							mMachineNameEditText.setEnabled(false);
							mChannelNameEditText.setText(mPlayerConfig.getChannelName());
							mPasswordLayout.setVisibility(View.VISIBLE);
							mPasswordLayout.requestFocus();
							getMediaPlanForChannel();
						} else {
							// Unprotected channel: persists the name, sets the first-run flag and
							// hands the config to PlayerConfigBackFile before finishing
							// configuration.
							PreferencesManager.getInstance().setMachineName(TextUtils.isEmpty(currentMachineName) ? "" : currentMachineName);
							PreferencesManager.getInstance().setIsFirstRun(true);
							PlayerConfigBackFile.getInstance().setPlayerConfig(mPlayerConfig);
							PlayerConfigurationalData.getInstance().setPlayerName(TextUtils.isEmpty(currentMachineName) ? "" : currentMachineName);
							mProgressDialog.dismissAllowingStateLoss();
							onConfigured();
						}
					} else {
						L.w("Player config not found found!");
						mProgressDialog.dismissAllowingStateLoss();
						DialogHelper.showMessageDialog(getActivity(), R.string.title_warning, R.string.message_player_config_not_found);
					}
				}

				@Override
				public void failure(RetrofitError error) {
					L.w("getPlayerConfig: " + error.getMessage(), error);
					// Clearing the config makes the next OK fetch again instead of checking a
					// password against stale data.
					mPlayerConfig = null;
					mProgressDialog.dismissAllowingStateLoss();
					showRetryDialog(error, DIALOG_ID_GET_CONFIG, R.string.message_error_loading_config_retry);
				}
			});
		} else {
			DialogHelper.showMessageDialog(getActivity(), R.string.title_warning, R.string.message_enter_player_name);
		}
	}

	/**
	 * Loads the media plan of the config's channel, by channel id and application id, only to show
	 * file count, duration and size. With no config it only logs.
	 */
	private void getMediaPlanForChannel() {
		if (mPlayerConfig == null) {
			L.w("Player config not found!");
		} else {
			if (!mProgressDialog.isDialogVisible()) {
				mProgressDialog.show(getChildFragmentManager(), null);
			}
			long channelID = mPlayerConfig.getChannelId();
			String applicationId = mPlayerConfig.getApplicationId();
			MediaPlanRequestData requestData = new MediaPlanRequestData(channelID, applicationId);
			mImsContentServer.getMediaPlanForChanel(requestData, new Callback<MediaPlanResult>() {
				@Override
				public void success(MediaPlanResult mediaPlanResult, Response response) {
					L.d("success");
					// The result is kept so onSaveInstanceState can preserve it.
					mMediaPlanResult = mediaPlanResult;
					mProgressDialog.dismissAllowingStateLoss();
					updateChannelInfo(mediaPlanResult);
				}

				@Override
				public void failure(RetrofitError error) {
					L.w("getMediaPlanForChanel: " + error.getMessage(), error);
					// On failure the labels show "not available" rather than keeping figures from
					// an earlier plan.
					mMediaPlanResult = null;
					clearChannelInfo();
					mProgressDialog.dismissAllowingStateLoss();
					showRetryDialog(error, DIALOG_ID_GET_MEDIA_PLAN, R.string.message_error_loading_media_plan_retry);
				}
			});
		}
	}

	/**
	 * Authenticates the typed password for the config's channel. Without a config it fetches one
	 * instead, which also covers a retry after the config was lost.
	 */
	private void sendPasswordCheckRequest() {
		if (mPlayerConfig == null) {
			L.w("Player config not found!");
			getPlayerConfig();
		} else {
			if (!mProgressDialog.isDialogVisible()) {
				mProgressDialog.show(getChildFragmentManager(), null);
			}
			long channelId = mPlayerConfig.getChannelId();
			// The password is sent exactly as typed, without trimming.
			String password = mPasswordEditText.getText().toString();
			AuthChannelRequestData requestData = new AuthChannelRequestData(channelId, password);
			mImsContentServer.authenticateChannel(requestData, new Callback<AuthChannelResult>() {
				@Override
				public void success(AuthChannelResult authChannelResult, Response response) {
					mProgressDialog.dismissAllowingStateLoss();
					// On success the machine name saved is the one from the config, not the text
					// in the field. A rejection marks the field with an error and puts the cursor
					// at the end for retyping.
					if (authChannelResult.isResult()) {
						String machineName = mPlayerConfig.getMachineName();
						PlayerConfigBackFile.getInstance().setPlayerConfig(mPlayerConfig);
						PreferencesManager.getInstance().setMachineName(machineName);
						onConfigured();
					} else {
						mPasswordEditText.setError(getString(R.string.label_error_wrong_password));
						mPasswordEditText.requestFocus();
						mPasswordEditText.setSelection(mPasswordEditText.length());
					}
				}

				@Override
				public void failure(RetrofitError error) {
					L.w("authenticateChannel: " + error.getMessage(), error);
					mProgressDialog.dismissAllowingStateLoss();
					showRetryDialog(error, DIALOG_ID_CHECK_PASSWORD, R.string.message_error_checking_password_retry);
				}
			});
		}
	}

	/**
	 * Null leaves the labels unchanged. The file count is formatted through a string resource,
	 * duration and size through Utils.
	 */
	private void updateChannelInfo(MediaPlanResult mediaPlanResult) {
		if (mediaPlanResult != null) {
			mFilesCountTextView.setText(getString(R.string.label_s_files, mediaPlanResult.getFilesCount()));
			mDurationTextView.setText(Utils.getFormattedDurationWithTitles(mediaPlanResult.getDuration()));
			mFilesSizeTextView.setText(Utils.getFormattedSize(mediaPlanResult.getFilesSize()));
		}
	}

	private void clearChannelInfo() {
		mFilesCountTextView.setText(R.string.label_not_available);
		mDurationTextView.setText(R.string.label_not_available);
		mFilesSizeTextView.setText(R.string.label_not_available);
	}

	/**
	 * Notifies the listener and shows a confirmation. After a 300 ms delay it finishes the hosting
	 * activity and then asks the app to launch the home activity.
	 */
	private void onConfigured() {
		if (mOnConfigDialogListener != null) {
			mOnConfigDialogListener.onConfigured();
		}
		DialogHelper.showMessageDialog(getActivity(), R.string.title_message, R.string.message_player_configured);
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {

				getActivity().finish();
				PlayerApp.getInstance().launchHomeActivity();
			}
		}, 300);

	}

	/**
	 * A cause of NoConnectivityException replaces the given message with the check-connection
	 * text. The dialog id is passed on so onPositiveButtonClick can retry the matching request.
	 */
	private void showRetryDialog(RetrofitError error, int dialogId, int messageResId) {
		if (error.getCause() instanceof NoConnectivityException) {
			messageResId = R.string.message_check_internet_connection;
		}
		DialogHelper.showRetryDialog(getActivity(), dialogId, R.string.title_warning, messageResId, this);
	}

	/**
	 * Optional: every call on the listener is null-checked.
	 */
	public void setOnConfigDialogListener(OnConfigDialogListener onConfigDialogListener) {
		mOnConfigDialogListener = onConfigDialogListener;
	}

	/**
	 * Stores the given name in both places, then starts the background config task. Any exception
	 * is logged and swallowed so the polling runnable keeps rescheduling.
	 */
	private void getLatestPlayerConfig(final String playerName) {

		try {
			PreferencesManager.getInstance().setMachineName(TextUtils.isEmpty(playerName) ? "" : playerName);
			PlayerConfigurationalData.getInstance().setPlayerName(playerName);
			PlayerConfigGet task = new PlayerConfigGet();
			// Runs off the main thread; its PlayerConfigUpdateEvent reports the result.
			task.execute();
		} catch (Exception ex) {
			L.e(ex.getMessage());
		}

	}

	/**
	 * A connectivity change restarts the poll two seconds later. Removing the pending callback
	 * first replaces any queued run instead of adding a second one.
	 */
	@Subscribe
	public void onConnectionChange(ConnectionChangeEvent connectionChangeEvent) {
		if (mHandler != null) {
			L.v("onConnectionChange");
			mHandler.removeCallbacks(mGetPlayerName);
			mHandler.postDelayed(mGetPlayerName, 2000);
		}
	}

	/**
	 * Stops the poll once a config is reported available; an unavailable result leaves the
	 * two-minute schedule running.
	 */
	@Subscribe
	public void onPlayerConfigUpdate(PlayerConfigUpdateEvent playerConfigUpdateEvent) {
		if (playerConfigUpdateEvent.isPlayerConfigAvailble()) {
			if (mHandler != null) {
				mHandler.removeCallbacks(mGetPlayerName);
			}
		}
	}

	/**
	 * Fetches the machine name for this device's serial over a plain HTTP GET and, if a non-empty
	 * body comes back, starts a config refresh with it.
	 */
	private class LoadPlayerName extends AsyncTask<Void, Void, String> {
		String url;
		BufferedReader reader = null;

		public LoadPlayerName(String url) {
			this.url = url;
		}

		@Override
		protected String doInBackground(Void... params) {
			try {

				// Any failure, including a non-success response that makes getInputStream throw,
				// is caught and turns into a null result.
				URL url = new URL(this.url);
				HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
				httpURLConnection.setDoInput(true);
				httpURLConnection.connect();

				InputStream inputStream = httpURLConnection.getInputStream();

				reader = new BufferedReader(new InputStreamReader(inputStream));

				String line;
				StringBuilder contentStringBuilder = new StringBuilder();
				while ((line = reader.readLine()) != null) {
					// Lines are joined with no separator, so a body split over several lines
					// becomes one string.
					contentStringBuilder.append(line + "");

				}
				reader.close();
				httpURLConnection.disconnect();
				L.v("Player Name:" + contentStringBuilder.toString());
				return contentStringBuilder.toString();

			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String playerName) {
			super.onPostExecute(playerName);

			// Runs on the main thread. A null or empty name does nothing, and the next scheduled
			// poll tries again.
			if (!TextUtils.isEmpty(playerName)) {
				getLatestPlayerConfig(playerName);
			}

		}
	}

	/**
	 * Host callbacks. onConfigured fires when configuration succeeds, before the hosting activity
	 * is finished; onCancelled fires when the dialog is cancelled.
	 */
	public interface OnConfigDialogListener {
		void onConfigured();

		void onCancelled();
	}

}
