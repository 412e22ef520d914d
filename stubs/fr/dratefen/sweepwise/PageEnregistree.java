// Stand-in for the WebView's JavaScript engine: Robolectric runs no script, so each string that
// the activity evaluates is kept in order for the start (which hands it to the browser) and the tests.
package fr.dratefen.sweepwise;

import android.webkit.ValueCallback;
import android.webkit.WebView;
import java.util.concurrent.LinkedBlockingQueue;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class PageEnregistree extends ShadowWebView {
    public static final LinkedBlockingQueue<String> scripts = new LinkedBlockingQueue<>();

    @Implementation
    @Override protected void evaluateJavascript(String script, ValueCallback<String> rappel) {
        super.evaluateJavascript(script, rappel);
        scripts.add(script);
    }
}
