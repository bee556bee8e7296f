package net.dravavan.android.imsmediaplayer.mobileop3.ui.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.squareup.otto.Subscribe;

import net.dravavan.android.imsmediaplayer.common.model.PlayerConfigBackFile;
import net.dravavan.android.imsmediaplayer.mobileop3.PlayerApp;
import net.dravavan.android.imsmediaplayer.mobileop3.event.PlayerConfigUpdateEvent;
import net.dravavan.android.imsmediaplayer.mobileop3.ui.dialog.ConfigDialogFragment;

/**
 * Start activity: a configured player goes straight to PlayerActivity; otherwise the config
 * dialog is shown, which opens the player itself once configured through its OK button. A config
 * that the dialog's own lookup (by stored name or by serial) finds opens the player here.
 * Cancelling the dialog closes the app.
 */
public class MainActivity extends FragmentActivity implements ConfigDialogFragment.OnConfigDialogListener {
    private static final String TAG_CONFIG_DIALOG = "config_dialog";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PlayerApp.getInstance().getBus().register(this);
        if (PlayerConfigBackFile.getInstance().getPlayerConfig() != null) {
            openPlayer();
            return;
        }
        ConfigDialogFragment dialog = (ConfigDialogFragment) getSupportFragmentManager()
                .findFragmentByTag(TAG_CONFIG_DIALOG);
        if (dialog == null) {
            dialog = ConfigDialogFragment.newInstance();
            dialog.show(getSupportFragmentManager(), TAG_CONFIG_DIALOG);
        }
        dialog.setOnConfigDialogListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        PlayerApp.getInstance().getBus().unregister(this);
    }

    @Subscribe
    public void onPlayerConfigUpdate(PlayerConfigUpdateEvent event) {
        if (event.isPlayerConfigAvailble() && !isFinishing()) {
            openPlayer();
        }
    }

    private void openPlayer() {
        PlayerActivity.startActivity(this);
        finish();
    }

    @Override
    public void onConfigured() {
        // The dialog finishes this activity and opens the player.
    }

    @Override
    public void onCancelled() {
        finish();
    }
}
