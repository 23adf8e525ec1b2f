/*
 * Opens the case picker as the main screen's menu does and checks both ways out of it. The @Before
 * launches the main activity with the title video off and selects menu item 1 (Menu.NONE is 0). It
 * keeps the recorded start-for-result, which must target SelectCaseActivity with request code 1,
 * and each test builds the picker from that intent. Tapping a case stores it in Preferences and
 * finishes with RESULT_OK; the main screen then shows it once the result is delivered and a
 * surface created. Back finishes with RESULT_CANCELED and keeps the stored selection.
 */
package com.lanvenix.ilightr.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.Menu;
import android.view.Window;
import android.widget.ImageView;

import com.lanvenix.ilightr.AppHarness;
import com.lanvenix.ilightr.R;
import com.lanvenix.ilightr.iLightrActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SelectCaseActivityTest {

    private AppHarness phone;
    private ShadowActivity.IntentForResult started;

    @Before
    public void openCasesFromTheMenu() {
        AppHarness.prefs().edit().putBoolean("pref_show_title_video", false).commit();
        phone = new AppHarness();
        iLightrActivity main = phone.launch();
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(Menu.NONE + 1));
        started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(1, started.requestCode);
        assertEquals(SelectCaseActivity.class.getName(), started.intent.getComponent().getClassName());
    }

    @Test
    public void theTappedCaseIsKeptAndTheMainScreenRedrawsWithIt() {
        SelectCaseActivity select = Robolectric.buildActivity(SelectCaseActivity.class, started.intent).setup().get();
        UberGallery gallery = select.findViewById(R.id.gallery);
        // Three cases from the default pack, with the first selected since no case was chosen in
        // this test.
        assertEquals(3, gallery.getAdapter().getCount());
        assertEquals(0, gallery.getSelectedItemPosition());
        ImageView preview = (ImageView) gallery.getAdapter().getView(1, null, gallery);
        // Each preview is an ImageView whose drawable is 230 high.
        assertEquals(230, preview.getDrawable().getIntrinsicHeight());

        // Position 1 is Brass.
        gallery.performItemClick(preview, 1, 1);
        assertTrue(select.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
        assertEquals("Brass", Preferences.instance.getSelectedCaseName());

        // The result is handed to the main activity by hand and a surface created before the shown
        // case is checked.
        shadowOf(phone.activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        phone.createSurface();
        assertEquals("Brass", phone.lighter().name);
    }

    @Test
    public void backLeavesTheSelectionAsItWas() {
        // Set before the picker is built, so the gallery opens on Crimson at position 2.
        Preferences.instance.setSelectedCaseName("Crimson");
        SelectCaseActivity select = Robolectric.buildActivity(SelectCaseActivity.class, started.intent).setup().get();
        UberGallery gallery = select.findViewById(R.id.gallery);
        assertEquals(2, gallery.getSelectedItemPosition());
        select.onBackPressed();
        assertTrue(select.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(select).getResultCode());
        assertEquals("Crimson", Preferences.instance.getSelectedCaseName());
    }
}
