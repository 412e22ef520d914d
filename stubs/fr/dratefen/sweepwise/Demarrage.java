// Start of the app on its host, not a test: under Robolectric it puts the media stand-in over the
// folder -Dmedias, installs the launcher apps of -Dapplis, builds MainActivity and serves its page
// on http://127.0.0.1:<-Dport>/ to a browser, which plays the WebView: each path goes through
// MainActivity.Client, window.SweepwiseNatif.appel posts to /appel (the real Pont.appel), and the
// scripts that the activity evaluates are fetched from /scripts. Runs until stopped, or -Dduree seconds.
package fr.dratefen.sweepwise;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class Demarrage {
    /** Added to the served index.html: the bridge of the WebView, carried over HTTP. */
    static final String PONT = "<script>window.SweepwiseNatif = { appel: function (id, quoi, args) {"
        + " fetch('/appel', {method: 'POST', body: JSON.stringify([id, quoi, args])}); } };"
        + " (function suivre() { fetch('/scripts').then(function (r) { return r.json(); }).then(function (l) {"
        + " l.forEach(function (s) { (0, eval)(s); }); setTimeout(suivre, l.length ? 0 : 200); },"
        + " function () { setTimeout(suivre, 1000); }); })();</script>";

    /** Work handed from the server's threads to the main thread, where the activity lives. */
    final LinkedBlockingQueue<Runnable> travaux = new LinkedBlockingQueue<>();
    final LinkedBlockingQueue<String> aEvaluer = new LinkedBlockingQueue<>();
    MainActivity a;

    @Test public void lancer() throws Exception {
        Appareil appareil = new Appareil(FournisseurMedias.installer(new File(System.getProperty("medias", "."))));
        for (String paquet : System.getProperty("applis", "").split(",")) if (!paquet.isBlank()) installer(paquet.trim());
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        int port = Integer.parseInt(System.getProperty("port", "8080"));
        HttpServer serveur = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        serveur.createContext("/", this::servir);
        serveur.setExecutor(Executors.newCachedThreadPool());
        serveur.start();
        System.out.println("Sweepwise : http://127.0.0.1:" + port + "/");
        long duree = Long.parseLong(System.getProperty("duree", "0"));
        long fin = duree > 0 ? System.currentTimeMillis() + duree * 1000 : Long.MAX_VALUE;
        while (System.currentTimeMillis() < fin) {
            Runnable r = travaux.poll(50, TimeUnit.MILLISECONDS);
            if (r != null) r.run();
            shadowOf(Looper.getMainLooper()).idle();
            appareil.repondre(a, true);
            shadowOf(Looper.getMainLooper()).idle();
            // Scripts reach the browser only when it polls /scripts, every 200 ms while nothing
            // comes. A real WebView would run them in the page at once.
            PageEnregistree.scripts.drainTo(aEvaluer);
        }
        serveur.stop(0);
    }

    /** An app with one launcher activity, as the launcher sees it. */
    static void installer(String paquet) {
        PackageInfo p = new PackageInfo();
        p.packageName = paquet;
        p.versionName = "1.0";
        p.applicationInfo = new ApplicationInfo();
        p.applicationInfo.packageName = paquet;
        // Each app gets the fixed version name 1.0 and, as its label, the part of its package name
        // after the last dot: com.exemple.une is labelled une.
        p.applicationInfo.nonLocalizedLabel = paquet.substring(paquet.lastIndexOf('.') + 1);
        ActivityInfo ai = new ActivityInfo();
        ai.packageName = paquet;
        ai.name = paquet + ".Principale";
        ai.applicationInfo = p.applicationInfo;
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.installPackage(p);
        IntentFilter lanceur = new IntentFilter(Intent.ACTION_MAIN);
        lanceur.addCategory(Intent.CATEGORY_LAUNCHER);
        ComponentName c = new ComponentName(paquet, ai.name);
        pm.addOrUpdateActivity(ai);
        pm.addIntentFilterForActivity(c, lanceur);
    }

    <T> T surLeFilPrincipal(Supplier<T> quoi) throws Exception {
        CompletableFuture<T> r = new CompletableFuture<>();
        travaux.add(() -> { try { r.complete(quoi.get()); } catch (RuntimeException e) { r.completeExceptionally(e); } });
        return r.get();
    }

    void servir(HttpExchange e) throws java.io.IOException {
        try {
            String chemin = e.getRequestURI().getRawPath();
            int statut = 200;
            String type = "application/json";
            byte[] corps;
            if (chemin.equals("/appel")) {
                JSONArray l = new JSONArray(new String(e.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                // Pont.appel runs here on the main thread, queued through travaux, whereas a real
                // WebView calls a JavascriptInterface method on a background thread of its own.
                // The page's fetch does not wait for the answer, which comes later through
                // /scripts.
                surLeFilPrincipal(() -> { a.new Pont().appel(l.optInt(0), l.optString(1), l.optString(2)); return null; });
                corps = new byte[0];
            } else if (chemin.equals("/scripts")) {
                JSONArray l = new JSONArray();
                for (String s; (s = aEvaluer.poll()) != null; ) l.put(s);
                corps = l.toString().getBytes(StandardCharsets.UTF_8);
            } else {
                String requete = e.getRequestURI().getRawQuery();
                Uri u = Uri.parse("https://" + MainActivity.HOTE + chemin + (requete == null ? "" : "?" + requete));
                WebResourceResponse r = surLeFilPrincipal(() -> a.new Client().shouldInterceptRequest(a.web, demande(u)));
                // A null response from the client becomes a 404 here, where a real WebView would
                // load the address itself.
                if (r == null) { statut = 404; type = "text/plain"; corps = new byte[0]; }
                else {
                    statut = r.getStatusCode() == 0 ? 200 : r.getStatusCode();
                    type = r.getMimeType() + (r.getEncoding() == null ? "" : "; charset=" + r.getEncoding());
                    try (InputStream in = r.getData()) { corps = in.readAllBytes(); }
                    if (r.getResponseHeaders() != null)
                        for (Map.Entry<String, String> h : r.getResponseHeaders().entrySet()) e.getResponseHeaders().add(h.getKey(), h.getValue());
                    if (r.getMimeType().equals("text/html"))
                        corps = new String(corps, StandardCharsets.UTF_8).replaceFirst("</head>", PONT + "</head>").getBytes(StandardCharsets.UTF_8);
                }
            }
            e.getResponseHeaders().set("Content-Type", type);
            e.sendResponseHeaders(statut, corps.length == 0 ? -1 : corps.length);
            if (corps.length > 0) e.getResponseBody().write(corps);
        } catch (Exception x) {
            x.printStackTrace();
            e.sendResponseHeaders(500, -1);
        } finally { e.close(); }
    }

    /** The request that the WebView hands to its client for a page load. */
    static WebResourceRequest demande(Uri u) {
        // Every request is reported as a GET with no headers, not for the main frame and without a
        // gesture, whatever the browser sent.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return u; }
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
