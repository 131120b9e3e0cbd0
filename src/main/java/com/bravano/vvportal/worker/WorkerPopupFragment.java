/*
 * Static helpers that drive the app's fragment navigation and its popup dialogs through a
 * FragmentManager supplied by the caller. Each add*Fragment method builds a fragment with a
 * millisecond time tag, wires the caller's listeners, adds it to a container on the back stack,
 * and returns its tag; checkFrag later looks such tags up to rewire listeners after the activity
 * is recreated. Login, registration and payment dialogs are shown as floating dialogs on a pad. On
 * a phone they are back-stack pages in R.id.container_vvp_frag_with_title, and the single-book
 * menu button is hidden while they are up. The on*Click handlers undo this by popping or
 * dismissing, hiding the soft keyboard and, in most cases, showing the menu button again.
 */
package com.bravano.vvportal.worker;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.controller.activity.SingleBookActivity;
import com.bravano.vvportal.controller.fragment.BookDetailFragment;
import com.bravano.vvportal.controller.fragment.MoreFragment;
import com.bravano.vvportal.controller.fragment.SearchFragment;
import com.bravano.vvportal.controller.fragment.SeriesDetailFragment;
import com.bravano.vvportal.controller.fragment.dialog.CustomAlertDialog;
import com.bravano.vvportal.controller.fragment.dialog.LoginFragment;
import com.bravano.vvportal.controller.fragment.dialog.PayFragment;
import com.bravano.vvportal.controller.fragment.dialog.RegisterOneFragment;
import com.bravano.vvportal.controller.fragment.dialog.RegisterResultFragment;
import com.bravano.vvportal.controller.fragment.dialog.RegisterTwoFragment;
import com.bravano.vvportal.controller.fragment.dialog.ShareDialog;
import com.bravano.vvportal.controller.fragment.dialog.ThirdPartyLoginFragment;
import com.bravano.vvportal.entity.Member;
import com.bravano.vvportal.interfaces.OnGetBookDetailDataListener;
import com.bravano.vvportal.interfaces.clicklistener.OnFragReturnClickListener;
import com.bravano.vvportal.interfaces.clicklistener.OnOpenBookDetailListener;
import com.bravano.vvportal.interfaces.clicklistener.OnOpenMoreListener;
import com.bravano.vvportal.interfaces.clicklistener.OnOpenSearchListener;
import com.bravano.vvportal.tools.BroadcastTool;

import java.util.ArrayList;

/**
 * Holds no state of its own; every member is static and works only on the FragmentManager,
 * Activity and listeners passed in.
 */
public class WorkerPopupFragment {

    /**
     * The tag is "frag_search" plus the current millisecond time, so a time of 1234 gives
     * "frag_search1234", and the same time value goes to the fragment. The transaction is
     * committed here and runs asynchronously. The returned tag is the key that later lookups by
     * tag, such as checkFrag's, need.
     */
    public static String addSearchFrag(FragmentManager fragmentManager, String mSearchStr, String tagBackStack, int frameWithTitleId , OnOpenBookDetailListener bookListener, ArrayList<String> fragTagStack) {
        // add serach fragment
        long timeTag = System.currentTimeMillis();
        String fragTag = TAG_FRAG_BOOK_SEARCH + timeTag;
        SearchFragment serarchFragment = SearchFragment.newInstance(mSearchStr, timeTag);
        FragmentTransaction fTrans = fragmentManager.beginTransaction();
        serarchFragment.setFragClickListeners(bookListener);
        // Putting the add on the back stack means Back, or returnFrag's popBackStack, removes this
        // fragment and restores the screen beneath it.
        fTrans.addToBackStack(tagBackStack);

        fTrans.add(frameWithTitleId, serarchFragment, fragTag);
        hideFrag(fragmentManager, fragTagStack, fTrans);
        fTrans.commit();

        return fragTag;
    }

