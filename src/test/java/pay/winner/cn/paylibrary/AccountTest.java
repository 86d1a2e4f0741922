/*
 * Drives the example game activity through PaySDK's account features under Robolectric. Results
 * are checked through preferences, dialog state, toasts, the result line and the stub server's
 * logs. Server replies arrive on other threads, so checks poll with waitFor. Timed SDK work is
 * moved forward by advancing the main looper's clock instead of waiting in real time.
 */
package pay.winner.cn.paylibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.time.Duration;
import java.util.Scanner;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import pay.winner.cn.paylibrary.api.ApiRequests;
import pay.winner.cn.paylibrary.dialog.InputBoxDialog;
import pay.winner.cn.paylibrary.dialog.LoginHintDialog;
import pay.winner.cn.paylibrary.utils.LogUtils;
import pay.winner.cn.paylibrary.utils.PayPreferences;
import pay.winner.cn.paylibrary.utils.PaySDK;
import pay.winner.cn.paylibrary.utils.PayTimePreferences;
import pay.winner.cn.paylibrary.utils.PayUtils;

/** J1 init, J2 play-time statistics, J3 login, J9 log out / switch account, J10 getParam. */
public class AccountTest extends GameTestBase {
    private static final String PHONE = "13800138000";

    @Test
    public void initSyncsServerTime() throws Exception {
        startGame();
        // -1 means no time has been stored yet.
        waitFor(() -> PayTimePreferences.getLong(activity, "time") != -1);
        // The stub and the device share one clock, so the stored value must stay within a minute
        // of zero.
        assertTrue(Math.abs(PayTimePreferences.getLong(activity, "time")) < 60_000);
        assertEquals(activity.getApplicationContext(), LogUtils.contextHolder.getContext());
    }

