/*
 * A FragmentActivity with a left-side ListView of four menu entries that switches a right-hand
 * container between four pages. Each page fragment is created on its first selection and added
 * both to fragmentList and to the container. After that it is only shown or hidden, never removed
 * or recreated. The close view and the back key both call PaySDK.showBallAgain before finishing,
 * and onDestroy sets PaySDK.isUserMain. The message page reports back through onComplete, which
 * refreshes the menu and calls PaySDK.initBallBg.
 */
package pay.winner.cn.paylibrary.dialog;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import pay.winner.cn.paylibrary.adapter.UserMenuAdapter;
import pay.winner.cn.paylibrary.model.MenuItem;
import pay.winner.cn.paylibrary.fragment.GiftFragment;
import pay.winner.cn.paylibrary.fragment.MessageFragment;
import pay.winner.cn.paylibrary.fragment.RechargeRecordFragment;
import pay.winner.cn.paylibrary.fragment.UserInfoFragment;
import pay.winner.cn.paylibrary.utils.MResource;
import pay.winner.cn.paylibrary.utils.PaySDK;
import pay.winner.cn.paylibrary.utils.VoidCallBack;

public class MainUserDialog extends FragmentActivity implements VoidCallBack {

    private ListView leftListView;
    private List<MenuItem> menuItems = new ArrayList<>();
    private UserMenuAdapter menuAdapter;

    private Context context;
    private FragmentManager fragmentManager;
    private FragmentTransaction fragmentTransaction;
    /**
     * Every page added so far. switchFragment shows the chosen page and hides all others in this
     * list, so a page must be added here before it is switched to.
     */
    private List<Fragment> fragmentList;

    private UserInfoFragment userInfoFragment;
    private MessageFragment messageFragment;
    private GiftFragment giftFragment;
    private RechargeRecordFragment rechargeRecordFragment;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Saved fragments are not restored: initViews adds and tracks the pages afresh.
        super.onCreate(null);
        context = this;
        setContentView(MResource.getResourceId(this, "layout", "pay_dialog_main_layout"));
        initViews();
        initMenu();
    }

    private void initViews() {
        leftListView = (ListView) findViewById(MResource.getResourceId(this, "id", "leftListV"));
        fragmentManager = getSupportFragmentManager();
        fragmentList = new ArrayList<>();
        userInfoFragment = new UserInfoFragment();
        fragmentList.add(userInfoFragment);
        // The first page is created at once and added, matching the first menu entry, which starts
        // out selected.
        switchFragment(userInfoFragment, true);
    }

    public void initMenu() {
        // The entry order must match the switch in the item listener: positions 0 to 3 map to
        // UserInfoFragment, MessageFragment, GiftFragment and RechargeRecordFragment.
        menuItems.add(new MenuItem().setTitle("个人信息").setSelected(true));
        menuItems.add(new MenuItem().setTitle("消息").setSelected(false));
        menuItems.add(new MenuItem().setTitle("礼包").setSelected(false));
        menuItems.add(new MenuItem().setTitle("充值记录").setSelected(false));
        refreshMenuAdapter();

        findViewById(MResource.getResourceId(context, "id", "payMainClose")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PaySDK.showBallAgain();
                finish();
            }
        });

        //切换界面
        leftListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Marks only the tapped entry as selected before switching, so the adapter redraws
                // with a single highlighted row.
                if (i < menuItems.size()) {
                    for (int j = 0; j < menuItems.size(); j++)
                        menuItems.get(j).setSelected(j == i);
                    menuAdapter.notifyDataSetChanged();
                    switch (i) {
                        case 0:
                            if (userInfoFragment == null) {
                                userInfoFragment = new UserInfoFragment();
                                fragmentList.add(userInfoFragment);
                                switchFragment(userInfoFragment, true);
                            } else {
                                switchFragment(userInfoFragment, false);
                            }
                            break;
                        case 1:
                            if (messageFragment == null) {
                                messageFragment = new MessageFragment();
                                // Only the message page gets this activity as its callback, which
                                // leads to onComplete.
                                messageFragment.setCallBack(MainUserDialog.this);
                                fragmentList.add(messageFragment);
                                switchFragment(messageFragment, true);
                            } else {
                                switchFragment(messageFragment, false);
                            }
                            break;
                        case 2:
                            if (giftFragment == null) {
                                giftFragment = new GiftFragment();
                                fragmentList.add(giftFragment);
                                switchFragment(giftFragment, true);
                            } else {
                                switchFragment(giftFragment, false);
                            }
                            break;
                        case 3:
                            if (rechargeRecordFragment == null) {
                                rechargeRecordFragment = new RechargeRecordFragment();
                                fragmentList.add(rechargeRecordFragment);
                                switchFragment(rechargeRecordFragment, true);
                            } else {
                                switchFragment(rechargeRecordFragment, false);
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        });

    }

    private void refreshMenuAdapter() {
        // Creates and attaches the adapter on the first call only; later calls just redraw it.
        if (menuAdapter == null) {
            menuAdapter = new UserMenuAdapter(context, menuItems);
            leftListView.setAdapter(menuAdapter);
        } else {
            menuAdapter.notifyDataSetChanged();
        }
    }

    private void switchFragment(Fragment fragment, boolean isAdd) {
        // Uses a fresh transaction for each switch. When isAdd is true, the fragment is added to
        // mainFrame in the same transaction that hides the others, so one commit applies the whole
        // switch.
        fragmentTransaction = fragmentManager.beginTransaction();
        if (isAdd) {
            fragmentTransaction.add(MResource.getResourceId(context, "id", "mainFrame"), fragment);
        }
        for (Fragment f : fragmentList) {
            if (fragment.equals(f)) {
                fragmentTransaction.show(f);
            } else {
                fragmentTransaction.hide(f);
            }
        }
        // commit schedules the change rather than applying it at once.
        fragmentTransaction.commit();
    }


    @Override
    public void onComplete() {
        try {
            if (menuAdapter != null) {
                menuAdapter.notifyDataSetChanged();
            }
            PaySDK.initBallBg();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back skips the default handling and closes the same way as the close view, including on
        // repeated key events.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            PaySDK.showBallAgain();
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Set before the superclass teardown. It runs however the activity ends, including through
        // finish from the close view or the back key.
        PaySDK.isUserMain = true;
        super.onDestroy();
    }
}