    /**
     * Same flow as addSearchFrag but with the "frag_detail" prefix and five listeners; after the
     * commit it also sends a view record for the book, with 1 as the second argument.
     */
    public static String addBookDetailFragment(FragmentManager fragmentManager, int bookId, String tagBackStack, int frameWithTitleId,
                                               OnOpenSearchListener searchListener, OnOpenBookDetailListener bookListener, OnOpenMoreListener moreListener,
                                               OnFragReturnClickListener returnListener, OnGetBookDetailDataListener getBookDataListener, ArrayList<String> fragTagStack) {
        long timeTag = System.currentTimeMillis();
        String fragTag = TAG_FRAG_BOOK_DETAIL + timeTag;
        FragmentTransaction fTrans = fragmentManager.beginTransaction();
        BookDetailFragment bookDetailFragment = BookDetailFragment.newInstance(bookId, timeTag);
        bookDetailFragment.setFragClickListeners(searchListener, bookListener, moreListener, returnListener, getBookDataListener);
        fTrans.addToBackStack(tagBackStack);

        fTrans.add(frameWithTitleId, bookDetailFragment, fragTag);
        hideFrag(fragmentManager, fragTagStack, fTrans);
        fTrans.commit();

        //统计浏览点df_book
        RequestModel.sendViewRecord(String.valueOf(bookId), String.valueOf(1), String.valueOf(1));

        return fragTag;
    }

    /**
     * Series variant of the same flow with the "frag_series" prefix. The title goes to the
     * fragment along with the id and time tag. Its view record differs from the book one only in
     * the second argument, 2 instead of 1.
     */
    public static String addSeriesDetailFragment(FragmentManager manager, int seriesId, String seriesTitle, String tagBackStack, int frameWithTitleId,
                                                 OnOpenBookDetailListener listener, OnOpenSearchListener searchListener, OnFragReturnClickListener returnListener, ArrayList<String> fragTagStack) {
        long timeTag = System.currentTimeMillis();
        String fragTag = TAG_FRAG_BOOK_SERIES + timeTag;

        FragmentTransaction fTrans = manager.beginTransaction();
        SeriesDetailFragment seriesDetailFragment = SeriesDetailFragment.newInstance(seriesId, seriesTitle, timeTag);
        seriesDetailFragment.setFragClickListeners(listener, searchListener, returnListener);

        fTrans.addToBackStack(tagBackStack);
        fTrans.add(frameWithTitleId, seriesDetailFragment, fragTag);
        hideFrag(manager, fragTagStack, fTrans);
        fTrans.commit();

        //统计浏览点df_series
        RequestModel.sendViewRecord(String.valueOf(seriesId), String.valueOf(2), String.valueOf(1));
        return fragTag;
    }

    /**
     * Prefix for MoreFragment tags. The other three prefixes are declared further down, and each
     * full tag is a prefix followed by the millisecond time.
     */
    private static final String TAG_FRAG_BOOK_MORE = "frag_more";

    /**
     * Like the other add methods but sends no view record; id, type and title are passed unchanged
     * to MoreFragment.newInstance.
     */
    public static String addMoreFragment(FragmentManager fragmentManager, int id, int type, String title, String tagBackStack, int frameWithTitleId,
                                         OnOpenBookDetailListener bookListener, OnOpenSearchListener searchListener, OnFragReturnClickListener returnListener, ArrayList<String> fragTagStack) {

        long timeTag = System.currentTimeMillis();
        String fragTag = TAG_FRAG_BOOK_MORE + timeTag;
        FragmentTransaction fTrans = fragmentManager.beginTransaction();
        MoreFragment moreFragment = MoreFragment.newInstance(id, type, title, timeTag);
        moreFragment.setFragClickListeners(searchListener, bookListener, returnListener);

        fTrans.addToBackStack(tagBackStack);
        fTrans.add(frameWithTitleId, moreFragment, fragTag);
        hideFrag(fragmentManager, fragTagStack, fTrans);
        fTrans.commit();

        return fragTag;
    }

    public static void hideFrag(FragmentManager fragmentManager, ArrayList<String> fragTagStack, FragmentTransaction fTrans) {
    }

    /**
     * count comes from the caller and is only compared with 1 here; it is not checked against the
     * real stack size. popBackStack is asynchronous, so the entry is removed on a later
     * main-thread pass, not before this returns.
     */
    public static void returnFrag(FragmentManager fragmentManager, int count, ArrayList<String> fragTagStack) {
        if (count == 1) {
            //通知 df_book 清空 第一本书的bm
            Intent i = new Intent("action_df_clear_detail_bm");
            BroadcastTool.sendLocalBroadcast(i);
        }

        fragmentManager.popBackStack();
    }

