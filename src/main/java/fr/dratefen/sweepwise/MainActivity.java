/*
 * Runs an app whose screens are a web page loaded from packaged assets, while the native side
 * reads media, hashes files to find duplicates, lists apps, opens system confirmations and handles
 * a one-time Play purchase. The page calls Pont.appel with a numeric id, an action name and JSON
 * arguments. The call is posted to the main thread, and the slow actions are handed to a
 * two-thread pool. Results go back through repondre, which posts window.__retour(id, json) to the
 * WebView. Actions that leave through another activity or a permission dialog park their id in
 * attente under a request code, and the matching result callback removes it and answers. The
 * unlocked state is cached in a preference and recomputed from Play purchase queries.
 */
package fr.dratefen.sweepwise;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.PendingIntent;
import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.util.Base64;
import android.view.WindowInsets;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sweepwise, application Android native.
 *
 * L'interface vit dans un WebView (HTML/CSS/JS des assets). La partie propre à
 * Android est ici, en Java : lecture des médias (MediaStore), empreintes des
 * doublons, confirmations système (corbeille, désinstallation), achat intégré.
 *
 * La page est servie depuis https://sweepwise.local via un intercepteur de requêtes.
 *
 * Les appels page -> Java passent par le pont JavaScript : window.SweepwiseNatif.appel.
 */
public class MainActivity extends Activity {

    // Page servie par l'intercepteur depuis les assets (www/).
    static final String ORIGINE = "https://sweepwise.local/";
    /**
     * Must stay equal to the host inside ORIGINE: Client serves assets and thumbnails only for
     * this host, and any link to another host is sent to an external app.
     */
    static final String HOTE = "sweepwise.local";

    /**
     * Product id sent in the details query and checked against each purchase's product list; only
     * purchases that contain it set the unlocked flag.
     */
    static final String PRODUIT = "sweepwise_nettoyage";

    // Codes de requête des activités et permissions
    /** Passed as request codes, read back by the result callbacks and used as keys into attente. */
    static final int RQ_PERM = 11;
    static final int RQ_MEDIA = 12;
    static final int RQ_PIECES = 13;
    static final int RQ_DESINST = 14;

    /**
     * Created in onCreate; every reply, progress call and back-button query runs through its
     * evaluateJavascript, which must be called on the main thread.
     */
    WebView web;
    FrameLayout cadre;
    /**
     * Main-thread handler: bridge calls and pool tasks post through it so that WebView calls and
     * activity starts happen on the UI thread.
     */
    final Handler principal = new Handler(Looper.getMainLooper());
    /**
     * Two workers, so at most two of listeCorbeille, analyserFichiers and applis run at once;
     * further requests wait in the executor queue.
     */
    final ExecutorService fond = Executors.newFixedThreadPool(2);
    /**
     * Holds one pending page id per request code; a second request with the same code before the
     * result arrives replaces the earlier id.
     */
    final Map<Integer, Integer> attente = new HashMap<>(); // code requête (activité) -> code appel web
    /**
     * Remembered so that the result for RQ_DESINST can check whether this package is still
     * installed.
     */
    String paquetDesinstalle = null;

    // ===== Achat intégré (Google Play) =====
    // "debloque" (préférence locale) est recalculé à partir des achats que
    // renvoie queryPurchasesAsync.
    boolean playPret = false;
    /**
     * Null until demarrerPlay runs in onCreate; verifierAchats checks both this and playPret
     * before querying.
     */
    BillingClient play;
    /**
     * Stays null until the details query succeeds with a non-empty list; while null, acheter
     * answers "indisponible" and repondreAchat reports dispo false.
     */
    ProductDetails produit;
    /**
     * Id of the page call waiting on the open purchase screen; achatsMisAJour takes it and clears
     * it. Null means an update arrived with no page call waiting.
     */
    Integer achatEnCours = null;

    /**
     * Cached unlock state in the private "achat" preferences (mode 0), false until a purchase is
     * seen.
     */
    boolean debloque() { return getSharedPreferences("achat", 0).getBoolean("debloque", false); }
    /**
     * apply() writes in the background, but later reads through debloque() in this process see the
     * new value at once.
     */
    void garderDebloque(boolean v) { getSharedPreferences("achat", 0).edit().putBoolean("debloque", v).apply(); }

    /**
     * Builds the client with achatsMisAJour as purchase listener, pending one-time purchases and
     * automatic reconnection, then starts the connection. Everything after a successful setup runs
     * in the callbacks.
     */
    void demarrerPlay() {
        play = BillingClient.newBuilder(this)
                .setListener(this::achatsMisAJour)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .enableAutoServiceReconnection()
                .build();
        play.startConnection(new BillingClientStateListener() {
            @Override public void onBillingSetupFinished(BillingResult r) {
                // On a failed setup playPret stays false and produit stays null: verifierAchats
                // then answers from the cached flag, and acheter reports the product as
                // unavailable.
                if (r.getResponseCode() != BillingClient.BillingResponseCode.OK) return;
                playPret = true;
                // A null id means refresh the flag without answering the page.
                verifierAchats(null);   // rattrape les achats faits hors de l'appli
                QueryProductDetailsParams q = QueryProductDetailsParams.newBuilder()
                        .setProductList(List.of(QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(PRODUIT).setProductType(BillingClient.ProductType.INAPP).build()))
                        .build();
                // Only one product is requested, so the first entry of a non-empty result is the
                // product; on any failure produit keeps its previous value.
                play.queryProductDetailsAsync(q, (qr, res) -> {
                    if (qr.getResponseCode() == BillingClient.BillingResponseCode.OK
                            && res != null && !res.getProductDetailsList().isEmpty())
                        produit = res.getProductDetailsList().get(0);
                });
            }
            // Clears readiness so purchase checks fall back to the cached flag until the builder's
            // automatic reconnection runs setup again.
            @Override public void onBillingServiceDisconnected() { playPret = false; }
        });
    }

