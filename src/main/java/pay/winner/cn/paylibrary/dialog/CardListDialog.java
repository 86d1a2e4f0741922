/*
 * Lists the user's bound cards in a bottom-docked window (portrait) or a full-screen one
 * (landscape), with an add-card row as the list footer. Tapping a card reports it through
 * CardActionListener and closes the dialog; tapping the footer asks the owner to add a card. The
 * adapter's unbind button posts a remove request tagged 16 for that card's bind id. A successful
 * reply picks a replacement card to report, then closes the dialog.
 */
package pay.winner.cn.paylibrary.dialog;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import pay.winner.cn.paylibrary.adapter.CardListAdapter;
import pay.winner.cn.paylibrary.base.BaseDialog;
import pay.winner.cn.paylibrary.model.MenuItem;
import pay.winner.cn.paylibrary.api.ApiRequests;
import pay.winner.cn.paylibrary.utils.MResource;
import pay.winner.cn.paylibrary.utils.PayUtils;

public class CardListDialog extends BaseDialog {

    public interface CardActionListener {
        void onCardChosen(String cardNo, int pos);

        void onAddCardClicked();
    }
    private CardActionListener actionListener;
    /**
     * Copied from the caller's list at construction. The dialog never adds or removes entries, not
     * even after an unbind.
     */
    private List<MenuItem> cards = new ArrayList<>();
    private CardListAdapter cardAdapter;
    private View addCardView = null;
    private ListView cardListView;
    /**
     * Position of the last unbind request, so that the reply handler skips that card when choosing
     * a replacement.
     */
    private int unbindIndex = 0;

    public CardListDialog(Context context, List<MenuItem> menuItem, CardActionListener listener) {
        super(context, MResource.getResourceId(context, "style", "payTranscuteStyle"));
        cards.addAll(menuItem);
        actionListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(MResource.getResourceId(getContext(), "layout", "pay_dialog_card_layout"));


        // Portrait uses three quarters of the screen height, dividing first with integers: 1920
        // gives 480 * 3 = 1440.
        int mCurrentOrientation = getContext().getResources().getConfiguration().orientation;
        if (mCurrentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        } else if (mCurrentOrientation == Configuration.ORIENTATION_PORTRAIT) {
            WindowManager.LayoutParams parms = getWindow().getAttributes();
            parms.gravity = Gravity.BOTTOM;
            parms.height = PayUtils.getScreenHeight(getContext()) / 4 * 3;
            parms.width = PayUtils.getScreenWidth(getContext());
            getWindow().setAttributes(parms);
        }
        initLoadingView();
        initViews();
        // setupAdapter must run before bindListeners, which sets a click listener on the
        // addCardView that setupAdapter inflates.
        setupAdapter();
        bindListeners();
    }

    private void initViews() {
        cardListView = (ListView) findViewById(MResource.getResourceId(getContext(), "id", "payCardRV"));
    }

    private void bindListeners() {
        findViewById(MResource.getResourceId(getContext(), "id", "payCardBack")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        addCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                actionListener.onAddCardClicked();
                dismiss();
            }
        });
        cardListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The bounds check keeps positions outside the card data away from cards.get. A
                // locked card sends no callback, but every tap still closes the dialog.
                if (i < cards.size() && !cards.get(i).isLocked())
                    actionListener.onCardChosen(cards.get(i).getCardNo(), i);
                dismiss();
            }
        });
    }

    private void setupAdapter() {
        addCardView = LayoutInflater.from(getContext()).inflate(MResource.getResourceId(getContext(), "layout", "pay_dialog_add_card"), null);
        cardAdapter = new CardListAdapter(getContext(), cards, new UnbindListener() {
            @Override
            public void onUnbindClicked(int pos) {
                unbindIndex = pos;
                unbindCard(cards.get(pos).getBindId());
            }
        });
        // The footer is added before setAdapter, which older platform versions require.
        cardListView.addFooterView(addCardView);
        cardListView.setAdapter(cardAdapter);
    }

    private void unbindCard(String bindId) {
        try {
            JSONObject removeReq = new JSONObject();
            removeReq.put("cid", bindId);
            ApiRequests.postSigned(16, getContext(), "remove", removeReq, withFlags(true, true));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void handleResult(JSONObject json, String result, int what, int ret) {
        super.handleResult(json, result, what, ret);
        if (!isShowing()) {
            return;
        }

        if (16 == what && ret == 1) {
            // Picks the first locked card other than the one just unbound. If there is none, a
            // fixed marker string with position 0 goes to onCardChosen in place of a card number.
            // For example, with cards locked at 0 and 2 and unbindIndex 0, card 2 is reported.
            int chosen = -1;
            for (int i = 0; i < cards.size(); i ++) {
                if (cards.get(i).isLocked() && i != unbindIndex) {
                    chosen = i;
                    break;
                }
            }
            if (chosen == -1) {
                actionListener.onCardChosen("解绑", 0);
            } else {
                actionListener.onCardChosen(cards.get(chosen).getCardNo(), chosen);
            }
            dismiss();
        }
    }

    public interface UnbindListener {
        void onUnbindClicked(int pos);
    }
}
