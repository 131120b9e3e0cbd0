/*
 * Turns the local broadcasts that AlipayWorker sends during a payment into UI steps for one
 * screen: toasts, screen reset, hiding the progress dialog and showing the confirm dialog. Each
 * instance hears only actions made of a fixed prefix plus its actionFlag, so receivers with
 * different flags ignore each other's results. A parse result that arrives here is handed back to
 * AlipayWorker.pay with the same flag, and pay's outcome returns as another broadcast. Create it
 * with initAlipayReceiver and release it with unregisterAlipayReceiver.
 */
package com.bravano.vvportal.worker.alipay;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.bravano.vvportal.entity.AlipayParam;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.ScreenTool;

public class AlipayReceiver extends BroadcastReceiver {

    /**
     * Must equal the action suffix given to AlipayWorker.payStart, or no broadcast matches this
     * receiver's filter.
     */
    private String actionFlag;
    private Activity act;
    private FragmentManager manager;
    private String tagProgress, tagConfirm;

    /**
     * Unregisters first, then drops the Activity and FragmentManager so the receiver no longer
     * holds them.
     */
    public static void unregisterAlipayReceiver(AlipayReceiver receiver) {
        BroadcastTool.unregisterLocalReceiver(receiver);
        receiver.act = null;
        receiver.manager = null;
    }

    public static AlipayReceiver initAlipayReceiver(String actionFlag, Activity act, FragmentManager manager, String tagProgress, String tagConfirm) {
        AlipayReceiver mReceiver = new AlipayReceiver(actionFlag, act, manager, tagProgress, tagConfirm);
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction("aalialisuc" + actionFlag);
        mFilter.addAction("aalialifai" + actionFlag);
        mFilter.addAction("aalipaysuc" + actionFlag);
        mFilter.addAction("aalipaycon" + actionFlag);
        mFilter.addAction("aalipayfai" + actionFlag);
        BroadcastTool.registerLocalReceiver(mReceiver, mFilter);
        return mReceiver;
    }

    /**
     * Replaces the manager used for later dialog lookups without re-registering; the tags stay the
     * same.
     */
    public void setManager(FragmentManager manager) {
        this.manager = manager;
    }

    public AlipayReceiver(String actionFlag, Activity act, FragmentManager manager, String tagProgress, String tagConfirm) {
        this.actionFlag = actionFlag;
        this.act = act;
        this.manager = manager;
        this.tagProgress = tagProgress;
        this.tagConfirm = tagConfirm;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // A null param counts as failure; payed 2 means already paid, so no payment starts;
        // anything else starts pay with this flag so its outcome comes back to this receiver.
        if (action.equals("aalialisuc" + actionFlag)) {
            AlipayParam p = (AlipayParam) intent.getSerializableExtra("keyaliparam");
            if (p == null) {
                alipayError(act, manager, tagProgress);
            } else {
                if (p.payed == 2) {
                    alipayDuplicate(act, manager, tagProgress, p.id, p.type);
                } else {
                    AlipayWorker.pay(p, act, actionFlag);
                }
            }
        } else if (action.equals("aalialifai" + actionFlag)) {
            alipayError(act, manager, tagProgress);
        } else if (action.equals("aalipaycon" + actionFlag)) {
            alipayConfirm(act, manager, tagProgress, tagConfirm);
        } else if (action.equals("aalipaysuc" + actionFlag)){
            AlipayParam p = (AlipayParam) intent.getSerializableExtra("keyaliparam");
            // Defaults to true; parseAlipay's already-paid path sends false because the duplicate
            // broadcast for the same order shows its own toast.
            boolean showToast = intent.getBooleanExtra("kwd", true);
            // The server is told of the order before the UI updates; sendSuccess skips the request
            // when outTradeNo is empty.
            AlipayWorker.sendSuccess(null, p.memberId, p.id, p.type, p.outTradeNo);
            alipaySuccess(act, manager, tagProgress, p.id, p.type, showToast);
        } else if (action.equals("aalipayfai" + actionFlag)){
            alipayError(act, manager, tagProgress);
        }
    }




    private void alipaySuccess(Activity activity, FragmentManager manager, String tagProgress, int id, int type, boolean showToast) {
        if(showToast) {
            AlipayWorker.alipaySuccessToast();
        }
        ScreenTool.resetScreenAtPad(activity);
        AlipayWorker.hideProgressDialog(manager, tagProgress);

        BroadcastTool.sendPaySuccessBroadcast(id, type);
    }

    private void alipayDuplicate(Activity activity, FragmentManager manager, String tagProgress, int id, int type) {
        AlipayWorker.alipayDuplicateToast();
        ScreenTool.resetScreenAtPad(activity);
        AlipayWorker.hideProgressDialog(manager, tagProgress);

        BroadcastTool.sendPayDuplicateBroadcast();
    }

    private void alipayConfirm(Activity activity, FragmentManager manager, String tagProgress, String tagConfirm) {
        AlipayWorker.showConfirmDialog(manager, tagConfirm);
        AlipayWorker.hideProgressDialog(manager, tagProgress);
    }

    /**
     * Shared by both failure actions and by a null parse result.
     */
    private void alipayError(Activity activity, FragmentManager manager, String tagProgress) {
        AlipayWorker.alipayFailToast();
        AlipayWorker.hideProgressDialog(manager, tagProgress);
    }
}
