/*
 * Shows a tinted popup over a given layout that lets the user set playback volume on a 0 to 100
 * scale with a circular seek bar, step buttons, a mute toggle and the hardware volume and mute
 * keys. Each change is reported through an optional OnVolumeControlListener, which the caller sets
 * before calling showVolumeControlView. When the popup opens, the level comes from the saved
 * player config or, if none is saved, from the system music stream. That level is written back to
 * the config on opening, and again on dismissal, when it is also handed to saveVolumeOnServer. A
 * Handler checks the isInteract flag every two seconds and dismisses the popup once a full period
 * passes with no interaction.
 */
package net.dravavan.android.imsmediaplayer.mobileop3.ui.popupwindow;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RelativeLayout;

import net.dravavan.android.imsmediaplayer.common.model.PlayerConfigBackFile;
import net.dravavan.android.imsmediaplayer.common.model.config.PlayerConfig;
import net.dravavan.android.imsmediaplayer.common.settings.PreferencesManager;
import net.dravavan.android.imsmediaplayer.common.utils.L;
import net.dravavan.android.imsmediaplayer.mobileop3.R;
import net.dravavan.android.imsmediaplayer.mobileop3.ui.activity.CircularSeekBar;
import net.dravavan.android.imsmediaplayer.mobileop3.ui.activity.CircularSeekBar.OnCircularSeekBarChangeListener;

public class VolumeControlPopupWindow {

	/**
	 * Size of the anchor layout at the last show; the popup takes its full width and its height
	 * minus 26 pixels.
	 */
	private int layoutWidth, layoutHeight;
	private PopupWindow popupWindow;

	private CircularSeekBar seekbar;
	private ImageView volumeButton;
	private Activity activity;

	/**
	 * Mirrors the mute icon currently shown; the mute button toggles on this field, while the mute
	 * key decides from the stored preference instead.
	 */
	private boolean isMute;

	/**
	 * Built with the no-argument constructor, so it posts to the looper of the thread that creates
	 * this object, which must have one; the auto-dismiss runnable runs there.
	 */
	private final Handler mHandler = new Handler();
	/**
	 * Set by every interaction and cleared by each auto-dismiss check; the popup closes only when
	 * a check finds it still false.
	 */
	private boolean isInteract;

	private AudioManager audioManager;

	/**
	 * Level read when the popup opens. onProgressChanged compares each new progress against this
	 * opening value, not against the previous progress, and the mute key unmutes back to it.
	 */
	private int currentVolume;

	private PlayerConfig mPlayerConfig;
	
	private OnVolumeControlListener mOnVolumeControlListener;

	public VolumeControlPopupWindow(Activity activity, AudioManager audioManager) {
		this.activity = activity;
		this.audioManager = audioManager;		
	}