    private static final String TAG_FRAG_BOOK_DETAIL = "frag_detail";
    private static final String TAG_FRAG_BOOK_SERIES = "frag_series";
    private static final String TAG_FRAG_BOOK_SEARCH = "frag_search";


    /**
     * Acts only when savedInstanceState is non-null, that is, when the host is being recreated.
     * Fragments restored by the system are new objects without the listeners that the add methods
     * set through setters. So each tag in fragTagStack is looked up and, by its concrete type,
     * given the same listener set it got when added. Tags with no fragment behind them, and
     * fragments of other types, are skipped. fragTagStack must already hold the tags when this is
     * called.
     */
    public static void checkFrag(Bundle savedInstanceState, FragmentManager fragmentManager, ArrayList<String> fragTagStack,
                                 OnOpenSearchListener searchListener, OnOpenMoreListener moreListener, OnOpenBookDetailListener bookLisener,
                                 OnGetBookDetailDataListener getBookDetailDataListener, OnFragReturnClickListener returnListener) {
        if (savedInstanceState != null) {
            int size = fragTagStack.size();

            for (int i = 0; i < size; i++) {
                String tag = fragTagStack.get(i);
                Fragment fragment = fragmentManager.findFragmentByTag(tag);
                if (fragment != null) {
                    // Each branch passes listeners in the same order as the matching add method;
                    // for example, SeriesDetailFragment takes the book listener first, and
                    // SearchFragment only takes the book listener.
                    if (fragment instanceof MoreFragment) {
                        MoreFragment f = (MoreFragment) fragment;
                        f.setFragClickListeners(searchListener, bookLisener, returnListener);
                    } else if (fragment instanceof SeriesDetailFragment) {
                        SeriesDetailFragment f = (SeriesDetailFragment) fragment;
                        f.setFragClickListeners(bookLisener, searchListener, returnListener);
                    } else if (fragment instanceof BookDetailFragment) {
                        BookDetailFragment f = (BookDetailFragment) fragment;
                        f.setFragClickListeners(searchListener, bookLisener, moreListener, returnListener, getBookDetailDataListener);
                    } else if (fragment instanceof SearchFragment) {
                        SearchFragment f = (SearchFragment) fragment;
                        f.setFragClickListeners(bookLisener);
                    }
                }
            }
        }
    }

    /**
     * Queues one popBackStack per entry present now, so all entries get removed. Because each pop
     * is queued, the stack is still full when this returns. With an empty stack it returns at
     * once.
     */
    public static void popToRecDisTop( FragmentManager fragmentManager ) {
        int size = fragmentManager.getBackStackEntryCount();
        if ( size == 0 ) return;
        for ( int i = 0; i < size; i++ ) {
            fragmentManager.popBackStack();
        }
    }

    /**
     * True when the fragment's child manager has no back-stack entries, meaning nothing has been
     * pushed on top of its root content.
     */
    public static boolean isTopOfRecDis( Fragment fragment ) {
        FragmentManager fmChild = fragment.getChildFragmentManager();
        return fmChild.getBackStackEntryCount() == 0;
    }

    /**
     * On a phone this pops the pay page that showPayDialog pushed; on a pad nothing is popped
     * here. It then hides the keyboard and restores the menu button.
     */
    public static void onPayDismissClick(FragmentManager fragmentManager, Activity act) {
        popDialogAtPhone(fragmentManager);

        hideInput(act);

        showSingleMenuBtnAtPhone(act);
    }

    /**
     * Unlike onPayDismissClick, this leaves the single-book menu button hidden.
     */
    public static void onPayLoginClick(FragmentManager fragmentManager, Activity act) {
        //phone and pad 支付弹出框点击后续操作
        popDialogAtPhone(fragmentManager);

        hideInput(act);
    }

    /**
     * Same three steps as onPayDismissClick.
     */
    public static void onPaySuccessOrDuplicate(FragmentManager fragmentManager, Activity act) {
        //phone and pad 支付弹出框点击后续操作
        popDialogAtPhone(fragmentManager);

        //隐藏软键盘
        hideInput(act);

        //显示menu按钮 phone
        showSingleMenuBtnAtPhone(act);
    }

