/*
 * Checks where the splash screen leads, on a new install and with a stored session. idle(1600)
 * runs the main looper long enough for the splash screen to start its next screen before follow
 * checks which screen it started.
 */
package club.bradelix.dianjian;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import club.bradelix.dianjian.activity.CheckTelActivity;
import club.bradelix.dianjian.activity.HomeActivity;
import club.bradelix.dianjian.activity.SplashActivity;

public class StartTest extends AppTest {

    @Test
    public void aNewInstallGoesToThePhoneScreenAndAStoredSessionGoesHome() throws Exception {
        open(SplashActivity.class);
        idle(1600);
        assertTrue(texts(follow(CheckTelActivity.class)).contains("手机号登录"));

        signIn("小明");
        open(SplashActivity.class);
        idle(1600);
        follow(HomeActivity.class);
    }
}
