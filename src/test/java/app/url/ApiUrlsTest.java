/*
 * Tests how ApiUrls builds its six base URLs from two stored settings: the environment name and
 * the host. Both live in the preferences file AppSettings reads. Each test writes preferences
 * directly or through ApiUrls, then compares the URLs joined by spaces.
 */
package app.url;

import static org.junit.Assert.*;

import android.content.Context;

import com.blankj.utilcode.util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import settings.AppSettings;

@RunWith(RobolectricTestRunner.class)
public class ApiUrlsTest {
    /**
     * Expected URLs with no environment and the default host, in the order urls() joins them.
     */
    private static final String DEFAULTS = "https://yxh47.primary.example/ https://yxh47.primary.example/"
            + " https://u.primary.example/ https://game.games.example/ https://image.primary.example/"
            + " https://click.clicks.example/";

    @Before
    public void reset() {
        Utils.init(RuntimeEnvironment.getApplication());
        // Forces AppSettings to be rebuilt on the fresh test application.
        AppSettings.instance = null;
    }

    private static void store(String key, String value) {
        // commit() writes synchronously, so the value can be read as soon as this returns.
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE)
                .edit().putString(key, value).commit();
    }

    private static String urls(ApiUrls u) {
        return u.getApiUrl() + " " + u.getGatewayUrl() + " " + u.getUserUrl() + " " + u.getGameUrl()
                + " " + u.getImageUrl() + " " + u.getClickUrl();
    }

    @Test
    public void defaultEnvironment() {
        ApiUrls.getInstance().initUrls();
        assertEquals(DEFAULTS, urls(ApiUrls.getInstance()));
    }

    @Test
    public void environmentIsStoredByNameAndRebuildsTheUrls() {
        ApiUrls urls = new ApiUrls();
        urls.setEnvironment(ApiUrls.Environment.a);
        // The environment is stored under its enum name, and a newly built ApiUrls reads it back.
        assertEquals("a", AppSettings.getInstance().getEnvironment());
        // In environment a the gateway and image URLs stay at their defaults.
        assertEquals("https://aaapi.primary.example/ https://yxh47.primary.example/ https://aau.primary.example/"
                + " https://aagame.games.example/ https://image.primary.example/ https://aaclick.clicks.example/",
                urls(new ApiUrls()));
        urls.setEnvironment(ApiUrls.Environment.c);
        assertTrue(urls.isCcEnv() && !urls.isAaEnv());
        assertEquals("https://ccapi.primary.example/", urls.getApiUrl());
        assertEquals("https://ccclick.clicks.example/", urls.getClickUrl());
        // null clears the environment and brings back the defaults.
        urls.setEnvironment(null);
        assertEquals(DEFAULTS, urls(urls));
        store("environment", "A");
        // A stored name in upper case still selects environment a, so the lookup ignores case.
        assertTrue(new ApiUrls().isAaEnv());
    }

    @Test
    public void customHostGivesHttpOnItUntilTheDefaultIsBack() {
        store("host", "dev.local");
        ApiUrls urls = new ApiUrls();
        // Run twice to show that repeating resetScheme gives the same result.
        for (int i = 0; i < 2; i++) {
            urls.resetScheme();
            assertFalse(urls.isDefaultHost());
            // URLs on the custom host switch to http, and so does the game URL on its own domain,
            // while the click URL keeps https.
            assertEquals("http://yxh47.dev.local/ http://yxh47.dev.local/ http://u.dev.local/"
                    + " http://game.games.example/ http://image.dev.local/ https://click.clicks.example/", urls(urls));
        }
        // Storing the default host again brings back the https defaults.
        store("host", "primary.example");
        urls.resetScheme();
        assertTrue(urls.isDefaultHost());
        assertEquals(DEFAULTS, urls(urls));
    }
}
