package com.renrolix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pridevio.jxqy.Player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherLeadsANewPlayerToTheMainPage() throws Exception {
        Player.launch(true);
        assertEquals(MainPageDialog.class, Player.top().getClass());
        assertTrue(Player.screen().contains("main_page_btn_one_key"));
        assertTrue(Player.screen().contains("main_page_agreement_txt"));
    }
}
