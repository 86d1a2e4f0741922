/*
 * Shows the saved phone ("name") and user id ("uId") in two formatted strings. Both are read once,
 * when the view is created, so a login made later appears only after the view is built again. When
 * a key is missing the getter returns null, and formatting writes it out as the text "null".
 */
package pay.winner.cn.paylibrary.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import pay.winner.cn.paylibrary.base.BaseFragment;
import pay.winner.cn.paylibrary.utils.MResource;
import pay.winner.cn.paylibrary.utils.PayPreferences;

/**
 * 个人信息: the logged-in phone and user id.
 */
public class UserInfoFragment extends BaseFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(MResource.getResourceId(getActivity(), "layout", "pay_fragment_user_info"), container, false);
        ((TextView) view.findViewById(MResource.getResourceId(getActivity(), "id", "payUserPhone"))).setText(getString(
                MResource.getResourceId(getActivity(), "string", "userPhone"), PayPreferences.getString(getActivity(), "name")));
        ((TextView) view.findViewById(MResource.getResourceId(getActivity(), "id", "payUserId"))).setText(getString(
                MResource.getResourceId(getActivity(), "string", "userId"), PayPreferences.getString(getActivity(), "uId")));
        return view;
    }
}
