/*
 * Shows a draggable floating icon in its own window above an activity and positions it by editing
 * WindowManager layout params. Touch handling moves the window with the finger; on release, a
 * handler steps it sideways to the nearer screen edge. A tap either pulls a half-hidden icon back
 * into view or runs the menu action. One-shot timer tasks post messages to the same handler: after
 * 3 s idle the icon swaps to a translucent image, and 2 s later it is docked half off-screen.
 * Touch code, timers and handler share the position, side and docked fields, and detach stops them
 * all and removes the window.
 */
package pay.winner.cn.paylibrary.utils.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.Timer;
import java.util.TimerTask;

import pay.winner.cn.paylibrary.utils.Action;
import pay.winner.cn.paylibrary.utils.MResource;

public class FloatWinImage extends LinearLayout implements View.OnTouchListener {

    public void setOnMenuClick(Action menuListener) {
        this.menuListener = menuListener;
    }

    private Action menuListener;

    public FloatWinImage(Activity context) {
        super(context);
        // Set before initViews, because initViews resolves view ids through this activity.
        this.activity = context;
        View view = View.inflate(context, MResource.getResourceId(context, "layout", "pay_window_left"), null);
        initViews(view);
        addView(view);
        // The field initializers (layoutParams, handler, edgeStep) have already run by this point,
        // because Java runs them right after super(), so layoutParams and handler are non-null
        // here.
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        logoResId = MResource.getResourceId(context, "mipmap", "pay_logo_yinlian");
        lucencyLogoResId = MResource.getResourceId(context, "mipmap", "pay_logo_yinlian_lucency");
        screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        screenHeight = context.getResources().getDisplayMetrics().heightPixels;
        setOnTouchListener(this);
        layoutParams.type = WindowManager.LayoutParams.LAST_APPLICATION_WINDOW;
        layoutParams.format = PixelFormat.RGBA_8888;
        // Not focusable and not touch-modal: key focus stays with the activity, and touches
        // outside the icon reach the windows behind it. FLAG_LAYOUT_NO_LIMITS lets the window sit
        // partly off-screen, which docking relies on.
        layoutParams.flags = layoutParams.flags
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // The window is first added at the top-left (x = y = 0), then moved to half the screen
        // height while staying on the left edge.
        windowManager.addView(this, layoutParams);
        layoutParams.y = screenHeight / 2;
        windowManager.updateViewLayout(this, layoutParams);
        startFadeTimer();

    }

    /**
     * Shared by every positioning call; x and y are the window's top-left corner in screen pixels,
     * because gravity is TOP | LEFT.
     */
    private WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();

    private WindowManager windowManager;

    private int logoResId;

    /**
     * Pixels the slide animation moves per handler step.
     */
    private int edgeStep = 20;

    private Activity activity;

    /**
     * docked is set only by dockAt and cleared by moveTo or by a tap; onRightSide records which
     * edge the last slide headed for and picks the dock position.
     */
    private boolean dragging = false, docked, onRightSide = false;

    /**
     * rawX/rawY are the finger's screen position; downX/downY are where the finger landed inside
     * the view, so rawX - downX is the window's left edge under the finger.
     */
    private int rawX, rawY, downX, downY, screenWidth, screenHeight;

    /**
     * Icon size is refreshed on every touch and also read at first pre-draw; containerWidth stays
     * 0 until that first measurement.
     */
    private int iconWidth, iconHeight, containerWidth = 0;

    private int lucencyLogoResId;

    private static final int MSG_FADE_ICON = 0, // 显示半透明图标
            MSG_SNAP_EDGE = 1,// 贴边
            MSG_SLIDE = 2,
            MSG_AUTO_HIDE = 3;

    private ImageView iconView, circleView;

    private Timer fadeTimer, snapTimer, idleTimer;

    private TimerTask fadeTask, snapTask, idleTask;

    /**
     * 显示一个透明色的图片
     */
    public void startFadeTimer() {
        // Restores the icon if it was hidden, so the fade cycle always starts from a visible icon.
        if (iconView.getVisibility() == INVISIBLE) {
            iconView.setVisibility(VISIBLE);
        }
        // A cancelled Timer cannot be scheduled again, so each start cancels the old one and
        // creates a new one.
        cancelFadeTimer();
        fadeTimer = new Timer();
        fadeTask = new TimerTask() {
            @Override
            public void run() {
                // Skipped while a drag is in progress, so the icon is not swapped to the
                // translucent image under the finger.
                if (!dragging) {
                    handler.sendEmptyMessage(MSG_FADE_ICON);
                }
            }
        };
        // One-shot: fires once after 3 s. MSG_FADE_ICON then chains into the 2 s snap timer.
        fadeTimer.schedule(fadeTask, 3000);
    }

