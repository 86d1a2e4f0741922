/*
 * Runs the example game against a local stub HTTP server and drives it the way a player would,
 * through tagged views, dialogs and started activities. startServer gives each test a fresh server
 * on a free port and writes its URL into ApiRequests' static server fields. stopServer destroys
 * the activities the test built, then stops the server. startGame must run before click, result,
 * ball or startPay, because they all read the activity field. unionPay, enterLogin and
 * payWithUnionPay wait on waitFor, which idles the main looper between checks so that work posted
 * from background HTTP calls can reach the views.
 */
package pay.winner.cn.paylibrary;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.util.concurrent.Callable;

import pay.winner.cn.example.ExampleGameActivity;
import pay.winner.cn.paylibrary.api.ApiRequests;
import pay.winner.cn.paylibrary.dialog.PayDialog;
import pay.winner.cn.paylibrary.utils.GlobalConfig;
import pay.winner.cn.paylibrary.utils.MResource;
import pay.winner.cn.paylibrary.utils.view.FloatWinImage;
import stubserver.StubServer;

/** Starts the stub server and the example game, and drives them as a player would. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase {
    protected StubServer server;
    protected ActivityController<ExampleGameActivity> game;
    protected ExampleGameActivity activity;
    protected ActivityController<PayActivity> payController;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the server pick a free port, and port() reads it back on the next line. The
        // stub data path is relative to the directory the tests run in.
        server = new StubServer(0, new File("stubs/server/stub-data.json"));
        server.start();
        // These URL fields are static and keep their values between tests, and one test points
        // payServerUrl at a different server. Setting both fields here before every test keeps
        // that change from leaking into the next test.
        ApiRequests.payServerUrl = "http://127.0.0.1:" + server.port() + "/";
        ApiRequests.statsServerUrl = ApiRequests.payServerUrl;
        // The UnionPay control keeps its answer in a static field. Resetting it to cancel means a
        // test that never sets an answer does not inherit a success from an earlier test.
        com.unionpay.uppay.PayActivity.setAnswer("cancel");
        // This static flag is cleared so that a pay activity from an earlier test cannot carry its
        // running state into this one.
        GlobalConfig.payActivityRunning = false;
    }

    @After
    public void stopServer() {
        // Both controllers are null when a test never started the game or a payment, so each one
        // is only destroyed if it exists.
        if (payController != null) {
            payController.destroy();
        }
        if (game != null) {
            game.destroy();
        }
        server.stop();
    }

    protected void startGame() {
        game = Robolectric.buildActivity(ExampleGameActivity.class).setup();
        activity = game.get();
    }

    /**
     * This field is static, so the login spacing holds across test methods and classes in one JVM.
     * Its starting value of 0 makes the first wait zero.
     */
    private static long lastLogin;

    /** PaySDK.Login ignores a call within 2200 ms of the last one, so a test waits that out. */
    protected static void awaitLoginAllowed() throws Exception {
        // The 2300 ms wait leaves a 100 ms margin over the 2200 ms window. For example, if the
        // last login was 1000 ms ago, this sleeps for 1300 ms. Math.max turns the negative wait
        // into 0 once enough time has passed.
        Thread.sleep(Math.max(0, lastLogin + 2300 - System.currentTimeMillis()));
        lastLogin = System.currentTimeMillis();
    }

    protected void clickLogin() throws Exception {
        awaitLoginAllowed();
        click("Login");
    }

    /** The floating ball, when one is attached to the window manager. */
    protected FloatWinImage ball() {
        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        // The shadow lists the views added to the window manager, and the first FloatWinImage
        // among them is returned. Null means the ball is not attached, which the tests use to
        // check that hiding the ball removes it.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (view instanceof FloatWinImage) {
                return (FloatWinImage) view;
            }
        }
        return null;
    }

    protected void click(String tag) {
        // If no view carries the tag, findViewWithTag returns null and the click fails the test
        // with an exception. idle() then runs the main-thread work the click posted.
        activity.getWindow().getDecorView().findViewWithTag(tag).performClick();
        idle();
    }

    protected String result() {
        return ((TextView) activity.getWindow().getDecorView().findViewWithTag("result")).getText().toString();
    }

    protected static void idle() {
        // Runs the tasks already due on the paused main looper without moving its clock, so
        // delayed work such as animations needs idleFor instead.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline is ten seconds, measured in nanoseconds. nanoTime is used because it is
        // monotonic, unlike the wall clock.
        long deadline = System.nanoTime() + 10_000_000_000L;
        while (!condition.call()) {
            // The condition is checked before each idle. The assertion ends the poll with "timed
            // out" once the deadline has passed.
            assertTrue("timed out", System.nanoTime() < deadline);
            idle();
            // The short sleep gives background threads, such as the HTTP calls to the stub, time
            // to deliver their results before the next check.
            Thread.sleep(10);
        }
    }

    @SuppressWarnings("unchecked")
    protected static <T extends View> T find(Dialog dialog, String id) {
        // The library names its views at run time, so ids are looked up by name through MResource.
        // The cast is unchecked, so a wrong type only fails where the caller uses the result.
        return (T) dialog.findViewById(MResource.getResourceId(dialog.getContext(), "id", id));
    }

    protected static Dialog latestDialog() {
        // The latest dialog created may already be dismissed, so callers check isShowing
        // themselves when that matters.
        return ShadowDialog.getLatestDialog();
    }

    /** Types the order number and presses one of the game's pay buttons: PayActivity starts. */
    protected PayActivity startPay(String button, String tn) {
        // The previous PayActivity is destroyed first so that one test can start several payments
        // in turn.
        if (payController != null) {
            payController.destroy();
        }
        ((TextView) activity.getWindow().getDecorView().findViewWithTag("tn")).setText(tn);
        click(button);
        // Robolectric only records the intent the game sends and does not start the activity.
        // PayActivity is therefore built from that recorded intent, and setup() takes it through
        // create, start and resume.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        payController = Robolectric.buildActivity(PayActivity.class, intent).setup();
        return payController.get();
    }

    /** Waits for the UnionPay control to be started, runs the stand-in and hands its result back. */
    protected void unionPay(Activity host, String answer) throws Exception {
        String controlClass = com.unionpay.uppay.PayActivity.class.getName();
        // A one-element array lets the lambda hand the matching intent out, since a lambda cannot
        // assign a local variable.
        ShadowActivity.IntentForResult[] found = new ShadowActivity.IntentForResult[1];
        waitFor(() -> {
            // Each call removes the next recorded intent-for-result. Intents for any other class
            // are dropped while the loop waits for the control.
            ShadowActivity.IntentForResult next = shadowOf(host).getNextStartedActivityForResult();
            if (next != null && next.intent.getComponent().getClassName().equals(controlClass)) {
                found[0] = next;
            }
            return found[0] != null;
        });
        ShadowActivity.IntentForResult started = found[0];
        // The answer is set before the control is built, because the control's result code and
        // intent are read straight after setup().
        com.unionpay.uppay.PayActivity.setAnswer(answer);
        Activity control = Robolectric.buildActivity(com.unionpay.uppay.PayActivity.class, started.intent).setup().get();
        // Passes the control's result to the host's onActivityResult, as the platform would when
        // the control finished.
        shadowOf(host).receiveResult(started.intent, shadowOf(control).getResultCode(), shadowOf(control).getResultIntent());
    }

    /** Pays an order through the game's Pay button, logging in first inside PayActivity. */
    protected void payWithUnionPay(String tn, String phone) throws Exception {
        PayActivity payActivity = startPay("Pay", tn);
        // With no saved token, PayActivity opens the login dialog first, so that dialog is
        // expected to be the latest one.
        enterLogin(latestDialog(), phone);
        waitFor(() -> latestDialog() instanceof PayDialog);
        find(latestDialog(), "payDialogPay").performClick();
        unionPay(payActivity, "success");
        waitFor(() -> result().equals("PaySucceed"));
    }

    /** Types the phone, asks for the SMS, reads it from the stub server and confirms it. */
    protected void enterLogin(Dialog dialog, final String phone) throws Exception {
        ((TextView) find(dialog, "payInputPhone")).setText(phone);
        find(dialog, "payInputSendCode").performClick();
        // Polls the stub server until it has recorded an SMS code for this phone number.
        waitFor(() -> server.lastSms(phone) != null);
        ((TextView) find(dialog, "payInputCode")).setText(server.lastSms(phone));
        find(dialog, "payInputConfirm").performClick();
        // Login counts as done once the dialog has closed itself.
        waitFor(() -> !dialog.isShowing());
    }
}
