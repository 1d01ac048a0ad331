package com.pridevio.jxqy;

import com.talrivik.sdk.KintSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Stand-in for a player at the device (the README's start): starts the stand-in server and the app
 * from its launcher under Robolectric, prints the screen, then plays the steps of the system
 * property "play", separated by ';':
 * tap NAME | type NAME TEXT (sms:PHONE types the code the server sent) | pick TEXT (the list row
 * showing TEXT) | wait MS | show | login | switch | exitApp | showBar | hideBar | achievement | back.
 * Printed: each screen the player sees, each toast, and each callback the game receives.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void play() throws Exception {
        Player.launch(!"false".equals(System.getProperty("grant")));
        System.out.println("[screen] " + Player.screen());
        for (String step : System.getProperty("play", "").split(";")) {
            String[] words = step.trim().split("\\s+", 3);
            if (words[0].isEmpty()) {
                continue;
            }
            System.out.println("[player] " + step.trim());
            switch (words[0]) {
                case "tap": Player.tap(words[1]); break;
                case "type":
                    String text = words.length > 2 ? words[2] : "";
                    Player.type(words[1], text.startsWith("sms:") ? Player.smsCode(text.substring(4)) : text);
                    break;
                case "pick": Player.pick(words[1] + (words.length > 2 ? " " + words[2] : "")); break;
                case "achievement": KintSDK.getInstance().achievement(new com.talrivik.sdk.model.KintAchievementModel()); break;
                case "wait": Player.idle(Long.parseLong(words[1])); break;
                case "login": KintSDK.getInstance().login(); break;
                case "switch": KintSDK.getInstance().login(true); break;
                case "exitApp": KintSDK.getInstance().exitApp(); break;
                case "showBar": KintSDK.getInstance().showBar(); break;
                case "hideBar": KintSDK.getInstance().hideBar(); break;
                case "back": Player.activity().onBackPressed(); break;
                case "show": break;
                default: throw new IllegalArgumentException("unknown step " + step);
            }
            Player.idle(1000);
            System.out.println("[toast] " + Player.toast());
            System.out.println("[screen] " + Player.screen());
        }
    }
}
