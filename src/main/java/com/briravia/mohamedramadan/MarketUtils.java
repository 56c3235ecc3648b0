/*
 * Static helpers driven by the mutable market field. openMarketLink takes a ready link plus a web
 * fallback and starts a VIEW activity for it.
 */
package com.briravia.mohamedramadan;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Store links: which store the app is built for, and opening a link in it.
 */
public class MarketUtils {

    public static final String GOOGLE_PLAY = "google";
    public static final String AMAZON = "amazon";
    public static final String CUSTOM = "custom";

    // the store the app is built for
    public static String market = GOOGLE_PLAY;

    public static boolean isAmazonMarket() {
        return AMAZON.equals(market);
    }

    public static boolean isCustomMarket() {
        return CUSTOM.equals(market);
    }

    // the id of a details?id= link, else ""
    public static String extractAppId(String sublink) {
        String prefix = "details?id=";
        if (sublink == null || !sublink.startsWith(prefix)) return "";
        // Example: details?id=com.a.b&hl=en gives com.a.b; with no & the whole rest is returned.
        return sublink.substring(prefix.length()).split("&")[0];
    }

    // the custom store's link: its pattern with %s standing for the sublink; "" without a pattern
    public static String resolveMarketLink(Context context, String sublink) {
        String pattern = context.getResources().getString(R.string.custom_market_link_pattern);
        // Every %s is replaced, not just the first. An empty pattern resource means there is no
        // custom store link.
        return pattern.length() > 0 ? pattern.replace("%s", sublink) : "";
    }

    // opens link, or webLink where no app takes link
    public static void openMarketLink(Context context, String link, String webLink) {
        try {
            context.startActivity(viewIntent(link));
        } catch (ActivityNotFoundException e) {
            // If the fallback also finds no activity, the ActivityNotFoundException goes to the
            // caller.
            context.startActivity(viewIntent(webLink));
        }
    }

    private static Intent viewIntent(String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // NEW_TASK lets a non-activity Context such as the application start the activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}
