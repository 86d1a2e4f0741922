/*
 * Tests the floating ball the game can show over its window and the user-centre activity that
 * tapping the ball opens. The ball is driven by touch events passed straight to its touch
 * listener, and user-centre pages are found by resource name. ball() looks the ball up in the
 * window manager each time, so identity checks show whether the same view stays attached through
 * login. The third test logs in and pays first, so the user centre has an account, messages, gifts
 * and a payment record to list.
 */
package pay.winner.cn.paylibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import pay.winner.cn.paylibrary.dialog.MainUserDialog;
import pay.winner.cn.paylibrary.dialog.PayDialog;
import pay.winner.cn.paylibrary.utils.PayPreferences;
import pay.winner.cn.paylibrary.utils.view.FloatWinImage;

/** J7 floating ball, J8 user centre. */
public class UserCentreTest extends GameTestBase {
    private static final String PHONE = "13600136000";

    private static void touch(View view, int action, float x, float y) {
        // Both event times and the meta state are 0. The event goes straight to the listener,
        // skipping dispatch, and is recycled after use.
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        ((View.OnTouchListener) view).onTouch(view, event);
        event.recycle();
    }

    private static void tap(View view) {
        // A down and an up at the same point with no move between them count as a tap.
        touch(view, MotionEvent.ACTION_DOWN, 20, 20);
        touch(view, MotionEvent.ACTION_UP, 20, 20);
        idle();
    }

    private static View view(Activity activity, String id) {
        return activity.findViewById(activity.getResources().getIdentifier(id, "id", activity.getPackageName()));
    }

    /** The user-centre page on show: the one child of mainFrame that is visible. */
    private static View page(Activity activity) {
        // mainFrame holds the pages; this returns the first visible child, or null when none is
        // visible.
        ViewGroup frame = (ViewGroup) view(activity, "mainFrame");
        for (int i = 0; i < frame.getChildCount(); i++) {
            if (frame.getChildAt(i).getVisibility() == View.VISIBLE) {
                return frame.getChildAt(i);
            }
        }
        return null;
    }

    private static ListView pageList(Activity activity) {
        return (ListView) page(activity).findViewById(activity.getResources().getIdentifier("payFragmentList", "id", activity.getPackageName()));
    }

    @Test
    public void tapOnBallOpensUserCentreOnlyWhenLoggedIn() throws Exception {
        startGame();
        click("showFloatingBall");
        FloatWinImage ball = ball();
        assertNotNull(ball);
        tap(ball);
        // When no one is logged in, a tap only shows a toast and starts no activity.
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        clickLogin();
        enterLogin(latestDialog(), PHONE);
        waitFor(() -> PayPreferences.getString(activity, "uId") != null);
        // Login keeps the same ball view attached rather than adding a new one.
        assertTrue(ball == ball());
        tap(ball);
        // The ball hides while the user centre is open. The third test checks that it comes back
        // when the centre closes.
        assertEquals(View.INVISIBLE, ball.getVisibility());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainUserDialog.class.getName(), intent.getComponent().getClassName());

