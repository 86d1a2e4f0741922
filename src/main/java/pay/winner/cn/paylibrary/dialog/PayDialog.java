/*
 * Drives a single order from the pay button to the final result. For PayWay 2 it loads the user's
 * bound cards from the server and keeps one as current. A "pay" request goes out, and its reply is
 * passed on through the listener as a UnionPay tn or as bank-page html. The host then reports back
 * through onPayResult or submitBoundCard. Every reply arrives in handleResult and is dispatched by
 * its what code, using the shared fields cards, currentCard, currentBindId, pickNewest and
 * resultCode.
 */
package pay.winner.cn.paylibrary.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import pay.winner.cn.paylibrary.api.ApiRequests;
import pay.winner.cn.paylibrary.base.BaseDialog;
import pay.winner.cn.paylibrary.model.MenuItem;
import pay.winner.cn.paylibrary.utils.MResource;
import pay.winner.cn.paylibrary.utils.PayPreferences;
import pay.winner.cn.paylibrary.utils.PaySDK;
import pay.winner.cn.paylibrary.utils.PayUtils;

/**
 * 支付窗口. Shows the order and pays it the way PaySDK.PayWay says: 1 and 3 through the UnionPay
 * control, 2 with a bound bank card through the bank's page. Closing it fails the payment.
 */
public class PayDialog extends BaseDialog {

    public interface PayDialogListener {
        void onUnionPay(String tn);

        void onBindCard(String phoneNum, String content);

        void onShowContent(String content);

        void onPaySuccess();

        void onPayFailure();
    }

    /**
     * The what codes tell this dialog's three replies apart in handleResult. They differ from
     * InputBoxDialog's 1 and 2 and from the fragments' 25 to 27.
     */
    private static final int WHAT_CARD_LIST = 21, WHAT_PAY = 22, WHAT_PAY_RESULT = 23;

    private String transactionNumber;
    private PayDialogListener listener;
    /**
     * Rebuilt by showCards. The same list object is handed to CardListDialog.
     */
    private List<MenuItem> cards = new ArrayList<>();
    /**
     * Null means there is no card to pay with, so pay opens card binding instead of sending a
     * request.
     */
    private MenuItem currentCard;
    /**
     * Survives a reload so that showCards can select the same card again after the list is
     * fetched.
     */
    private String currentBindId;
    /**
     * Set by submitBoundCard and cleared by the next showCards, so the newest-card choice applies
     * to exactly one reload.
     */
    private boolean pickNewest = false;
    /**
     * The code from the latest onPayResult, read when its reply arrives to decide whether an
     * unpaid order fails.
     */
    private int resultCode = 0;
    private TextView cardView;

