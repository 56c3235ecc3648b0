/*
 * Does the same store dispatch as Market42135 but reads the Market42136_sublink resource: exactly
 * one of three branches builds a store URI and web fallback for MarketUtils.openMarketLink.
 */
package com.briravia.mohamedramadan;

import android.content.Context;
import android.widget.Toast;

public class Market42136 {

    public void runIntent(Context context) {
        String sublink = context.getApplicationContext().getResources().getString(R.string.Market42136_sublink);
        String result;
        // The Amazon check is tested before the custom check, so only one branch ever runs.
        if (MarketUtils.isAmazonMarket()) {
            result = MarketUtils.extractAppId(sublink);
            if (result.length() > 0) {
                MarketUtils.openMarketLink(context, "amzn://apps/" + result, "http://www.amazon.com/gp/mas/dl/" + result);
                // Returning here keeps the failure toast below from showing after the link is
                // opened.
                return;
            }
            Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
        } else if (MarketUtils.isCustomMarket()) {
            result = MarketUtils.resolveMarketLink(context, sublink);
            if (result != null && !result.equals("")) {
                MarketUtils.openMarketLink(context, result, result);
            }
        } else {
            MarketUtils.openMarketLink(context, "market://" + sublink, sublink.startsWith("details?") || sublink.startsWith("developer?") ? "http://play.google.com/store/apps/" + sublink : "http://play.google.com/store/" + sublink);
        }
    }
}
