/*
 * Shows a first-launch privacy notice and starts the game activity only after the user agrees.
 * onCreate reads a stored boolean flag: if it is set, the game starts at once; otherwise
 * showPrivacyDialog builds the whole dialog in code. The notice's policy title is a link that
 * opens a separate policy screen, which sits above this activity without closing it. Agreeing
 * stores the flag through setPrivacyAccept, starts the game and finishes; declining only finishes.
 * getPrivacyAccept and setPrivacyAccept share one preferences file and key, so the flag persists
 * between launches.
 */
package com.dormetix.kuwan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class PrivacyDialogActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A stored acceptance skips the dialog entirely; nothing else is drawn by this activity in
        // that case, and it finishes so that back from the game does not return to it.
        if(getPrivacyAccept())
        {
            startUnityActivity();
            finish();
        }
        else{
            showPrivacyDialog();
        }
    }

    /**
     * Builds the view tree in this order: title, then a scroll view holding the notice text. It
     * then wraps the tree in a non-cancelable AlertDialog and restyles the window and buttons once
     * it is shown.
     */
    private void showPrivacyDialog() {
        // 创建主布局
        LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        // The root only wraps its content, but the window height is fixed at 500dp when the dialog
        // shows, so the scroll view below supplies the scrolling for the long notice.
        mainLayout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // 添加标题
        TextView titleView = new TextView(this);
        titleView.setText("温馨提示");
        titleView.setGravity(Gravity.CENTER);
        titleView.setPadding(0, dp2px(15), 0, dp2px(15));
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleView.setTextColor(Color.parseColor("#333333"));
        mainLayout.addView(titleView);

        // 创建富文本
        String content = "欢迎您使用酷玩 APP，请您充分阅读并理解《隐私政策》。\n" +
                "如果您同意隐私政策，但是只选择只使用最基本功能，可以在最小浏览模式中了解：\n" +
                "1.存储权限：为了帮助您录制视频并缓存相关文件，我们会申请存储权限。同时，为了信息推送和安全风控需要，我们会申请系统权限以收集设备信息和日志信息。\n" +
                "2.位置权限：为了给您显示适合区域的舞蹈内容，我们可能会申请位置权限。\n" +
                "3.网络权限：为了使手机和大屏电视实现本地局域网通信，我们会申请网络权限；如拒绝此权限，将导致无法进行体感姿态判定。\n" +
                "4.相机、麦克风及相册权限：拍摄视频和人体姿态比对需要相机、麦克风或相册权限。\n" +
                "5.传感器权限：为支持双人模式，酷玩需要检测手机是否处于横屏状态和屏幕方向。\n" +
                "6.IP地址：用于在同一局域网内识别并连接电视端设备，用户可通过酷玩功能将骨架信息实时传输至电视端应用，实现体感判定和互动体验。\n" +
                "•Unity3d框架SDK收集声明：酷玩使用Unity3d框架SDK，IP地址数据用于局域网内设备识别和连接，确保用户能够在多设备间流畅互动。\n" +
                "7.设备唯一ID权限（包括Android ID）：用于唯一标识设备，帮助用户保持与电视端设备的配对关系，提升设备识别的稳定性和互动体验的连续性。\n" +
                "•Unity3d框架SDK收集声明：酷玩使用Unity3d框架SDK，Android ID用于确保设备配对的稳定性和体验的连续性，您同意隐私政策即授权此项收集。\n" +
                "8.应用列表权限：为了便于您打开和使用酷玩录制的视频，我们需要获取应用列表权限。\n" +
                "9.持续联网、地理位置及设备信息：本应用退出后，可能会联网并获取地理位置、设备信息等信息。我们将遵循法律法规，采取严格的措施保护您的个人信息。\n" +
                "10.信息安全：酷玩承诺采取多种安全技术保护您的信息，未经您同意不会从第三方获取、共享或对外提供您的信息。\n" +
                "11.信息管理：您可以访问、更正、删除个人信息，并管理授权权限。此外，我们提供了投诉渠道，确保您的选择权得到尊重。";

        SpannableString spannableString = new SpannableString(content);
        
        // 找到"《隐私政策》"的位置并设置点击事件和样式
        int start = content.indexOf("《隐私政策》");
        // start is never -1 here, because the searched title appears literally in content. end is
        // the exclusive bound, so the span covers exactly the six title characters.
        int end = start + "《隐私政策》".length();
        
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                startPrivacyActivity();
            }
            
            @Override
            public void updateDrawState(TextPaint ds) {
                // The superclass applies the default link styling, such as the underline, before
                // the colour and weight are overridden.
                super.updateDrawState(ds);
                ds.setColor(Color.BLUE);  // 设置为蓝色
                ds.setFakeBoldText(true); // 设置为粗体
            }
        }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        ScrollView scrollView = new ScrollView(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0);
        // Height 0 with weight 1 lets the scroll view take the height the parent has left after
        // the title, instead of its full content height.
        params.weight = 1;
        params.setMargins(dp2px(20), dp2px(10), dp2px(20), dp2px(10));
        scrollView.setLayoutParams(params);
        scrollView.setBackgroundColor(Color.parseColor("#F5F5F5"));

        // 创建内容布局
        LinearLayout contentLayout = new LinearLayout(this);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        contentLayout.setBackgroundColor(Color.parseColor("#F5F5F5"));

        TextView messageView = new TextView(this);
        // Without LinkMovementMethod the TextView does not pass taps to the ClickableSpan, and the
        // policy title would not open anything.
        messageView.setMovementMethod(LinkMovementMethod.getInstance());
        messageView.setText(spannableString);  // 使用富文本
        messageView.setLineSpacing(0, 1.5f);
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        messageView.setTextColor(Color.parseColor("#333333"));
        messageView.setPadding(dp2px(20), dp2px(10), dp2px(20), dp2px(10));

        // 创建圆角背景
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.parseColor("#F5F5F5"));
        background.setCornerRadius(dp2px(8));
        // This rounded drawable replaces the plain background colour set on the scroll view
        // earlier; only the corners change, since the colour is the same.
        scrollView.setBackground(background);

        contentLayout.addView(messageView);
        scrollView.addView(contentLayout);
        mainLayout.addView(scrollView);

        // Because the dialog is not cancelable, back presses and outside touches do nothing. Only
        // the two buttons can close it.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(mainLayout)
                .setCancelable(false)
                .setPositiveButton("同意并继续", (dialogInterface, i) -> {
                    // The flag is stored before the game starts, so the next launch skips the
                    // dialog. finish() removes this activity from the back stack.
                    setPrivacyAccept(true);
                    startUnityActivity();
                    finish();
                })
                .setNegativeButton("暂不同意", (dialogInterface, i) -> {
                    // Declining stores nothing, so the dialog appears again on every launch until
                    // the user agrees.
                    finish();
                })
                .create();

        // The window attributes and buttons are adjusted in the show listener because getButton
        // only returns the buttons once the dialog has been created and shown.
        dialog.setOnShowListener(dialogInterface -> {
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.white);
                WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
                lp.height = dp2px(500);
                // For example, a 1080 px wide screen gives a 918 px wide dialog.
                lp.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.85); // 宽度设置为屏幕宽度的85%
                // With the dialog window's centred gravity, a negative y offset moves the dialog
                // up from the centre by 50dp.
                lp.y = -dp2px(50);
                dialog.getWindow().setAttributes(lp);

                // 设置遮罩层为完全透明
                dialog.getWindow().setDimAmount(0f);

                // 设置对话框背景为白色
                dialog.getWindow().getDecorView().setBackgroundColor(Color.WHITE);
            }

            // 获取按钮引用
            Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);

            if (positiveButton != null && negativeButton != null) {
                // 获取按钮的父布局
                ViewGroup buttonPanel = (ViewGroup) positiveButton.getParent();
                // The panel's original children are removed and the same two Button objects are
                // re-added inside a vertical layout, so they stack instead of sitting side by
                // side. They keep the click listeners the builder attached.
                if (buttonPanel != null) {
                    // 移除所有按钮
                    buttonPanel.removeAllViews();

                    // 创建垂直布局用于放置按钮
                    LinearLayout buttonLayout = new LinearLayout(this);
                    buttonLayout.setOrientation(LinearLayout.VERTICAL);
                    buttonLayout.setLayoutParams(new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
                    buttonLayout.setGravity(Gravity.CENTER);
                    buttonLayout.setPadding(dp2px(20), dp2px(10), dp2px(20), dp2px(10));

                    // 设置按钮参数
                    LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                            dp2px(240),  // 设置按钮宽度
                            dp2px(45));  // 设置按钮高度
                    buttonParams.gravity = Gravity.CENTER;  // 设置按钮居中
                    buttonParams.setMargins(0, dp2px(8), 0, dp2px(8));  // 移除左右边距

                    // 为主要按钮创建蓝色圆角背景
                    GradientDrawable primaryBg = new GradientDrawable();
                    primaryBg.setColor(Color.parseColor("#2196F3"));
                    primaryBg.setCornerRadius(dp2px(25));
                    
                    // 为次要按钮创建浅灰色圆角背景
                    GradientDrawable secondaryBg = new GradientDrawable();
                    secondaryBg.setColor(Color.parseColor("#F5F5F5"));
                    secondaryBg.setCornerRadius(dp2px(25));

                    // 设置主要按钮样式
                    positiveButton.setLayoutParams(buttonParams);
                    positiveButton.setTextColor(Color.WHITE);
                    positiveButton.setBackground(primaryBg);
                    positiveButton.setAllCaps(false);
                    positiveButton.setPadding(dp2px(20), 0, dp2px(20), 0);  // 设置内边距

                    // 设置次要按钮样式
                    negativeButton.setLayoutParams(new LinearLayout.LayoutParams(buttonParams));
                    negativeButton.setTextColor(Color.parseColor("#666666"));
                    negativeButton.setBackground(secondaryBg);
                    negativeButton.setAllCaps(false);
                    negativeButton.setPadding(dp2px(20), 0, dp2px(20), 0);  // 设置内边距

                    // 添加按钮到布局
                    buttonLayout.addView(positiveButton);
                    buttonLayout.addView(negativeButton);

                    // 将按钮布局添加到按钮面板
                    buttonPanel.addView(buttonLayout);
                }
            }
        });

        dialog.show();
    }

    /**
     * Converts density-independent pixels to pixels, rounding to the nearest integer by adding 0.5
     * before truncation. For example, at density 2.0, 15dp gives 15*2+0.5=30.5, which becomes 30;
     * at density 1.5 it gives 23.
     */
    private int dp2px(float dp) {
        final float scale = getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    /**
     * The target is named by a class-name string within this package, so nothing here references
     * the class at compile time.
     */
    void startUnityActivity() {
        Intent intent = new Intent();
        intent.setClassName(this, "com.dormetix.kuwan.UnityPlayerActivity");
        startActivity(intent);
    }

    /**
     * Opens the policy screen on top of this activity without finishing it, so returning from it
     * shows the dialog again.
     */
    void startPrivacyActivity() {
        Intent intent = new Intent();
        intent.setClassName(this, "com.dormetix.kuwan.PrivacyActivity");
        startActivity(intent);
    }


    /**
     * apply() updates the in-memory preferences immediately and writes them to disk
     * asynchronously, so a read right after this call already sees the new value.
     */
    void setPrivacyAccept(boolean accepted) {
        SharedPreferences prefs = getSharedPreferences("PlayerPrefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("PrivacyAccept", accepted);
        editor.apply();
    }

    /**
     * A missing key reads as false, so a fresh install always shows the dialog.
     */
    boolean getPrivacyAccept() {
        SharedPreferences prefs = getSharedPreferences("PlayerPrefs", MODE_PRIVATE);
        return prefs.getBoolean("PrivacyAccept", false);
    }


}
