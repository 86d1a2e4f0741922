/*
 * Holds SDK options: whether the floating ball may appear, whether resource ids come from
 * reflection or from getIdentifier, and a login hint duration. PaySDK reads this object, and it is
 * passed on to LoginHintDialog. Each setter returns this so calls can be chained.
 */
package pay.winner.cn.paylibrary.utils;

import android.content.Context;

public class PayInitializationConfig {
    private Context mContext;
    private boolean showBall = true;
    private boolean isIdMethod = true;
    private int loginHintTime = 3000;

    public int getLoginHintTime(){
        return loginHintTime;
    }

    /**
     * 设置登录提示时长
     */
    public PayInitializationConfig setLoginHintTime(int loginHintTime){
        this.loginHintTime = loginHintTime;
        return this;
    }

    public PayInitializationConfig(Context mContext){
        this.mContext = mContext;

    }

    public boolean isShowBall(){return showBall;}

    public PayInitializationConfig setShowBall(boolean showBall){this.showBall = showBall;return this;}
    public boolean isIdMethod(){return isIdMethod;}

    /**
     * 设置sdk获取资源方式 默认id方式
     * @param idMethod true为id方式， false为lookup方式
     */
    public PayInitializationConfig setIdMethod(boolean idMethod) {
        isIdMethod = idMethod;
        return this;
    }
}
