/*
 * Styles and sizes dialog windows. initDialogStyle removes the title and makes the window
 * background transparent. The size helpers call setLayout on the dialog window. They use dimension
 * resources on pads and the full-window pixel sizes that MyApplication stores on phones, so
 * DeviceInfoTool.initSize and initPadCheck must have run first.
 */
package com.bravano.vvportal.tools;

import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;

public class DialogTool {
    /**
     * requestWindowFeature only works before the dialog's content is added, so this must run
     * before setContentView.
     */
    public static void initDialogStyle(Dialog dialog, boolean canceledOnTouchOutside) {
        // 去除TITLE
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 设置触碰外部可消失
        dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
        //把背景设为透明
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
    }

    public static void setDialogSize(Dialog dialog, Resources res, int dialogFlag) {
        Window activityWindow = dialog.getWindow();
        // The 900x800 defaults only remain on a pad when dialogFlag is neither 0 nor 1.
        float width = 900.0F;
        float height = 800.0F;
        if (MyApplication.isPad) {
            switch (dialogFlag) {
                // 登录对话框
                case 0:
                    height = res.getDimension(R.dimen.aa_lyf_login_dialog_height);
                    width = res.getDimension(R.dimen.aa_lyf_login_dialog_width);
                    break;
                // 修改密码对话框
                case 1:
                    height = res.getDimension(R.dimen.aa_lyf_mod_password_dialog_height);
                    width = res.getDimension(R.dimen.aa_lyf_mod_password_dialog_width);
                    break;
                default:
                    break;
            }
        } else {
            // On phones dialogFlag is ignored and the dialog takes the stored window size, which
            // has the shorter side as its width.
            width = MyApplication.mWindowWidthPixels;
            height = MyApplication.mWindowHeightPixels;
        }
        // getDimension returns float pixels, and the cast drops any fraction.
        activityWindow.setLayout((int) width, (int) height);
    }

    public static void setShareDialogSize(Dialog dialog, Resources res) {
        Window shareDialogWindow = dialog.getWindow();
        shareDialogWindow.setGravity(Gravity.CENTER);
        int editDialogWidth = (int) res.getDimension(R.dimen.aa_lyf_share_dialog_width);
        // The width is fixed from a resource, and WRAP_CONTENT lets the content decide the height.
        int editDialogHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
        shareDialogWindow.setLayout(editDialogWidth, editDialogHeight);
    }

    public static void setAlertDialogSize(Dialog dialog, Resources res) {
        Window shareDialogWindow = dialog.getWindow();
        shareDialogWindow.setGravity(Gravity.CENTER);
        // Same layout as the share dialog, except the width comes from the alert dimension.
        int editDialogWidth = (int) res.getDimension(R.dimen.aa_lyf_alert_dialog_width);
        int editDialogHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
        shareDialogWindow.setLayout(editDialogWidth, editDialogHeight);
    }

    public static void setBottomDialogSize(Dialog dialog, Resources res) {
        Window shareDialogWindow = dialog.getWindow();
        // Phones use the full stored width and pads use a fixed resource width. In both cases the
        // window is anchored to the bottom.
        int editDialogWidth = MyApplication.mWindowWidthPixels;
        if (MyApplication.isPad) {
            editDialogWidth = (int) res.getDimension(R.dimen.aa_lyf_bottom_dialog_width);
        }
        shareDialogWindow.setGravity(Gravity.BOTTOM);
        int editDialogHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
        shareDialogWindow.setLayout(editDialogWidth, editDialogHeight);
    }
}
