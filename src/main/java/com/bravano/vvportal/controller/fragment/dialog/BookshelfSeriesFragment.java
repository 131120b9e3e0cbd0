/*
 * Shows one bookshelf series in a dialog: a ViewPager with a circle indicator and a name label,
 * filled through local broadcasts rather than a direct data call. onCreate reads the series id
 * from the arguments and registers the receiver. onCreateView installs an empty adapter and
 * broadcasts a request carrying the id, and the receiver swaps in a filled adapter when the reply
 * arrives. A second broadcast, about a fetched item, re-sends the request when it refers to this
 * series. onStart sizes the window by device type, and onDestroy unregisters the receiver.
 */
package com.bravano.vvportal.controller.fragment.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.controller.VVPBaseDialogFragment;
import com.bravano.vvportal.controller.activity.BookShopActivity;
import com.bravano.vvportal.entity.ShelfItem;
import com.bravano.vvportal.pageradapter.AdapterBookshelfSeries;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.DeviceInfoTool;
import com.bravano.vvportal.tools.TextTool;
import com.viewpagerindicator.CirclePageIndicator;

public class BookshelfSeriesFragment extends VVPBaseDialogFragment {

    // 系列id
    private int seriesId;

    // 系列横滑
    private ViewPager pager;

    // 系列名
    private TextView seriesName;

    /**
     * Registered in initReceiver only when the id is usable, and handed to BroadcastTool for
     * unregistering in onDestroy.
     */
    private BookshelfSeriesReceiver mReceiver;

    /**
     * Cast in onAttach, so the host must be a BookShopActivity or attaching throws
     * ClassCastException; it is used for the failure toast and for the visible frame in
     * setDialogSize.
     */
    private BookShopActivity mActivity;

    /**
     * Stores the id under the "data" key that onCreate reads back; arguments are kept when the
     * fragment is re-created.
     */
    public static BookshelfSeriesFragment getInstance(int seriesId) {
        BookshelfSeriesFragment frag = new BookshelfSeriesFragment();
        Bundle args = new Bundle();
        args.putInt("data", seriesId);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (BookShopActivity) activity;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BroadcastTool.unregisterLocalReceiver(mReceiver);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // -1 marks "no id". If the bundle exists but lacks the key, getInt yields 0, so only a
        // null bundle or an explicit -1 takes the failure branch.
        seriesId = -1;
        if (args != null) {
            seriesId = args.getInt("data");
        }

        if(seriesId == -1) {
            // Dismisses and toasts instead of registering the receiver, so this instance handles
            // no broadcasts.
            dismissAllowingStateLoss();
            mActivity.makeToast(getResources().getString(R.string.error_text_series_open_fail));
        }
        else {
            initReceiver();
        }

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Window features must be requested before content is added, which is why the dialog is
        // styled before the layout is inflated.
        Dialog dialog = getDialog();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setDimAmount(0.8f);
        View view = inflater.inflate(R.layout.aa_lyf_dialog_bookshelf_series, container, false);
        pager = (ViewPager) view.findViewById(R.id.aa_lyf_pager_series_dialog);
        CirclePageIndicator mIndicator = (CirclePageIndicator) view.findViewById(R.id.aa_lyf_series_dialog_pager_indicator);
        // Starts with a null series so the pager and indicator can be linked at once; the receiver
        // later replaces the adapter with one built from the received ShelfItem.
        AdapterBookshelfSeries adapter = new AdapterBookshelfSeries(getChildFragmentManager(), null);
        pager.setAdapter(adapter);
        mIndicator.setViewPager(pager);
        seriesName = (TextView) view.findViewById(R.id.aa_lyf_series_dialog_name);
        // Sent only after pager and seriesName are assigned, because the reply handler writes into
        // both.
        getShelfSeriesData();
        return view;
    }

