/*
 * Parses forecast XML through the Retrofit SimpleXml converter, as responses would be parsed, and
 * checks the current temperature and rain flag read from it.
 */
package net.dravavan.android.imsmediaplayer.common.model.network;

import android.app.Application;

import com.google.common.io.ByteStreams;
import com.mobprofs.retrofit.converters.SimpleXmlConverter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import retrofit.mime.TypedByteArray;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WeatherDataTest {

    private static WeatherData parse(byte[] xml) throws Exception {
        // Wraps the raw bytes as a text/xml body so the converter sees them as it would a
        // response.
        return (WeatherData) new SimpleXmlConverter().fromBody(new TypedByteArray("text/xml", xml), WeatherData.class);
    }

    @Test
    public void currentPeriodOfTheForecastGivesTemperatureAndRain() throws Exception {
        // Forecast fixture loaded from the test resources.
        WeatherData weatherData = parse(ByteStreams.toByteArray(getClass().getResourceAsStream("/weather_forecast.xml")));

        // the second period holds the present moment, not the first
        assertEquals(12, weatherData.getCurrentTemperature());
        assertTrue(weatherData.isRainingNow());
    }

    @Test
    public void forecastWithoutPeriodsHasNoTemperature() throws Exception {
        // A forecast whose tabular section has no periods at all.
        WeatherData weatherData = parse("<weatherdata><forecast><tabular/></forecast></weatherdata>".getBytes("UTF-8"));

        // Without a period the temperature is the sentinel -9999 and no rain is reported.
        assertEquals(-9999, weatherData.getCurrentTemperature());
        assertFalse(weatherData.isRainingNow());
    }
}
