/*
 * Tests two shared helpers under Robolectric. One checks the list view height with no rows, the
 * other checks wifi detection against a shadowed ConnectivityManager.
 */
package net.dravavan.android.imsmediaplayer.common.utils;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void emptyListIsSizedToZeroHeight() {
        ListView listView = new ListView(context);
        // Starts at a height of 100, so a result of 0 shows the helper wrote it. A divider height
        // of 2 would add space if dividers were counted for absent rows.
        listView.setLayoutParams(new ViewGroup.LayoutParams(100, 100));
        listView.setDividerHeight(2);
        listView.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, new ArrayList<String>()));

        Utils.setListViewHeightBasedOnChildren(listView);

        assertEquals(0, listView.getLayoutParams().height);
    }

    @Test
    public void isWifiIsTrueOnWifiAndFalseWithoutNetwork() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The shadow reports a connected wifi network as the active one.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(NetworkUtils.isWifi(context));

        // With no active network the check must return false rather than fail.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(NetworkUtils.isWifi(context));
    }
}
