/*
 * Tests the pay flows started from the example game's Pay, BankCardPay and CloudFlashPay buttons,
 * checking the result text the game shows and whether PayActivity finishes. The private helpers
 * chain together: payDialog logs in on the login dialog and returns the pay dialog for the order,
 * and bindCard fills in the card-binding dialog. bindFirstCard uses both to bind a first card, and
 * confirmBankPage plays the bank's part by posting to the URL the bank page would fetch and
 * calling the page's JavaScript bridge. Some steps rely on state left earlier in the same test,
 * such as the token saved by a first payment or a card already bound.
 */
package pay.winner.cn.paylibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pay.winner.cn.paylibrary.api.ApiRequests;
import pay.winner.cn.paylibrary.dialog.BindCardTokenDialog;
import pay.winner.cn.paylibrary.dialog.CardListDialog;
import pay.winner.cn.paylibrary.dialog.InputBoxDialog;
import pay.winner.cn.paylibrary.dialog.PayDialog;
import pay.winner.cn.paylibrary.utils.PayPreferences;
import pay.winner.cn.paylibrary.utils.PaySDK;

/** J4 Pay, J5 BankCardPay, J6 CloudFlashPay. */
public class PayTest extends GameTestBase {
    private static final String PHONE = "13700137000";

    /**
     * Assumes the latest dialog is the login dialog, which is the case when no token is saved. It
     * then checks that the pay dialog shows this order number.
     */
    private PayDialog payDialog(PayActivity payActivity, String tn) throws Exception {
        enterLogin(latestDialog(), PHONE);
        waitFor(() -> latestDialog() instanceof PayDialog);
        PayDialog dialog = (PayDialog) latestDialog();
        assertEquals(tn, ((TextView) find(dialog, "payDialogOrder")).getText().toString());
        return dialog;
    }

    private static String cardText(Dialog dialog) {
        return ((TextView) find(dialog, "payDialogCard")).getText().toString();
    }

    /** Types a card number into the binding dialog that the pay dialog opened, and goes on. */
    private BindCardTokenDialog bindCard(String number) throws Exception {
        waitFor(() -> latestDialog() instanceof BindCardTokenDialog);
        BindCardTokenDialog dialog = (BindCardTokenDialog) latestDialog();
        ((TextView) find(dialog, "payDCTokenInputET")).setText(number);
        find(dialog, "payDCTokenNextStep").performClick();
        return dialog;
    }

    /**
     * BankCardPay with no card yet: paying opens the binding dialog; a card number starting with 62
     * is formatted as typed and bound through the UnionPay control, then it is the current card.
     */
    private PayDialog bindFirstCard(String tn) throws Exception {
        startGame();
        PayActivity payActivity = startPay("BankCardPay", tn);
        PayDialog dialog = payDialog(payActivity, tn);
        // Before any card is bound, the card field shows 添加银行卡 ("add bank card"), and paying opens
        // the binding dialog instead.
        waitFor(() -> cardText(dialog).equals("添加银行卡"));
        find(dialog, "payDialogPay").performClick();
        BindCardTokenDialog bind = bindCard("6222021234567890123");
        // The typed digits are grouped in fours, so the 19 digits appear as groups of 4, 4, 4, 4
        // and 3.
        assertEquals("6222 0212 3456 7890 123", ((TextView) find(bind, "payDCTokenInputET")).getText().toString());
        unionPay(payActivity, "success");
        // The current card is shown masked, with its first four and last four digits and the
        // middle hidden.
        waitFor(() -> cardText(dialog).equals("6222 **** **** 0123"));
        return dialog;
    }

    /** Waits for a bank page, confirms it as the bank would, then the page calls MyShare.Finish(1). */
    private void confirmBankPage() throws Exception {
        waitFor(() -> {
            // latestDialog() is null before any dialog exists. The bank page is loaded with
            // loadDataWithBaseURL, so its HTML is read back from the WebView shadow.
            WebView web = latestDialog() == null ? null : find(latestDialog(), "payDCTokenWebLayout");
            return web != null && shadowOf(web).getLastLoadDataWithBaseURL() != null;
        });
        WebView web = find(latestDialog(), "payDCTokenWebLayout");
        // Takes the first fetch('…') call in the page's HTML. Group 1 is the URL between the
        // quotes, which the page would post to.
        Matcher url = Pattern.compile("fetch\\('([^']+)'").matcher(shadowOf(web).getLastLoadDataWithBaseURL().data);
        assertTrue(url.find());
        HttpURLConnection connection = (HttpURLConnection) new URL(url.group(1)).openConnection();
        connection.setRequestMethod("POST");
        // The stub must accept the POST with status 200 before the page reports that it has
        // finished.
        assertEquals(200, connection.getResponseCode());
        ((BindCardTokenDialog.WebJsBridge) shadowOf(web).getJavascriptInterface("MyShare")).Finish(1);
    }

    @Test
    public void payLogsInFirstThenPaysThroughUnionPay() throws Exception {
        startGame();
        payWithUnionPay("order-1", PHONE);
        assertTrue(payController.get().isFinishing());
    }

    @Test
    public void payCancelledOrFailedInUnionPayFails() throws Exception {
        startGame();
        PayActivity payActivity = startPay("Pay", "order-2");
        find(payDialog(payActivity, "order-2"), "payDialogPay").performClick();
        unionPay(payActivity, "cancel");
        waitFor(() -> result().equals("PayFailure"));
        assertTrue(payActivity.isFinishing());

        // Logging out makes the second payment show the login dialog again, which payDialog
        // expects.
        click("exitLogin");
        PayActivity second = startPay("Pay", "order-2");
        find(payDialog(second, "order-2"), "payDialogPay").performClick();
        unionPay(second, "fail");
        waitFor(() -> result().equals("PayFailure"));
        assertTrue(second.isFinishing());
    }

