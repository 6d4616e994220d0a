/*
 * Opens one store page whose path comes from a string resource and picks the link form by the
 * store that MarketLinks reports, giving openLink both a store URI and a web URL.
 */
package com.dorsatro.qasidah.nasidaria;

import android.content.Context;
import android.widget.Toast;

public class GoogleplayLink {
	public void runIntent(Context context) {
		// Sub link
		String sub = context.getApplicationContext().getResources().
				getString(R.string.Googleplay_1582529438_8ddb93757d_sublink);
		
		if(MarketLinks.isAmazon())  {
			// Amazon AppStore
			sub = MarketLinks.toAmazonLink(sub);
			// When the Amazon conversion yields an empty string, a toast is shown instead of
			// opening anything.
			if(sub.length() > 0) {
				MarketLinks.openLink(context, "amzn://apps/" + sub,
						"http://www.amazon.com/gp/mas/dl/" + sub);
			} else {
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		} else if(MarketLinks.isOtherStore()) {
			// Other store: the link is resolved by MarketLinks
			String link = MarketLinks.getOtherStoreLink(context, sub);
			// A null or empty link from another store does nothing, with no message.
			if(link != null && !link.equals("")) {
				MarketLinks.openLink(context, link, link);
			}
		} else {
			// Google Play Store, with a web link as fallback
			String url = "http://play.google.com/store/apps/";
			if (!sub.startsWith("details?") && !sub.startsWith("developer?")) {
				if (sub.startsWith("dev?"))
					url = "https://play.google.com/store/apps/";
				else
					url = "http://play.google.com/store/";
			}
			MarketLinks.openLink(context, "market://" + sub, url + sub);
		}
	}
}