    public PayDialog(Activity activity, String tn, PayDialogListener listener) {
        super(activity, MResource.getResourceId(activity, "style", "payTranscuteStyle"));
        transactionNumber = tn;
        this.listener = listener;
        // Back and outside touches cannot dismiss the dialog without a result. Back is handled in
        // onKeyDown, which goes through close().
        setCancelable(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(MResource.getResourceId(getContext(), "layout", "pay_dialog_pay_layout"));
        initLoadingView();
        ((TextView) findViewById(MResource.getResourceId(getContext(), "id", "payDialogOrder"))).setText(transactionNumber);
        cardView = (TextView) findViewById(MResource.getResourceId(getContext(), "id", "payDialogCard"));
        findViewById(MResource.getResourceId(getContext(), "id", "payDialogClose")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                close();
            }
        });
        findViewById(MResource.getResourceId(getContext(), "id", "payDialogPay")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pay();
            }
        });
        // Only bank-card payment needs the card row, and its cards are fetched as soon as the
        // dialog is built.
        if (PaySDK.PayWay == 2) {
            cardView.setVisibility(View.VISIBLE);
            cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    chooseCard();
                }
            });
            loadCards();
        } else {
            cardView.setVisibility(View.GONE);
        }
    }

    /**
     * Every way of leaving without paying goes through here, so the host always receives
     * onPayFailure.
     */
    private void close() {
        dismiss();
        listener.onPayFailure();
    }

    private String phone() {
        return PayPreferences.getString(getContext(), "name");
    }

    private void loadCards() {
        try {
            JSONObject params = new JSONObject();
            params.put("tn", transactionNumber);
            ApiRequests.postSigned(WHAT_CARD_LIST, getContext(), "cardList", params, withFlags(true, true));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void chooseCard() {
        // With no cards loaded, tapping the row goes straight to binding, with the saved phone and
        // empty content.
        if (cards.isEmpty()) {
            listener.onBindCard(phone(), "");
            return;
        }
        new CardListDialog(getContext(), cards, new CardListDialog.CardActionListener() {
            @Override
            public void onCardChosen(String cardNo, int pos) {
                // After an unbind the list has changed: the current card stays if it is left,
                // else the first card takes its place.
                currentBindId = pos < cards.size() && !"解绑".equals(cardNo) ? cards.get(pos).getBindId() : null;
                // The reload picks the current card again by currentBindId. For example, with
                // cards [A, B] and B chosen at position 1, B stays current; after an unbind the id
                // is null and the first card returned becomes current.
                loadCards();
            }

            @Override
            public void onAddCardClicked() {
                listener.onBindCard(phone(), "");
            }
        }).show();
    }

    private void pay() {
        try {
            JSONObject params = new JSONObject();
            params.put("tn", transactionNumber);
            params.put("payWay", PaySDK.PayWay);
            if (PaySDK.PayWay == 2) {
                // Paying by card without a current card opens binding instead of sending a pay
                // request.
                if (currentCard == null) {
                    listener.onBindCard(phone(), "");
                    return;
                }
                params.put("bindId", currentCard.getBindId());
            }
            ApiRequests.postSigned(WHAT_PAY, getContext(), "pay", params, withFlags(true, true));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the server whether the order is paid. code: 1 success, 2 fail, 3 cancel from the UnionPay
     * control, 0 after the bank page. Unpaid after 2 or 3 fails the payment; unpaid after 0 or 1
     * leaves the dialog open.
     */
    public void onPayResult(int code, boolean showLoading, boolean showTip) {
        try {
            // Stored before the request because the reply does not carry the code back.
            resultCode = code;
            JSONObject params = new JSONObject();
            params.put("tn", transactionNumber);
            params.put("resCode", code);
            ApiRequests.postSigned(WHAT_PAY_RESULT, getContext(), "payResult", params, withFlags(showLoading, showTip));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A card was bound ("card;card"): reloads the cards and makes the newest one current.
     */
    public void submitBoundCard(String card) {
        // The card argument is not read; the newest card is taken from the reloaded list instead.
        pickNewest = true;
        loadCards();
    }

    @Override
    public void handleResult(JSONObject json, String result, int what, int ret) {
        // Replies that arrive after the dialog has closed are dropped, so a late reply cannot
        // report a second result.
        if (!isShowing()) {
            return;
        }
        // A card list reply with ret other than 1 leaves the old cards and row text as they were.
        if (WHAT_CARD_LIST == what && ret == 1) {
            showCards(json.optJSONArray("cards"));
        } else if (WHAT_PAY == what && ret == 1) {
            if (PaySDK.PayWay == 2) {
                listener.onShowContent(json.optString("html"));
            } else {
                listener.onUnionPay(json.optString("tn"));
            }
        } else if (WHAT_PAY_RESULT == what) {
            // Both conditions are needed; optBoolean gives false when "paid" is missing.
            if (ret == 1 && json.optBoolean("paid")) {
                dismiss();
                listener.onPaySuccess();
            } else if (resultCode == 2 || resultCode == 3) {
                close();
            }
        }
    }

    private void showCards(JSONArray list) {
        // Both are reset first, so an empty or missing list ends with no current card and the
        // addCard text.
        cards.clear();
        currentCard = null;
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject card = list.optJSONObject(i);
            // Each card is rebuilt from the reply with locked false, so only the card chosen below
            // is marked.
            cards.add(new MenuItem().setCardNo(card.optString("cardNo")).setBindId(card.optString("bindId")));
        }
        if (!cards.isEmpty()) {
            // The default pick is the first card, or the last when a card has just been bound.
            currentCard = cards.get(pickNewest ? cards.size() - 1 : 0);
            for (MenuItem card : cards) {
                // Without pickNewest, a card whose bindId matches currentBindId replaces the
                // default. For example, with [a, b] and currentBindId "b", b becomes current.
                if (!pickNewest && card.getBindId().equals(currentBindId)) {
                    currentCard = card;
                }
            }
            // The adapter shows the current mark on locked cards.
            currentCard.setLocked(true);
            currentBindId = currentCard.getBindId();
        }
        // Cleared even when the list is empty, so a failed bind does not pick the newest card on a
        // later reload.
        pickNewest = false;
        cardView.setText(currentCard != null ? currentCard.getCardNo()
                : getContext().getString(MResource.getResourceId(getContext(), "string", "addCard")));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back event acts, so holding the key does not report failure more than
        // once.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            close();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