    /**
     * Broadcasts "absseriesgd" with the id in "kbsseriei" on the app-wide LocalBroadcastManager;
     * the answer is expected as "absseriesrd" on the receiver set up in initReceiver.
     */
    private void getShelfSeriesData() {
        Intent i = new Intent("absseriesgd");
        i.putExtra("kbsseriei", seriesId);
        LocalBroadcastManager.getInstance(MyApplication.instance).sendBroadcast(i);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sized here rather than in onCreateView, so the window layout is set each time the dialog
        // becomes visible.
        setDialogSize();
    }

    private void setDialogSize() {
        Resources resources = getResources();
        Dialog dialog = getDialog();
        Window window = dialog.getWindow();
        float height;
        float width;
        // Tablets use fixed dimension resources. In landscape, if the screen is shorter than that
        // height, a fixed 1000f replaces it; for example, a 1200px dimension on a 1080px-tall
        // screen becomes 1000px.
        if (MyApplication.isPad) {
            height = resources.getDimension(R.dimen.aa_lyf_series_dialog_height);
            width = resources.getDimension(R.dimen.aa_lyf_series_dialog_width);
            if (DeviceInfoTool.screenIsLand()) {
                DisplayMetrics displayMetrics = DeviceInfoTool.getDisplayMetrics();
                int h = displayMetrics.heightPixels;
                if (h < height) {
                    height = 1000f;
                }
            }
        } else {
            // Phones fill the full window width and anchor the dialog to the bottom.
            Rect rectangle = new Rect();
            Window mActivityWindow = mActivity.getWindow();
            mActivityWindow.getDecorView().getWindowVisibleDisplayFrame(rectangle);
            // The top of the visible display frame is taken as the status bar height.
            int statusBarHeight = rectangle.top;
            float headH = resources.getDimension(R.dimen.aa_lyf_bs_head_height);
            float nameH = resources.getDimension(R.dimen.aa_lyf_bs_series_dialog_name_height);
            float nameMarg = resources.getDimension(R.dimen.aa_lyf_bs_series_dialog_name_margin);
            width = MyApplication.mWindowWidthPixels;
            // Window height minus header and status bar, plus the name row and its margin; e.g.
            // 1920 - 150 - 60 + 100 + 20 = 1830px.
            height = MyApplication.mWindowHeightPixels - headH - statusBarHeight + nameH + nameMarg;
            window.setGravity(Gravity.BOTTOM);
        }
        // Float sizes are truncated to whole pixels.
        window.setLayout((int) width, (int) height);
    }

    /**
     * Listens for the series reply and for the notice that a missing item was fetched.
     */
    private void initReceiver() {
        mReceiver = new BookshelfSeriesReceiver();
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction("absseriesrd");
        mFilter.addAction("agetnotexistitemsuc");
        BroadcastTool.registerLocalReceiver(mReceiver, mFilter);
    }

    /**
     * Inner class, so it can reach pager, seriesName, seriesId and the child fragment manager.
     */
    class BookshelfSeriesReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "absseriesrd":
                    ShelfItem series = (ShelfItem) intent.getSerializableExtra("kdfd");
                    // A null series leaves the empty adapter and the name unchanged.
                    if (series != null) {
                        TextTool.setText(seriesName, series.itemContent.name);
                        // A new adapter is built rather than updating the old one; the indicator
                        // stays bound to the same pager.
                        pager.setAdapter(new AdapterBookshelfSeries(getChildFragmentManager(), series));
                    }
                    break;
                case "agetnotexistitemsuc":
                    int itemType = intent.getIntExtra("kbsitemtype", -1);
                    // Only item type 2 whose id equals this seriesId triggers a new request; -1 is
                    // the default when an extra is absent, and other types or ids are ignored.
                    if (itemType == 2) {
                        int id = intent.getIntExtra("kbsitemi", -1);
                        if (id != -1 && id == seriesId) {
                            getShelfSeriesData();
                        }
                    }
                    break;
            }
        }
    }
}