        click("hideFloatingBall");
        assertNull(ball());
    }

    @Test
    public void dragSlidesBallToTheNearerEdge() throws Exception {
        startGame();
        click("showFloatingBall");
        FloatWinImage ball = ball();
        touch(ball, MotionEvent.ACTION_DOWN, 10, 10);
        // The ball is placed at the finger's position minus the down point: 90 − 10 = 80 and 210 −
        // 10 = 200.
        touch(ball, MotionEvent.ACTION_MOVE, 90, 210);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) ball.getLayoutParams();
        assertEquals(80, params.x);
        assertEquals(200, params.y);
        touch(ball, MotionEvent.ACTION_UP, 90, 210);
        // After release the ball slides to the nearer side edge. idleFor moves the looper clock
        // 500 ms so the slide finishes. At x = 80 the left edge is nearer, so x becomes 0 while y
        // stays 200.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(0, params.x);
        assertEquals(200, params.y);

        int width = activity.getResources().getDisplayMetrics().widthPixels;
        int iconWidth = ball.findViewById(activity.getResources().getIdentifier("ll_ico", "id", activity.getPackageName())).getWidth();
        touch(ball, MotionEvent.ACTION_DOWN, 10, 10);
        // The position is not added to the earlier one: y becomes 110 − 10 = 100. x ends 60 px
        // short of the right edge, so the ball snaps to width − iconWidth.
        touch(ball, MotionEvent.ACTION_MOVE, width - 50 - iconWidth, 110);
        touch(ball, MotionEvent.ACTION_UP, width - 50 - iconWidth, 110);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(width - iconWidth, params.x);
        assertEquals(100, params.y);

        touch(ball, MotionEvent.ACTION_DOWN, 10, 10);
        touch(ball, MotionEvent.ACTION_MOVE, 300, 110);
        touch(ball, MotionEvent.ACTION_UP, 300, 110);
        // The ball is hidden while its slide is still pending, and it must still end up removed
        // from the window manager.
        click("hideFloatingBall");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNull(ball());
    }

    @Test
    public void userCentrePagesShowAccountMessagesGiftsAndRecords() throws Exception {
        startGame();
        clickLogin();
        enterLogin(latestDialog(), PHONE);
        waitFor(() -> ball() != null);
        View circle = ball().findViewById(activity.getResources().getIdentifier("ll_Circle", "id", activity.getPackageName()));
        // The circle on the ball shows after login. It is checked again after the messages page
        // has been opened.
        assertEquals(View.VISIBLE, circle.getVisibility());
        PayActivity payActivity = startPay("Pay", "order-9");
        waitFor(() -> latestDialog() instanceof PayDialog);
        find(latestDialog(), "payDialogPay").performClick();
        unionPay(payActivity, "success");
        waitFor(() -> result().equals("PaySucceed"));

        // The centre is recreated once. Afterwards mainFrame must hold exactly one child, so
        // recreating does not add a second page.
        MainUserDialog centre = Robolectric.buildActivity(MainUserDialog.class).setup().recreate().get();
        idle();
        assertEquals(1, ((ViewGroup) view(centre, "mainFrame")).getChildCount());
        String uId = PayPreferences.getString(activity, "uId");
        assertEquals("手机号：" + PHONE, ((TextView) view(centre, "payUserPhone")).getText().toString());
        assertEquals("用户ID：" + uId, ((TextView) view(centre, "payUserId")).getText().toString());

        ListView menu = (ListView) view(centre, "leftListV");
        // Menu row 1 is the messages entry, and its hint shows while there are messages to read.
        View hint = menu.getAdapter().getView(1, null, menu).findViewById(
                centre.getResources().getIdentifier("payMULIHint", "id", centre.getPackageName()));
        assertEquals(View.VISIBLE, hint.getVisibility());
        menu.performItemClick(null, 1, 0);
        idle();
        // The stub returns two messages. Opening the page sets msgcheck to "0".
        waitFor(() -> pageList(centre).getAdapter().getCount() == 2);
        assertEquals("0", PayPreferences.getString(activity, "msgcheck"));
        TextView title = (TextView) pageList(centre).getAdapter().getView(0, null, pageList(centre)).findViewById(
                centre.getResources().getIdentifier("payListItemTitle", "id", centre.getPackageName()));
        // The title's text colour must differ from the mainFrame background so the text is
        // visible.
        assertNotEquals(((ColorDrawable) view(centre, "mainFrame").getBackground()).getColor(), title.getCurrentTextColor());
        // A freshly built row shows the hint gone, and after idling the ball's circle is hidden
        // too.
        hint = menu.getAdapter().getView(1, null, menu).findViewById(hint.getId());
        assertEquals(View.GONE, hint.getVisibility());
        idle();
        assertEquals(View.INVISIBLE, circle.getVisibility());

        menu.performItemClick(null, 2, 0);
        idle();
        waitFor(() -> pageList(centre).getAdapter().getCount() == 2);
        // Row 2 lists gifts, and the first gift's text contains 新手礼包 (the starter gift pack).
        assertTrue(pageList(centre).getAdapter().getItem(0).toString().contains("新手礼包"));

        menu.performItemClick(null, 3, 0);
        idle();
        waitFor(() -> pageList(centre).getAdapter().getCount() == 1);
        // Row 3 lists records, and the only record is the payment for order-9 made above.
        assertTrue(pageList(centre).getAdapter().getItem(0).toString().contains("order-9"));

        // The ball is hidden by hand, so closing the centre must show it again and finish the
        // activity.
        ball().setVisibility(View.INVISIBLE);
        view(centre, "payMainClose").performClick();
        idle();
        assertEquals(View.VISIBLE, ball().getVisibility());
        assertTrue(centre.isFinishing());
    }
}
