/*
 * Provides a common base for user-centre lists. Each subclass supplies only a server path and a
 * what code. onCreateView builds the list and posts a statistics request with the saved uId and
 * token. When the reply arrives with respCode "00", handleResult rebuilds the rows from its "data"
 * array and then calls the onLoaded hook.
 */
package pay.winner.cn.paylibrary.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pay.winner.cn.paylibrary.api.ApiRequests;
import pay.winner.cn.paylibrary.base.BaseFragment;
import pay.winner.cn.paylibrary.utils.MResource;
import pay.winner.cn.paylibrary.utils.PayPreferences;

/**
 * A user-centre page that lists what the statistics server returns for the logged-in user (uId and
 * uIdToken): one two-line row per item, its title and content.
 */
public abstract class UserListFragment extends BaseFragment {
    /**
     * The same list object is given to the SimpleAdapter, so clearing and refilling it and then
     * calling notifyDataSetChanged refreshes the screen.
     */
    private List<Map<String, String>> rows = new ArrayList<>();
    private SimpleAdapter adapter;

    /** The statistics server's path, such as "user/messages". */
    protected abstract String path();

    /**
     * Sent with the request and passed back to handleResult. The subclasses use 25, 26 and 27.
     */
    protected abstract int what();

    /** Called after a list has arrived and is shown. */
    protected void onLoaded() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(MResource.getResourceId(getActivity(), "layout", "pay_fragment_list"), container, false);
        initLoadingView(view);
        ListView listView = (ListView) view.findViewById(MResource.getResourceId(getActivity(), "id", "payFragmentList"));
        // The empty view stays visible until a reply fills the rows, and also after a reply with
        // no items.
        listView.setEmptyView(view.findViewById(MResource.getResourceId(getActivity(), "id", "payFragmentEmpty")));
        adapter = new SimpleAdapter(getActivity(), rows, MResource.getResourceId(getActivity(), "layout", "pay_list_item"),
                new String[]{"title", "content"}, new int[]{MResource.getResourceId(getActivity(), "id", "payListItemTitle"),
                MResource.getResourceId(getActivity(), "id", "payListItemContent")});
        listView.setAdapter(adapter);
        try {
            JSONObject params = new JSONObject();
            params.put("uId", PayPreferences.getString(getActivity(), "uId"));
            params.put("token", PayPreferences.getString(getActivity(), "uIdToken"));
            // The request goes out every time the view is created, so returning to the page
            // fetches the list again.
            ApiRequests.postStats(what(), getActivity(), path(), params, withFlags(true, true));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }

    @Override
    public void handleResult(JSONObject json, String result, int what, String respCode) {
        // A reply that is not "00", or one that arrives after the fragment has left its activity,
        // changes nothing and skips onLoaded.
        if (!"00".equals(respCode) || getActivity() == null) {
            return;
        }
        rows.clear();
        JSONArray list = json.optJSONArray("data");
        // A missing "data" array leaves zero rows, but onLoaded still runs.
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject item = list.optJSONObject(i);
            Map<String, String> row = new HashMap<>();
            // Missing fields become empty strings, and SimpleAdapter shows them as blank lines.
            row.put("title", item.optString("title"));
            row.put("content", item.optString("content"));
            rows.add(row);
        }
        adapter.notifyDataSetChanged();
        onLoaded();
    }
}
