/*
 * Lists the user's records from the statistics server's path user/records, using what 27.
 */
package pay.winner.cn.paylibrary.fragment;

/**
 * 充值记录: the user's paid orders.
 */
public class RechargeRecordFragment extends UserListFragment {
    @Override
    protected String path() {
        return "user/records";
    }

    @Override
    protected int what() {
        return 27;
    }
}