    /**
     * Same three steps as onPayDismissClick, applied to the third-party login page.
     */
    public static void onThirdLoginReturnClick(FragmentManager fragmentManager, Activity act) {
        popDialogAtPhone(fragmentManager);

        hideInput(act);

        //显示menu按钮 phone
        showSingleMenuBtnAtPhone(act);
    }

    /**
     * Unlike the return handlers, which pop a single entry on a phone, the success and dismiss
     * handlers go through closeLoginDialog, which dismisses by tag and then empties the whole back
     * stack.
     */
    public static void onLoginSuccess(FragmentManager fragmentManager, String loginFragTag, Activity act) {
        closeLoginDialog(fragmentManager, null, loginFragTag);

        //发送登录广播
        WorkerLogin.sendLoginBroadcast();

        //显示menu按钮 phone
        showSingleMenuBtnAtPhone(act);

        hideInput(act);
    }

    public static void onLoginDismissClick(FragmentManager fragmentManager, String loginFragTag, Activity act) {
        //关闭登陆pop
        closeLoginDialog(fragmentManager, null, loginFragTag);

        //显示menu按钮 phone
        showSingleMenuBtnAtPhone(act);

        hideInput(act);
    }

    /**
     * Pops only the top entry on a phone, returning to what lay beneath the login page; the menu
     * button stays hidden.
     */
    public static void onLoginReturnClick(FragmentManager fragmentManager, Activity act) {
        popDialogAtPhone(fragmentManager);

        hideInput(act);
    }

    /**
     * On a phone the first register page is popped before the second is pushed, so only one
     * register page sits on the stack. On a pad the first page is not dismissed here.
     */
    public static void onRegisterOneRegisterSuccess(String account, FragmentManager fragmentManager, Activity act, String registTwoFragTag, int registChangeType, RegisterTwoFragment.OnRegisterTwoBtnClickListener registTwoBtnClickListener) {
        popDialogAtPhone(fragmentManager);

        showRegisterTwoDialog(account, fragmentManager, registTwoFragTag, registChangeType, act, registTwoBtnClickListener);

        hideInput(act);
    }

    /**
     * Closes the login and third-party login dialogs by their tags and empties the back stack,
     * which on a phone also removes the register page.
     */
    public static void onRegisterOneDismissClick(FragmentManager fragmentManager, String loginTag, String thirdLoginTag, Activity act) {
        closeLoginDialog(fragmentManager, loginTag, thirdLoginTag);

        //显示menu按钮 phone
        showSingleMenuBtnAtPhone(act);

        hideInput(act);
    }

    public static void onRegisterOneReturnClick(FragmentManager fragmentManager, Activity act) {
        popDialogAtPhone(fragmentManager);
        hideInput(act);
    }

    /**
     * Swaps the second register page for the result page, the same way
     * onRegisterOneRegisterSuccess swaps the first and second pages; showRegisterResultDialog also
     * hides the keyboard.
     */
    public static void onRegisterTwoRegisterSuccess(FragmentManager fragmentManager, String registResultFragTag, int registChangeType, Activity act, RegisterResultFragment.OnRegisterResultBtnClickListener registerResultBtnClickListener) {
        popDialogAtPhone(fragmentManager);

        //show注册结果
        showRegisterResultDialog(fragmentManager, registResultFragTag, registChangeType, act, registerResultBtnClickListener);
    }

    public static void onRegisterTwoDismissClick(FragmentManager fragmentManager, String loginTag, String thirdLoginTag, Activity act) {
        closeLoginDialog(fragmentManager, loginTag, thirdLoginTag);

        //显示menu按钮 phone
        showSingleMenuBtnAtPhone(act);

        hideInput(act);
    }

    public static void onRegisterTwoReturnClick(FragmentManager fragmentManager, Activity act) {
        popDialogAtPhone(fragmentManager);
        hideInput(act);
    }

    /**
     * On a pad the login dialogs are dismissed and the back stack emptied. On a phone only the top
     * entry is popped, because popDialogAtPhone does nothing on a pad.
     */
    public static void onRegisterResultReturnClick(FragmentManager fragmentManager, String loginTag, String thirdLoginTag, Activity act) {
        if (MyApplication.isPad) closeLoginDialog(fragmentManager, loginTag, thirdLoginTag);

        popDialogAtPhone(fragmentManager);
        hideInput(act);
    }

