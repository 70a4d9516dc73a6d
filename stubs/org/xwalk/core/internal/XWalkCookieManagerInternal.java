// Stand-in for the Crosswalk web engine (not served): cookies come from android.webkit.CookieManager.
package org.xwalk.core.internal;

import android.webkit.CookieManager;

public class XWalkCookieManagerInternal {
    public String getCookie(String url) {
        return CookieManager.getInstance().getCookie(url);
    }
}
