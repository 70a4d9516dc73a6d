/*
 * Turns free-form user input into something a web view can load. smartUrlFilter is the entry
 * point: input that already starts with an accepted scheme is kept with its scheme lowercased, a
 * bare address without spaces is completed by URLUtil.guessUrl, and anything else becomes a search
 * URL built from QUICKSEARCH_G. stripUrl, fixUrl and filteredUrl are separate string helpers that
 * share no state, every member is static, and the private constructor stops instances.
 */
package com.belvirio.swing.ui.control.webview.utils;

import android.net.Uri;
import android.util.Patterns;
import android.webkit.URLUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Smart URL-ifies strings typed or copied by the user:
 * - matches schema data and inline
 * - guesses a URL for bare web addresses
 * - falls back to a search URL
 */


public class UrlUtils {

    /**
     * Marker inside QUICKSEARCH_G that URLUtil.composeSearchUrl replaces with the query, so both
     * must use the same token.
     */
    private final static String QUERY_PLACE_HOLDER = "%s";
    private final static String QUICKSEARCH_G = "http://www.google.com/m?q="+QUERY_PLACE_HOLDER;

    private static final Pattern STRIP_URL_PATTERN = Pattern.compile("^http://(.*?)/?$");

    private UrlUtils() {
    }

    public static String stripUrl(String url) {
        if (url == null) return null;

        Matcher m = STRIP_URL_PATTERN.matcher(url);
        if (m.matches()) {
            return m.group(1);
        } else {
            return url;
        }
    }

    /**
     * A null Uri yields null; otherwise its string form goes through the search-enabled filter.
     */
    protected static String smartUrlFilter(Uri inUri) {
        if (inUri != null) {
            return smartUrlFilter(inUri.toString());
        }
        return null;
    }

    public static String smartUrlFilter(String url) {
        return smartUrlFilter(url, true);
    }

    /**
     * Turns the input into a loadable URL, or into a search URL if
     * canBeSearch is set and the input is not a URL.
     */
    public static String smartUrlFilter(String url, boolean canBeSearch) {
        // A null url throws here, because only the Uri overload checks for null.
        String inUrl = url.trim();
        boolean hasSpace = inUrl.indexOf(' ') != -1;

        Matcher matcher = ACCEPTED_URI_SCHEMA.matcher(inUrl);
        if (matcher.matches()) {
            // force scheme to lower-case
            String scheme = matcher.group(1);
            // group 1 can also hold a user name and password before an '@': those keep their case
            String lcScheme = scheme.indexOf('@') < 0 ? scheme.toLowerCase() : scheme;
            if (!lcScheme.equals(scheme)) {
                inUrl = lcScheme + matcher.group(2);
            }
            // Spaces are escaped only when the whole schemed input matches Patterns.WEB_URL;
            // otherwise it is returned with its spaces intact.
            if (hasSpace && Patterns.WEB_URL.matcher(inUrl).matches()) {
                inUrl = inUrl.replace(" ", "%20");
            }
            return inUrl;
        }
        // Input with a space is never treated as an address, so "foo bar" goes straight to search,
        // while "example.com" gets a scheme added by URLUtil.guessUrl.
        if (!hasSpace) {
            if (Patterns.WEB_URL.matcher(inUrl).matches()) {
                return URLUtil.guessUrl(inUrl);
            }
        }
        if (canBeSearch) {
            return URLUtil.composeSearchUrl(inUrl, QUICKSEARCH_G, QUERY_PLACE_HOLDER);
        }
        // Reached only when canBeSearch is false and the input is neither schemed nor a bare
        // address.
        return null;
    }

    /**
     * Converts scheme to lowercase.
     *
     * @return the URL with a lowercase scheme and, for http and https,
     * the "//" after the colon completed.
     */
    static String fixUrl(String inUrl) {
        // Do not try to verify the syntax of the URL, just check the
        // characters before the first colon for a scheme.
        String url = inUrl;
        // With no colon, colon is -1 and the loop is skipped, so only the prefix checks below
        // apply.
        int colon = url.indexOf(':');
        boolean lc = true;
        for (int i = 0; i < colon; i++) {
            char c = url.charAt(i);
            if (!Character.isLetter(c)) {
                // no scheme part in the URL
                break;
            }
            // lc stays true only while every scheme letter is lowercase. The rewrite happens once,
            // at the last letter before the colon, so "Http:x" becomes "http:x", and a prefix with
            // a digit such as "A1:" breaks out early and is left alone.
            lc &= Character.isLowerCase(c);
            if (i == colon - 1 && !lc) {
                // found the ':'
                url = url.substring(0, colon).toLowerCase() + url.substring(colon);
            }
        }
        if(url.startsWith("https://") || url.startsWith("http://")) {
            // No change
        } else if(url.startsWith("http:") ||
                url.startsWith("https:")) {
            if(url.startsWith("http:/") || url.startsWith("https:/")) {
                url = url.replaceFirst("/", "//");
            } else {
                url = url.replaceFirst(":", "://");
            }
        }
        return url;
    }

    /**
     * @return filtered urls
     */
    static String filteredUrl(String url) {
        // Null maps to an empty string, so callers always receive a non-null result.
        if(url == null) {
            return "";
        }

        // content: and browser: urls are not loaded
        if(url.startsWith("content:")) {
            return "";
        } else if(url.startsWith("browser:")) {
            return "";
        }

        return url;
    }

    public static final Pattern ACCEPTED_URI_SCHEMA = Pattern.compile(
            "(?i)"                                  // switch on case insensitive matching
            + "("                                   // begin group for schema
            + "(?:http|https|file):\\/\\/"
            + "|(?:inline|data|about|javascript):|(?:.*:.*@))(.*)");
}