    @Test
    public void cloudFlashPayWithSavedToken() throws Exception {
        startGame();
        // The first payment logs in and saves a token, so CloudFlashPay goes straight to the pay
        // dialog without logging in.
        payWithUnionPay("order-3", PHONE);
        PayActivity payActivity = startPay("CloudFlashPay", "order-4");
        waitFor(() -> latestDialog() instanceof PayDialog && latestDialog().isShowing());
        find(latestDialog(), "payDialogPay").performClick();
        unionPay(payActivity, "success");
        waitFor(() -> result().equals("PaySucceed"));
    }

    @Test
    public void unknownTokenGoesBackToLogin() throws Exception {
        startGame();
        PayActivity payActivity = startPay("Pay", "order-5");
        PayDialog dialog = payDialog(payActivity, "order-5");
        // Overwriting the token after login means the server rejects the token when the payment is
        // made.
        PayPreferences.saveString(payActivity, "token", "stale");
        find(dialog, "payDialogPay").performClick();
        waitFor(() -> latestDialog() instanceof InputBoxDialog && latestDialog().isShowing());
        assertTrue(!dialog.isShowing());
        // A rejected token is removed from preferences, and the login dialog replaces the pay
        // dialog.
        assertNull(PayPreferences.getString(payActivity, "token"));
        assertEquals("登录已失效，请重新登录", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void payWithoutGameIdFailsAndFinishes() throws Exception {
        startGame();
        // An empty game id makes the payment fail at once, so the result is read without waiting.
        PaySDK.init(activity, activity, "100001", "");
        PayActivity payActivity = startPay("Pay", "order-10");
        assertEquals("PayFailure", result());
        assertTrue(payActivity.isFinishing());
        // Destroyed and set to null here so that stopServer does not destroy it a second time.
        payController.destroy();
        payController = null;
    }

    @Test
    public void tokenCheckAnsweredWithAPageThatIsNotJsonShowsLogin() throws Exception {
        // A separate server on a free port answers every path with status 200 and an HTML body, so
        // the token check gets a successful response that is not JSON.
        HttpServer page = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        page.createContext("/", exchange -> {
            byte[] html = "<html>502 Bad Gateway</html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, html.length);
            exchange.getResponseBody().write(html);
            exchange.close();
        });
        page.start();
        try {
            startGame();
            // A saved token makes PayActivity check that token with the pay server before it shows
            // anything.
            PayPreferences.saveString(activity, "token", "T1");
            ApiRequests.payServerUrl = "http://127.0.0.1:" + page.getAddress().getPort() + "/";
            startPay("Pay", "order-11");
            waitFor(() -> latestDialog() instanceof InputBoxDialog && latestDialog().isShowing());
        } finally {
            // Stops without waiting for open exchanges. Being in finally, it runs even when
            // waitFor times out.
            page.stop(0);
        }
    }

    @Test
    public void bankCardPayBindsCardThenPaysOnBankPage() throws Exception {
        PayDialog dialog = bindFirstCard("order-6");
        // Once the first card is bound, the binding dialog, which is still the latest dialog, has
        // closed.
        assertTrue(!latestDialog().isShowing());

        find(dialog, "payDialogPay").performClick();
        confirmBankPage();
        waitFor(() -> result().equals("PaySucceed"));
    }

    @Test
    public void bindOnBankPageChooseAndUnbindCards() throws Exception {
        PayDialog dialog = bindFirstCard("order-7");
        PayActivity payActivity = payController.get();

        find(dialog, "payDialogCard").performClick();
        CardListDialog list = (CardListDialog) latestDialog();
        ListView rows = find(list, "payCardRV");
        // With one card bound, the row after it opens the binding dialog. The row is built through
        // the adapter and clicked directly.
        rows.getAdapter().getView(1, null, rows).performClick();
        // Unlike the card starting with 62, this card is confirmed on the bank page and not
        // through the UnionPay control.
        bindCard("4367421234567890");
        confirmBankPage();
        waitFor(() -> cardText(dialog).equals("4367 **** **** 7890"));

        find(dialog, "payDialogCard").performClick();
        list = (CardListDialog) latestDialog();
        rows = find(list, "payCardRV");
        // The list now holds two bound cards and one more row.
        assertEquals(3, rows.getAdapter().getCount());
        // Clicking item 0 makes the first card current again.
        rows.performItemClick(null, 0, 0);
        waitFor(() -> cardText(dialog).equals("6222 **** **** 0123"));

        find(dialog, "payDialogCard").performClick();
        rows = find(latestDialog(), "payCardRV");
        // The unbind button is found by name inside the row view. Unbinding the current card makes
        // the other card current.
        rows.getAdapter().getView(0, null, rows).findViewById(
                payActivity.getResources().getIdentifier("payCardItemUnbind", "id", payActivity.getPackageName())).performClick();
        waitFor(() -> cardText(dialog).equals("4367 **** **** 7890"));
    }

    @Test
    public void rejectedCardNumbers() throws Exception {
        startGame();
        PayActivity payActivity = startPay("BankCardPay", "order-8");
        PayDialog dialog = payDialog(payActivity, "order-8");
        waitFor(() -> cardText(dialog).equals("添加银行卡"));
        find(dialog, "payDialogPay").performClick();
        // An empty number shows a toast and leaves the dialog open.
        bindCard("");
        assertEquals("请输入银行卡号", ShadowToast.getTextOfLatestToast());
        // "1234 5678" has only 8 digits, fewer than the 12 required.
        bindCard("1234 5678");
        assertEquals("银行卡号应为12到20位数字", ShadowToast.getTextOfLatestToast());
        assertTrue(latestDialog().isShowing());
    }
}
