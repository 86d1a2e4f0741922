package pay.winner.cn.paylibrary.fragment;

/**
 * 礼包: the gift packs the statistics server offers the user.
 */
public class GiftFragment extends UserListFragment {
    @Override
    protected String path() {
        return "user/gifts";
    }

    @Override
    protected int what() {
        return 26;
    }
}