	/**
	 * A null layout shows nothing and schedules no dismissal; point is the top-left position
	 * handed to showAtLocation with no gravity.
	 */
	public void showVolumeControlView(RelativeLayout relativeLayout, Point point, Point imagePoint) {
		isInteract = true;
		if (relativeLayout != null) {
			// Get the width of the layout
			layoutWidth = relativeLayout.getWidth();

			// Get the height of the layout
			layoutHeight = relativeLayout.getHeight();

			LayoutInflater layoutInflater = (LayoutInflater) this.activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			View popupView = layoutInflater.inflate(R.layout.volume_control_fragment, null);
			// A new PopupWindow and content view are built on every call, replacing the fields
			// from any earlier call.
			popupWindow = new PopupWindow(popupView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

			// Set the data of the popup window
			popupWindow.setContentView(popupView);
			popupWindow.setWidth(layoutWidth);
			popupWindow.setHeight(layoutHeight-26);

			// Focus lets the key listener set below receive the volume, mute and back keys while
			// the popup is open.
			popupWindow.setFocusable(true);
			popupWindow.setOutsideTouchable(true);
			popupWindow.getContentView().setFocusableInTouchMode(true);

			// Show the pop up window
			popupWindow.showAtLocation(popupView, Gravity.NO_GRAVITY, point.x, point.y);

			// The window background is fully transparent; the visible dark tint is the content
			// view's own colour at alpha 210 of 255.
			popupWindow.setBackgroundDrawable(new ColorDrawable(Color.argb(0, 0, 0, 0)));

			// Set color
			popupView.setBackgroundColor(Color.argb(210, 0, 0, 0));

			popupWindow.getContentView().setOnKeyListener(new View.OnKeyListener() {
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {

						popupWindow.dismiss();
						return true;
					}

					return false;
				}
			});

			seekbar = (CircularSeekBar) popupView.findViewById(R.id.circular_seekbar);
			volumeButton = (ImageView) popupView.findViewById(R.id.volume_button);
			
			ImageView volUpImageView = ((ImageView) popupView.findViewById(R.id.volume_button_up));
			ImageView volDownImageView = ((ImageView) popupView.findViewById(R.id.volume_button_down));

			// Restore the current volume
			
				mPlayerConfig = PlayerConfigBackFile.getInstance().getPlayerConfig();
				// An audio level of -1 means no level has been saved.
				currentVolume = mPlayerConfig.getAudioLevel();

				// The mute flag and icon are restored from the stored preference only in this
				// branch; with no saved level, isMute keeps whatever value it already had.
				if (currentVolume != -1) {					

					if (PreferencesManager.getInstance().isAudioMute()) {
						isMute = true;
						volumeButton.setImageResource(R.drawable.ic_volume_off);
					} else {
						isMute = false;
						volumeButton.setImageResource(R.drawable.ic_volume_on);
					}

					seekbar.setProgress(currentVolume);
					
				} else {
					// If no saved volume, get the system volume
					currentVolume = (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)) * 100
							/ audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

					// Set the CircularSeekBar to the current volume
					seekbar.setProgress(currentVolume);
				}
				// Writing back at once also stores a level just computed from the system stream,
				// e.g. stream volume 7 of a maximum of 15 gives 7 * 100 / 15 = 46 after integer
				// division; multiplying before dividing keeps it from rounding down to 0.
				if (mPlayerConfig != null) {
					mPlayerConfig.setAudioLevel(seekbar.getProgress());
					PlayerConfigBackFile.getInstance().setPlayerConfig(mPlayerConfig);
				}

			// On any dismissal, whether by key or by the timer, the pending auto-dismiss check is
			// cancelled, the final seek bar level is saved to the config and passed to
			// saveVolumeOnServer, and only after that is the listener dropped, so the server
			// callback still reaches it.
			popupWindow.setOnDismissListener(new OnDismissListener() {

				@Override
				public void onDismiss() {
					L.v("Dismiss Done");
					mHandler.removeCallbacks(mDismissRunnable);

					if (mPlayerConfig != null) {
						mPlayerConfig.setAudioLevel(seekbar.getProgress());
						PlayerConfigBackFile.getInstance().setPlayerConfig(mPlayerConfig);
					}
					onSaveVolumeOnServer(seekbar.getProgress());
					if (mOnVolumeControlListener != null) {
						mOnVolumeControlListener = null;
					}
				}
			});

			// Handle Vol Up button
			volUpImageView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					volUp();
				}
			});

			// Handle Vol Down button
			volDownImageView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					volDown();
				}
			});

			// fromUser is not checked, so every change this listener sees is handled the same way,
			// in a fixed order: unmute with the new level, then down or up relative to the opening
			// level, then mute when the level is 0. Example: opened at 40 and moved to 35 gives
			// onVolumeUnMute(35) then onVolumeDown(35); moved to 0 gives unmute, down and mute,
			// each with 0.
			seekbar.setOnSeekBarChangeListener(new OnCircularSeekBarChangeListener() {

				@Override
				public void onStopTrackingTouch(CircularSeekBar seekBar) {

				}

				@Override
				public void onStartTrackingTouch(CircularSeekBar seekBar) {

				}

				@Override
				public void onProgressChanged(CircularSeekBar circularSeekBar, int progress, boolean fromUser) {
					L.v("Progress:" + progress);
					isInteract = true;
					onVolumeUnmute(seekbar.getProgress());
					
					if (currentVolume > progress) {
						onVolumeDown(progress);
					}

					if (currentVolume < progress) {
						onVolumeUp(progress);
					}

					if (progress == 0) {
						volumeButton.setImageResource(R.drawable.ic_volume_off);
						onVolumeMute();
					} else {
						volumeButton.setImageResource(R.drawable.ic_volume_on);
					}
				}
			});

			// Toggles on isMute and reports either mute, or unmute at the current seek bar level.
			volumeButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					
					isInteract = true;

					if (isMute) {
						// Active the sound
						volumeButton.setImageResource(R.drawable.ic_volume_on);
						isMute = false;
						onVolumeUnmute(seekbar.getProgress());
						
					} else {
						// Set the mute
						volumeButton.setImageResource(R.drawable.ic_volume_off);
						isMute = true;
						onVolumeMute();
					}
				}
			});


			// Set the on Key Listener
			popupWindow.getContentView().setOnKeyListener(new OnKeyListener() {

				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					L.v("onKeyUp: keyCode: " + keyCode + ", event: " + event.toString());

					switch (keyCode) {
					case KeyEvent.KEYCODE_VOLUME_UP:

						if (event.getRepeatCount() == 0 && event.getAction() == KeyEvent.ACTION_DOWN) {
							volUp();
						}

						break;
					case KeyEvent.KEYCODE_VOLUME_DOWN:

						if (event.getRepeatCount() == 0 && event.getAction() == KeyEvent.ACTION_DOWN) {
							volDown();
						}

						break;
					case KeyEvent.KEYCODE_VOLUME_MUTE:
						// Mute/Unmute volume
						L.v("count:" + event.getRepeatCount());
						if (event.getRepeatCount() == 0 && event.getAction() == KeyEvent.ACTION_DOWN) {
							L.v("KEYCODE_VOLUME_MUTE");
							onSetMuteUnmute();
						}
						break;
					case KeyEvent.KEYCODE_BACK:
						popupWindow.dismiss();
						break;
					}

					return true;
				}
			});
			// Starts the auto-dismiss cycle. Because isInteract was just set, the first check
			// after 2 s only clears it, so an untouched popup closes after about 4 s; in general
			// it closes between 2 and 4 s after the last interaction.
			mHandler.postDelayed(mDismissRunnable, 2000);
		}
	}

	/**
	 * Decrement the volume
	 */
	private void volDown() {
		isInteract = true;

		int currentProgress = seekbar.getProgress();
		// Steps down by 5 and clamps at 0, which also shows the mute icon; e.g. 40 becomes 35 and
		// 3 becomes 0.
		if ((currentProgress - 5) <= 0) {
			seekbar.setProgress(0);
			volumeButton.setImageResource(R.drawable.ic_volume_off);
			isMute = true;
		} else {
			isMute = false;
			seekbar.setProgress(currentProgress - 5);
		}
	}

	/**
	 * Increment the volume
	 */
	private void volUp() {
		isInteract = true;

		// Up the volume on the CircularSeekBar
		int currentProgress = seekbar.getProgress();
		// Steps up by 5 and clamps at 100, e.g. 97 becomes 100; any step up clears mute.
		if ((currentProgress + 5) >= 100) {
			seekbar.setProgress(100);
		} else {
			seekbar.setProgress(currentProgress + 5);
		}

		// Set the volume icon
		isMute = false;
		volumeButton.setImageResource(R.drawable.ic_volume_on);
	}

	/**
	 * Mute/Unmute the volume
	 */
	private void onSetMuteUnmute() {
		// Decides from the stored preference rather than isMute, and unmutes to the level read
		// when the popup opened, not to the current seek bar level.
		if (!PreferencesManager.getInstance().isAudioMute()) {
			onVolumeMute();
			isMute = true;
			volumeButton.setImageResource(R.drawable.ic_volume_off);
			isInteract = true;
		} else {
			onVolumeUnmute(currentVolume);
			isMute = false;
			volumeButton.setImageResource(R.drawable.ic_volume_on);
			isInteract = true;

		}
	}
	
	/**
	 * Callback volume up
	 * @param progress
	 */
	private void onVolumeUp(int progress) {
		// Each callback wrapper does nothing when no listener is set, including after a dismissal
		// has cleared it.
		if (mOnVolumeControlListener != null) {
			mOnVolumeControlListener.onVolumeUp(progress);
		}
	}
	
	/**
	 * Callback volume down
	 * @param progress
	 */
	private void onVolumeDown(int progress) {
		if (mOnVolumeControlListener != null) {
			mOnVolumeControlListener.onVolumeDown(progress);
		}
	}
	
	/**
	 * Callback volume mute
	 */
	private void onVolumeMute() {
		if (mOnVolumeControlListener != null) {
			mOnVolumeControlListener.onVolumeMute();
		}
	}
	
	/**
	 * Callback volume unmute
	 * 
	 * @param progress
	 */
	private void onVolumeUnmute(int progress) {
		if (mOnVolumeControlListener != null) {
			mOnVolumeControlListener.onVolumeUnMute(progress);
		}
	}
	
	private void onSaveVolumeOnServer(int progress) {
		if (mOnVolumeControlListener != null) {
			mOnVolumeControlListener.saveVolumeOnServer(progress);
		}
	}
	/**
	 * Set On OnVolumeControlListener.<br>
	 * It must be called before showVolumeControlView.<br>
	 * The listener is forgotten after onDismiss.
	 * 
	 * @param onVolumeControlListener
	 */
	public void setOnVolumeControlListener(OnVolumeControlListener onVolumeControlListener) {
		mOnVolumeControlListener = onVolumeControlListener;
	}

	/**
	 * Dismiss the popup once the user has stopped interacting with it
	 */
	private void onDismiss() {
		// Runs on each 2 s tick. A tick that finds an interaction since the previous one clears
		// the flag and schedules the next tick. The first tick that finds none closes the window,
		// which runs the dismiss listener.
		if (isInteract) {
			isInteract = false;
			mHandler.postDelayed(mDismissRunnable, 2000);
		} else if (!isInteract) {
			popupWindow.dismiss();
		}
	}

	private final Runnable mDismissRunnable = new Runnable() {
		@Override
		public void run() {
			onDismiss();
		}

	};

	private final Runnable mOnSetMuteUnmuteRunnable = new Runnable() {
		@Override
		public void run() {
			onSetMuteUnmute();
		}
	};

	/**
	 * Progress and volume values passed here are seek bar levels on the same 0 to 100 scale that
	 * the step methods clamp to and the system volume is scaled to.
	 */
	public interface OnVolumeControlListener {	
		void onVolumeMute();

		void onVolumeSet(int volume);

		void onVolumeUnMute(int progress);

		void onVolumeUp(int progress);

		void onVolumeDown(int progress);
		
		void saveVolumeOnServer(int progress);
	}


}
