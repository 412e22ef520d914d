/*
 * Drives each action of the app the way the page does: Pont.appel is called with a fresh id, and
 * the test reads back the window.__retour script that carries that id. After the actions it checks
 * the rules on request interception, file fingerprints and errors. Tests write files into a
 * temporary folder and reinstall FournisseurMedias over it, because that provider lists the folder
 * only when it is created. Appareil plays the user on every system screen an action opens,
 * confirming or cancelling as each call asks. PageEnregistree.scripts collects the evaluated
 * scripts and is cleared before each test, so no answer from an earlier test can match an id.
 */
package fr.dratefen.sweepwise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.Random;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Each job of the app through Pont.appel, as the page calls it, then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class TravauxTest {
    /**
     * The root of this folder stands for the device's shared storage: DCIM, Movies, Download and
     * the other paths are made under it.
     */
    @Rule public TemporaryFolder dossier = new TemporaryFolder();
    MainActivity a;
    FournisseurMedias medias;
    Appareil appareil;
    /**
     * One counter is shared by appel and miseAJour, so every answer id stays unique within a test
     * and retour never picks up an older answer.
     */
    int numero;

    /**
     * The provider is installed before the activity is built, so anything the activity asks of the
     * media provider while it starts already finds the folder.
     */
    @Before public void demarrer() {
        PageEnregistree.scripts.clear();
        relire();
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * The bytes come from Random with the given seed, so two files with the same size and seed are
     * byte-identical and count as duplicates. The date is in milliseconds, as File.setLastModified
     * takes it.
     */
    File ecrire(String chemin, int taille, long graine, long date) throws Exception {
        File f = new File(dossier.getRoot(), chemin);
        f.getParentFile().mkdirs();
        byte[] b = new byte[taille];
        new Random(graine).nextBytes(b);
        try (FileOutputStream o = new FileOutputStream(f)) { o.write(b); }
        f.setLastModified(date);
        return f;
    }

    /** Starts the provider again over the folder, so that it lists the files written since. */
    void relire() { medias = FournisseurMedias.installer(dossier.getRoot()); appareil = new Appareil(medias); }

    /** Calls an action as the page does, answers the system screens, and reads window.__retour. */
    Object appel(String quoi, String args, boolean confirme) throws Exception {
        // Pre-incrementing makes the first id of a test 1.
        int id = ++numero;
        a.new Pont().appel(id, quoi, args);
        // The loop makes up to 400 rounds with a 25 ms pause, about ten seconds, because the
        // answer may come later than the first idle. Each round runs the main looper, lets
        // Appareil answer any screen opened meanwhile, runs the looper again so the activity
        // reacts, then looks for the answer.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            appareil.repondre(a, confirme);
            shadowOf(Looper.getMainLooper()).idle();
            String texte = retour(id);
            // Lists come back as JSON arrays and every other answer as an object, so the first
            // character chooses the parser.
            if (texte != null) return texte.startsWith("[") ? new JSONArray(texte) : new JSONObject(texte);
            Thread.sleep(25);
        }
        throw new AssertionError("pas de réponse à " + quoi);
    }

    /** The text of window.__retour(id, "...") once the activity has evaluated it, else null. */
    static String retour(int id) throws Exception {
        // For example, with id 3 the script window.__retour(3,"{\"ok\":true}") has the prefix cut
        // and its last character, the parenthesis, dropped. The remaining quoted literal, wrapped
        // in brackets, decodes to the text {"ok":true}.
        String debut = "window.__retour(" + id + ",";
        for (String s : PageEnregistree.scripts)
            if (s.startsWith(debut)) return new JSONArray("[" + s.substring(debut.length(), s.length() - 1) + "]").getString(0);
        return null;
    }
    JSONObject objet(String quoi, String args) throws Exception { return (JSONObject) appel(quoi, args, true); }

    static String noms(JSONArray l) throws Exception {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < l.length(); i++) s.append(i > 0 ? "," : "").append(l.getJSONObject(i).getString("nom"));
        return s.toString();
    }

    // ===== Un test par travail =====

    @Test public void demanderMediasAccordeLAcces() throws Exception {
        // Before any request, etat reports no media access. demanderMedias, confirmed by Appareil,
        // then grants it.
        assertFalse(objet("etat", "").getBoolean("medias"));
        assertTrue(objet("demanderMedias", "").getBoolean("medias"));
    }

    @Test public void analyseTrouveLesDoublonsEtLesListes() throws Exception {
        // copie, original and ancienne share size 30000 and seed 1, so they are identical, while
        // autre has seed 2 and differs. The test expects a single group, in the order original,
        // ancienne, copie.
        ecrire("Movies/copie.mp4", 30000, 1, 1_000_000_000_000L);
        ecrire("DCIM/Camera/original.mp4", 30000, 1, 1_700_000_000_000L);
        ecrire("Movies/ancienne.mp4", 30000, 1, 900_000_000_000L);
        ecrire("Movies/autre.mp4", 30000, 2, 1_000_000_000_000L);
        ecrire("Pictures/petit1.jpg", 20000, 3, 0);
        ecrire("Pictures/petit2.jpg", 20000, 3, 0);
        ecrire("Pictures/Screenshots/Screenshot_1.png", 25000, 4, 0);
        ecrire("Android/media/com.whatsapp/WhatsApp/Media/IMG-1.jpg", 26000, 5, 0);
        ecrire("Movies/grand.mp4", 40000, 6, 0);
        relire();
        // With min at 35000, only grand.mp4 at 40000 is big enough for the gros list; the
        // 30000-byte videos are not.
        JSONObject r = objet("analyserFichiers", "{\"min\":35000}");
        JSONArray d = r.getJSONArray("doublons");
        assertEquals(1, d.length());
        assertEquals("original.mp4,ancienne.mp4,copie.mp4", noms(d.getJSONArray(0)));
        assertEquals("Screenshot_1.png", noms(r.getJSONArray("captures")));
        assertEquals("IMG-1.jpg", noms(r.getJSONArray("whatsapp")));
        assertEquals("grand.mp4", noms(r.getJSONArray("gros")));
        // The five .mp4 files (copie, original, ancienne, autre, grand) make the video total of 5.
        assertEquals(5, r.getJSONObject("totaux").getJSONObject("videos").getInt("n"));
    }

    @Test public void corbeilleRestaurationSuppression() throws Exception {
        ecrire("DCIM/Camera/photo.jpg", 30000, 1, 0);
        relire();
        // This is the only file in the folder, so it is the first row the provider inserts and
        // gets _id 1.
        String uri = "content://media/external/images/media/1";
        String uris = "{\"uris\":[\"" + uri + "\"],\"mode\":\"";
        // A cancelled confirmation leaves the file out of the trash, so ok is false and the trash
        // list stays empty.
        assertFalse(((JSONObject) appel("corbeille", uris + "corbeille\"}", false)).getBoolean("ok"));
        assertEquals(0, ((JSONArray) appel("listeCorbeille", "", true)).length());
        assertTrue(objet("corbeille", uris + "corbeille\"}").getBoolean("ok"));
        assertEquals("photo.jpg", noms((JSONArray) appel("listeCorbeille", "", true)));
        assertTrue(objet("corbeille", uris + "restaurer\"}").getBoolean("ok"));
        // Restoring brings the file back under its plain name in its folder.
        assertTrue(new File(dossier.getRoot(), "DCIM/Camera/photo.jpg").exists());
        assertTrue(objet("corbeille", uris + "supprimer\"}").getBoolean("ok"));
        // A confirmed deletion removes the file itself from the folder.
        assertFalse(new File(dossier.getRoot(), "DCIM/Camera/photo.jpg").exists());
    }

    @Test public void applisEtDesinstallation() throws Exception {
        // The package is installed as a launcher app by the Demarrage helper, so the applis list
        // shows it.
        Demarrage.installer("com.exemple.une");
        JSONArray l = (JSONArray) appel("applis", "", true);
        assertEquals("com.exemple.une", l.getJSONObject(0).getString("paquet"));
        // A cancelled uninstall keeps the app. A confirmed one lets Appareil delete the package,
        // and the list then comes back empty.
        assertFalse(((JSONObject) appel("desinstaller", "{\"paquet\":\"com.exemple.une\"}", false)).getBoolean("ok"));
        assertTrue(objet("desinstaller", "{\"paquet\":\"com.exemple.une\"}").getBoolean("ok"));
        assertEquals(0, ((JSONArray) appel("applis", "", true)).length());
    }

    @Test public void piecesJointesEtMail() throws Exception {
        ecrire("Download/facture.pdf", 1234, 1, 0);
        relire();
        // A cancelled picker gives an empty list. A confirmed one returns every file of the
        // folder, here only facture.pdf.
        assertEquals(0, ((JSONArray) appel("choisirPieces", "", false)).length());
        JSONArray p = (JSONArray) appel("choisirPieces", "", true);
        assertEquals("facture.pdf", p.getJSONObject(0).getString("nom"));
        assertEquals(1234, p.getJSONObject(0).getLong("taille"));
        objet("envoyerMail", "{\"sujet\":\"s\",\"texte\":\"t\",\"pieces\":[\"" + p.getJSONObject(0).getString("uri") + "\"]}");
        // The started activity is a chooser, which carries the send intent in EXTRA_INTENT, as
        // Intent.createChooser builds it.
        android.content.Intent envoi = shadowOf(a).getNextStartedActivity().getParcelableExtra(android.content.Intent.EXTRA_INTENT, android.content.Intent.class);
        assertEquals(android.content.Intent.ACTION_SEND_MULTIPLE, envoi.getAction());
        assertTrue(objet("copier", "{\"texte\":\"infos\"}").getBoolean("ok"));
        assertEquals("infos", ((android.content.ClipboardManager) a.getSystemService(android.content.Context.CLIPBOARD_SERVICE))
            .getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test public void voirEtOuvrir() throws Exception {
        // With checkActivities on, starting an intent that nothing resolves throws, so viewing a
        // file or opening a link with no handler gives ok false.
        shadowOf(a.getApplication()).checkActivities(true);
        assertFalse(objet("voirFichier", "{\"uri\":\"content://media/external/images/media/1\",\"mime\":\"image/jpeg\"}").getBoolean("ok"));
        assertFalse(objet("ouvrir", "{\"quoi\":\"lien\",\"url\":\"http://editeur.example/\"}").getBoolean("ok"));
        // Only this Play Store https address gets a handler, and only the playstore action is then
        // expected to succeed.
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(new android.content.Intent(android.content.Intent.ACTION_VIEW,
            android.net.Uri.parse("https://play.google.com/store/apps/details?id=x")), new android.content.pm.ResolveInfo());
        assertTrue(objet("ouvrir", "{\"quoi\":\"playstore\",\"paquet\":\"x\"}").getBoolean("ok"));
        assertEquals("https", shadowOf(a).getNextStartedActivity().getData().getScheme());
    }

    // ===== Achat =====

    @Test public void achatSansPlayResteVerrouille() throws Exception {
        // Under Robolectric no Play billing service connects, so the purchase is neither available
        // nor unlocked, and buying fails with indisponible.
        JSONObject r = objet("achat", "");
        assertFalse(r.getBoolean("debloque"));
        assertFalse(r.getBoolean("dispo"));
        assertEquals("indisponible", objet("acheter", "").getString("erreur"));
    }

    JSONObject miseAJour(int code, int etat) throws Exception {
        // The id of the purchase in progress tells the activity which window.__retour id gets the
        // answer to this update.
        a.achatEnCours = ++numero;
        String json = "{\"orderId\":\"o\",\"packageName\":\"fr.dratefen.sweepwise\",\"productId\":\"sweepwise_nettoyage\","
            + "\"purchaseState\":" + etat + ",\"purchaseToken\":\"t\",\"acknowledged\":true}";
        // The update is handed to the activity directly, as the billing library would do, with one
        // purchase in the given state.
        a.achatsMisAJour(BillingResult.newBuilder().setResponseCode(code).build(),
            Collections.singletonList(new Purchase(json, "sig")));
        shadowOf(Looper.getMainLooper()).idle();
        return new JSONObject(retour(numero));
    }

    @Test public void achatsMisAJourSelonLeCode() throws Exception {
        // State 4 is expected to give a pending purchase (attente), and code OK with states 1 or 0
        // a completed one.
        assertTrue(miseAJour(BillingClient.BillingResponseCode.OK, 4).getBoolean("attente"));
        // BillingResponseCode.ERROR is 6, so the error text is play-6.
        assertEquals("play-6", miseAJour(BillingClient.BillingResponseCode.ERROR, 1).getString("erreur"));
        assertTrue(miseAJour(BillingClient.BillingResponseCode.USER_CANCELED, 1).getBoolean("annule"));
        // Pending, failed and cancelled updates leave the app locked.
        assertFalse(a.debloque());
        JSONObject r = miseAJour(BillingClient.BillingResponseCode.OK, 1);
        assertTrue(r.getBoolean("ok") && r.getBoolean("debloque"));
        // Locking again first shows that ITEM_ALREADY_OWNED by itself unlocks the app.
        a.garderDebloque(false);
        assertTrue(miseAJour(BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED, 0).getBoolean("debloque"));
    }

    // ===== Règles =====

    android.webkit.WebResourceResponse servir(String url) {
        // The request is built as the WebView would hand it for the main frame, and the activity's
        // client is called directly.
        return a.new Client().shouldInterceptRequest(a.web, new android.webkit.WebResourceRequest() {
            public android.net.Uri getUrl() { return android.net.Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public java.util.Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        });
    }

    @Test public void clientSertLesFichiersDeLHoteLocal() throws Exception {
        ecrire("DCIM/Camera/photo.jpg", 30000, 1, 0);
        relire();
        assertEquals("text/css", servir("https://sweepwise.local/style.css").getMimeType());
        // A path that climbs out of the page's files with .. is not served.
        assertNull(servir("https://sweepwise.local/../AndroidManifest.xml"));
        assertEquals(404, servir("https://sweepwise.local/absent.js").getStatusCode());
        // Another host gives null, which leaves the request to the WebView.
        assertNull(servir("https://editeur.example/style.css"));
        // A thumbnail is served only for a content uri of the media provider. A file: uri gets a
        // 404.
        assertEquals(404, servir("https://sweepwise.local/vignette?u=file%3A%2F%2F%2Fetc%2Fpasswd").getStatusCode());
        assertEquals("image/jpeg", servir("https://sweepwise.local/vignette?u=content%3A%2F%2Fmedia%2Fexternal%2Fimages%2Fmedia%2F1").getMimeType());
    }

    @Test public void empreinteDUnGrosFichierPrendDebutMilieuEtFin() throws Exception {
        // 9 MiB is 9,437,184 bytes, so a quarter in is 2,359,296, the middle is 4,718,592 and the
        // last byte is 9,437,183.
        int taille = 9 * 1024 * 1024;
        ecrire("Movies/a.mp4", taille, 1, 0);
        File b = ecrire("Movies/b.mp4", taille, 1, 0);
        relire();
        byte[] tout = java.nio.file.Files.readAllBytes(b.toPath());
        // Flipping one bit at a quarter of the file is still expected to leave a pair of
        // duplicates.
        tout[taille / 4] ^= 1; // hors des échantillons : toujours doublons
        java.nio.file.Files.write(b.toPath(), tout);
        assertEquals(1, objet("analyserFichiers", "{}").getJSONArray("doublons").length());
        for (int ou : new int[]{0, taille / 2, taille - 1}) {
            // Each flip is undone after its check, so only one byte differs from a.mp4 in each
            // round. A change in the first, middle or last byte must split the pair.
            tout[ou] ^= 1;
            java.nio.file.Files.write(b.toPath(), tout);
            assertEquals("octet " + ou, 0, objet("analyserFichiers", "{}").getJSONArray("doublons").length());
            tout[ou] ^= 1;
        }
    }

    @Test public void erreurs() throws Exception {
        // An unknown action answers with the error inconnu, and desinstaller without a paquet
        // answers with an error.
        assertEquals("inconnu", objet("rien", "").getString("erreur"));
        assertTrue(objet("desinstaller", "{}").has("erreur"));
    }
}
