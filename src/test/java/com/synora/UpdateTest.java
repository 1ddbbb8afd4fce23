/*
 * Checks the forced update flow against a backend started with update.json, whose server version
 * is 1.74. startAndPress starts MainActivity, waits for the update dialog, checks it cannot be
 * cancelled and presses one of its buttons. It then runs the main looper so the work the click
 * posted takes place. Pressing OK downloads the package to tmp1.74.apk in the files folder, or
 * reuses a cached one. The file is handed to the installer through a content URI only when it is
 * signed like the app; otherwise it is deleted and nothing is started. The negative button
 * finishes the activity.
 */
package com.synora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;

import com.synora.backend.Backend;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class UpdateTest extends AppTest {
    /** The server here asks for version 1.74. */
    @BeforeClass
    public static void startBackend() throws Exception {
        // start first stops any server already running, so this class's data replaces whatever
        // data an earlier class served.
        Backend.start("src/test/resources/update.json");
    }

    static MainActivity startAndPress(int button) {
        MainActivity main = startMain();
        waitFor("the update dialog", () -> dialogTexts().contains("Necesita actualizar la aplicación para seguir usándola"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(button).performClick();
        // Runs the tasks the button click posted to the main thread, so callers can assert on what
        // it started.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    @Test
    public void okDownloadsTheUpdateAndDropsItWhenNotSignedLikeTheApp() {
        MainActivity main = startAndPress(DialogInterface.BUTTON_POSITIVE);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertEquals(Arrays.asList("Espere un momento", "Descargando..."), texts(progress.getWindow().getDecorView()));
        waitFor("the download", () -> !progress.isShowing());
        // The expected path is decoded the same way the backend decodes it when matching. The
        // unsigned download is then gone, and no installer was started.
        assertTrue(requested("GET " + Utils.baseUrl + Utils.hexToString("6170705f2e61706b")));
        assertFalse(new File(main.getFilesDir(), "tmp1.74.apk").exists());
        assertNull(shadowOf(main).getNextStartedActivity());
        assertFalse(main.isFinishing());
    }

    @Test
    public void anUnsignedCachedUpdateIsDroppedAndFetchedAgainAndDespuesCloses() throws Exception {
        File cached = new File(app().getFilesDir(), "tmp1.74.apk");
        // A cached file that is not signed like the app must be dropped and downloaded again.
        Files.write(cached.toPath(), "viejo".getBytes());
        MainActivity main = startAndPress(DialogInterface.BUTTON_POSITIVE);
        // Nothing is started for the cached file. The wait then sees a fresh request and its
        // progress dialog closed.
        assertNull(shadowOf(main).getNextStartedActivity());
        waitFor("a new download", () -> requested(Utils.hexToString("6170705f2e61706b")) && !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(cached.exists());

        assertTrue(startAndPress(DialogInterface.BUTTON_NEGATIVE).isFinishing());
    }

    /** Makes the file at path an archive signed like the app, and drops the files folder FileProvider kept from an earlier test. */
    static void signedLikeTheApp(File path) throws Exception {
        // FileProvider keeps its path roots in a private static cache, which is reached by
        // reflection and emptied so this test's files folder is read afresh.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        PackageInfo apk = new PackageInfo();
        apk.packageName = app().getPackageName();
        // The archive info and the installed package are given the same signature array, so the
        // app's comparison finds them equal.
        apk.signatures = new Signature[] {new Signature("0102")};
        // The package manager shadow now reports this info for the archive path, whatever bytes
        // the file holds.
        shadowOf(app().getPackageManager()).setPackageArchiveInfo(path.getPath(), apk);
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(apk.packageName).signatures = apk.signatures;
    }

    @Test
    public void aDownloadedUpdateSignedLikeTheAppGoesToTheInstallerReadable() throws Exception {
        File apk = new File(app().getFilesDir(), "tmp1.74.apk");
        signedLikeTheApp(apk);
        MainActivity main = startAndPress(DialogInterface.BUTTON_POSITIVE);
        // The download finishes off the main thread, so the test waits for the installer intent
        // before taking it.
        waitFor("the installer", () -> shadowOf(main).peekNextStartedActivity() != null);
        Intent install = shadowOf(main).getNextStartedActivity();
        // The bytes read back through the content URI are the update body the backend served.
        assertEquals("Synora 1.74 - no es un APK firmado", new String(app().getContentResolver().openInputStream(install.getData()).readAllBytes()));
        assertEquals("content", install.getData().getScheme());
    }

    @Test
    public void anUpdateSignedLikeTheAppGoesToTheInstallerReadable() throws Exception {
        File cached = new File(app().getFilesDir(), "tmp1.74.apk");
        Files.write(cached.toPath(), "apk".getBytes());
        signedLikeTheApp(cached);
        Intent install = shadowOf(startAndPress(DialogInterface.BUTTON_POSITIVE)).getNextStartedActivity();
        assertEquals("content", install.getData().getScheme());
        // Without read permission on the URI, the installer could not open the file.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("apk", new String(app().getContentResolver().openInputStream(install.getData()).readAllBytes()));
    }
}