    public static void onRegisterResultLoginClick(FragmentManager fragmentManager, Activity act) {
        popDialogAtPhone(fragmentManager);
        hideInput(act);
    }


    /**
     * Phone-only pop, because on a phone each dialog is a back-stack page; on a pad this does
     * nothing.
     */
    private static void popDialogAtPhone(FragmentManager fragmentManager) {
        if (!MyApplication.isPad) {
            fragmentManager.popBackStack();
        }
    }

    /**
     * Either tag may be null or empty, in which case that dialog is skipped.
     * dismissAllowingStateLoss lets this run even after the activity state has been saved. The
     * back stack is emptied afterwards whether or not anything was dismissed.
     */
    private static void closeLoginDialog(FragmentManager fm, String loginFragTag, String thirdLoginTag) {
        if (!TextUtils.isEmpty(loginFragTag)) {
            LoginFragment frag = (LoginFragment) fm.findFragmentByTag(loginFragTag);
            if (frag != null) {
                frag.dismissAllowingStateLoss();
            }
        }

        if (!TextUtils.isEmpty(thirdLoginTag)) {
            ThirdPartyLoginFragment frag = (ThirdPartyLoginFragment) fm.findFragmentByTag(thirdLoginTag);
            if (frag != null) {
                frag.dismissAllowingStateLoss();
            }
        }

        popLoginToTop(fm);

    }

    /**
     * Same as popToRecDisTop without the early return: one queued pop per entry present at the
     * call.
     */
    public static void popLoginToTop(FragmentManager fm) {
        int backStackCount = fm.getBackStackEntryCount();
        for (int i = 0; i < backStackCount; i++) {
            fm.popBackStack();
        }
    }

