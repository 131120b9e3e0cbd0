/*
 * Shows a purchase confirmation dialog for one book or series, identified by the id and type
 * passed to newInstance. onCreate registers a local receiver. Once the view is built the dialog
 * shows the item name and, when online, asks WorkerDetail for current item info. The receiver sets
 * the price from a BookDetail or SeriesDetail extra and falls back to the price passed in. Clicks
 * on the buttons go to the listener, and success or duplicate broadcasts dismiss the dialog.
 * Missing arguments, or an id or type of -1, dismiss the dialog at once with a toast.
 */
package com.bravano.vvportal.controller.fragment.dialog;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.controller.VVPBaseActivity;
import com.bravano.vvportal.controller.VVPBaseDialogFragment;
import com.bravano.vvportal.entity.BookDetail;
import com.bravano.vvportal.entity.SeriesDetail;
import com.bravano.vvportal.interfaces.VVPRequestListener;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.DialogTool;
import com.bravano.vvportal.tools.ScreenTool;
import com.bravano.vvportal.tools.TextTool;
import com.bravano.vvportal.tools.volleytool.ViewTool;
import com.bravano.vvportal.worker.RequestModel;
import com.bravano.vvportal.worker.WorkerDetail;

/**
 * setOnPayDialogClickListener must be called before any click or broadcast, because the listener
 * is used without a check.
 */
public class PayFragment extends VVPBaseDialogFragment implements View.OnClickListener {
    private TextView tvName, tvPrice;
    private View btnPay, btnDismiss, btnLogin, rlLogin;

    private PayFragmentReceiver mReceiver;

    private OnPayDialogClickListener listener;
    private VVPBaseActivity mActivity;

    /**
     * -1 means the argument was missing and triggers dataError.
     */
    private int itemId, itemType;
    /**
     * volleyTag, progressTag and action are not used here; they are only passed through to
     * onPayPayClick.
     */
    private String itemName, itemPrice, volleyTag, progressTag, action;

    /**
     * All seven values go into the fragment arguments, so they are restored when the framework
     * recreates the fragment.
     */
    public static PayFragment newInstance(int id, int type, String name, String price, String volleyTag, String progressTag, String action) {
        PayFragment payFragment = new PayFragment();

        Bundle args = new Bundle();
        args.putInt("id", id);
        args.putInt("type", type);
        args.putString("name", name);
        args.putString("price", price);
        args.putString("volleyTag", volleyTag);
        args.putString("progressTag", progressTag);
        args.putString("action", action);
        payFragment.setArguments(args);

        return payFragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a VVPBaseActivity, or this cast throws ClassCastException.
        mActivity = (VVPBaseActivity) activity;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only the receiver is released here; no requests are cancelled by this fragment.
        BroadcastTool.unregisterLocalReceiver(mReceiver);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The receiver is registered before the arguments are checked, so it is registered even
        // when dataError dismisses the dialog, and onDestroy still unregisters it.
        initReceiver();
        Bundle bundle = getArguments();

        if (bundle != null) {
            itemId = bundle.getInt("id", -1);
            itemType = bundle.getInt("type", -1);
            itemName = bundle.getString("name", "");
            itemPrice = bundle.getString("price", "");
            volleyTag = bundle.getString("volleyTag", "");
            progressTag = bundle.getString("progressTag", "");
            action = bundle.getString("action", "");
            if (itemId == -1 || itemType == -1) {
                dataError();
            }
        } else {
            dataError();
        }
    }

    /**
     * Dismisses the dialog, lets ScreenTool restore the pad screen state and tells the user with
     * the wait_del string.
     */
    private void dataError() {
        dismissAllowingStateLoss();
        ScreenTool.resetScreenAtPad(mActivity);
        mActivity.makeToast(getResources().getString(R.string.wait_del));
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (MyApplication.isPad) {
            DialogTool.initDialogStyle(getDialog(), false);
        }

        View view = inflater.inflate(R.layout.dialog_pay, container, false);

        getViews(view);
        setViews();
        setListeners();

        // Offline, a network toast is shown and the passed price is displayed right away.
        if (RequestModel.networkIsAvailable()) {
            getItemInfo();
        } else {
            mActivity.netWorkNotOkToast();
            setPrice(itemPrice);
        }

        return view;
    }

    private void getItemInfo() {
        // Type 1 selects the book lookup; every other type value goes to the series lookup.
        if (itemType == 1) {
            getBookInfoNerf();
        } else {
            getSeriesInfoNerf();
        }
    }

    private void getSeriesInfoNerf() {
        // onResponse hands the body and the fallback price to WorkerDetail; onError shows the
        // passed price straight away.
        WorkerDetail.getSeriesInfo(true, itemId, null, new VVPRequestListener() {
            @Override
            public void onResponse(@Nullable String response) {
                WorkerDetail.parsePayFragmentSeriesInfo(response, itemPrice);
            }

            @Override
            public void onError() {
                setPrice(itemPrice);
            }
        });
    }