    /*
     * 2秒后发送自动贴边消息
     */
    public void startIdleTimer() {
        idleTimer = new Timer();
        idleTask = new TimerTask() {
            @Override
            public void run() {
                handler.sendEmptyMessage(MSG_AUTO_HIDE);
            }
        };
        idleTimer.schedule(idleTask, 2000);
    }

    public void cancelIdleTimer() {
        if (idleTimer != null) {
            idleTimer.cancel();
            idleTimer = null;
        }
        if (idleTask != null) {
            idleTask.cancel();
            idleTask = null;
        }
    }

    /**
     * Nulling both fields makes repeated calls no-ops, so every touch event and detach can call
     * this freely.
     */
    public void cancelFadeTimer() {
        if (fadeTimer != null) {
            fadeTimer.cancel();
            fadeTimer = null;
        }
        if (fadeTask != null) {
            fadeTask.cancel();
            fadeTask = null;
        }
    }

    public void startSnapTimer() {
        // Cancels first, so at most one snap is pending and a new start pushes the deadline out to
        // 2 s from now.
        cancelSnapTimer();
        snapTimer = new Timer();
        snapTask = new TimerTask() {
            @Override
            public void run() {
                handler.sendEmptyMessage(MSG_SNAP_EDGE);
            }
        };
        snapTimer.schedule(snapTask, 2000);
    }

