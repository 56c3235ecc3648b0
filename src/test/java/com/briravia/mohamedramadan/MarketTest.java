/*
 * Robolectric tests of the two store actions under each market value, reading the activity each
 * run starts from the shadow application. By default any activity intent is accepted, so store
 * links open directly. onlyABrowser turns on activity checking and registers one http viewer, so
 * store-scheme links throw and the web fallback opens instead.
 */
package com.briravia.mohamedramadan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MarketTest {

    final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // market is static, so a value set by one test would carry into the next.
        MarketUtils.market = MarketUtils.GOOGLE_PLAY;
    }

    String opened() {
        // getNextStartedActivity consumes the intent, so each call returns the next one started,
        // or null when none was.
        Intent intent = shadowOf(app).getNextStartedActivity();
        if (intent == null) return null;
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // Every opened link must carry FLAG_ACTIVITY_NEW_TASK, since it is started from the
        // application context.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent.getDataString();
    }

    // Only a browser is installed: store links find no app, web links do.
    void onlyABrowser() {
        // With checking on, startActivity throws ActivityNotFoundException for intents that no
        // registered activity resolves.
        shadowOf(app).checkActivities(true);
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Only the http scheme is registered, so https and store-scheme links still find no
        // activity.
        filter.addDataScheme("http");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, filter);
    }

    @Test
    public void bothActionsOpenTheirGooglePlayPage() {
        new Market42135().runIntent(app);
        assertEquals("market://details?id=com.briravia.mohamedramadan", opened());
        new Market42136().runIntent(app);
        assertEquals("market://developer?id=Briravia", opened());

        onlyABrowser();
        new Market42135().runIntent(app);
        // With only the browser present, the store link fails and the http web link opens instead.
        assertEquals("http://play.google.com/store/apps/details?id=com.briravia.mohamedramadan", opened());
        new Market42136().runIntent(app);
        assertEquals("http://play.google.com/store/apps/developer?id=Briravia", opened());
    }

    @Test
    public void amazonOpensAnAppIdOrToastsWithoutOne() {
        MarketUtils.market = MarketUtils.AMAZON;
        new Market42135().runIntent(app);
        assertEquals("amzn://apps/com.briravia.mohamedramadan", opened());

        onlyABrowser();
        new Market42135().runIntent(app);
        assertEquals("http://www.amazon.com/gp/mas/dl/com.briravia.mohamedramadan", opened());
        // The web fallback opened, so no failure toast was shown.
        assertNull(ShadowToast.getLatestToast());

        new Market42136().runIntent(app);
        // The test expects this action under the Amazon value to open nothing and to show the
        // unable-to-open string as a toast.
        assertNull(opened());
        assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aCustomStoreOpensItsResolvedLinkOrNothingWithoutAPattern() {
        MarketUtils.market = MarketUtils.CUSTOM;
        new Market42135().runIntent(app);
        // Without a pattern resource, the custom store opens nothing and shows no toast.
        assertNull(opened());
        assertNull(ShadowToast.getLatestToast());

        Resources base = app.getResources();
        // A Resources subclass returns a pattern only for the custom link resource, so
        // resolveMarketLink gets a non-empty pattern without changing the app's resources.
        Resources withPattern = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String getString(int id) {
                return id == R.string.custom_market_link_pattern ? "https://store.example.org/app/%s" : super.getString(id);
            }
        };
        // Wraps the application so only getResources differs; activities are still started
        // through, and recorded on, the application.
        Context context = new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return withPattern;
            }
        };
        new Market42136().runIntent(context);
        // The action's sublink replaces %s in the pattern.
        assertEquals("https://store.example.org/app/developer?id=Briravia", opened());
    }
}