    /**
     * Uses the application's InputMethodManager with the focused view's window token. If no view
     * has focus, or the view has no window token, nothing happens. HIDE_NOT_ALWAYS leaves the
     * keyboard up if it was shown with SHOW_FORCED.
     */
    public static void hideInput(Activity act) {
        InputMethodManager inputMgr = (InputMethodManager) MyApplication.instance.getSystemService(Context.INPUT_METHOD_SERVICE);
        View curFocus = act.getCurrentFocus();
        if (curFocus != null) {
            IBinder binder = curFocus.getWindowToken();
            if (binder != null) inputMgr.hideSoftInputFromWindow(binder, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Does nothing if a fragment with fragDialogPayTag is already found, and in that case the
     * begun transaction is never committed. On a pad, show() commits the transaction as a floating
     * dialog. On a phone the fragment is added to the titled container and committed, and the menu
     * button is hidden.
     */
    public static void showPayDialog(FragmentManager fragmentManager, String userVolleyTag, String volleyProgressTag, String userAction, String fragDialogPayTag, int payItemId, int payItemType, String payName, String payPrice, PayFragment.OnPayDialogClickListener onPayDialogClickListener, Activity act) {
        FragmentTransaction fTrans = fragmentManager.beginTransaction();
        PayFragment fragPay = (PayFragment) fragmentManager.findFragmentByTag(fragDialogPayTag);
        if (fragPay == null) {
            fragPay = PayFragment.newInstance(payItemId, payItemType, payName, payPrice, userVolleyTag, volleyProgressTag, userAction);
            fragPay.setOnPayDialogClickListener(onPayDialogClickListener);
            // Added before the branch so that, on either device, the dialog is a back-stack entry
            // that a single pop undoes.
            fTrans.addToBackStack(null);
            if (MyApplication.isPad) {
                fragPay.show(fTrans, fragDialogPayTag);
            } else {
                fTrans.add(R.id.container_vvp_frag_with_title, fragPay, fragDialogPayTag).commit();
                hideSingleMenuBtnAtPhone(act);
            }
        }
    }

    /**
     * Same pattern as showPayDialog, with timeTag used both for the lookup and as the new
     * fragment's tag.
     */
    public static void showThirdLoginDialog(FragmentManager fragmentManager, String timeTag, ThirdPartyLoginFragment.OnThirdPartyLoginBtnClickListener thirdLoginBtnClickListener, Activity act) {
        FragmentTransaction fTrans = fragmentManager.beginTransaction();
        ThirdPartyLoginFragment thirdPartyLoginFragment = (ThirdPartyLoginFragment) fragmentManager.findFragmentByTag(timeTag);
        if (thirdPartyLoginFragment == null) {
            thirdPartyLoginFragment = ThirdPartyLoginFragment.newInstance();
            thirdPartyLoginFragment.setOnThirdPartyLoginBtnClickListener(thirdLoginBtnClickListener);
            fTrans.addToBackStack(null);
            if (MyApplication.isPad) {
                thirdPartyLoginFragment.show(fTrans, timeTag);
            } else {
                fTrans.add(R.id.container_vvp_frag_with_title, thirdPartyLoginFragment, timeTag).commit();
                hideSingleMenuBtnAtPhone(act);
            }
        }
    }

    /**
     * Same pattern as showPayDialog, with timeFlag used both for the lookup and as the new
     * fragment's tag.
     */
    public static void showLoginDialog(FragmentManager fragmentManager, String timeFlag, LoginFragment.OnLoginBtnClickListener loginBtnClickListener, Activity act) {
        FragmentTransaction fTrans = fragmentManager.beginTransaction();
        LoginFragment fragLogin = (LoginFragment) fragmentManager.findFragmentByTag(timeFlag);
        if (fragLogin == null) {
            fragLogin = LoginFragment.newInstance();
            fragLogin.setOnLoginBtnClickListener(loginBtnClickListener);
            fTrans.addToBackStack(null);
            if (MyApplication.isPad) {
                fragLogin.show(fTrans, timeFlag);
            } else {
                fTrans.add(R.id.container_vvp_frag_with_title, fragLogin, timeFlag).commit();
                hideSingleMenuBtnAtPhone(act);
            }
        }
    }

    /**
     * Same pattern as showPayDialog, except the keyboard is hidden whether or not a new page was
     * added.
     */
    public static void showRegisterOneDialog(Member thirdPartyMember, FragmentManager fragmentManager, String timeTag, int registChangeType, Activity act, RegisterOneFragment.OnRegisterOneBtnClickListener onRegisterOneBtnClickListener) {
        FragmentTransaction fTrans = fragmentManager.beginTransaction();
        RegisterOneFragment fragRegisterOne = (RegisterOneFragment) fragmentManager.findFragmentByTag(timeTag);
        if (fragRegisterOne == null) {
            fragRegisterOne = RegisterOneFragment.newInstance(thirdPartyMember, registChangeType);
            fragRegisterOne.setOnRegisterOneBtnClickListener(onRegisterOneBtnClickListener);
            fTrans.addToBackStack(null);
            if (MyApplication.isPad) {
                fragRegisterOne.show(fTrans, timeTag);
            } else {
                fTrans.add(R.id.container_vvp_frag_with_title, fragRegisterOne, timeTag).commit();
                hideSingleMenuBtnAtPhone(act);
            }
        }

        hideInput(act);
    }

    /**
     * Same pattern as showRegisterOneDialog for the second page, which receives the account
     * entered earlier.
     */
    public static void showRegisterTwoDialog(String registerAccount, FragmentManager fragmentManager, String timeTag, int registChangeType, Activity act, RegisterTwoFragment.OnRegisterTwoBtnClickListener onRegisterTwoBtnClickListener) {
        FragmentTransaction fTrans = fragmentManager.beginTransaction();
        RegisterTwoFragment fragRegisterTwo = (RegisterTwoFragment) fragmentManager.findFragmentByTag(timeTag);
        if (fragRegisterTwo == null) {
            fragRegisterTwo = RegisterTwoFragment.newInstance(registerAccount, registChangeType);
            fragRegisterTwo.setOnRegisterTwoBtnClickListener(onRegisterTwoBtnClickListener);
            fTrans.addToBackStack(null);
            if (MyApplication.isPad) {
                fragRegisterTwo.show(fTrans, timeTag);
            } else {
                fTrans.add(R.id.container_vvp_frag_with_title, fragRegisterTwo, timeTag).commit();
                hideSingleMenuBtnAtPhone(act);
            }
        }

        hideInput(act);
    }

    /**
     * Same pattern for the result page, which receives only the change type.
     */
    public static void showRegisterResultDialog(FragmentManager fragmentManager, String timeTag, int registChangeType, Activity act, RegisterResultFragment.OnRegisterResultBtnClickListener onRegisterResultBtnClickListener) {
        FragmentTransaction fTrans = fragmentManager.beginTransaction();
        RegisterResultFragment fragRegisterResult = (RegisterResultFragment) fragmentManager.findFragmentByTag(timeTag);
        if (fragRegisterResult == null) {
            fragRegisterResult = RegisterResultFragment.newInstance(registChangeType);
            fragRegisterResult.setOnRegisterResultBtnClickListener(onRegisterResultBtnClickListener);
            fTrans.addToBackStack(null);
            if (MyApplication.isPad) {
                fragRegisterResult.show(fTrans, timeTag);
            } else {
                fTrans.add(R.id.container_vvp_frag_with_title, fragRegisterResult, timeTag).commit();
                hideSingleMenuBtnAtPhone(act);
            }
        }

        hideInput(act);
    }

    /**
     * Acts only on a phone and only when the host is a SingleBookActivity; otherwise it does
     * nothing. It is paired with showSingleMenuBtnAtPhone in the close handlers.
     */
    public static void hideSingleMenuBtnAtPhone(Activity act) {
        if (!MyApplication.isPad) {
            if (act instanceof SingleBookActivity) {
                ((SingleBookActivity) act).hideMenuBtn();
            }
        }
    }

    public static void showSingleMenuBtnAtPhone(Activity act) {
        if (!MyApplication.isPad) {
            if (act instanceof SingleBookActivity) {
                ((SingleBookActivity) act).showMenuBtn();
            }
        }
    }

    /**
     * No existing-tag check is made, so each call shows another dialog. Only the negative-button
     * listener is set.
     */
    public static void showNoWifiDialog(Resources resources, FragmentManager fragmentManager, String tag, CustomAlertDialog.OnAlertBtnClickListener listener) {
        CustomAlertDialog dialog = CustomAlertDialog.newInstance(tag,
                resources.getString(R.string.not_wifi_pos_text),
                resources.getString(R.string.alert_dialog_cancel),
                resources.getString(R.string.not_wifi_msg),
                resources.getString(R.string.not_wifi_title),
                true);

        dialog.setNegBtnListener(listener);
        dialog.show(fragmentManager, tag);
    }

    /**
     * Shown at most once per tag while a fragment with that tag exists. State loss is allowed, as
     * the kick broadcast can come while the activity's state is saved.
     */
    public static void showBeenKickedDialog(Resources resources, FragmentManager manager, String tag) {
        Fragment fragment = manager.findFragmentByTag(tag);
        if (fragment == null) {
            CustomAlertDialog dialog = CustomAlertDialog.newInstance(tag,
                    resources.getString(R.string.alert_dialog_ok),
                    null,
                    resources.getString(R.string.error_text_1215),
                    null,
                    true);
            manager.beginTransaction().add(dialog, tag).commitAllowingStateLoss();
        }
    }

    /**
     * Shows the continue/cancel dialog first, then sets the positive listener and stores the
     * account and password the user typed on the dialog.
     */
    public static void showKickMemberDialog(Resources resources, FragmentManager manager, String tag, CustomAlertDialog.OnAlertBtnClickListener listener, String inputAccount, String inputPwd) {
        CustomAlertDialog dialog = CustomAlertDialog.newInstance(tag,
                resources.getString(R.string.alert_dialog_continue),
                resources.getString(R.string.alert_dialog_cancel),
                resources.getString(R.string.error_text_1216),
                null,
                true);

        dialog.show(manager, tag);
        dialog.setPosBtnListener(listener);
        dialog.setAccoPass(inputAccount, inputPwd);
    }

    /**
     * The cover string is appended to a fixed image base address. The intro and title pass through
     * as given, and the dialog is always shown under the tag "share".
     */
    public static void showShareDialog(String cover, String shortIntro, String title, FragmentManager fm){
        ShareDialog.newInstance("http://images.example/files/image/" + cover,
                                shortIntro,
                                title)
                .show(fm,"share");
    }

}