    private void getBookInfoNerf() {
        WorkerDetail.getBookInfo(true, itemId, null, new VVPRequestListener() {
            @Override
            public void onResponse(@Nullable String response) {
                WorkerDetail.parsePayFragmentBookInfo(response, itemPrice);
            }

            @Override
            public void onError() {
                setPrice(itemPrice);
            }
        });
    }

    private void setListeners() {
        btnDismiss.setOnClickListener(this);
        btnPay.setOnClickListener(this);
        btnLogin.setOnClickListener(this);
    }

    private void setViews() {
        // The login row stays visible only when member.type is 2.
        if (MyApplication.member.type != 2) {
            rlLogin.setVisibility(View.GONE);
        }

        TextTool.setText(tvName, itemName);
    }

    private void setPrice(String price) {
        // An empty string, or the literal text "null" such as String.valueOf gives for a null
        // reference, clears the price. Otherwise the rmb string is prefixed, so "12.5" becomes
        // that prefix followed by 12.5.
        if (TextUtils.isEmpty(price) || price.equals("null")){
            tvPrice.setText("");
        } else {
            tvPrice.setText(getResources().getString(R.string.rmb) + price);
        }
    }

    private void getViews(View view) {
        btnDismiss = view.findViewById(R.id.aa_lyf_btn_pay_dismiss_dialog);
        tvName = (TextView) view.findViewById(R.id.tv_pay_item_name);
        tvPrice = (TextView) view.findViewById(R.id.tv_pay_item_price);
        btnPay = view.findViewById(R.id.btn_pay_item_pay);
        btnLogin = view.findViewById(R.id.btn_pay_login);
        rlLogin = view.findViewById(R.id.rl_pay_login);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (MyApplication.isPad) {
            // Size index 0 here, whereas ModifyPasswordFragment uses 1.
            DialogTool.setDialogSize(getDialog(), getResources(), 0);
        }
    }

    @Override
    public void onClick(View v) {
        // Debounces taps before any listener call.
        ViewTool.preventQuickClick(v);
        switch (v.getId()) {
            // 底部弹出框 关闭
            case R.id.aa_lyf_btn_pay_dismiss_dialog:
                dismissAllowingStateLoss();
                // The dialog is dismissed first and the listener is told after.
                listener.onPayDismissClick();
                break;
            // 购买
            case R.id.btn_pay_item_pay:
                // Pay does not dismiss. The dialog stays open until a success or duplicate
                // broadcast arrives.
                listener.onPayPayClick(itemId, itemType, volleyTag, progressTag, action);
                break;
            // 点击登录
            case R.id.btn_pay_login:
                dismissAllowingStateLoss();
                listener.onPayLoginClick();
                break;
        }
    }

    public interface OnPayDialogClickListener {
        // 底部弹出框 关闭
        void onPayDismissClick();

        // 点击登录
        void onPayLoginClick();

        // 购买
        void onPayPayClick(int itemId, int itemType, String volleyTag, String progressTag, String action);


        // 购买成功或已购买
        void onPaySuccessOrDuplicate();
    }

    private void initReceiver() {
        mReceiver = new PayFragmentReceiver();
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction("abookpaysuc");
        mFilter.addAction("aviewerbookpaysuc");
        mFilter.addAction("aseriespaysuc");
        // Four actions end the purchase and three deliver the item-info lookup result.
        mFilter.addAction("apaydunplicate");
        mFilter.addAction("apayfraggetbooksuccess");
        mFilter.addAction("apayfraggetseriessuccess");
        mFilter.addAction("apayfraggetinfofail");
        BroadcastTool.registerLocalReceiver(mReceiver, mFilter);
    }

    public void setOnPayDialogClickListener(OnPayDialogClickListener listener) {
        this.listener = listener;
    }

    class PayFragmentReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // 购买成功或已购买
            if (action.equals("abookpaysuc")
                    || action.equals("aseriespaysuc")
                    || action.equals("aviewerbookpaysuc")
                    || action.equals("apaydunplicate")) {
                // All four success or duplicate actions are handled the same way: dismiss, then
                // notify.
                dismissAllowingStateLoss();
                listener.onPaySuccessOrDuplicate();
            } else if (action.equals("apayfraggetseriessuccess")) {
                // The detail arrives as a Serializable under "kwd"; if it is absent the passed
                // price is kept.
                SeriesDetail d = (SeriesDetail) intent.getSerializableExtra("kwd");
                if (d != null) {
                    setPrice(String.valueOf(d.curPrice));
                } else {
                    setPrice(itemPrice);
                }

            } else if (action.equals("apayfraggetbooksuccess")) {
                BookDetail d = (BookDetail) intent.getSerializableExtra("kwd");
                if (d != null) {
                    setPrice(String.valueOf(d.curPrice));
                } else {
                    setPrice(itemPrice);
                }
            } else if (action.equals("apayfraggetinfofail")) {
                setPrice(itemPrice);
            }
        }
    }
}