    // Relit les achats possédés et met le drapeau "debloque" à jour ; répond à
    // la page si un appel attend.
    void verifierAchats(Integer reponse) {
        // Without a ready client the page still gets an answer, built from the cached flag, so a
        // waiting call is not left open.
        if (play == null || !playPret) {
            if (reponse != null) repondreAchat(reponse);
            return;
        }
        play.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
            (r, achats) -> {
                if (r.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // True once any owned purchase of PRODUIT is in PURCHASED state; pending
                    // purchases do not count.
                    boolean lesAchats = false;
                    for (Purchase p : achats) {
                        if (!p.getProducts().contains(PRODUIT)) continue;
                        if (p.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                            lesAchats = true; confirmer(p);
                        }
                    }
                    // Overwrites the cache with the query result unless nothing was owned and the
                    // test unlock is on. Because essaiDebug returns false, an OK query with no
                    // owned purchase always resets the flag to false.
                    if (lesAchats || !essaiDebug()) garderDebloque(lesAchats);
                }
                // Runs after the flag update, and also after a failed query, in which case the
                // page sees the cached value unchanged.
                if (reponse != null) repondreAchat(reponse);
            });
    }

    void confirmer(Purchase p) {
        // Already acknowledged purchases are skipped; the acknowledgement result is ignored, and
        // an unacknowledged purchase is tried again on the next verifierAchats pass.
        if (p.isAcknowledged()) return;
        play.acknowledgePurchase(
            AcknowledgePurchaseParams.newBuilder().setPurchaseToken(p.getPurchaseToken()).build(), r -> {});
    }

    void achatsMisAJour(BillingResult r, List<Purchase> achats) {
        // The waiting id is taken and cleared first, so a later update cannot answer the same page
        // call again.
        Integer id = achatEnCours;
        achatEnCours = null;
        try {
            JSONObject res = new JSONObject();
            int code = r.getResponseCode();
            // Each matching purchase adds its own key, so a list holding one completed and one
            // pending purchase reports both "ok" and "attente".
            if (code == BillingClient.BillingResponseCode.OK && achats != null) {
                for (Purchase p : achats) {
                    if (!p.getProducts().contains(PRODUIT)) continue;
                    if (p.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        garderDebloque(true); confirmer(p); res.put("ok", true);
                    } else if (p.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                        res.put("attente", true);
                    }
                }
            } else if (code == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                // An already owned item counts as unlocked right away; verifierAchats then reloads
                // the purchases so the owned one also gets acknowledged.
                garderDebloque(true); res.put("ok", true);
                verifierAchats(null);
            } else if (code == BillingClient.BillingResponseCode.USER_CANCELED) {
                res.put("annule", true);
            } else {
                // Any other response becomes an error string such as "play-6" for response code 6.
                res.put("erreur", "play-" + code);
            }
            // Every outcome carries the current flag, so the page can redraw from this one reply.
            res.put("debloque", debloque());
            // With no waiting call, as when a pending purchase completes later, the page is told
            // through its optional auRetour hook instead.
            if (id != null) repondre(id, res);
            else principal.post(() -> web.evaluateJavascript("window.auRetour && window.auRetour()", null));
        } catch (Exception e) { if (id != null) erreur(id, e); }
    }

    // Donne au webview de quoi afficher le prix et gérer le cas "indisponible"
    // (produit introuvable sur Play).
    void repondreAchat(int id) {
        try {
            // "dispo" tells the page whether product details were loaded; "prix" is added only
            // when the product has a one-time offer with a formatted price.
            JSONObject res = new JSONObject()
                .put("debloque", debloque())
                .put("dispo", produit != null)
                .put("essai", essaiDebug());
            if (produit != null && produit.getOneTimePurchaseOfferDetails() != null)
                res.put("prix", produit.getOneTimePurchaseOfferDetails().getFormattedPrice());
            repondre(id, res);
        } catch (Exception e) { erreur(id, e); }
    }

    void acheter(int id) throws Exception {
        // Already unlocked: the page gets success at once and no purchase screen opens.
        if (debloque()) { repondre(id, new JSONObject().put("ok", true).put("debloque", true)); return; }
        // No product details, because the client is not ready or the product was not found; only
        // the test unlock, which returns false here, could still succeed.
        if (produit == null) {
            // Mode d'essai : débloque localement quand le produit est introuvable
            if (essaiDebug()) { garderDebloque(true); repondre(id, new JSONObject().put("ok", true).put("debloque", true).put("essai", true)); return; }
            repondre(id, new JSONObject().put("erreur", "indisponible").put("debloque", false)); return;
        }
        // Set before launching so that achatsMisAJour, which receives the final outcome, knows
        // which call to answer.
        achatEnCours = id;
        BillingFlowParams f = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(List.of(BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(produit).build()))
            .build();
        // Returns once the purchase screen is launched or refused; the purchase outcome arrives
        // later through achatsMisAJour.
        BillingResult r = play.launchBillingFlow(this, f);
        // A refused launch is answered here with the response code, and the waiting id is cleared.
        if (r.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            achatEnCours = null;
            repondre(id, new JSONObject().put("erreur", "play-" + r.getResponseCode()).put("debloque", false));
        }
    }

    // Déblocage d'essai sans Play : désactivé
    boolean essaiDebug() { return false; }

    /**
     * Builds the frame and WebView, locks down local file access, installs the request interceptor
     * and the bridge, loads the start page, then connects to Play and registers back handling.
     */
    @SuppressWarnings("deprecation")
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        cadre = new FrameLayout(this);
        // Opaque ARGB colour shown behind the WebView until the page draws.
        cadre.setBackgroundColor(0xFF2A2580); // fond affiché le temps que le webview se charge

        web = new WebView(this);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);      // localStorage de la page
        // With file and content access off, the page can reach packaged files and media thumbnails
        // only through the Client interceptor.
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);    // ne lit QUE les assets via l'intercepteur
        s.setMediaPlaybackRequiresUserGesture(true);
        web.setWebViewClient(new Client());
        web.setWebChromeClient(new WebChromeClient());
        // Exposes Pont to the page as the global window.SweepwiseNatif.
        web.addJavascriptInterface(new Pont(), "SweepwiseNatif");

        cadre.addView(web, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Padding des barres système et du clavier
        cadre.setOnApplyWindowInsetsListener((v, wi) -> {
            // System bars and the keyboard are merged into one inset, so the padding grows when
            // the keyboard opens and the page shrinks above it.
            android.graphics.Insets m = wi.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.ime());
            v.setPadding(m.left, m.top, m.right, m.bottom);
            // The insets are consumed here, so the WebView does not also receive them.
            return WindowInsets.CONSUMED;
        });
        setContentView(cadre);

        web.loadUrl(ORIGINE + "index.html");

        // Starts the billing connection; purchase checks before its setup finishes use the cached
        // flag.
        demarrerPlay();

        // Bouton retour système : la page décide d'abord (écrans intérieurs),
        // sinon l'activité se ferme.
        if (Build.VERSION.SDK_INT >= 33) {
            // On API 33 and later back gestures go through this callback; older versions reach
            // retour through onBackPressed.
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::retour);
        }
    }

    @SuppressWarnings("deprecation")
    @Override public void onBackPressed() { retour(); }

    void retour() {
        // The callback gets the script result as JSON text. Only the literal "true" keeps the
        // activity open; "false", "null" or a page without retourArriere closes it.
        web.evaluateJavascript("window.retourArriere ? window.retourArriere() : false", r -> {
            if (!"true".equals(r)) finish();
        });
    }

    @Override protected void onResume() {
        // Runs on first start too, after onCreate, so the page's auRetour hook can also fire then.
        super.onResume();
        // Retour d'une page externe : la page se met à jour
        if (web != null) web.evaluateJavascript("window.auRetour && window.auRetour()", null);
        // Refreshes the unlocked flag only when the client is connected, catching a purchase
        // completed while the app was in the background.
        if (playPret) verifierAchats(null); // rattrape un achat fait pendant l'absence
    }

    @Override protected void onDestroy() {
        // A recreated activity builds its own client and pool: this one's billing service is
        // unbound, and its workers end once their queued tasks are done.
        if (play != null) play.endConnection();
        fond.shutdown();
        super.onDestroy();
    }

    // Type MIME des fichiers servis depuis les assets
    static String typeMime(String path) {
        // Lowercased first so "APP.JS" also maps to text/javascript; any other extension is served
        // as application/octet-stream.
        String p = path.toLowerCase(Locale.ROOT);
        if (p.endsWith(".html")) return "text/html";
        if (p.endsWith(".js")) return "text/javascript";
        if (p.endsWith(".css")) return "text/css";
        if (p.endsWith(".svg")) return "image/svg+xml";
        if (p.endsWith(".png")) return "image/png";
        if (p.endsWith(".json")) return "application/json";
        return "application/octet-stream";
    }

    // Vignette d'un média, générée par le système (240x240) et renvoyée en JPEG.
    WebResourceResponse vignette(String uri) throws Exception {
        Uri u = Uri.parse(uri);
        if (!"content".equals(u.getScheme()) || !"media".equals(u.getAuthority()))
            throw new Exception("refuse");
        // The system produces a thumbnail of about 240 by 240, which is re-encoded as JPEG at
        // quality 80.
        android.graphics.Bitmap bmp = getContentResolver().loadThumbnail(u, new android.util.Size(240, 240), null);
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        bmp.compress(android.graphics.Bitmap.CompressFormat.JPEG, 80, buf);
        Map<String, String> h = new HashMap<>();
        // One-hour cache, so the same thumbnail URL shown again in a list is not regenerated.
        h.put("Cache-Control", "max-age=3600"); // même requête rejouée dans la liste : une seule extraction
        return new WebResourceResponse("image/jpeg", null, 200, "OK", h, new ByteArrayInputStream(buf.toByteArray()));
    }

    // ===== Pont Java -> page =====

    void repondre(int id, Object res) {
        String quoi = res == null ? "null" : res.toString();
        // The result travels as a quoted JavaScript string, not as an object: {"ok":true} for id 5
        // becomes window.__retour(5,"{\"ok\":true}"), and a null result becomes the string "null".
        String code = "window.__retour(" + id + "," + JSONObject.quote(quoi) + ")";
        principal.post(() -> web.evaluateJavascript(code, null));
    }

    void erreur(int id, Exception e) {
        // A null exception message becomes the text "null"; if even the JSON build fails, nothing
        // is sent.
        try { repondre(id, new JSONObject().put("erreur", String.valueOf(e.getMessage()))); }
        catch (Exception x) { /* page partie */ }
    }

    // Appelé depuis le travail de fond, remonté sur le fil de l'interface
    void progres(int id, int fait, int total, String quoi) {
        // Guarded so a page without __progres ignores it; for example progres(7, 25, 400,
        // "doublons") calls __progres(7,25,400,"doublons").
        String code = "window.__progres && window.__progres(" + id + "," + fait + "," + total + "," + JSONObject.quote(quoi) + ")";
        principal.post(() -> web.evaluateJavascript(code, null));
    }

    boolean accorde(String perm) { return checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED; }

    boolean permMedias() {
        // On API 33 and later full media access needs both image and video permissions; audio is
        // checked separately in etat.
        if (Build.VERSION.SDK_INT >= 33)
            return accorde("android.permission.READ_MEDIA_IMAGES") && accorde("android.permission.READ_MEDIA_VIDEO");
        return accorde("android.permission.READ_EXTERNAL_STORAGE");
    }

    // Accès "partiel" (Android 14+) : l'utilisateur n'a donné que la sélection de
    // photos qu'il a cochée, pas l'accès à la bibliothèque. Les médias restent
    // visibles via MediaStore mais incomplets, l'interface peut l'expliquer.
    boolean permPartielle() {
        // Partial only when full access is missing but the user-selected grant exists; below API
        // 34 it is always false.
        return Build.VERSION.SDK_INT >= 34
            && !permMedias()
            && accorde("android.permission.READ_MEDIA_VISUAL_USER_SELECTED");
    }

    boolean permUsage() {
        try {
            AppOpsManager ops = getSystemService(AppOpsManager.class);
            // Only MODE_ALLOWED counts; the default mode or any failure while asking reports no
            // usage access.
            int mode = ops.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), getPackageName());
            return mode == AppOpsManager.MODE_ALLOWED;
        } catch (Exception e) { return false; }
    }

    /**
     * Snapshot for the page: OS and device details, internal storage from the data partition, and
     * the current permission states.
     */
    JSONObject etat() throws Exception {
        JSONObject r = new JSONObject();
        r.put("sdk", Build.VERSION.SDK_INT);
        r.put("android", Build.VERSION.RELEASE);
        r.put("modele", (Build.MANUFACTURER + " " + Build.MODEL).trim());
        r.put("patch", Build.VERSION.SECURITY_PATCH);
        StatFs s = new StatFs(Environment.getDataDirectory().getPath());
        r.put("total", s.getTotalBytes());
        r.put("libre", s.getAvailableBytes());
        r.put("medias", permMedias());
        r.put("partiel", permPartielle());
        r.put("usage", permUsage());
        // Below API 33 audio falls under the storage permission, so it is reported as granted.
        r.put("audio", Build.VERSION.SDK_INT < 33 || accorde("android.permission.READ_MEDIA_AUDIO"));

        // Langue du système
        r.put("langue", Locale.getDefault().getLanguage());

        // Version installée
        r.put("version", getPackageManager().getPackageInfo(getPackageName(), 0).versionName);

        // Toujours vrai côté natif (ces clés n'existent que dans l'appli)
        r.put("natif", true);
        return r;
    }

    void demanderMedias(int id) {
        String[] perms;
        // API 34 adds the user-selected photo permission, so the system dialog can offer partial
        // access.
        if (Build.VERSION.SDK_INT >= 34)
            perms = new String[]{"android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO",
                "android.permission.READ_MEDIA_AUDIO", "android.permission.READ_MEDIA_VISUAL_USER_SELECTED"};
        else if (Build.VERSION.SDK_INT >= 33)
            perms = new String[]{"android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO",
                "android.permission.READ_MEDIA_AUDIO"};
        else
            perms = new String[]{"android.permission.READ_EXTERNAL_STORAGE"};
        // onRequestPermissionsResult answers this id with a fresh state.
        attente.put(RQ_PERM, id);
        requestPermissions(perms, RQ_PERM);
    }

    @Override public void onRequestPermissionsResult(int code, String[] perms, int[] res) {
        // Removing the entry means one answer per request; a result for a code with no waiting id
        // is ignored.
        Integer id = attente.remove(code);
        if (id == null) return;
        // The answer is the full etat, so the page reads the granted or denied permissions from it
        // rather than from the raw result arrays.
        try { repondre(id, etat()); } catch (Exception e) { erreur(id, e); }
    }

    // ===== Lecture des médias =====

    static class Fichier {
        /**
         * One media row: size in bytes, date in milliseconds, dossier the relative path or "" when
         * the provider gives none, type the MediaStore media type.
         */
        long id; long taille; long date; String mime; String nom; String dossier; int type; Uri uri;
        /**
         * Any type other than image or video is labelled "son"; lireMedias only returns image,
         * audio and video rows.
         */
        JSONObject json() throws Exception {
            return new JSONObject()
                .put("uri", uri.toString()).put("nom", nom).put("taille", taille)
                .put("date", date).put("mime", mime).put("dossier", dossier)
                .put("type", type == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE ? "photo"
                    : type == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO ? "video" : "son");
        }
    }

    /**
     * Gives the typed collection for a media type, with audio as the fallback; item URIs built on
     * it keep the "media" authority that vignette and demandeMedia require.
     */
    static Uri collection(int type) {
        if (type == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) return MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);
        if (type == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) return MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);
        return MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);
    }

    List<Fichier> lireMedias() {
        List<Fichier> res = new ArrayList<>();
        Uri u = MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL);
        String[] cols = {
            MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.DISPLAY_NAME,
            MediaStore.Files.FileColumns.SIZE, MediaStore.Files.FileColumns.MIME_TYPE,
            MediaStore.Files.FileColumns.DATE_MODIFIED, MediaStore.Files.FileColumns.RELATIVE_PATH,
            MediaStore.Files.FileColumns.MEDIA_TYPE
        };
        // Keeps only image, audio and video entries with a size above zero.
        String sel = MediaStore.Files.FileColumns.MEDIA_TYPE + " IN (" +
            MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE + "," +
            MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO + "," +
            MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO + ") AND " +
            MediaStore.Files.FileColumns.SIZE + ">0";
        // Sorted by size descending, so the capped lists in analyserFichiers keep the largest
        // files; a null cursor gives an empty list.
        try (Cursor c = getContentResolver().query(u, cols, sel, null, MediaStore.Files.FileColumns.SIZE + " DESC")) {
            if (c == null) return res;
            while (c.moveToNext()) {
                Fichier f = new Fichier();
                f.id = c.getLong(0); f.nom = c.getString(1); f.taille = c.getLong(2);
                // DATE_MODIFIED is stored in seconds; multiplying by 1000 gives milliseconds for
                // the page.
                f.mime = c.getString(3); f.date = c.getLong(4) * 1000;
                f.dossier = c.getString(5) == null ? "" : c.getString(5);
                f.type = c.getInt(6);
                // Builds the item URI inside its type's collection rather than the generic files
                // collection.
                f.uri = ContentUris.withAppendedId(collection(f.type), f.id);
                res.add(f);
            }
        }
        return res;
    }

    // Empreinte du CONTENU : taille + SHA-256 du fichier entier jusqu'à 8 Mo,
    // au-delà de trois échantillons de 256 Ko (début, milieu, fin).
    String empreinte(Fichier f) {
        // Returns "size-hex digest" with the MediaStore size as prefix, or null when the file
        // cannot be opened or read, in which case the file drops out of duplicate grouping.
        try (ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(f.uri, "r")) {
            if (pfd == null) return null;
            java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-256");
            try (FileInputStream in = new FileInputStream(pfd.getFileDescriptor());
                 FileChannel ch = in.getChannel()) {
                long taille = ch.size();
                // Up to 8 MiB (8388608 bytes) the whole file is read in 64 KiB chunks.
                if (taille <= 8 * 1024 * 1024) {
                    ByteBuffer buf = ByteBuffer.allocate(65536);
                    while (ch.read(buf) > 0) { buf.flip(); md.update(buf); buf.clear(); }
                } else {
                    int lot = 256 * 1024;
                    // For a 100 MiB file the samples start at 0, 50 MiB and 100 MiB minus 256 KiB.
                    // Two files then share a fingerprint when their size and the three sampled
                    // ranges match.
                    long[] pos = {0, taille / 2, taille - lot};
                    for (long p : pos) {
                        ByteBuffer buf = ByteBuffer.allocate(lot);
                        ch.read(buf, p);
                        buf.flip(); md.update(buf);
                    }
                }
            }
            byte[] h = md.digest();
            StringBuilder s = new StringBuilder(f.taille + "-");
            // 32 digest bytes become 64 lowercase hex characters after the size and dash.
            for (byte b : h) s.append(String.format("%02x", b));
            return s.toString();
        } catch (Exception e) { return null; }
    }

    static boolean contient(String s, String... mots) {
        // Only the text is lowercased, so every word passed in must already be lowercase.
        s = s.toLowerCase(Locale.ROOT);
        for (String m : mots) if (s.contains(m)) return true;
        return false;
    }

    JSONObject analyserFichiers(int id, JSONObject options) throws Exception {
        // Minimum size for the "gros" list, 20 MiB (20971520 bytes) unless the page sends "min".
        long min = options.optLong("min", 20L * 1024 * 1024);
        progres(id, 0, 0, "lecture");
        List<Fichier> tous = lireMedias();

        JSONObject totaux = new JSONObject();
        // Indexed directly by media type; image, audio and video are 1, 2 and 3, so four slots are
        // enough.
        long[] compts = new long[4], taillesType = new long[4];
        JSONArray gros = new JSONArray(), captures = new JSONArray(),
                  whatsapp = new JSONArray(), videos = new JSONArray();
        // Doublons : on ne hache que les fichiers qui partagent une taille exacte,
        // sinon l'analyse ne finirait jamais sur un téléphone plein
        Map<Long, List<Fichier>> parTaille = new HashMap<>();

        for (Fichier f : tous) {
            compts[f.type]++; taillesType[f.type] += f.taille;
            // Because the files arrive largest first, "gros" keeps up to the 300 largest files at
            // or above min.
            if (f.taille >= min && gros.length() < 300) gros.put(f.json());
            // Screenshots and screen recordings share the captures list and its 2000-entry cap,
            // matched on folder plus file name.
            if (f.type == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                    && contient(f.dossier + f.nom, "screenshot", "capture", "screen_shot") && captures.length() < 2000)
                captures.put(f.json());
            if (f.type == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
                    && contient(f.dossier + f.nom, "screenrecord", "screen_record", "enregistrement") && captures.length() < 2000)
                captures.put(f.json());
            // Messaging media is matched on the folder path only, of any media type.
            if (contient(f.dossier, "whatsapp", "telegram", "messenger") && whatsapp.length() < 2000)
                whatsapp.put(f.json());
            if (f.type == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO && videos.length() < 300)
                videos.put(f.json());
            // Files under 20 KiB are left out of duplicate detection.
            if (f.taille >= 20 * 1024) parTaille.computeIfAbsent(f.taille, k -> new ArrayList<>()).add(f);
        }

        List<Fichier> aHacher = new ArrayList<>();
        // Only sizes shared by at least two files are hashed, since a unique size cannot have a
        // byte-identical copy.
        for (List<Fichier> l : parTaille.values()) if (l.size() > 1) aHacher.addAll(l);
        // The cap works on the concatenated groups, whose order follows the HashMap, so which
        // groups are cut off past 4000 files is not fixed.
        if (aHacher.size() > 4000) aHacher = aHacher.subList(0, 4000); // filet : pas d'analyse sans fin

        Map<String, List<Fichier>> groupes = new HashMap<>();
        int fait = 0;
        for (Fichier f : aHacher) {
            String h = empreinte(f);
            if (h != null) groupes.computeIfAbsent(h, k -> new ArrayList<>()).add(f);
            // Progress is reported every 25 files; for 4000 files that is 160 updates.
            if (++fait % 25 == 0) progres(id, fait, aHacher.size(), "doublons");
        }

        JSONArray dups = new JSONArray();
        for (List<Fichier> l : groupes.values()) {
            // Files whose fingerprint matched nothing else are not duplicates.
            if (l.size() < 2) continue;
            // L'original en tête : d'abord ce qui vient de DCIM/Camera, puis le
            // plus ancien.
            Collections.sort(l, (a, b) -> {
                boolean horsCameraA = !contient(a.dossier, "dcim/camera");
                boolean horsCameraB = !contient(b.dossier, "dcim/camera");
                if (horsCameraA != horsCameraB) return (horsCameraA ? 1 : 0) - (horsCameraB ? 1 : 0);
                return Long.compare(a.date, b.date);
            });
            JSONArray groupe = new JSONArray();
            for (Fichier f : l) groupe.put(f.json());
            dups.put(groupe);
        }

        totaux.put("photos", new JSONObject().put("n", compts[MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE]).put("taille", taillesType[MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE]));
        totaux.put("sons", new JSONObject().put("n", compts[MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO]).put("taille", taillesType[MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO]));
        totaux.put("videos", new JSONObject().put("n", compts[MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO]).put("taille", taillesType[MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO]));

        JSONObject r = new JSONObject();
        r.put("totaux", totaux).put("gros", gros).put("captures", captures)
         .put("whatsapp", whatsapp).put("videos", videos).put("doublons", dups);
        // Time of the analysis in milliseconds, so the page can show how old the results are.
        r.put("quand", System.currentTimeMillis());
        return r;
    }

    // ===== Corbeille intégrée =====

    JSONArray listeCorbeille() throws Exception {
        JSONArray res = new JSONArray();
        int[] types = {MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE,
                       MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO,
                       MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO};
        for (int t : types) {
            Bundle q = new Bundle();
            // MATCH_ONLY returns only items currently in the trash, soonest to expire first, one
            // query per media type.
            q.putInt(MediaStore.QUERY_ARG_MATCH_TRASHED, MediaStore.MATCH_ONLY);
            q.putString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER, MediaStore.Files.FileColumns.DATE_EXPIRES + " ASC");
            String[] cols = {MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.DISPLAY_NAME,
                MediaStore.Files.FileColumns.SIZE, MediaStore.Files.FileColumns.MIME_TYPE,
                MediaStore.Files.FileColumns.DATE_EXPIRES, MediaStore.Files.FileColumns.RELATIVE_PATH};
            Uri u = collection(t);
            try (Cursor c = getContentResolver().query(u, cols, q, null)) {
                if (c == null) continue;
                while (c.moveToNext()) {
                    Uri fu = ContentUris.withAppendedId(u, c.getLong(0));
                    res.put(new JSONObject()
                        .put("uri", fu.toString()).put("nom", c.getString(1)).put("taille", c.getLong(2))
                        .put("mime", c.getString(3)).put("expire", c.getLong(4) * 1000)
                        .put("dossier", c.getString(5) == null ? "" : c.getString(5))
                        .put("type", t == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE ? "photo"
                            : t == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO ? "video" : "son"));
                }
            } catch (Exception e) { /* le fournisseur refuse, on continue */ }
        }
        return res;
    }

    // Corbeille/restauration/suppression via la confirmation système. Le resultCode
    // dit ce qui s'est passé : OK = fait, RESULT_CANCELED = annulé par l'utilisateur.
    void demandeMedia(int id, JSONObject f) throws Exception {
        JSONArray us = f.getJSONArray("uris");
        List<Uri> liste = new ArrayList<>();
        for (int i = 0; i < us.length(); i++) {
            Uri u = Uri.parse(us.getString(i));
            if ("content".equals(u.getScheme()) && "media".equals(u.getAuthority())) liste.add(u);
        }
        if (liste.isEmpty()) { repondre(id, new JSONObject().put("ok", false)); return; }
        String quoi = f.optString("mode", "corbeille");
        PendingIntent pi;
        ContentResolver cr = getContentResolver();
        // "supprimer" asks for permanent deletion, "restaurer" asks to take items out of the trash
        // (trash value false), and any other mode, or none, asks to move them to the trash.
        if (quoi.equals("supprimer")) pi = MediaStore.createDeleteRequest(cr, liste);
        else pi = MediaStore.createTrashRequest(cr, liste, !quoi.equals("restaurer"));
        // onActivityResult answers this id with ok equal to whether the user confirmed.
        attente.put(RQ_MEDIA, id);
        startIntentSenderForResult(pi.getIntentSender(), RQ_MEDIA, null, 0, 0, 0);
    }

    void voirFichier(int id, JSONObject f) throws Exception {
        Uri u = Uri.parse(f.getString("uri"));
        Intent i = new Intent(Intent.ACTION_VIEW).setDataAndType(u, f.optString("mime", "*/*"))
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // ok false means no app can open this type.
        try { startActivity(i); repondre(id, new JSONObject().put("ok", true)); }
        catch (android.content.ActivityNotFoundException e) { repondre(id, new JSONObject().put("ok", false)); }
    }

    // ===== Applications =====

    String icone(Drawable d) {
        // Draws the icon onto a 72 by 72 bitmap and returns a PNG data URI, or "" when drawing or
        // encoding fails.
        try {
            int taille = 72;
            android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(taille, taille, android.graphics.Bitmap.Config.ARGB_8888);
            android.graphics.Canvas cv = new android.graphics.Canvas(b);
            d.setBounds(0, 0, taille, taille);
            d.draw(cv);
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            b.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, os);
            return "data:image/png;base64," + Base64.encodeToString(os.toByteArray(), Base64.NO_WRAP);
        } catch (Exception e) { return ""; }
    }

    JSONArray applis() throws Exception {
        PackageManager pm = getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // Only packages with a launcher activity are listed.
        List<ResolveInfo> lancees = pm.queryIntentActivities(intent, 0);

        boolean usage = permUsage();
        Map<String, UsageStats> stats = new HashMap<>();
        long maintenant = System.currentTimeMillis();
        if (usage) {
            UsageStatsManager usm = getSystemService(UsageStatsManager.class);
            // Deux ans d'historique : "ça fait longtemps que je ne l'ai pas ouverte"
            Map<String, UsageStats> ag = usm.queryAndAggregateUsageStats(maintenant - 2L * 365 * 24 * 3600 * 1000, maintenant);
            if (ag != null) stats.putAll(ag);
        }
        StorageStatsManager ssm = getSystemService(StorageStatsManager.class);

        Set<String> vus = new HashSet<>();
        JSONArray res = new JSONArray();
        for (ResolveInfo ri : lancees) {
            String paquet = ri.activityInfo.packageName;
            // Skips this app, and a package with several launcher activities is listed once.
            if (paquet.equals(getPackageName())) continue;
            if (!vus.add(paquet)) continue;
            ApplicationInfo ai = ri.activityInfo.applicationInfo;
            JSONObject a = new JSONObject();
            a.put("paquet", paquet).put("nom", String.valueOf(ri.loadLabel(pm)));
            a.put("systeme", (ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
            try {
                PackageInfo pi = pm.getPackageInfo(paquet, 0);
                a.put("installee", pi.firstInstallTime).put("majLe", pi.lastUpdateTime)
                 .put("version", pi.versionName == null ? "" : pi.versionName);
            } catch (Exception e) { /* impossible normalement */ }
            UsageStats us = stats.get(paquet);
            // With usage access, an app with no recorded use reports 0.
            if (usage) a.put("utilisee", us == null ? 0 : us.getLastTimeUsed());
            // Storage figures are gathered only when usage access is granted; "taille" is code
            // plus data, with cache given separately.
            if (usage) {
                try {
                    StorageStats ss = ssm.queryStatsForPackage(StorageManager.UUID_DEFAULT, paquet, android.os.Process.myUserHandle());
                    a.put("taille", ss.getAppBytes() + ss.getDataBytes());
                    a.put("cache", ss.getCacheBytes());
                } catch (Exception e) { /* l'appli a disparu entre-temps */ }
            }
            a.put("icone", icone(ri.loadIcon(pm)));
            String source = "";
            try {
                // The installing package may be null, for example for preinstalled apps, and is
                // then sent as "".
                source = pm.getInstallSourceInfo(paquet).getInstallingPackageName();
            } catch (Exception e) { /* non critique */ }
            a.put("source", source == null ? "" : source);
            res.put(a);
        }
        return res;
    }

    boolean installee(String paquet) {
        // True when the package manager still knows the package.
        try { getPackageManager().getPackageInfo(paquet, 0); return true; }
        catch (Exception e) { return false; }
    }

    void desinstaller(int id, String paquet) {
        // The result is judged by whether the package is still installed, not by the result code.
        paquetDesinstalle = paquet;
        attente.put(RQ_DESINST, id);
        startActivityForResult(new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + paquet)), RQ_DESINST);
    }

    // ===== Ouvertures externes =====

    boolean lancer(Intent i) {
        // NEW_TASK is added to every intent; any launch failure, including no matching app,
        // returns false.
        try { i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); startActivity(i); return true; }
        catch (Exception e) { return false; }
    }

    /**
     * Dispatches on "quoi", and each case falls back to a wider target when the first fails; an
     * unknown value returns ok false.
     */
    JSONObject ouvrir(JSONObject f) throws Exception {
        String q = f.optString("quoi");
        boolean ok = false;
        String paquet = f.optString("paquet");
        if (q.equals("playMaj")) {
            // L'appli Play Store, sinon sa page web
            Intent appliPlay = getPackageManager().getLaunchIntentForPackage("com.android.vending");
            ok = (appliPlay != null && lancer(appliPlay));
            if (!ok) ok = lancer(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store")));
        } else if (q.equals("playstore")) {
            // market:// quand une appli Play est présente, la page web sinon
            ok = lancer(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + paquet)));
            if (!ok) ok = lancer(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + paquet)));
        } else if (q.equals("lien")) {
            Uri u = Uri.parse(f.optString("url"));
            // Only https links are opened; any other scheme leaves ok false.
            if ("https".equals(u.getScheme())) ok = lancer(new Intent(Intent.ACTION_VIEW, u));
        } else if (q.equals("majSysteme")) {
            // Mise à jour du système, repli sur "À propos" puis sur les réglages
            ok = lancer(new Intent("android.settings.SYSTEM_UPDATE_SETTINGS"));
            if (!ok) ok = lancer(new Intent(Settings.ACTION_DEVICE_INFO_SETTINGS));
            if (!ok) ok = lancer(new Intent(Settings.ACTION_SETTINGS));
        } else if (q.equals("reglagesAppli")) {
            // Page officielle de l'appli : autorisations, arrêt forcé
            String cible = paquet.isEmpty() ? getPackageName() : paquet;
            ok = lancer(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + cible)));
        } else if (q.equals("stockage")) {
            // Page officielle du stockage interne, repli sur les réglages
            ok = lancer(new Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS));
            if (!ok) ok = lancer(new Intent(Settings.ACTION_SETTINGS));
        } else if (q.equals("usage")) {
            ok = lancer(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS, Uri.parse("package:" + getPackageName())));
            // Retried without the package URI, which opens the general usage access list.
            if (!ok) ok = lancer(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
        }
        return new JSONObject().put("ok", ok);
    }

    // ===== Pièces jointes et mail =====

    void choisirPieces(int id) {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
            .setType("*/*")
            .putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/png", "image/jpeg", "image/webp", "application/pdf"})
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        // onActivityResult answers with the picked files' URIs, names and sizes.
        attente.put(RQ_PIECES, id);
        startActivityForResult(i, RQ_PIECES);
    }

    // L'utilisateur envoie LUI-MÊME, via son appli mail.
    JSONObject envoyerMail(JSONObject f) throws Exception {
        // Recipient taken from "a", with a fixed default address when absent.
        String a = f.optString("a", "contact@editeur.example");
        JSONArray pieces = f.optJSONArray("pieces");
        Intent i;
        // With attachments a multi-send intent carries the URIs; without, a mailto intent offers
        // only mail apps.
        if (pieces != null && pieces.length() > 0) {
            ArrayList<Uri> uris = new ArrayList<>();
            for (int k = 0; k < pieces.length(); k++) uris.add(Uri.parse(pieces.getString(k)));
            i = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            // clip data ET flag : ensemble, c'est ce qui transmet la
            // permission de lecture à l'appli mail
            i.setClipData(ClipData.newRawUri("", uris.get(0)));
            for (int k = 1; k < uris.size(); k++)
                i.getClipData().addItem(new ClipData.Item(uris.get(k)));
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            i = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        }
        i.putExtra(Intent.EXTRA_EMAIL, new String[]{a})
         .putExtra(Intent.EXTRA_SUBJECT, f.optString("sujet"))
         .putExtra(Intent.EXTRA_TEXT, f.optString("texte"));
        // The chooser is titled from "titre", default "Envoyer"; ok reports only whether it
        // opened, not whether a mail was sent.
        boolean ok = lancer(Intent.createChooser(i, f.optString("titre", "Envoyer")));
        return new JSONObject().put("ok", ok);
    }

    void copier(String s) {
        getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("Sweepwise", s));
    }

    // ===== Résultats des activités =====

    @Override protected void onActivityResult(int code, int res, Intent data) {
        // Only codes with a waiting page id are handled, and removing the entry makes each one
        // answered once.
        super.onActivityResult(code, res, data);
        Integer id = attente.remove(code);
        if (id == null) return;
        try {
            // Anything other than RESULT_OK, including cancel, reports ok false.
            if (code == RQ_MEDIA) {
                // Médias : OK = fait, annulé = laissé en paix
                repondre(id, new JSONObject().put("ok", res == RESULT_OK));
            } else if (code == RQ_DESINST) {
                // Désinstallation : réussie si le paquet n'est plus installé
                repondre(id, new JSONObject().put("ok", paquetDesinstalle != null && !installee(paquetDesinstalle)));
            } else if (code == RQ_PIECES) {
                JSONArray pieces = new JSONArray();
                if (res == RESULT_OK && data != null) {
                    List<Uri> us = new ArrayList<>();
                    // Several picks arrive as ClipData, a single pick as getData.
                    if (data.getClipData() != null)
                        for (int i = 0; i < data.getClipData().getItemCount(); i++) us.add(data.getClipData().getItemAt(i).getUri());
                    else if (data.getData() != null) us.add(data.getData());
                    for (Uri u : us) {
                        // A persistable grant keeps the URI readable after this activity ends, for
                        // example when it is later attached to a mail.
                        try { getContentResolver().takePersistableUriPermission(u, Intent.FLAG_GRANT_READ_URI_PERMISSION); }
                        catch (Exception e) { /* non critique */ }
                        // Name and size default to "fichier" and 0 when the provider gives no
                        // metadata.
                        String nom = "fichier"; long taille = 0;
                        try (Cursor c = getContentResolver().query(u, new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, null, null, null)) {
                            if (c != null && c.moveToFirst()) { nom = c.getString(0); taille = c.getLong(1); }
                        } catch (Exception e) { /* non critique */ }
                        pieces.put(new JSONObject().put("uri", u.toString()).put("nom", nom).put("taille", taille));
                    }
                }
                // A cancelled pick answers with an empty array.
                repondre(id, pieces);
            }
        } catch (Exception e) { erreur(id, e); }
    }

    // ===== Chargement de la page =====

    // Sert les fichiers depuis l'APK (assets/www) et les vignettes depuis le
    // fournisseur de médias, pour l'hôte local uniquement.
    class Client extends WebViewClient {
        /**
         * Serves the local host from packaged assets and the /vignette path from the media
         * provider.
         */
        @Override public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest req) {
            Uri u = req.getUrl();
            // Returning null lets the WebView load any other host itself.
            if (!HOTE.equals(u.getHost())) return null; // autres hôtes : chargement normal du WebView
            String chemin = u.getPath() == null ? "/" : u.getPath();
            try {
                // The thumbnail's media URI comes in the "u" query parameter.
                if (chemin.equals("/vignette")) return vignette(u.getQueryParameter("u"));
                if (chemin.equals("/")) chemin = "/index.html";
                // Paths with ".." are not served from assets; null leaves the request to the
                // WebView.
                if (chemin.contains("..")) return null;
                // Assets live under www, so "/css/a.css" opens "www/css/a.css".
                InputStream in = getAssets().open("www" + chemin);
                WebResourceResponse r = new WebResourceResponse(typeMime(chemin), "utf-8", in);
                Map<String, String> h = new HashMap<>();
                // no-cache makes the page revalidate its files on every load.
                h.put("Cache-Control", "no-cache");
                r.setResponseHeaders(h);
                return r;
            } catch (Exception e) {
                // Any failure, such as a missing asset or a refused thumbnail, becomes an empty
                // 404.
                return new WebResourceResponse("text/plain", "utf-8", 404, "Introuvable", new HashMap<>(), new ByteArrayInputStream(new byte[0]));
            }
        }
        // Tout lien hors de l'hôte local s'ouvre dans une appli externe.
        @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
            Uri u = req.getUrl();
            // Local pages stay in the WebView; any other URL goes to an external app, and the
            // WebView never navigates there.
            if (HOTE.equals(u.getHost())) return false;
            try { startActivity(new Intent(Intent.ACTION_VIEW, u)); } catch (Exception e) { /* aucune appli ne sait l'ouvrir */ }
            return true;
        }
    }

    // ===== Pont appelé par la page =====

    class Pont {
        /**
         * Called by the page on the WebView's bridge thread. Unreadable or empty JSON arguments
         * become {}, and the work is posted to the main thread; results arrive later through
         * window.__retour with the same id.
         */
        @JavascriptInterface
        public void appel(int id, String quoi, String argsJson) {
            JSONObject f;
            try { f = new JSONObject(argsJson == null || argsJson.isEmpty() ? "{}" : argsJson); }
            catch (Exception e) { f = new JSONObject(); }
            final JSONObject fin = f;
            principal.post(() -> {
                try {
                    switch (quoi) {
                        case "etat":
                            repondre(id, etat());
                            break;
                        case "demanderMedias":
                            demanderMedias(id);
                            break;
                        case "listeCorbeille":
                            // Media queries, file hashing and the app list run on the pool; the
                            // other actions stay on the main thread.
                            fond.execute(() -> { try { repondre(id, listeCorbeille()); } catch (Exception e) { erreur(id, e); } });
                            break;
                        case "corbeille":
                            demandeMedia(id, fin);
                            break;
                        case "voirFichier":
                            voirFichier(id, fin);
                            break;
                        case "analyserFichiers":
                            fond.execute(() -> { try { repondre(id, analyserFichiers(id, fin)); } catch (Exception e) { erreur(id, e); } });
                            break;
                        case "desinstaller":
                            // A missing "paquet" throws here and is answered through erreur.
                            desinstaller(id, fin.getString("paquet"));
                            break;
                        case "choisirPieces":
                            choisirPieces(id);
                            break;
                        case "applis":
                            fond.execute(() -> { try { repondre(id, applis()); } catch (Exception e) { erreur(id, e); } });
                            break;
                        case "copier":
                            copier(fin.optString("texte"));
                            repondre(id, new JSONObject().put("ok", true));
                            break;
                        case "acheter":
                            acheter(id);
                            break;
                        case "achat":
                            // Replies after refreshing purchases, or from the cached flag when
                            // Play is not ready.
                            verifierAchats(id);
                            break;
                        case "envoyerMail":
                            repondre(id, envoyerMail(fin));
                            break;
                        case "ouvrir":
                            repondre(id, ouvrir(fin));
                            break;
                        default:
                            // An unknown action name is answered with erreur "inconnu".
                            repondre(id, new JSONObject().put("erreur", "inconnu"));
                    }
                } catch (Exception e) { erreur(id, e); }
            });
        }
    }
}
