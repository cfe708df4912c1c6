// The phone's web engine, as far as the launcher plays it (a renderer, which Robolectric lacks):
// each page the app loads into a WebView loads, so its client hears onPageStarted and then
// onPageFinished, posted to the main looper as a page load is; a javascript: URL is a script run
// on the page that shows, not a page, and gets neither. Each page enters the back-and-forward
// history (dropping the pages ahead of it); goBack shows the page before and loads it again,
// with no new entry.
package launcher;

import android.webkit.WebView;

import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class PhoneWebView extends ShadowWebView {

    @Implementation
    @Override
    protected void loadUrl(String url, Map<String, String> headers) {
        if (url.startsWith("javascript:")) {
            performNoPageLoadClientCallbacks();
        } else {
            performSuccessfulPageLoadClientCallbacks();
            pushEntryToHistory(url);
        }
        super.loadUrl(url, headers);
    }

    @Implementation
    @Override
    protected void goBack() {
        if (canGoBack()) {
            super.goBack();
            performSuccessfulPageLoadClientCallbacks();
            super.loadUrl(getUrl(), null);
        }
    }
}
