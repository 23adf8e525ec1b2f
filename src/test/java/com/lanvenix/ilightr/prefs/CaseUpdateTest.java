/*
 * Runs the case update flow against an UpdateServer over the files in stubs/updates, on the port
 * it reports, with pref_update_url pointed at its index.txt. Before and after each test, every
 * file name held in that folder is deleted from LighterManager.CASES_DIR, so installs do not carry
 * over. A LighterManager is also built so that instance exists. The settings flow goes click,
 * progress dialog, result dialog, confirmation, background notice and toast. Direct calls then
 * check which urls checkForUpdate lists and how update handles a failed download.
 */
package com.lanvenix.ilightr.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.Preference;

import com.lanvenix.ilightr.AppHarness;
import com.lanvenix.ilightr.R;
import com.lanvenix.ilightr.model.Lighter;
import com.lanvenix.ilightr.model.LighterManager;
import com.lanvenix.ilightr.stubs.UpdateServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** Case updates from the stand-in update server over stubs/updates. */
@RunWith(RobolectricTestRunner.class)
public class CaseUpdateTest {

    private static final File UPDATES = new File("stubs/updates").getAbsoluteFile();

    private final Context app = RuntimeEnvironment.getApplication();
    private UpdateServer server;
    private String base;

    @Before
    public void startServer() throws IOException {
        // Cleaning before as well as after also covers files left by a run that stopped before its
        // @After.
        removeInstalled();
        server = new UpdateServer(UPDATES, 0);
        base = "http://localhost:" + server.getPort() + "/";
        AppHarness.prefs().edit().putString("pref_update_url", base + "index.txt").commit();
        // The manager is built after the url is written; the tests below reach it through
        // LighterManager.instance.
        new LighterManager(app, new Preferences(app));
    }

    @After
    public void stopServer() {
        server.stop();
        removeInstalled();
    }

    private static void removeInstalled() {
        // Deletion is by name, so files in CASES_DIR that the updates folder does not hold are
        // left alone.
        for (String name : UPDATES.list()) {
            new File(LighterManager.CASES_DIR, name).delete();
        }
    }

    private static void idleUntil(BooleanSupplier done) {
        // Runs queued main-looper work and sleeps 10 ms per round, so results posted from other
        // threads get handled. It gives up after 500 rounds, five seconds of sleep, and the final
        // assert fails the test if done never became true.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue(done.getAsBoolean());
    }

    /** Clicks "check case updates" and returns the dialog that follows the progress. */
    private AlertDialog check(SettingsActivity settings) {
        Preference preference = settings.findPreference("pref_check_case_updates");
        // The click listener is invoked directly instead of clicking a view.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // The latest dialog stops being a ProgressDialog once the check has shown its result.
        idleUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void assertMessage(int message, Dialog dialog) {
        assertEquals(app.getString(message), shadowOf((AlertDialog) dialog).getMessage());
    }

    @Test
    public void newCasesAreInstalledThenNoneAreLeftThenTheServerIsGone() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        AlertDialog available = check(settings);
        assertMessage(R.string.updates_available, available);

        // Accepting the offer shows the update_bg notice; accepting that starts the download,
        // whose end is announced by a toast.
        available.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog background = ShadowDialog.getLatestDialog();
        assertMessage(R.string.update_bg, background);
        ((AlertDialog) background).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Update successfully applied.", ShadowToast.getTextOfLatestToast());

        ArrayList<String> names = new ArrayList<String>();
        for (Lighter lighter : LighterManager.instance.getLighters()) {
            names.add(lighter.name);
        }
        // The two new cases follow the default three, Green before Blue.
        assertEquals(Arrays.asList("Chrome", "Brass", "Crimson", "Green", "Blue"), names);
        // The fifth case's body image loads from the installed files at width 120.
        assertEquals(120, LighterManager.instance.getLighters().get(4).getBodyImage().getWidth());
        // A manager built afresh also finds five, so the new cases are loaded from CASES_DIR and
        // not only held in the old instance.
        assertEquals(5, new LighterManager(app, new Preferences(app)).getLighters().size());

        // Checking again right after installing finds nothing left to fetch.
        assertMessage(R.string.updates_not_available, check(settings));

        server.stop();
        // With the server stopped, the check ends on network_error instead.
        assertMessage(R.string.network_error, check(settings));
    }

    @Test
    public void theIndexIsReadRelativeToItsUrlLeavingOutFilesAlreadyHeld() throws IOException {
        LighterManager.CASES_DIR.mkdirs();
        // A file already held in CASES_DIR, here flame.png, is left out of the list. The ten urls
        // returned are resolved against base, the folder of index.txt.
        new File(LighterManager.CASES_DIR, "flame.png").createNewFile();
        ArrayList<String> urls = LighterManager.instance.checkForUpdate();
        assertEquals(10, urls.size());
        assertTrue(urls.contains(base + "pack_green_blue.xml"));
        assertFalse(urls.contains(base + "flame.png"));
    }

    @Test
    public void aFailedDownloadMakesUpdateFalseAndLeavesNoFile() {
        // greenbody.png comes before missing.png in the list. update returns false, the fetched
        // file stays, and the failed one leaves nothing behind.
        assertFalse(LighterManager.instance.update(new ArrayList<String>(
                Arrays.asList(base + "greenbody.png", base + "missing.png"))));
        assertTrue(new File(LighterManager.CASES_DIR, "greenbody.png").exists());
        assertFalse(new File(LighterManager.CASES_DIR, "missing.png").exists());
    }
}
