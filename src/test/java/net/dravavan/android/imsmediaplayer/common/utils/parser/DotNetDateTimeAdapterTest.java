/*
 * Checks, through a Gson instance with DotNetDateTimeAdapter registered for Joda DateTime, three
 * things. A string /Date(millis±hhmm)/ reads to that instant in the fixed offset zone and writes
 * back unchanged. A string without an offset reads as UTC and writes with +0000. An ISO-8601
 * string fails with JsonParseException.
 */
package net.dravavan.android.imsmediaplayer.common.utils.parser;

import android.app.Application;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DotNetDateTimeAdapterTest {

    private final Gson mGson = new GsonBuilder().registerTypeAdapter(DateTime.class, new DotNetDateTimeAdapter()).create();

    @Test
    public void readsAndWritesWcfDatesWithAndWithoutOffset() {
        DateTime withOffset = mGson.fromJson("\"/Date(1700000000000-0330)/\"", DateTime.class);
        assertEquals(1700000000000L, withOffset.getMillis());
        // -0330 must come back as the zone -03:30; Joda's forOffsetHoursMinutes applies the
        // negative hour's sign to the 30 minutes.
        assertEquals(DateTimeZone.forOffsetHoursMinutes(-3, 30), withOffset.getZone());
        assertEquals("\"/Date(1700000000000-0330)/\"", mGson.toJson(withOffset));

        // WCF escapes the slashes; a date without offset is UTC
        DateTime withoutOffset = mGson.fromJson("\"\\/Date(-1000)\\/\"", DateTime.class);
        // Negative milliseconds are an instant before the epoch; Joda's DateTime equality also
        // compares the zone, so this checks UTC as well.
        assertEquals(new DateTime(-1000, DateTimeZone.UTC), withoutOffset);
        assertEquals("\"/Date(-1000+0000)/\"", mGson.toJson(withoutOffset));
    }

    @Test(expected = JsonParseException.class)
    public void otherDateFormsAreRejected() {
        mGson.fromJson("\"2024-01-01T10:00:00Z\"", DateTime.class);
    }
}
