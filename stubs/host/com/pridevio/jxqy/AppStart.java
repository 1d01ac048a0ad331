package com.pridevio.jxqy;

import static org.robolectric.Shadows.shadowOf;

import com.talrivik.sdk.KintSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Stand-in for a player at the device (the README's start): starts the stand-in server and the app
 * from its launcher under Robolectric, prints the screen, then plays the steps of the system
 * property "play", separated by ';':
 * tap NAME | type NAME TEXT (sms:PHONE types the code the server sent) | wait MS | show
 * | icon NAME (the field's right-hand icon) | pick LIST N [CONTROL] (row N, or a control in it)
 * | pick TEXT (the list row showing TEXT)
 * | login | switch | exitApp | showBar | hideBar | back | pay JSON | achievement DATATYPE
 * | page METHOD [ARG...] (the open page, in the web activity, the web popup or the notice, calls its
 *   JavaScript interface CallSDK or FromSDK)
 * | life stop|restart|rotate|newIntent|destroy (the game activity's lifecycle; prints [menu] up or down)
 * | bar | barTap NAME (a view of the floating menu) | drag DX DY (its button)
 * | closePopup (the web popup's close button).
 * -Dpop=LEFT|RIGHT|TOP|BOTTOM: the game calls setPopPosition with that Gravity before onCreate.
 * Printed: each screen the player sees, each toast, and each callback the game receives.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void play() throws Exception {
        if (System.getProperty("pop") != null) {
            KintSDK.getInstance().setPopPosition((Integer) android.view.Gravity.class.getField(System.getProperty("pop")).get(null));
        }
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
                case "icon": Player.tapIcon(words[1]); break;
                case "pick":
                    String[] row = words.length > 2 ? words[2].split("\\s+") : new String[0];
                    if (row.length > 0 && row[0].matches("\\d+")) {
                        Player.pick(words[1], Integer.parseInt(row[0]), row.length > 1 ? row[1] : null);
                    } else {
                        Player.pick(step.trim().substring(5));
                    }
                    break;
                case "wait": Player.idle(Long.parseLong(words[1])); break;
                case "login": KintSDK.getInstance().login(); break;
                case "switch": KintSDK.getInstance().login(true); break;
                case "exitApp": KintSDK.getInstance().exitApp(); break;
                case "showBar": KintSDK.getInstance().showBar(); break;
                case "hideBar": KintSDK.getInstance().hideBar(); break;
                case "back": Player.back(); break;
                case "life": Player.life(words[1]); System.out.println("[menu] " + (Player.menuShown() ? "up" : "down")); break;
                case "pay":
                    KintSDK.getInstance().pay(step.trim().substring(4), UnityPlayerActivity.print("pay"));
                    if (Player.openWeb() != null) {
                        System.out.println("[page] " + Player.load());
                    }
                    break;
                case "achievement":
                    com.talrivik.sdk.model.KintAchievementModel model = new com.talrivik.sdk.model.KintAchievementModel();
                    model.setRoleId("r1");
                    model.setRoleName("hero");
                    model.setLevel(10);
                    model.setDataType(Integer.parseInt(words[1]));
                    KintSDK.getInstance().achievement(model);
                    break;
                case "page": Player.page(words[1], words.length > 2 ? words[2].split("\\s+") : new String[0]); break;
                case "show": case "bar": break;
                case "barTap": Player.barTap(words[1]); break;
                case "closePopup": Player.closePopup(); break;
                case "drag": Player.drag(Integer.parseInt(words[1]), Integer.parseInt(words[2])); break;
                default: throw new IllegalArgumentException("unknown step " + step);
            }
            Player.idle(1000);
            android.app.Activity page = Player.web();
            System.out.println("[toast] " + Player.toast());
            System.out.println("[screen] " + Player.screen());
            System.out.println("[bar] " + Player.barScreen());
            if (Player.popup() != null) {
                System.out.println("[popup] " + shadowOf(Player.popup()).getLastLoadedUrl());
            }
            if (page != null) {
                System.out.println("[web] " + page.getClass().getSimpleName() + " " + page.getIntent().getExtras());
            }
        }
    }
}
