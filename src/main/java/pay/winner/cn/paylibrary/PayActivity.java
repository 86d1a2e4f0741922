package pay.winner.cn.paylibrary;

import pay.winner.cn.paylibrary.base.BaseActivity;

/**
 * 支付页面. PaySDK's Pay, BankCardPay and CloudFlashPay start it; BaseActivity does the work.
 */
public class PayActivity extends BaseActivity {
}
