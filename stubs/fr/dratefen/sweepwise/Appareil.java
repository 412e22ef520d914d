// Stand-in for the device's system screens (permission dialog, trash or delete confirmation,
// uninstall, document picker), answered as a user who confirms or cancels.
package fr.dratefen.sweepwise;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.MediaStore;
import org.robolectric.shadows.ShadowActivity;

public class Appareil {
    final FournisseurMedias medias;
    Object dejaVu, dejaEnvoye;

    public Appareil(FournisseurMedias medias) { this.medias = medias; }

    /** Answers every screen the activity has opened since the last call. */
    public void repondre(MainActivity a, boolean confirme) {
        ShadowActivity sa = shadowOf(a);
        ShadowActivity.PermissionsRequest p = sa.getLastRequestedPermission();
        if (p != null && p != dejaVu) {
            dejaVu = p;
            // When confirmed, the array stays all zeros, which is PERMISSION_GRANTED, so every
            // requested permission is granted at once, where a real dialog can grant some and
            // refuse others.
            int[] res = new int[p.requestedPermissions.length];
            if (confirme) shadowOf(a.getApplication()).grantPermissions(p.requestedPermissions);
            else java.util.Arrays.fill(res, PackageManager.PERMISSION_DENIED);
            a.onRequestPermissionsResult(p.requestCode, p.requestedPermissions, res);
        }
        ShadowActivity.IntentSenderRequest s = sa.getLastIntentSenderRequest();
        if (s != null && s != dejaEnvoye && medias != null) {
            dejaEnvoye = s;
            for (PendingIntent pi : medias.demandes) {
                if (!pi.getIntentSender().equals(s.intentSender)) continue;
                medias.demandes.remove(pi);
                if (confirme) medias.appliquer(shadowOf(pi).getSavedIntent());
                a.onActivityResult(s.requestCode, confirme ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
                break;
            }
        }
        ShadowActivity.IntentForResult i;
        while ((i = sa.getNextStartedActivityForResult()) != null) {
            Intent retour = null;
            if (confirme && Intent.ACTION_DELETE.equals(i.intent.getAction()))
                shadowOf(a.getPackageManager()).deletePackage(i.intent.getData().getSchemeSpecificPart());
            if (confirme && Intent.ACTION_OPEN_DOCUMENT.equals(i.intent.getAction())) retour = choisir(a);
            sa.receiveResult(i.intent, confirme ? Activity.RESULT_OK : Activity.RESULT_CANCELED, retour);
        }
    }

    /** The document picker: every file of the folder that is not in the trash. */
    Intent choisir(MainActivity a) {
        Intent r = new Intent();
        android.net.Uri fichiers = MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL);
        try (android.database.Cursor c = a.getContentResolver().query(fichiers,
                new String[]{"_id"}, null, null, "_id")) {
            while (c.moveToNext()) {
                android.net.Uri u = ContentUris.withAppendedId(fichiers, c.getLong(0));
                if (r.getClipData() == null) r.setClipData(ClipData.newRawUri("", u));
                else r.getClipData().addItem(new ClipData.Item(u));
            }
        }
        return r;
    }
}
