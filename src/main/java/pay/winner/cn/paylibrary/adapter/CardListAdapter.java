/*
 * Binds a list of bank cards to rows for the card-choice dialog. getView reuses a recycled row
 * when it can, fills in the card number, and shows the "current" mark only on the locked card. It
 * also routes each row's unbind button to the listener with that row's position. The adapter holds
 * the caller's list itself, not a copy, so changes to that list appear after notifyDataSetChanged.
 */
package pay.winner.cn.paylibrary.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import pay.winner.cn.paylibrary.dialog.CardListDialog;
import pay.winner.cn.paylibrary.model.MenuItem;
import pay.winner.cn.paylibrary.utils.MResource;

/**
 * Bank card rows: the masked number, a mark on the card in use, and an unbind button.
 */
public class CardListAdapter extends BaseAdapter {
    private Context context;
    private List<MenuItem> cards;
    private CardListDialog.UnbindListener listener;

    /**
     * The listener receives only a position, so the caller must look the card up in the same list
     * it passed here.
     */
    public CardListAdapter(Context context, List<MenuItem> cards, CardListDialog.UnbindListener listener) {
        this.context = context;
        this.cards = cards;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return cards.size();
    }

    @Override
    public Object getItem(int position) {
        return cards.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Rows have no ids of their own, so the position serves as the id.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A row is inflated only when there is no recycled one; attachToRoot is false because the
        // ListView adds the row itself.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(MResource.getResourceId(context, "layout", "pay_card_item"), parent, false);
        }
        MenuItem card = cards.get(position);
        ((TextView) convertView.findViewById(MResource.getResourceId(context, "id", "payCardItemNo"))).setText(card.getCardNo());
        // Both branches are needed because a recycled row keeps the visibility it had for its
        // previous card.
        convertView.findViewById(MResource.getResourceId(context, "id", "payCardItemCurrent"))
                .setVisibility(card.isLocked() ? View.VISIBLE : View.GONE);
        // The click listener is replaced on every bind, so a recycled row reports its current
        // position and not the one it was first built for.
        convertView.findViewById(MResource.getResourceId(context, "id", "payCardItemUnbind")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onUnbindClicked(position);
            }
        });
        return convertView;
    }
}
