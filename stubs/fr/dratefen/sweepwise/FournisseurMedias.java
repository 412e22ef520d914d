// Stand-in for the device's media provider (authority "media"): a folder of files seen as
// MediaStore's Files, Images, Video and Audio collections, with trash, restore and delete confirmed
// through the PendingIntents of MediaStore.createTrashRequest and createDeleteRequest. A trashed
// file is renamed ".trashed-<expiry seconds>-<name>" in its folder, as Android does.
package fr.dratefen.sweepwise;

import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.robolectric.shadows.ShadowContentResolver;

public class FournisseurMedias extends ContentProvider {
    static final String CONFIRMER = "fr.dratefen.sweepwise.stubs.CONFIRMER_MEDIA";
    static final String CORBEILLE = ".trashed-";
    final File dossier;
    SQLiteDatabase base;
    final List<PendingIntent> demandes = new ArrayList<>();
    int numero;

    FournisseurMedias(File dossier) { this.dossier = dossier; }

    /** Registers a provider over the folder as the device's "media" authority. */
    public static FournisseurMedias installer(File dossier) {
        FournisseurMedias f = new FournisseurMedias(dossier);
        android.content.pm.ProviderInfo info = new android.content.pm.ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        f.attachInfo(org.robolectric.RuntimeEnvironment.getApplication(), info);
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, f);
        return f;
    }

    @Override public boolean onCreate() {
        // The index is an in-memory database filled once, here, from a scan of the folder. Files
        // written afterwards stay unseen until a new provider is installed, unlike MediaStore,
        // which indexes new files.
        base = SQLiteDatabase.create(null);
        base.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _display_name TEXT, _size INTEGER,"
            + " mime_type TEXT, date_modified INTEGER, relative_path TEXT, media_type INTEGER,"
            + " is_trashed INTEGER, date_expires INTEGER, _data TEXT)");
        parcourir(dossier);
        return true;
    }

    void parcourir(File d) {
        File[] liste = d.listFiles();
        if (liste == null) return;
        java.util.Arrays.sort(liste);
        for (File f : liste) {
            if (f.isDirectory()) { parcourir(f); continue; }
            String nom = nomVisible(f.getName());
            long expire = nom.equals(f.getName()) ? 0
                : Long.parseLong(f.getName().substring(CORBEILLE.length(), f.getName().indexOf('-', CORBEILLE.length())));
            String mime = mime(nom);
            ContentValues v = new ContentValues();
            v.put("_display_name", nom);
            v.put("_size", f.length());
            v.put("mime_type", mime);
            v.put("date_modified", f.lastModified() / 1000);
            String rel = dossier.toURI().relativize(d.toURI()).getPath();
            v.put("relative_path", rel.isEmpty() ? null : rel);
            v.put("media_type", mime.startsWith("image/") ? 1 : mime.startsWith("audio/") ? 2 : mime.startsWith("video/") ? 3 : 0);
            v.put("is_trashed", expire > 0 ? 1 : 0);
            v.put("date_expires", expire > 0 ? expire : null);
            v.put("_data", f.getPath());
            base.insert("files", null, v);
        }
    }

    /** The name without the ".trashed-<expiry>-" prefix that a trashed file carries. */
    static String nomVisible(String nom) {
        return nom.startsWith(CORBEILLE) ? nom.substring(nom.indexOf('-', CORBEILLE.length()) + 1) : nom;
    }

    static String mime(String nom) {
        String n = nom.toLowerCase(Locale.ROOT);
        String ext = n.substring(n.lastIndexOf('.') + 1);
        switch (ext) {
            case "jpg": case "jpeg": return "image/jpeg";
            case "png": return "image/png";
            case "webp": return "image/webp";
            case "gif": return "image/gif";
            case "mp4": return "video/mp4";
            case "mkv": return "video/x-matroska";
            case "webm": return "video/webm";
            case "mp3": return "audio/mpeg";
            case "ogg": return "audio/ogg";
            case "m4a": return "audio/mp4";
            case "pdf": return "application/pdf";
            // Only these extensions get a MIME type. Anything else is application/octet-stream and
            // so gets media_type 0.
            default: return "application/octet-stream";
        }
    }

    /** Restricts a query to the collection in the uri (files/images/video/audio) and its item id. */
    static String[] portee(Uri u) {
        List<String> s = u.getPathSegments();
        // The volume segment is never read, so every volume sees the same files. Any collection
        // other than images, audio or video means all files.
        String type = s.size() > 1 ? s.get(1) : "file";
        String media = type.equals("images") ? "1" : type.equals("audio") ? "2" : type.equals("video") ? "3" : null;
        String id = s.size() > 3 ? s.get(3) : s.size() == 3 && type.equals("file") ? s.get(2) : null;
        return new String[]{media, id};
    }

    @Override public Cursor query(Uri u, String[] cols, Bundle q, CancellationSignal annul) {
        if (q == null) q = Bundle.EMPTY;
        int corbeille = q.getInt(MediaStore.QUERY_ARG_MATCH_TRASHED, MediaStore.MATCH_EXCLUDE);
        String[] p = portee(u);
        List<String> args = new ArrayList<>();
        StringBuilder sel = new StringBuilder("1");
        if (corbeille != MediaStore.MATCH_INCLUDE) {
            sel.append(" AND is_trashed = ?");
            args.add(corbeille == MediaStore.MATCH_ONLY ? "1" : "0");
        }
        if (p[0] != null) { sel.append(" AND media_type = ?"); args.add(p[0]); }
        if (p[1] != null) { sel.append(" AND _id = ?"); args.add(p[1]); }
        String demande = q.getString(android.content.ContentResolver.QUERY_ARG_SQL_SELECTION);
        if (demande != null) sel.append(" AND (").append(demande).append(")");
        String[] extra = q.getStringArray(android.content.ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS);
        if (extra != null) args.addAll(java.util.Arrays.asList(extra));
        return base.query("files", cols, sel.toString(), args.toArray(new String[0]), null, null,
            q.getString(android.content.ContentResolver.QUERY_ARG_SQL_SORT_ORDER));
    }

    @Override public Cursor query(Uri u, String[] cols, String sel, String[] args, String ordre) {
        Bundle q = new Bundle();
        q.putString(android.content.ContentResolver.QUERY_ARG_SQL_SELECTION, sel);
        q.putStringArray(android.content.ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, args);
        q.putString(android.content.ContentResolver.QUERY_ARG_SQL_SORT_ORDER, ordre);
        return query(u, cols, q, null);
    }

    File fichier(Uri u) throws java.io.FileNotFoundException {
        try (Cursor c = base.query("files", new String[]{"_data"}, "_id = ?", new String[]{String.valueOf(portee(u)[1])}, null, null, null)) {
            if (!c.moveToFirst()) throw new java.io.FileNotFoundException(u.toString());
            return new File(c.getString(0));
        }
    }

    @Override public ParcelFileDescriptor openFile(Uri u, String mode) throws java.io.FileNotFoundException {
        // The mode is ignored and the file is always opened read-only, whereas MediaStore can open
        // an item for writing.
        return ParcelFileDescriptor.open(fichier(u), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /** Thumbnails (asked with EXTRA_SIZE; other opens read the file): an image is decoded and scaled; other media get a plain tile of their type's colour. */
    @Override public AssetFileDescriptor openTypedAssetFile(Uri u, String filtre, Bundle opts, CancellationSignal annul)
            throws java.io.FileNotFoundException {
        if (opts == null || !opts.containsKey(android.content.ContentResolver.EXTRA_SIZE)) return super.openTypedAssetFile(u, filtre, opts, annul);
        File f = fichier(u);
        // The EXTRA_SIZE value is never read, so an image comes back at its full decoded size, not
        // near the size asked.
        Bitmap b = android.graphics.BitmapFactory.decodeFile(f.getPath());
        if (b == null) {
            b = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
            b.eraseColor(mime(f.getName()).startsWith("video/") ? 0xFF3F6FB6 : 0xFFB63F8B);
        }
        try {
            File vignette = File.createTempFile("vignette", ".png");
            vignette.deleteOnExit();
            try (FileOutputStream out = new FileOutputStream(vignette)) { b.compress(Bitmap.CompressFormat.PNG, 100, out); }
            return new AssetFileDescriptor(ParcelFileDescriptor.open(vignette, ParcelFileDescriptor.MODE_READ_ONLY), 0, vignette.length());
        } catch (java.io.IOException e) { throw new java.io.FileNotFoundException(e.getMessage()); }
    }

    /** MediaStore.createTrashRequest and createDeleteRequest: a confirmation screen to be answered. */
    @Override public Bundle call(String methode, String arg, Bundle extras) {
        ClipData clip = extras.getParcelable("clip_data", ClipData.class);
        ArrayList<Uri> uris = new ArrayList<>();
        for (int k = 0; k < clip.getItemCount(); k++) uris.add(clip.getItemAt(k).getUri());
        Intent i = new Intent(CONFIRMER).putExtra("methode", methode).putParcelableArrayListExtra("uris", uris);
        ContentValues v = extras.getParcelable("content_values", ContentValues.class);
        if (v != null) i.putExtra("corbeille", v.getAsInteger(MediaStore.MediaColumns.IS_TRASHED));
        Bundle r = new Bundle();
        PendingIntent pi = PendingIntent.getActivity(org.robolectric.RuntimeEnvironment.getApplication(), ++numero, i, PendingIntent.FLAG_IMMUTABLE);
        demandes.add(pi);
        r.putParcelable("result", pi);
        return r;
    }

    /** The user confirmed the request: trash, restore or delete each file in the folder. */
    public void appliquer(Intent demande) {
        boolean supprimer = MediaStore.CREATE_DELETE_REQUEST_CALL.equals(demande.getStringExtra("methode"));
        int corbeille = demande.getIntExtra("corbeille", 0);
        for (Uri u : demande.getParcelableArrayListExtra("uris", Uri.class)) {
            try {
                File f = fichier(u);
                String id = portee(u)[1];
                if (supprimer) {
                    if (f.delete()) base.delete("files", "_id = ?", new String[]{id});
                    continue;
                }
                String nom = nomVisible(f.getName());
                long expire = System.currentTimeMillis() / 1000 + 30L * 24 * 3600;
                File cible = new File(f.getParentFile(), corbeille == 1 ? CORBEILLE + expire + "-" + nom : nom);
                if (!f.renameTo(cible)) continue;
                ContentValues v = new ContentValues();
                v.put("is_trashed", corbeille);
                v.put("date_expires", corbeille == 1 ? expire : null);
                v.put("_data", cible.getPath());
                base.update("files", v, "_id = ?", new String[]{id});
            } catch (java.io.FileNotFoundException e) { /* déjà parti */ }
        }
    }

    /**
     * getType always gives null, unlike MediaStore, which gives the item's MIME type. insert,
     * delete and update below change nothing and return null or 0.
     */
    @Override public String getType(Uri u) { return null; }
    @Override public Uri insert(Uri u, ContentValues v) { return null; }
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
}
