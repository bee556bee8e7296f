package net.dravavan.android.imsmediaplayer.common.utils.parser;

import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Gson adapter for Joda DateTime in the WCF JSON form "/Date(ms)/" or "/Date(ms+hhmm)/": ms is the
 * instant in milliseconds since the epoch (UTC), the optional offset the zone it was written in.
 * A date without offset is read in UTC. Writing always gives the offset of the value's own zone.
 * JSON null stays null both ways.
 */
public class DotNetDateTimeAdapter extends TypeAdapter<DateTime> {

    private static final Pattern DATE_PATTERN = Pattern.compile("/Date\\((-?\\d+)(?:([+-])(\\d{2})(\\d{2}))?\\)/");

    @Override
    public void write(JsonWriter out, DateTime value) throws IOException {
        if (value == null) {
            out.nullValue();
            return;
        }
        int offsetMinutes = value.getZone().getOffset(value.getMillis()) / 60000;
        int absoluteMinutes = Math.abs(offsetMinutes);
        out.value(String.format(Locale.US, "/Date(%d%c%02d%02d)/", value.getMillis(),
                offsetMinutes < 0 ? '-' : '+', absoluteMinutes / 60, absoluteMinutes % 60));
    }

    @Override
    public DateTime read(JsonReader in) throws IOException {
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        String text = in.nextString();
        Matcher matcher = DATE_PATTERN.matcher(text);
        if (!matcher.matches()) {
            throw new JsonParseException("Not a WCF date: " + text);
        }
        long millis = Long.parseLong(matcher.group(1));
        if (matcher.group(2) == null) {
            return new DateTime(millis, DateTimeZone.UTC);
        }
        int offsetMinutes = Integer.parseInt(matcher.group(3)) * 60 + Integer.parseInt(matcher.group(4));
        int sign = "-".equals(matcher.group(2)) ? -1 : 1;
        return new DateTime(millis, DateTimeZone.forOffsetMillis(sign * offsetMinutes * 60000));
    }
}
