/*
 * Checks two rules shared by the model and utility code. Media plans compare equal despite local
 * download state but differ after a plan edit, and HTTP date headers parse whatever the default
 * locale is.
 */
package net.dravavan.android.imsmediaplayer.common.model;

import android.app.Application;

import com.google.gson.Gson;

import java.util.Locale;

import net.dravavan.android.imsmediaplayer.common.model.media.MediaPlanResult;
import net.dravavan.android.imsmediaplayer.common.utils.Utils;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RulesTest {

    @Test
    public void mediaPlansDifferOnlyByPlanEditsNotByLocalState() {
        // JSON shaped like the server's media plan answer, with a single entry.
        String json = "{\"GetMediaPlanForChanelResult\":[{\"MediaID\":5,\"FileName\":\"a.mp4\",\"FileSize\":100}]}";
        MediaPlanResult oldPlan = new Gson().fromJson(json, MediaPlanResult.class);
        // Local path, exists flag and popularity are set only on the old plan; equality must still
        // hold.
        oldPlan.getMediaInfos().get(0).setLocalFilePath("/media");
        oldPlan.getMediaInfos().get(0).setExistsLocal(true);
        oldPlan.getMediaInfos().get(0).setTrackPopularity("60");

        assertTrue(MediaPlanResult.isEqual(oldPlan, new Gson().fromJson(json, MediaPlanResult.class)));
        // "100" occurs only as the file size, so the replace changes exactly one plan field.
        assertFalse(MediaPlanResult.isEqual(oldPlan, new Gson().fromJson(json.replace("100", "101"), MediaPlanResult.class)));
        // A null plan never equals a real one.
        assertFalse(MediaPlanResult.isEqual(null, oldPlan));
    }

    @Test
    public void httpDateHeaderParsesUnderANonEnglishLocale() {
        Locale defaultLocale = Locale.getDefault();
        // Under a German default locale the English "Tue" and "Nov" would not parse if the parser
        // followed the default locale; finally restores it.
        Locale.setDefault(Locale.GERMANY);
        try {
            DateTime dateTime = Utils.getDatetimeByTimeZone("Tue, 15 Nov 1994 08:12:31 GMT", "Europe/Oslo");
            // The instant must equal 08:12:31 UTC while the zone becomes Oslo, so the zone changes
            // how the time is shown, not the instant.
            assertEquals(new DateTime(1994, 11, 15, 8, 12, 31, DateTimeZone.UTC).getMillis(), dateTime.getMillis());
            assertEquals(DateTimeZone.forID("Europe/Oslo"), dateTime.getZone());
        } finally {
            Locale.setDefault(defaultLocale);
        }
    }
}
