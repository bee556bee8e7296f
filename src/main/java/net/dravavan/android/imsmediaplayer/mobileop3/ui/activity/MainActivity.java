package net.dravavan.android.imsmediaplayer.mobileop3.ui.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import net.dravavan.android.imsmediaplayer.common.model.PlayerConfigBackFile;
import net.dravavan.android.imsmediaplayer.mobileop3.ui.dialog.ConfigDialogFragment;

/**
 * Start activity: a configured player goes straight to PlayerActivity; otherwise the config
 * dialog is shown, which opens the player itself once configured. Cancelling it closes the app.
 */
public class MainActivity extends FragmentActivity implements ConfigDialogFragment.OnConfigDialogListener {
    private static final String TAG_CONFIG_DIALOG = "config_dialog";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (PlayerConfigBackFile.getInstance().getPlayerConfig() != null) {
            PlayerActivity.startActivity(this);
            finish();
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
    public void onConfigured() {
        // The dialog finishes this activity and opens the player.
    }

    @Override
    public void onCancelled() {
        finish();
    }
}
