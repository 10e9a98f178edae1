/*
 * Wraps a Dialog that shows download progress as a ring, with a message, a retry button and a
 * cancel button. createView must run first, because the setters dereference the views and the
 * dialog it creates. show marks a new run, so the next updateProgress locks retry and then sends
 * the percentage through a Handler that sets the ring. A retry action set with setRetryAction runs
 * only while unlocked. dismiss drops the dialog, so a later createView builds a fresh one.
 */
package com.bririvan.appstore.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.util.DeviceUtils;
import com.bririvan.appstore.R;
import com.bririvan.appstore.view.RingProgressBar;

/**
 * 下载应用时进度对话框
 */
public class ProgressDialog {

    private Context context;
    private Dialog dialog;
    private TextView messageText;
    private RingProgressBar progressRing;
    private ImageView statusIcon;
    private TextView retryButton;
    private TextView cancelButton;
    private LinearLayout dialogLayout;

    /**
     * Read only by the back-key listener. While it is false, its initial value, back presses are
     * swallowed.
     */
    private boolean dismissOnBack = false;
    /**
     * Set by show and cleared by the first updateProgress, which locks retry at that point.
     */
    private boolean progressStarting = false;
    private boolean retryPending;
    /**
     * While true, the setRetryAction click handler skips the ring reset and does not call the
     * listener.
     */
    private boolean progressLocked = false;

    /**
     * 进度更新回调
     */
    private Handler progressHandler = new Handler() {

        // msg.obj must hold an Integer percentage. The Handler was built without a Looper, so this
        // runs on the thread that constructed the object.
        public void handleMessage(Message msg) {
            int mProgress = (Integer) msg.obj;
            if (progressRing != null) {
                progressRing.setProgress(mProgress);
            }
        }
    };

    public ProgressDialog(Context context) {
        new Handler();
        this.context = context;
    }

    /**
     * 创建对话框视图
     */
    public ProgressDialog createView() {
        LayoutInflater inflater = LayoutInflater.from(context);
        View dialogView = inflater.inflate(R.layout.dialog_down_load_item, null);
        messageText = dialogView.findViewById(R.id.tv_fresh_down_text);
        progressRing = dialogView.findViewById(R.id.progress_ring_view);
        statusIcon = dialogView.findViewById(R.id.iv_down_load_status);
        retryButton = dialogView.findViewById(R.id.tv_fresh_down_again);
        cancelButton = dialogView.findViewById(R.id.tv_fresh_cannle);
        dialogLayout = dialogView.findViewById(R.id.ll_down_load_dialog);
        // A dialog is built only when none exists. dismiss clears it, so the next createView makes
        // a new one.
        if (dialog == null) {
            dialog = new Dialog(context, R.style.AlertDialogStyle);
            dialog.setContentView(dialogView);
        }
        // Fixes the dialog width at 70% of the screen width, for example 756px on a 1080px screen.
        dialogLayout.setLayoutParams(new FrameLayout.LayoutParams((int)(DeviceUtils.getScreenWidth(context) * 0.7),ViewGroup.LayoutParams.WRAP_CONTENT));
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        return this;
    }

    public void setStatusCode(int status) {
    }

    /**
     * 显示视图
     */
    public void show() {
        if (dialog != null) {
            // 已开始新进度，对状态进行清理
            progressStarting = true;

            dialog.show();
        }
    }

    /**
     * 隐藏视图
     */
    public void dismiss() {
        if (dialog != null) {
            // 清理视图，结束进度更新回调
            dialog.dismiss();
            dialog = null;
            // Drops queued progress messages so that a late update does not touch the ring after
            // dismissal.
            progressHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * 设置是否允许取消弹窗
     */
    public void setCanceledOnTouchOutside(boolean isCancel) {
        if (dialog != null) {
            dialog.setCanceledOnTouchOutside(isCancel);
        }
    }

    /**
     * 设置是否显示取消按钮
     */
    public void setCancelHidden(boolean isHide) {
        // Needs createView first. The same holds for setCancelable, setMessage and the retry
        // setters.
        cancelButton.setVisibility(isHide ? View.GONE : View.VISIBLE);
    }

    /**
     * 设置是否在返回键取消弹窗
     */
    public ProgressDialog setCancelable(boolean isCancel) {
        dialog.setCancelable(isCancel);
        return this;
    }

    /**
     * 设置内容
     */
    public ProgressDialog setMessage(String msg) {
        messageText.setText(msg);
        return this;
    }

    public void setCancelOnBack(boolean isCancel) {
        // Passing true does nothing here. Passing false installs the key listener and turns off
        // the dialog's own cancel.
        if (!isCancel && dialog != null) {
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Only the first press counts. Repeat events while the key is held fall
                    // through as unhandled.
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                        // 判断退出且已可退出
                        if (dismissOnBack) {
                            ProgressDialog.this.dismiss();
                            return false;
                        } else {
                            // 不可退出时消费返回事件
                            return true;
                        }
                    }
                    return false;
                }
            });
            // Turns off the Dialog's own back cancel, which leaves the listener as the only
            // back-key rule.
            setCancelable(false);
        }
    }

    public void setRetryButton(String label, final View.OnClickListener listener) {
        if (!TextUtils.isEmpty(label)) {
            retryButton.setText(label);
        }
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Forwards clicks as they are, without the lock check or the ring reset that
                // setRetryAction does.
                listener.onClick(v);
            }
        });
    }

    public void lockRetry(long delay) {
        // 进入锁定状态
        progressLocked = true;
    }

    public void unlockRetry(String label) {
        if (dialog != null) {
            if (!TextUtils.isEmpty(label)) {
                retryButton.setText(label);
            }
            // Clears the lock only while a dialog exists. After dismiss the lock stays set.
            progressLocked = false;
        }
    }

    public ProgressDialog setRetryAction(String label, final View.OnClickListener listener) {
        if (!TextUtils.isEmpty(label)) {
            // An empty label leaves the button's visibility and text as they were, but the click
            // listener is still replaced.
            retryButton.setVisibility(View.VISIBLE);
            retryButton.setText(label);
        }
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 锁定状态将无效
                if (!progressLocked) {
                    statusIcon.setVisibility(View.GONE);
                    progressRing.setVisibility(View.VISIBLE);
                    progressRing.setProgress(0);
                    // 在调用重试前将进入加载状态
                    listener.onClick(v);
                }
                // Cleared on every click, whether locked or not.
                retryPending = false;
            }
        });
        return this;
    }

    /**
     * 更新进度
     */
    public void updateProgress(long count, long current) {
        if (dialog != null) {
            // Only the first update after show locks retry, so the setRetryAction handler ignores
            // clicks for the rest of this run.
            if (progressStarting) {
                // 需要进行初始化操作，目前为锁定下载按钮防止重复触发
                lockRetry(count);
                progressStarting = false;
            }
            try {
                Message msg = Message.obtain();
                // Computes the percentage in long arithmetic: count 2000 and current 500 give 25.
                // A count of 0 throws ArithmeticException, which the catch below handles.
                msg.obj = (int) (current * 100 / count);
                progressHandler.sendMessage(msg);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
