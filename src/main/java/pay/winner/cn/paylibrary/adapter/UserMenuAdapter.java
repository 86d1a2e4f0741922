/*
 * Feeds a list of menu rows to an Android list view, each row showing a title, an icon and an
 * optional hint badge. getView inflates the row layout only when no recycled view is given, caches
 * its three child views in a ViewHolder stored as the view's tag, and then repaints every field on
 * each call, since a recycled view still carries the previous row's state. A row's selected flag
 * swaps its text and background colors and picks its icon from one of two parallel arrays. The
 * hint badge can appear only on the second row, driven by the stored msgcheck preference.
 */
package pay.winner.cn.paylibrary.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import pay.winner.cn.paylibrary.model.MenuItem;
import pay.winner.cn.paylibrary.utils.MResource;
import pay.winner.cn.paylibrary.utils.PayPreferences;

public class UserMenuAdapter extends BaseAdapter {
    /**
     * Replaced by the constructor's list, which is kept by reference, so changes the caller makes
     * to that list appear after notifyDataSetChanged.
     */
    private List<MenuItem> items = new ArrayList<>();
    private Context context;

    /**
     * Indexed by row position and parallel to unselectedIcons: row 0 takes the first entry and row
     * 3 the fourth, so the menu can hold at most four items before getView goes out of bounds.
     */
    private int[] selectedIcons = {MResource.getResourceId(context, "mipmap", "pay_user_logo_yes"),
            MResource.getResourceId(context, "mipmap", "pay_msg_logo_yes"),
            MResource.getResourceId(context, "mipmap", "pay_kac_logo_yes"),
            MResource.getResourceId(context, "mipmap", "pay_record_logo_yes")};
    private int[] unselectedIcons = {MResource.getResourceId(context, "mipmap", "pay_user_logo_no"),
            MResource.getResourceId(context, "mipmap", "pay_msg_logo_no"),
            MResource.getResourceId(context, "mipmap", "pay_kac_logo_no"),
            MResource.getResourceId(context, "mipmap", "pay_record_logo_no")};

    public UserMenuAdapter(Context context, List<MenuItem> items) {
        this.items = items;
        this.context = context;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getMenuItem(position);
    }

    public MenuItem getMenuItem(int position) {
        return items.get(position);
    }

    /**
     * Every row reports id 0, so callers cannot tell rows apart by id and must use the position.
     */
    public long getItemId(int position) {
        return 0L;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(MResource.getResourceId(context, "layout", "pay_main_user_left_item"), null);
            holder = new ViewHolder();
            holder.nameView = (TextView) convertView.findViewById(MResource.getResourceId(context, "id", "payMULIName"));
            holder.logoView = (ImageView) convertView.findViewById(MResource.getResourceId(context, "id", "payMULILogo"));
            holder.hintView = (ImageView) convertView.findViewById(MResource.getResourceId(context, "id", "payMULIHint"));
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }
        // 填值
        holder.nameView.setText(this.items.get(position).getTitle());
        // 判断是高亮还是变灰
        if (this.items.get(position).isSelected()) {
            // Selected and unselected rows use the same two color resources with text and
            // background swapped, so a selected row is the inverse of the others.
            holder.nameView.setTextColor(context.getResources().getColor(MResource.getResourceId(context, "color", "pay_color_2576ad")));
            convertView.setBackgroundColor(context.getResources().getColor(MResource.getResourceId(context, "color", "pay_color_ffffff")));
            holder.logoView.setBackgroundResource(selectedIcons[position]);
        } else { 
            holder.nameView.setTextColor(context.getResources().getColor(MResource.getResourceId(context, "color", "pay_color_ffffff")));
            convertView.setBackgroundColor(context.getResources().getColor(MResource.getResourceId(context, "color", "pay_color_2576ad")));
            holder.logoView.setBackgroundResource(unselectedIcons[position]);
        }
        // 判断消息列表是否有新消息
        if (position == 1) {
            if ("1".equals(PayPreferences.getStringOrDefault(context, "msgcheck", "0"))) {
                holder.hintView.setVisibility(View.VISIBLE);
            } else {
                holder.hintView.setVisibility(View.GONE);
            }
        } else {
            holder.hintView.setVisibility(View.GONE);
        }

        return convertView;
    }

    public class ViewHolder {
        public ImageView hintView; // 显示是否有新内容的提示
        public ImageView logoView;
        public TextView nameView;

        public ViewHolder() {
        }
    }
}
