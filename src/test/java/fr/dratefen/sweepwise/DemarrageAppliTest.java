/*
 * Starts MainActivity under Robolectric and checks its version name 1.1.2, its theme, its
 * background colour and the URL its WebView loads, then calls the etat action through Pont and
 * reads the version back from the script the activity evaluated.
 */
package fr.dratefen.sweepwise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DemarrageAppliTest {

    // Job 1 : l'activité démarre avec son manifeste, son thème et sa page, et répond à etat.
    @Test public void demarreEtRepondEtat() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        assertEquals("1.1.2", a.getPackageManager().getPackageInfo(a.getPackageName(), 0).versionName);
        assertEquals(R.style.Theme_Sweepwise, (int) shadowOf(a).callGetThemeResId());
        assertEquals(0xFF2A2580, a.getColor(R.color.fond));
        assertEquals("https://sweepwise.local/index.html", shadowOf(a.web).getLastLoadedUrl());
        a.new Pont().appel(1, "etat", "");
        shadowOf(Looper.getMainLooper()).idle();
        String js = shadowOf(a.web).getLastEvaluatedJavascript();
        assertTrue(js, js.startsWith("window.__retour(1,"));
        // The script has the form window.__retour(1,"…"). The text after the first comma, without
        // the closing parenthesis, is a JSON string literal, so wrapping it in brackets lets
        // JSONArray decode it into the answer text.
        String texte = (String) new org.json.JSONArray("[" + js.substring(js.indexOf(',') + 1, js.length() - 1) + "]").get(0);
        assertEquals("1.1.2", new JSONObject(texte).getString("version"));
    }
}
