/*
 * Checks the app's start under Robolectric. The launcher leads a new player to the main page, with
 * the one-key button and the agreement text. A splash activity left with back and destroyed starts
 * no other activity.
 */
package com.renrolix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pridevio.jxqy.Player;
import com.talrivik.sdk.view.KintIntentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherLeadsANewPlayerToTheMainPage() throws Exception {
        Player.launch(true);
        assertEquals(MainPageDialog.class, Player.top().getClass());
        assertTrue(Player.screen().contains("main_page_btn_one_key"));
        assertTrue(Player.screen().contains("main_page_agreement_txt"));
    }

    @Test
    public void aSplashLeftWithBackStartsNoGame() throws Exception {
        ActivityController<KintIntentActivity> splash = Robolectric.buildActivity(KintIntentActivity.class).create();
        splash.get().onBackPressed();
        splash.destroy();
        // Draining the main looper runs anything the splash posted before it was destroyed, so a
        // delayed start would still appear as a started activity.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
