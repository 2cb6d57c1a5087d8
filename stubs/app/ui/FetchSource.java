/* Stand-in for an internal of the ad-verification SDK (Moat-style) whose decompiled code the app carries: FetchSource, which fetches a URL's content. */
package app.ui;

interface FetchSource {
    Result<String> fetch(String url);
}