    @Test
    public void failedTimeSyncAndEnterGameAreRetriedAfterFiveSeconds() throws Exception {
        // Kept so the real stub address can be restored once the first attempts have failed.
        String stub = ApiRequests.payServerUrl;
        // Binding to port 0 reserves a free port. Closing the socket at the end of the try leaves
        // a port where connections are refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            ApiRequests.payServerUrl = ApiRequests.statsServerUrl = "http://127.0.0.1:" + closed.getLocalPort() + "/";
        }
        startGame();
        // Gives the refused requests time to fail before the looper is idled.
        Thread.sleep(500);
        idle();
        // Restored before any retry is due, so the retries reach the stub.
        ApiRequests.payServerUrl = ApiRequests.statsServerUrl = stub;
        // The first sync failed, so no time has been stored yet.
        assertEquals(-1, PayTimePreferences.getLong(activity, "time"));
        // The refused answers may come back late; each retry waits 5 s of the looper's clock.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            return PayTimePreferences.getLong(activity, "time") != -1 && server.statsLog().contains("game/enterGame null");
        });
    }

    @Test
    public void playTimeIsReported() throws Exception {
        startGame();
        waitFor(() -> server.statsLog().contains("game/enterGame null"));
        // Advancing the looper's clock two minutes triggers the online report without waiting in
        // real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
        waitFor(() -> server.statsLog().contains("game/onlineGame null"));
        // Over a second of real time passes, so the reported play time can be checked as at least
        // 1.
        Thread.sleep(1100);
        // Pausing and stopping the activity reaches PaySDK.onStop, which leads to the logout
        // report.
        game.pause().stop();
        waitFor(() -> server.statsLog().contains("game/logoutGame null"));
        assertTrue(server.playSeconds("null") >= 1);
    }

    @Test
    public void loginWithSmsCode() throws Exception {
        startGame();
        clickLogin();
        Dialog dialog = latestDialog();
        assertTrue(dialog instanceof InputBoxDialog);
        enterLogin(dialog, PHONE);
        waitFor(() -> result().startsWith("LoginSucceed"));
        // The text after "LoginSucceed " is the "data" from the server's confirm reply.
        assertEquals("LoginSucceed account=10001", result());
        assertEquals(PHONE, PayPreferences.getString(activity, "name"));
        waitFor(() -> PayPreferences.getString(activity, "uId") != null);
        assertEquals("10001", PayPreferences.getString(activity, "uId"));
        // Login must also set the unread-message flag to "1".
        assertEquals("1", PayPreferences.getString(activity, "msgcheck"));
        assertTrue(server.statsLog().contains("game/loginGame " + PHONE));
        waitFor(() -> ball() != null);

        Dialog hint = latestDialog();
        assertTrue(hint instanceof LoginHintDialog);
        assertEquals(PHONE + " 已登录", ((TextView) find(hint, "payLoginHintText")).getText().toString());
        // Three seconds of looper time are enough for the hint's close task to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertTrue(!hint.isShowing());
    }

    @Test
    public void loginRefusesBadPhoneAndWrongCodeAndCancelFails() throws Exception {
        startGame();
        clickLogin();
        Dialog dialog = latestDialog();
        ((TextView) find(dialog, "payInputPhone")).setText("2380013800");
        find(dialog, "payInputSendCode").performClick();
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());

        ((TextView) find(dialog, "payInputPhone")).setText(PHONE);
        // With a valid phone and an empty code, the empty-code tip is the one shown.
        find(dialog, "payInputConfirm").performClick();
        assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());
        find(dialog, "payInputSendCode").performClick();
        waitFor(() -> server.lastSms(PHONE) != null);
        // Picks a code that surely differs from the one the stub sent.
        String wrong = server.lastSms(PHONE).equals("000000") ? "111111" : "000000";
        ((TextView) find(dialog, "payInputCode")).setText(wrong);
        find(dialog, "payInputConfirm").performClick();
        waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(dialog.isShowing());
        // A wrong code keeps the dialog open and stores no token.
        assertNull(PayPreferences.getString(activity, "token"));

        // Cancel must reach the host as LoginFailure.
        find(dialog, "payInputCancel").performClick();
        assertEquals("LoginFailure", result());
        assertTrue(!dialog.isShowing());
    }

    @Test
    public void switchAccountThenLogOut() throws Exception {
        startGame();
        clickLogin();
        enterLogin(latestDialog(), PHONE);
        waitFor(() -> ball() != null);

        awaitLoginAllowed();
        // LoginHint removes the ball and opens a new login dialog for the second account.
        PaySDK.LoginHint();
        assertNull(ball());
        Dialog dialog = latestDialog();
        assertTrue(dialog instanceof InputBoxDialog && dialog.isShowing());
        enterLogin(dialog, "13900139000");
        // The second account's result carries its own saved data, not the first account's.
        waitFor(() -> result().equals("LoginSucceed " + PayPreferences.getString(activity, "data")));
        assertTrue(!result().equals("LoginSucceed account=10001"));
        waitFor(() -> ball() != null);

        // Logging out clears token and uId and removes the ball.
        click("exitLogin");
        assertNull(PayPreferences.getString(activity, "token"));
        assertNull(PayPreferences.getString(activity, "uId"));
        assertNull(ball());
    }

    @Test
    public void getParamEncryptsChannelAndRandomDigits() throws Exception {
        startGame();
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        // getParam returns hex text. The test decrypts it with AES in ECB mode with PKCS5 padding
        // and expects 7, a bar and fifteen digits.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(PayUtils.hexToBytes("8e27f0fd280cf3c2df5b6adb6fb1e390"), "AES"));
        String param = new String(cipher.doFinal(PayUtils.hexToBytes(PaySDK.getParam())));
        assertTrue(param, param.matches("7\\|\\d{15}"));
    }

    @Test
    public void serverRefusesWrongSign() throws Exception {
        // The raw JSON is posted straight to checkTime, bypassing ApiRequests, so the sign is not
        // computed and the stub must answer with ret 0.
        HttpURLConnection connection = (HttpURLConnection) new URL(ApiRequests.payServerUrl + "checkTime").openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write("{\"time\":1,\"sign\":\"0123\"}".getBytes());
        }
        String reply = new Scanner(connection.getInputStream()).useDelimiter("\\A").next();
        assertTrue(reply, reply.startsWith("{\"ret\":0"));
    }
}
