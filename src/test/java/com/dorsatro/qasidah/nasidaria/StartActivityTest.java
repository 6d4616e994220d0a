/*
 * Robolectric tests that click StartActivity's player and store entries and check which intent
 * each one starts. The store helpers register a viewer for one exact link and then read back the
 * data string of the next started activity. MarketLinks.store is shared static state: tests set it
 * and tearDown restores it.
 */
package com.dorsatro.qasidah.nasidaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
    static final String PACKAGE = "com.dorsatro.qasidah.nasidaria";

    private StartActivity start;

    @Before
    public void setUp() {
        // With activity checking on, starting an activity that nothing resolves fails instead of
        // passing unnoticed.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        start = Robolectric.buildActivity(StartActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Restores the store so a test run after an Amazon or other-store test starts from Google
        // Play again.
        MarketLinks.store = MarketLinks.GOOGLE_PLAY;
    }

    /** Some installed app views this link. */
    private void handled(String link) {
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "viewer";
        app.activityInfo.name = "Viewer";
        // Only a VIEW intent with exactly this URI resolves to the fake viewer.
        shadowOf(start.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)), app);
    }

    /** The link the store entry views. */
    private String clickStore() {
        start.findViewById(R.id.open_store).performClick();
        Intent viewed = shadowOf(start).getNextStartedActivity();
        // Null when the click started nothing.
        return viewed == null ? null : viewed.getDataString();
    }

    @Test
    public void thePlayerEntryOpensThePlayer() {
        start.findViewById(R.id.open_player).performClick();
        assertEquals(Audioplayer.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theStoreEntryViewsGooglePlayOrElseItsWebPage() {
        handled("http://play.google.com/store/apps/details?id=" + PACKAGE);
        assertEquals("http://play.google.com/store/apps/details?id=" + PACKAGE, clickStore());
        // The web link from above stays registered, so a market link being chosen here shows it is
        // preferred whenever both resolve.
        handled("market://details?id=" + PACKAGE);
        assertEquals("market://details?id=" + PACKAGE, clickStore());
    }

    @Test
    public void setForAmazonTheEntryViewsAmazonsLink() {
        MarketLinks.store = MarketLinks.AMAZON;
        handled("http://www.amazon.com/gp/mas/dl/android?p=" + PACKAGE);
        assertEquals("http://www.amazon.com/gp/mas/dl/android?p=" + PACKAGE, clickStore());
        handled("amzn://apps/android?p=" + PACKAGE);
        assertEquals("amzn://apps/android?p=" + PACKAGE, clickStore());
        // A developer link is turned into Amazon's search form, keeping the name after the equals
        // sign.
        assertEquals("android?s=Someone", MarketLinks.toAmazonLink("developer?id=Someone"));
        // A link without the developer prefix maps to an empty string.
        assertEquals("", MarketLinks.toAmazonLink("dev?id=5700313618786177705"));
    }

    @Test
    public void setForAnotherStoreTheEntryViewsItsLinkOrNothing() {
        MarketLinks.store = MarketLinks.OTHER_STORE;
        handled("samsungapps://ProductDetail/" + PACKAGE);
        assertEquals("samsungapps://ProductDetail/" + PACKAGE, clickStore());
        // No store link exists for a developer page, so null is returned.
        assertNull(MarketLinks.getOtherStoreLink(start, "developer?id=Someone"));
    }
}
