package pay.winner.cn.paylibrary.fragment;

import pay.winner.cn.paylibrary.utils.PayPreferences;
import pay.winner.cn.paylibrary.utils.VoidCallBack;

/**
 * 消息. Once the messages are shown they count as read: msgcheck goes to "0" and the callback
 * clears the menu hint and the ball's circle.
 */
public class MessageFragment extends UserListFragment {
    private VoidCallBack callBack;

    public void setCallBack(VoidCallBack callBack) {
        this.callBack = callBack;
    }

    @Override
    protected String path() {
        return "user/messages";
    }

    @Override
    protected int what() {
        return 25;
    }

    @Override
    protected void onLoaded() {
        PayPreferences.saveString(getActivity(), "msgcheck", "0");
        if (callBack != null) {
            callBack.onComplete();
        }
    }
}
