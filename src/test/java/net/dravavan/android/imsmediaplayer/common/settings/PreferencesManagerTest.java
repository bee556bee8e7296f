/*
 * Checks that PreferencesManager values survive a new instance, and that empty values fall back to
 * the stored configurational data. setUp drops the singletons and calls init, which getInstance
 * relies on in both tests.
 */
package net.dravavan.android.imsmediaplayer.common.settings;

import android.app.Application;

import java.util.Collections;
import java.util.Map;

import net.dravavan.android.imsmediaplayer.common.Singletons;
import net.dravavan.android.imsmediaplayer.common.model.LocalPreference;
import net.dravavan.android.imsmediaplayer.common.model.config.PlayerConfigurationalData;
import net.dravavan.android.imsmediaplayer.common.utils.FileUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PreferencesManagerTest {

    private Application mApp;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        FileUtils.setContext(mApp, false);
        // All three are dropped so that values held in memory by an earlier test cannot leak into
        // this one.
        Singletons.reset(PreferencesManager.class, LocalPreference.class, PlayerConfigurationalData.class);
        PreferencesManager.init(mApp);
    }

    @Test
    public void valuesPersistAcrossANewInstance() throws Exception {
        // A map with a Double key and a Long value, so the round trip must keep both types for
        // assertEquals to pass.
        Map<Double, Long> tokens = Collections.singletonMap(1234.5, 99L);
        PreferencesManager.getInstance().setAudioLevel(42);
        PreferencesManager.getInstance().setMachineName("PLAYER-1");
        PreferencesManager.getInstance().setAuthTokens(tokens);

        // Configurational data stays in memory here; only the preference objects are rebuilt and
        // init runs again, as on app start.
        Singletons.reset(PreferencesManager.class, LocalPreference.class);
        PreferencesManager.init(mApp);

        assertEquals(42, PreferencesManager.getInstance().getAudioLevel());
        assertEquals("PLAYER-1", PreferencesManager.getInstance().getMachineName());
        assertEquals(tokens, PreferencesManager.getInstance().getAuthTokens());
    }

    @Test
    public void unsetValuesFallBackToTheStoredConfigurationalData() throws Exception {
        PlayerConfigurationalData.getInstance().setVirtualDir("/wcf");
        PlayerConfigurationalData.getInstance().setPlayerName("CONFIG-NAME");
        // Empty strings act as unset, so the getters must use the configurational values.
        PreferencesManager.getInstance().setVirtualDir("");
        PreferencesManager.getInstance().setMachineName("");
        // a new process reads the configurational data back from its file
        Singletons.reset(PlayerConfigurationalData.class);

        // The fallback is read back from file by the freshly built configurational instance.
        assertEquals("/wcf", PreferencesManager.getInstance().getVirtualDir());
        assertEquals("CONFIG-NAME", PreferencesManager.getInstance().getMachineName());

        // Once a non-empty value of its own is set, it takes precedence over the fallback.
        PreferencesManager.getInstance().setVirtualDir("/own");
        assertEquals("/own", PreferencesManager.getInstance().getVirtualDir());
    }
}