    public void cancelSnapTimer() {
        if (snapTimer != null) {
            snapTimer.cancel();
            snapTimer = null;// 防止重复调用
        }
        if (snapTask != null) {
            snapTask.cancel();
            snapTask = null;// 防止重复调用
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Read on each touch because the sizes are 0 until the view has been laid out.
        iconWidth = iconView.getWidth();
        iconHeight = iconView.getHeight();

            rawX = (int) event.getRawX();
            rawY = (int) event.getRawY();

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    // 获取相对本View左上角的坐标
                    downX = (int) event.getX();
                    downY = (int) event.getY();
                    cancelFadeTimer();
                    cancelIdleTimer();
                    cancelSnapTimer();
                    iconView.setImageResource(logoResId);
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    // Movement up to 10 px from the touch-down point counts as a tap, not a drag.
                    int offsetX = Math.abs((int) (event.getX() - downX));
                    int offsetY = Math.abs((int) (event.getY() - downY));
                    if (offsetX > 10 || offsetY > 10) {// 拖动距离大于10才开始拖动
                        cancelFadeTimer();
                        cancelIdleTimer();
                        cancelSnapTimer();
                        dragging = true;
                        // Keeps the same grip point under the finger: with the finger at raw x 500
                        // and 30 px into the icon, the window's left goes to 470, then is clamped
                        // to 0..screenWidth - iconWidth.
                        int curMoveX = rawX - downX;
                        int curMoveY = rawY - downY;
                        if (curMoveX < 0) {
                            curMoveX = 0;
                        }

                        if (curMoveX > screenWidth - iconWidth) {
                            curMoveX = screenWidth - iconWidth;
                        }

                        if (curMoveY < 0) {
                            curMoveY = 0;
                        }

                        if (curMoveY > screenHeight - iconHeight) {
                            curMoveY = screenHeight - iconHeight;
                        }

                        moveTo(curMoveX, curMoveY);
                    }
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    if (dragging) {
                        dragging = false;
                        // The release x and y become the slide's start; the first step runs 18 ms
                        // later, and moveTo clamps y on every step.
                        Message message = new Message();
                        message.what = MSG_SLIDE;
                        message.arg1 = rawX - downX;
                        message.arg2 = rawY - downY;
                        handler.sendMessageDelayed(message, 18);
                    } else {
                        // A tap on a docked, half-hidden icon slides it fully back onto the same
                        // side instead of opening the menu.
                        if (docked) {
                            // 拖拽结束后的贴边活动
                            if (onRightSide)
                                dockAt(screenWidth - iconWidth);
                            else
                                dockAt(0);

                            // Must follow dockAt, which sets docked to true; clearing it means the
                            // next tap runs the menu action.
                            docked = false;
                        } else {
                            if (menuListener != null) {
                                menuListener.execute();
                            }
                        }
                        startFadeTimer();
                    }
                    break;
                }
            }
        // Consuming every event is what keeps MOVE and UP events arriving after DOWN.
        return true;
    }

    /**
     * Only y is clamped here; callers clamp x. Landing exactly on either edge restarts the
     * fade-then-dock cycle, and any move clears docked.
     */
    public void moveTo(int x, int y) {
        if (y < 0) {
            y = 0;
        }
        if (y > screenHeight - iconHeight) {
            y = screenHeight - iconHeight;
        }

        layoutParams.x = x;
        layoutParams.y = y;
        windowManager.updateViewLayout(this, layoutParams);
        if (x == 0 || x == screenWidth - iconWidth) {
            startFadeTimer();
        }
        docked = false;
    }

    /**
     * Changes only x and keeps the current y. Negative or past-edge x values are used to hide half
     * the icon.
     */
    public void dockAt(int x) {
        layoutParams.x = x;
        windowManager.updateViewLayout(this, layoutParams);
        docked = true;
    }

    /**
     * Created with no explicit Looper, so it runs on the thread that constructs this view; timer
     * threads post here so all view and window updates happen on that thread.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_SNAP_EDGE:
                    cancelSnapTimer();
                    if (onRightSide) {
                        // Leaves half the icon visible: with iconWidth 100 and screenWidth 1080, x
                        // becomes 1030 on the right or -50 on the left.
                        dockAt(screenWidth - iconWidth / 2);
                    } else {
                        dockAt(-iconWidth / 2);
                    }
                    break;
                case MSG_FADE_ICON:
                    // Second stage of the idle cycle: translucent image now, then a
                    // half-off-screen dock 2 s later.
                    iconView.setImageResource(lucencyLogoResId);
                    cancelFadeTimer();
                    startSnapTimer();
                    break;
                case MSG_SLIDE:
                    // The slide's current x, carried from message to message.
                    int slideX = msg.arg1;

                    // Picks the nearer edge from the current x. Example, width 1080, icon 100,
                    // release at 700: 700 >= 540, so x goes 720, 740, ... and is clamped to 980
                    // after 14 steps, one every 10 ms.
                    if (screenWidth / 2 > slideX) {
                        onRightSide = false;
                        slideX -= edgeStep;
                        if (slideX < 0)
                            slideX = 0;
                    } else {
                        onRightSide = true;
                        slideX += edgeStep;
                        if (slideX > (screenWidth - iconWidth))
                            slideX = screenWidth - iconWidth;
                    }

                    moveTo(slideX, msg.arg2);

                    // Stops once an edge is reached. The moveTo just above already restarted the
                    // fade timer for that edge.
                    if (slideX >= (screenWidth - iconWidth) || slideX == 0)
                        return;

                    // A new Message is built because the looper recycles msg after handleMessage
                    // returns, so msg cannot be resent.
                    Message message = new Message();
                    message.what = MSG_SLIDE;
                    message.arg1 = slideX;
                    message.arg2 = msg.arg2;
                    message.obj = msg.obj;
                    handler.sendMessageDelayed(message, 10);

                    break;
                default:
                    break;
            }
        }
    };

    private void initViews(final View view) {
        iconView = (ImageView) view.findViewById(MResource.getResourceId(activity, "id", "ll_ico"));
        circleView = (ImageView) view.findViewById(MResource.getResourceId(activity, "id", "ll_Circle"));
        if (containerWidth == 0) {
            // Records the measured sizes once, at the first pre-draw; returning true lets the draw
            // go ahead.
            view.getViewTreeObserver().addOnPreDrawListener(
                    new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            if (containerWidth == 0) {
                                containerWidth = view.getMeasuredWidth();
                                iconWidth = iconView.getMeasuredWidth();
                            }
                            return true;
                        }
                    });
        }
    }

    // 显示在icon外围的转圆圈
    public void showCircle() {
        // The null check covers a layout that has no ll_Circle view.
        if (circleView != null) {
            circleView.setVisibility(VISIBLE);
        }
    }

    // 显示没有转圈的图标
    public void hideCircle() {
        if (circleView != null) {
            circleView.setVisibility(INVISIBLE);
        }
    }

    // 资源回收
    public void detach() {
        // The timers are cancelled and queued handler messages dropped before removal, so that
        // nothing moves the removed window.
        cancelFadeTimer();
        cancelSnapTimer();
        cancelIdleTimer();
        handler.removeCallbacksAndMessages(null);
        // Removal is skipped only if the window manager was never obtained.
        if (windowManager != null)
            windowManager.removeView(this);
    }
}
