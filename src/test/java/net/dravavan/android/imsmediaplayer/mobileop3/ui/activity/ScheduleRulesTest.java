/*
 * Robolectric tests that put picture entries into the plan, start the player through TestSupport
 * and record, in order, the fragments it shows, then compare that record with the entries that
 * should have played. setUp stores the player config and copies picture.png into media storage, so
 * every entry built by picture() has its file. Each test inserts its entries, calls play with the
 * number of shows to wait for, and checks the exact list, so repeats and order both count.
 */
package net.dravavan.android.imsmediaplayer.mobileop3.ui.activity;

import com.google.common.io.Files;
import com.mobprofs.retrofit.converters.SimpleXmlConverter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.dravavan.android.imsmediaplayer.common.model.WeatherDataBackFile;
import net.dravavan.android.imsmediaplayer.common.model.media.MediaInfo;
import net.dravavan.android.imsmediaplayer.common.model.network.WeatherData;
import net.dravavan.android.imsmediaplayer.common.utils.FileUtils;
import net.dravavan.android.imsmediaplayer.mobileop3.TestSupport;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import retrofit.mime.TypedByteArray;

import static org.junit.Assert.assertEquals;

/**
 * The rules by which PlayerActivity plays or skips a plan entry: its dates, weekdays and daily
 * time window, and its rain and temperature control against the stored weather.
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduleRulesTest {
    /**
     * Filled by TestSupport.startPlayer with one name per fragment shown, such as "ImageFragment
     * 5"; play waits on its size.
     */
    private final List<String> mShown = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        TestSupport.configure();
        TestSupport.storeConfig(PlayerActivityTest.CONFIG);
        Files.copy(new File("stubs/standin/sample/files/picture.png"),
                new File(FileUtils.getMediaStorageDirectory(), "picture.png"));
    }

    @Test
    public void entriesOutsideTheirDatesWeekdaysOrTimeWindowAreSkipped() throws Exception {
        MediaInfo notReleased = picture(1, "");
        notReleased.setReleaseDate(DateTime.now().plusDays(1));
        MediaInfo expired = picture(2, "");
        expired.setExpirationDate(DateTime.now().minusDays(1));
        // English weekday name of today, used as a JSON key set to false so the entry is off for
        // the current weekday.
        String today = DateTime.now().dayOfWeek().getAsText(Locale.ENGLISH);
        // A second of the day 12 hours from now, wrapped past midnight: at 10:00 (36000 s) it
        // gives 79200 (22:00), and at 20:00 (72000 s) it gives 115200 % 86400 = 28800 (08:00);
        // from and to both set to it keep the current time outside the window.
        long elsewhere = (DateTime.now().getSecondOfDay() + 43200) % 86400;
        TestSupport.insertPlan(notReleased, expired, picture(3, ",\"" + today + "\":false"),
                picture(4, ",\"MFFromTime\":" + elsewhere + ",\"MFToTime\":" + elsewhere), picture(5, ""));

        play(2);

        // Only entry 5 passes every rule, so both shows wanted by play(2) are entry 5.
        assertEquals(Arrays.asList("ImageFragment 5", "ImageFragment 5"), mShown);
    }

    /**
     * Stored weather: rain at 12 °C.
     */
    @Test
    public void rainAndTemperatureControlledEntriesPlayOnlyInTheirWeather() throws Exception {
        // One forecast span from 2000 to 2100, so it covers the current time, with 0.4
        // precipitation and 12 degrees, parsed the way the app's XML converter parses it.
        WeatherDataBackFile.getInstance().setWeatherData((WeatherData) new SimpleXmlConverter().fromBody(new TypedByteArray(
                "text/xml", ("<weatherdata><forecast><tabular><time from=\"2000-01-01T00:00:00\" to=\"2100-01-01T00:00:00\">"
                        + "<precipitation value=\"0.4\"/><temperature value=\"12\"/>"
                        + "</time></tabular></forecast></weatherdata>").getBytes("UTF-8")), WeatherData.class));
        // Lets pending file writes end, so the stored weather is in place before the plan is
        // inserted and the player starts.
        TestSupport.awaitFileWrites();
        // With rain at 12 degrees: entry 1 wants no rain and is skipped, entry 2 wants rain and
        // plays, entry 3 wants below 10 and is skipped, entry 4 wants at least 10 and plays,
        // giving the list 2 then 4.
        TestSupport.insertPlan(picture(1, ",\"IsRainControl\":true,\"IsOnRain\":false"),
                picture(2, ",\"IsRainControl\":true,\"IsOnRain\":true"),
                picture(3, ",\"IsTemperatureControl\":true,\"IsTemperatureGTEqual\":false,\"Temperature\":10"),
                picture(4, ",\"IsTemperatureControl\":true,\"IsTemperatureGTEqual\":true,\"Temperature\":10"));

        play(2);

        assertEquals(Arrays.asList("ImageFragment 2", "ImageFragment 4"), mShown);
    }

    @Test
    public void planWithNoEntryInScheduleShowsNoLocationServiceHours() throws Exception {
        MediaInfo expired = picture(1, "");
        expired.setExpirationDate(DateTime.now().minusDays(1));
        TestSupport.insertPlan(expired, picture(2, ",\"" + DateTime.now().dayOfWeek().getAsText(Locale.ENGLISH) + "\":false"));

        play(1);

        // Both entries are out of schedule (one expired, one off today), so the single show is the
        // no-service-hours screen.
        assertEquals(Collections.singletonList("NoLocationServiceHoursFragment"), mShown);
    }

    /**
     * Builds a 5-second picture.png entry; json is appended after the fixed fields, so it must be
     * empty or begin with a comma.
     */
    private static MediaInfo picture(long mediaId, String json) {
        return TestSupport.planEntry("\"MediaID\":" + mediaId + ",\"FileName\":\"picture.png\",\"Duration\":5" + json);
    }

    private void play(int count) throws Exception {
        TestSupport.startPlayer(mShown);
        // Starts the player, then runs it until at least count fragments have been recorded.
        TestSupport.runPlayerUntil(count + " shown", () -> mShown.size() >= count);
    }
}
