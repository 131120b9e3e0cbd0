/*
 * Runs the personal page of a bookshelf activity: a header with the member's name, head image and
 * unread message count, buttons that open purchase, message, setting and edit-info pages in a
 * child fragment container, and dialogs for nickname, password and cache clearing. On a phone each
 * page is added on top of the child back stack, and the title bar switches between a return button
 * and a setting button. On a pad the pages replace each other in the container, and the selected
 * button's text turns white. personaleCurPage and personalCurDialogPage record what is shown,
 * survive recreation through the saved state, and decide which title initFragTitle and
 * popFragmentAtPhone restore. Local broadcasts, the activity's page-selected callbacks and
 * listener callbacks from the child fragments feed login, logout, nickname, head image and
 * message-count changes back into the views; network requests go through the shared Volley queue
 * under VOLLEY_TAG, and database and file work runs in AsyncTasks.
 */
package com.bravano.vvportal.controller.fragment;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.NetworkImageView;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.controller.VVPBaseFragment;
import com.bravano.vvportal.controller.activity.BookshelfBaseActivity;
import com.bravano.vvportal.controller.fragment.dialog.CustomAlertDialog;
import com.bravano.vvportal.controller.fragment.dialog.ModifyNickNameFragment;
import com.bravano.vvportal.controller.fragment.dialog.ModifyPasswordFragment;
import com.bravano.vvportal.download.tool.DownloadDao;
import com.bravano.vvportal.interfaces.OnPersonalPageSelectedListener;
import com.bravano.vvportal.interfaces.VVPRequestListener;
import com.bravano.vvportal.interfaces.clicklistener.OnPersonalLoginClickListener;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.FileTool;
import com.bravano.vvportal.tools.LogTool;
import com.bravano.vvportal.tools.TextTool;
import com.bravano.vvportal.worker.RequestModel;
import com.bravano.vvportal.worker.ViewerModel;
import com.bravano.vvportal.worker.WorkerEditInfo;
import com.bravano.vvportal.worker.WorkerLogin;
import com.bravano.vvportal.worker.WorkerPersonal;
import com.bravano.vvportal.worker.WorkerPopupFragment;
import com.bravano.vvportal.worker.dbworker.DAO;

import java.io.File;
import java.sql.SQLException;
import java.text.DecimalFormat;

/**
 * Child fragments found by tag after a restore get this object as their listener again in
 * initFragmentListener, because the show methods set the listener only on instances they create
 * themselves.
 */
public class PersonalFragment extends VVPBaseFragment implements View.OnClickListener, OnPersonalPageSelectedListener,
        SettingFragment.OnSettingBtnClickListener, EditInfoFragment.OnEditInfoBtnClickListener,
        ModifyPasswordFragment.OnModifyPasswordBtnClickListener, ModifyNickNameFragment.OnModifyNickNameBtnClickListener, CustomAlertDialog.OnAlertBtnClickListener {
    /**
     * Bundle key under which onSaveInstanceState stores personaleCurPage and checkSavedInstance
     * reads it back.
     */
    private static final String KEY_CUR_PAGE = "cur_page";
    /**
     * Page ids held in personaleCurPage; initFragTitle maps each one to its own title setter.
     */
    private static final int PERSONAL_PAGE_PURCHASE = 0;
    private static final int PERSONAL_PAGE_MESSAGE = 1;
    private static final int PERSONAL_PAGE_SETTING = 2;
    private static final int PERSONAL_PAGE_EDIT_INFO = 3;
    private static final int PERSONAL_PAGE_AGREEMENT = 4;
    private static final int PERSONAL_PAGE_ABOUT_US = 5;
    /**
     * Means no child page is shown; Integer.MIN_VALUE cannot equal any of the page ids 0 to 5.
     */
    private static final int PERSONAL_PAGE_DEFAULT = Integer.MIN_VALUE;

    /**
     * Dialog ids are kept in personalCurDialogPage, apart from the page id, so the edit-info page
     * stays recorded while a dialog is open over it; 6 and 7 do not overlap the page ids.
     */
    private static final int PERSONAL_DIALOG_MOD_PASSWORD = 6;
    private static final int PERSONAL_DIALOG_MOD_NICK_NAME = 7;
    private static final String KEY_CUR_DIALOG_PAGE = "dialog_page";
    private static final int PERSONAL_DIALOG_PAGE_DEFAULT = Integer.MIN_VALUE;

    /**
     * Tags passed to findFragmentByTag let each show method tell whether its fragment already
     * exists, so a repeated request adds no second copy.
     */
    private static final String TAG_FRAG_PURCHASE = "frag_purchase";
    private static final String TAG_FRAG_MESSAGE = "frag_message";
    private static final String TAG_FRAG_SETTING = "frag_setting";
    private static final String TAG_FRAG_EDIT_INFO = "frag_edit_info";
    private static final String TAG_FRAG_AGREEMENT = "frag_agreement";
    private static final String TAG_FRAG_ABOUT_US = "frag_about_us";
    private static final String TAG_FRAG_CLEAR_CACHE = "frag_clear_cache";
    private static final String TAG_FRAG_MOD_PASSWORD = "frag_mod_password";
    private static final String TAG_FRAG_MOD_NICK_NAME = "frag_mod_nick_name";

    private BookshelfBaseActivity mActivity;
    /**
     * Holds the host activity itself, assigned in onAttach; login buttons on both layouts call
     * onLoginClick on it.
     */
    private OnPersonalLoginClickListener OnPersonalLoginClickListener;
    /**
     * Set once per instance in onCreate, so cancelAll in onDestroy drops only the requests this
     * fragment queued.
     */
    private String VOLLEY_TAG;

    private PersonalReceiver mReceiver;

    /**
     * Current child page id, PERSONAL_PAGE_DEFAULT when none; the click handlers compare against
     * it to skip a page that is already shown.
     */
    private int personaleCurPage;
    /**
     * Current dialog id; popFragmentAtPhone reads it to return from a dialog to the edit-info
     * title.
     */
    private int personalCurDialogPage;
    /**
     * Child fragment manager from onCreate; every page, dialog and back-stack operation here goes
     * through it.
     */
    private FragmentManager manager;

    private NetworkImageView ivHead;
    private TextView tvName;
    private TextView tvMsgCount;
    private TextView tvMyMessage;
    private TextView tvMyPurchase;
    private View btnMyMessage;
    private View btnMyPurchase;
    private View btnEditInfo;
    private View btnLogin;

    private View fragLayout;
    /**
     * Created on the first pad animation and reused by later ones.
     */
    private ObjectAnimator animator;

    private View btnReturnPhone;
    private View btnSettingPhone;
    private TextView tvTitlePhone;

    private View btnReturnPad;
    private View btnSettingPad;
    private View btnLoginPadFrag;
    private TextView tvPersonalSettingPad;
    private TextView tvPersonalTitlePad;

    /**
     * Runs the repeated pops of popToDefPage; onDestroy removes anything still pending on it.
     */
    private Handler mHandler;

    /**
     * Last size task started, kept so cancelCalculateCache can stop it when the page is left.
     */
    private CalculateSizeAsyncTask calculateSizeAsyncTask;

    // A login or kick came while the state was saved: the phone's pages are popped on resume.
    private boolean pageToDefOnResume;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public PersonalFragment() {
    }

    public static PersonalFragment newInstance() {
        PersonalFragment fragment = new PersonalFragment();
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This cast makes the fragment work only inside a BookshelfBaseActivity; any other host
        // throws ClassCastException here.
        mActivity = (BookshelfBaseActivity) activity;
        OnPersonalLoginClickListener = mActivity;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels requests before the receiver is removed, so no queued image or user-info reply
        // reaches a destroyed fragment through Volley.
        MyApplication.mRequestQueue.cancelAll(VOLLEY_TAG);
        mHandler.removeCallbacksAndMessages(null);
        BroadcastTool.unregisterLocalReceiver(mReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Finishes a reset that popToDefPage could not run while the state was saved; the flag is
        // cleared first so setPageToDef can set it again if needed.
        if (pageToDefOnResume) {
            pageToDefOnResume = false;
            setPageToDef();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registered after the activity exists; from then on the activity reports switches to and
        // away from this page.
        mActivity.setOnPersonalPageSelectedListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Example: created at time 1700000000000, the tag becomes "frag_person1700000000000",
        // distinct from other instances created at other milliseconds.
        VOLLEY_TAG = "frag_person" + System.currentTimeMillis();
        manager = getChildFragmentManager();
        // Defaults for a fresh start; checkSavedInstance in onCreateView overwrites both when
        // restoring.
        personaleCurPage = PERSONAL_PAGE_DEFAULT;
        personalCurDialogPage = PERSONAL_DIALOG_PAGE_DEFAULT;
        mHandler = new Handler();
        // The receiver lives from here until onDestroy, not only while the view exists.
        initReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.aa_lyf_fragment_personal, container, false);
        getViews(view);
        setViews();
        setListener();
        // Must run before initFragments, because initFragTitle picks its title from the page
        // values restored here.
        checkSavedInstance(savedInstanceState);
        initFragments();
        return view;
    }

    @Override
    public void onPersonalPageSelected() {
        LogTool.logFlow("切换到我的界面");
        // Passing true lets the request helpers skip the network call when RequestModel says no
        // new request is needed.
        getUserInfo(true);
        getMessage(true,false);
        calculateMsgCount();
        setHeader();
        setEditInfoHeader();
        // Member data may have changed while another page was shown, so name, header and title are
        // redrawn on each selection.
        setTvAccount(getResources());
        initFragTitle();
    }

    @Override
    public void onPersonalPageNotSelected() {
        LogTool.logFlow("切换到不是我的界面");
        // Leaving the page stops the cache size scan; the setting page starts a new one when it is
        // created.
        cancelCalculateCache();
    }

    private void calculateMsgCount() {
        // A new task each time, since an AsyncTask instance can run only once; it uses AsyncTask's
        // default executor, unlike the cache tasks, which run on MyApplication.threadPool.
        new GetMsgCountTask().execute();
    }

    private void setEditInfoHeader() {
        // Only the edit-info page shows the head image, so other pages skip the lookup; the
        // fragment can still be missing, hence the null check.
        if (personaleCurPage == PERSONAL_PAGE_EDIT_INFO) {
            EditInfoFragment frag = (EditInfoFragment) manager.findFragmentByTag(TAG_FRAG_EDIT_INFO);
            if (frag != null) {
                frag.setHeader();
            }
        }
    }

    private void getViews(View view) {
        ivHead = (NetworkImageView) view.findViewById(R.id.aa_lyf_personal_iv_head);
        tvName = (TextView) view.findViewById(R.id.aa_lyf_personal_tv_name);

        tvMyMessage = (TextView) view.findViewById(R.id.aa_lyf_tv_personal_my_message);
        tvMyPurchase = (TextView) view.findViewById(R.id.aa_lyf_tv_personal_my_purchase);
        tvMsgCount = (TextView) view.findViewById(R.id.aa_lyf_tv_personal_my_message_count);

        btnMyMessage = view.findViewById(R.id.aa_lyf_btn_personal_my_message);
        btnMyPurchase = view.findViewById(R.id.aa_lyf_btn_personal_my_purchase);
        btnEditInfo = view.findViewById(R.id.aa_lyf_layout_personal_edit_info);
        btnLogin = view.findViewById(R.id.aa_lyf_btn_personal_login);

        fragLayout = view.findViewById(R.id.aa_lyf_personal_frag_layout);

        // Only one layout's extra views are looked up; the other set stays null, so every later
        // use of them checks MyApplication.isPad first.
        if (MyApplication.isPad) {
            btnSettingPad = view.findViewById(R.id.aa_lyf_btn_setting_personal_pad);
            btnReturnPad = view.findViewById(R.id.aa_lyf_btn_return_personal_pad);
            tvPersonalSettingPad = (TextView) view.findViewById(R.id.aa_lyf_tv_setting_personal_pad);
            tvPersonalTitlePad = (TextView) view.findViewById(R.id.aa_lyf_tv_personal_pad_title);
            btnLoginPadFrag = view.findViewById(R.id.aa_lyf_btn_personal_login_pad_fragment);
        } else {
            btnSettingPhone = view.findViewById(R.id.aa_lyf_btn_setting_personal_phone);
            btnReturnPhone = view.findViewById(R.id.aa_lyf_btn_return_personal_phone);
            tvTitlePhone = (TextView) view.findViewById(R.id.aa_lyf_tv_personal_title_phone);
        }
    }

    /**
     * On a pad, and only when the activity's currentPage equals 3, jumps the container right by
     * 90% of its width and slides it back over 300 ms after a 100 ms delay. Example: a 1000 px
     * wide layout at translation 0 is moved to 900 and then animated from 900 back to 0.
     */
    private void padFragAnim() {
        //pad动画
        if (MyApplication.isPad) {
            if (mActivity.currentPage == 3) {
                // Read before the jump so the slide ends where the layout was.
                float translationX = fragLayout.getTranslationX();
                float width = (float) (fragLayout.getWidth() * 0.9);
                fragLayout.setTranslationX(width);

                fragLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The animator keeps the start and end values of its first creation; later
                        // calls end any run in progress and start it again with those values.
                        if (animator == null) {
                            animator = ObjectAnimator.ofFloat(fragLayout, "translationX",
                                    width, translationX);
                        } else {
                            animator.end();
                        }

                        animator.setDuration(300);
                        animator.start();
                    }
                }, 100);
            }
        }
    }

    /**
     * On a pad all three button labels and the name go back to the unselected color before the
     * account and header are redrawn.
     */
    private void setViews() {
        Resources resources = getResources();
        if (MyApplication.isPad) {
            tvMyPurchase.setTextColor(resources.getColor(R.color.lyf_personal_primary_btn_text_pad));
            tvMyMessage.setTextColor(resources.getColor(R.color.lyf_personal_primary_btn_text_pad));
            tvPersonalSettingPad.setTextColor(resources.getColor(R.color.lyf_personal_primary_btn_text_pad));
            tvName.setTextColor(resources.getColor(R.color.lyf_personal_primary_btn_text_pad));
        }
        setTvAccount(resources);
        setHeader();
    }

    private void setTvAccount(Resources resources) {
        // Member type 2 gets the guest name string, hides edit-info and shows the login buttons;
        // any other type shows the nickname and hides the login buttons.
        if (MyApplication.member.type == 2) {
            TextTool.setText(tvName, resources.getString(R.string.user_name_guest));
            btnEditInfo.setVisibility(View.GONE);
            btnLogin.setVisibility(View.VISIBLE);
            if (MyApplication.isPad) {
                btnLoginPadFrag.setVisibility(View.VISIBLE);
            }
        } else {
            TextTool.setText(tvName, MyApplication.member.nickname);
            btnEditInfo.setVisibility(View.VISIBLE);
            btnLogin.setVisibility(View.GONE);
            if (MyApplication.isPad) {
                btnLoginPadFrag.setVisibility(View.GONE);
            }
        }
    }

    // 获取用户头像
    private void setHeader() {
        // Only member type 1 loads a personal image: first from the memory cache keyed by
        // member.logo, otherwise by a 300x300 ARGB_8888 Volley request; every other type, and a
        // failed request, gets the bundled default head image.
        if (MyApplication.member.type == 1) {
            LogTool.logFlow("设置用户头像");
            // 从内存中去头像
            Bitmap bitmap = MyApplication.mMemoryCache.getBitmapFromCahce(MyApplication.member.logo);
            if (bitmap != null) {
                // A NetworkImageView with no URL shows its default image again on each layout, so
                // each head image is also set as that default.
                ivHead.setDefaultImageBitmap(bitmap);
                ivHead.setImageBitmap(bitmap);
            } else {
                ImageRequest request = new ImageRequest("http://portal-host.example/files/image/" + MyApplication.member.logo,
                        new Response.Listener<Bitmap>() {
                            @Override
                            public void onResponse(Bitmap response) {
                                ivHead.setDefaultImageBitmap(response);
                                ivHead.setImageBitmap(response);
                            }
                        }, 300, 300, ImageView.ScaleType.CENTER, Bitmap.Config.ARGB_8888,
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                LogTool.logFlow("网络头像读取失败，读取默认头像");
                                ivHead.setDefaultImageResId(R.mipmap.aa_lyf_member_head_img);
                                ivHead.setImageResource(R.mipmap.aa_lyf_member_head_img);
                            }
                        });
                // Tagged so onDestroy's cancelAll can drop it if the fragment goes away before the
                // reply.
                request.setTag(VOLLEY_TAG);
                MyApplication.mRequestQueue.add(request);
            }
        } else {
            ivHead.setDefaultImageResId(R.mipmap.aa_lyf_member_head_img);
            ivHead.setImageResource(R.mipmap.aa_lyf_member_head_img);
        }
    }

    /**
     * Covers every button of the current layout; onClick disables them all while a click is
     * handled and re-enables them after a delay, so quick double taps open nothing twice.
     */
    private void setBtnClickable(boolean clickable) {
        if (MyApplication.isPad) {
            btnSettingPad.setClickable(clickable);
            btnReturnPad.setClickable(clickable);
            btnLoginPadFrag.setClickable(clickable);
        } else {
            btnSettingPhone.setClickable(clickable);
            btnReturnPhone.setClickable(clickable);
        }
        btnMyPurchase.setClickable(clickable);
        btnMyMessage.setClickable(clickable);
        btnEditInfo.setClickable(clickable);
        btnLogin.setClickable(clickable);
    }

    private void setListener() {
        if (MyApplication.isPad) {
            btnSettingPad.setOnClickListener(this);
            btnReturnPad.setOnClickListener(this);
            btnLoginPadFrag.setOnClickListener(this);
        } else {
            btnReturnPhone.setOnClickListener(this);
            btnSettingPhone.setOnClickListener(this);
        }
        btnMyPurchase.setOnClickListener(this);
        btnMyMessage.setOnClickListener(this);
        btnEditInfo.setOnClickListener(this);
        btnLogin.setOnClickListener(this);
        // 重置按钮可点击
        setBtnClickable(true);
    }

    // 恢复页面状态
    private void checkSavedInstance(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Both keys are written together in onSaveInstanceState; a key missing from the bundle
            // would read as 0, the purchase page.
            personaleCurPage = savedInstanceState.getInt(KEY_CUR_PAGE);
            personalCurDialogPage = savedInstanceState.getInt(KEY_CUR_DIALOG_PAGE);
        }
    }

    // 设置片段标题及监听
    private void initFragments() {
        initFragmentListener();
        initFragTitle();
    }

    /**
     * Reattaches this fragment as listener to each child page or dialog that still exists, which
     * after a recreation covers fragments the manager restored; on a first start every lookup
     * returns null and nothing is set.
     */
    private void initFragmentListener() {
        SettingFragment fragSetting = (SettingFragment) manager.findFragmentByTag(TAG_FRAG_SETTING);
        if (fragSetting != null) {
            fragSetting.setOnSettingBtnClickListener(this);
        }

        EditInfoFragment fragEditInfo = (EditInfoFragment) manager.findFragmentByTag(TAG_FRAG_EDIT_INFO);
        if (fragEditInfo != null) {
            fragEditInfo.setOnEditInfoBtnClickListener(this);
        }

        ModifyPasswordFragment fragModPass = (ModifyPasswordFragment) manager.findFragmentByTag(TAG_FRAG_MOD_PASSWORD);
        if (fragModPass != null) {
            fragModPass.setOnModifyPasswordBtnClickListener(this);
        }

        ModifyNickNameFragment fragModNick = (ModifyNickNameFragment) manager.findFragmentByTag(TAG_FRAG_MOD_NICK_NAME);
        if (fragModNick != null) {
            fragModNick.setOnModifyNickNameBtnClickListener(this);
        }
        //清理缓存监听
        CustomAlertDialog fragClearCache = (CustomAlertDialog) manager.findFragmentByTag(TAG_FRAG_CLEAR_CACHE);
        if (fragClearCache != null) {
            fragClearCache.setPosBtnListener(this);
        }
    }

    private void initFragTitle() {
        // Sets the title for the recorded page; a value not listed leaves the title views
        // unchanged.
        if (personaleCurPage == PERSONAL_PAGE_PURCHASE) {
            setBtnMyPurchaseSelected();
        } else if (personaleCurPage == PERSONAL_PAGE_MESSAGE) {
            setBtnMyMessageSelected();
        } else if (personaleCurPage == PERSONAL_PAGE_SETTING) {
            setBtnSettingSelected();
        } else if (personaleCurPage == PERSONAL_PAGE_EDIT_INFO) {
            setEditInfoSelected();
        } else if (personaleCurPage == PERSONAL_PAGE_AGREEMENT) {
            setAgreementSelected();
        } else if (personaleCurPage == PERSONAL_PAGE_ABOUT_US) {
            setAboutUsSelected();
        } else if (personaleCurPage == PERSONAL_PAGE_DEFAULT) {
            setReturnGone();
        }
        if (MyApplication.isPad) {
            checkDialogTitleAtPad();
        }
    }

    private void checkDialogTitleAtPad() {
        switch (personalCurDialogPage) {
            case PERSONAL_DIALOG_MOD_PASSWORD:
                setModifyPasswordSelected();
                break;
            case PERSONAL_DIALOG_MOD_NICK_NAME:
                setModifyNickNameSelected();
                break;
        }
    }

    private void setReturnVisible(String string) {
        // Hides the activity's menu button on both layouts; only the phone also gets a title text,
        // a return button and a hidden setting button.
        WorkerPopupFragment.hideSingleMenuBtnAtPhone(mActivity);
        if (!MyApplication.isPad) {
            TextTool.setText(tvTitlePhone, string);
            tvTitlePhone.setVisibility(View.VISIBLE);
            btnReturnPhone.setVisibility(View.VISIBLE);
            btnSettingPhone.setVisibility(View.GONE);
        }
    }

    private void setReturnGone() {
        // Inverse of setReturnVisible: empty, hidden phone title, setting button back, activity
        // menu button shown again.
        WorkerPopupFragment.showSingleMenuBtnAtPhone(mActivity);
        if (!MyApplication.isPad) {
            tvTitlePhone.setText("");
            tvTitlePhone.setVisibility(View.GONE);
            btnReturnPhone.setVisibility(View.GONE);
            btnSettingPhone.setVisibility(View.VISIBLE);
        }
    }

    private void setLogin() {
        // Login and logout share one reset; only logout adds the pad slide animation.
        setLoginStatusChange();
    }

    private void setLogout() {
        setLoginStatusChange();
        padFragAnim();
    }

    private void setLoginStatusChange() {
        // The pages are reset first, then the views redraw from MyApplication.member, then the
        // unread count is reloaded for the new account.
        setPageToDef();
        setViews();
        calculateMsgCount();
    }

    // 登录/退出后设置页面为默认显示信息
    private void setPageToDef() {
        if (MyApplication.isPad) {
            tvPersonalTitlePad.setText("");
            removeToDefPage();
        } else {
            popToDefPage();
            setReturnGone();
        }
        // Reset at once even when the phone pop waits for onResume; personalCurDialogPage is not
        // touched here.
        personaleCurPage = PERSONAL_PAGE_DEFAULT;
    }

    private void popToDefPage() {
        // With one or no entries a single pop is enough. With more, one entry is popped now and
        // this method runs again on the next handler turn, after the pop has been applied, until
        // the stack is down to its base. After the state is saved a pop would throw, so it waits
        // for onResume.
        if (manager.isStateSaved()) {
            pageToDefOnResume = true;
        } else if (manager.getBackStackEntryCount() <= 1) {
            manager.popBackStack();
        } else {
            manager.popBackStack();
            // The posted call repeats the whole reset, so the title and page value are set again
            // on every round.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    setPageToDef();
                }
            });
        }
    }

    /**
     * Removes whichever of the six page fragments exist in one transaction; dialogs are not among
     * them. commitAllowingStateLoss lets this run after the state was saved, and such a removal
     * may then be missing from the restored state.
     */
    private void removeToDefPage() {
        Fragment fragSetting = manager.findFragmentByTag(TAG_FRAG_SETTING);
        Fragment fragAgreement = manager.findFragmentByTag(TAG_FRAG_AGREEMENT);
        Fragment fragAboutUs = manager.findFragmentByTag(TAG_FRAG_ABOUT_US);
        Fragment fragEditInfo = manager.findFragmentByTag(TAG_FRAG_EDIT_INFO);
        Fragment fragMsg = manager.findFragmentByTag(TAG_FRAG_MESSAGE);
        Fragment fragPurchase = manager.findFragmentByTag(TAG_FRAG_PURCHASE);

        FragmentTransaction trans = manager.beginTransaction();
        if (fragSetting != null) {
            trans.remove(fragSetting);
        }
        if (fragAboutUs != null) {
            trans.remove(fragAboutUs);
        }
        if (fragAgreement != null) {
            trans.remove(fragAgreement);
        }
        if (fragEditInfo != null) {
            trans.remove(fragEditInfo);
        }
        if (fragMsg != null) {
            trans.remove(fragMsg);
        }
        if (fragPurchase != null) {
            trans.remove(fragPurchase);
        }
        trans.commitAllowingStateLoss();
    }

    // 手机模式点击返回后,title恢复之前状态
    private void popFragmentAtPhone() {
        // popBackStack is applied later, while the title below is switched at once from the
        // recorded page and dialog. Example: with setting then agreement on the stack, the pop
        // leaves setting and the page becomes PERSONAL_PAGE_SETTING; after a dialog the page stays
        // PERSONAL_PAGE_EDIT_INFO and only the dialog id is cleared.
        manager.popBackStack();
        if (personaleCurPage == PERSONAL_PAGE_AGREEMENT || personaleCurPage == PERSONAL_PAGE_ABOUT_US) {
            setBtnSettingSelected();
            personaleCurPage = PERSONAL_PAGE_SETTING;
        } else if (personalCurDialogPage == PERSONAL_DIALOG_MOD_PASSWORD) {
            setEditInfoSelected();
            personalCurDialogPage = PERSONAL_PAGE_DEFAULT;
        } else if (personalCurDialogPage == PERSONAL_DIALOG_MOD_NICK_NAME) {
            setEditInfoSelected();
            personalCurDialogPage = PERSONAL_PAGE_DEFAULT;
        } else {
            setReturnGone();
            personaleCurPage = PERSONAL_PAGE_DEFAULT;
            personalCurDialogPage = PERSONAL_PAGE_DEFAULT;
        }
        setBtnClickable(true);
    }

    //没有可退回的子片段时返回true；否则退回上层Frag，返回false
    public boolean popPerFrag() {
        int count = manager.getBackStackEntryCount();
        if (count == 0) {
            return true;
        } else {
            if (!MyApplication.isPad) {
                popFragmentAtPhone();
            }
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        // Every button is disabled before dispatch and re-enabled after R.integer.clickable_time
        // milliseconds, including the one that was clicked.
        setBtnClickable(false);
        int id = v.getId();
        if (MyApplication.isPad) {
            clickPadBtn(id);
        } else {
            clickPhoneBtn(id);
        }
        // Runs for every click after the layout-specific handler; the ids handled in each switch
        // are different, so only one of them acts.
        clickCommonBtn(id);
        v.postDelayed(new Runnable() {
            @Override
            public void run() {
                setBtnClickable(true);
            }
        }, getResources().getInteger(R.integer.clickable_time));
    }

    private void clickCommonBtn(int id) {
        switch (id) {
            case R.id.aa_lyf_layout_personal_edit_info:
                // A click on the page already shown does nothing; setHeader refreshes the image
                // the edit-info page displays.
                if (personaleCurPage != PERSONAL_PAGE_EDIT_INFO) {
                    padFragAnim();
                    showPageEditInfo();
                    setHeader();
                    personaleCurPage = PERSONAL_PAGE_EDIT_INFO;
                }
                break;
            case R.id.aa_lyf_btn_personal_login:
                OnPersonalLoginClickListener.onLoginClick();
                break;
            case R.id.aa_lyf_btn_personal_my_purchase:
                if (personaleCurPage != PERSONAL_PAGE_PURCHASE) {
                    padFragAnim();
                    showPagePurchase();
                    personaleCurPage = PERSONAL_PAGE_PURCHASE;
                }
                break;
            case R.id.aa_lyf_btn_personal_my_message:
                if (personaleCurPage != PERSONAL_PAGE_MESSAGE) {
                    padFragAnim();
                    showPageMessage();
                    personaleCurPage = PERSONAL_PAGE_MESSAGE;
                }
                break;
        }
    }

    private void clickPadBtn(int id) {
        switch (id) {
            case R.id.aa_lyf_btn_setting_personal_pad:
                if (personaleCurPage != PERSONAL_PAGE_SETTING) {
                    padFragAnim();
                    showPageSetting();
                    personaleCurPage = PERSONAL_PAGE_SETTING;
                }
                break;
            case R.id.aa_lyf_btn_return_personal_pad:
                // On a pad the return button appears only on agreement and about-us, which are
                // opened from setting, so it goes back to setting without a page check.
                showPageSetting();
                personaleCurPage = PERSONAL_PAGE_SETTING;
                break;
            case R.id.aa_lyf_btn_personal_login_pad_fragment:
                OnPersonalLoginClickListener.onLoginClick();
                break;
        }
    }

    private void clickPhoneBtn(int id) {
        switch (id) {
            case R.id.aa_lyf_btn_return_personal_phone:
                // The keyboard is hidden before popping, since the edit pages on the stack may
                // have text focus.
                hideSoftInput();
                popFragmentAtPhone();
                break;
            case R.id.aa_lyf_btn_setting_personal_phone:
                // No page check here; showPageSetting itself skips creating a second setting
                // fragment and only resets the title.
                showPageSetting();
                personaleCurPage = PERSONAL_PAGE_SETTING;
                break;
        }
    }

    /**
     * Shared pattern of the page show methods: on a phone the new fragment is added over the
     * others and put on the back stack, so the return button can pop it; on a pad it replaces the
     * container's content without a back-stack entry. When the tag already exists no transaction
     * is committed and only the title is set.
     */
    private void showPagePurchase() {
        FragmentTransaction trans = manager.beginTransaction();
        Fragment fragPurchase = manager.findFragmentByTag(TAG_FRAG_PURCHASE);
        if (fragPurchase == null) {
            fragPurchase = PurchaseFragment.newInstance();
            if (!MyApplication.isPad) {
                trans.add(R.id.aa_lyf_personal_frag_container, fragPurchase, TAG_FRAG_PURCHASE);
                trans.addToBackStack(null);
            } else {
                trans.replace(R.id.aa_lyf_personal_frag_container, fragPurchase, TAG_FRAG_PURCHASE);
            }
            trans.commit();
        }
        setBtnMyPurchaseSelected();
    }

    private void showPageMessage() {
        FragmentTransaction trans = manager.beginTransaction();
        Fragment fragMsg = manager.findFragmentByTag(TAG_FRAG_MESSAGE);
        if (fragMsg == null) {
            fragMsg = MessageFragment.newInstance();

            if (!MyApplication.isPad) {
                trans.add(R.id.aa_lyf_personal_frag_container, fragMsg, TAG_FRAG_MESSAGE);
                trans.addToBackStack(null);
            } else {
                trans.replace(R.id.aa_lyf_personal_frag_container, fragMsg, TAG_FRAG_MESSAGE);
            }
            trans.commit();
        }
        setBtnMyMessageSelected();
    }

    private void showPageSetting() {
        FragmentTransaction trans = manager.beginTransaction();
        Fragment fragSetting = manager.findFragmentByTag(TAG_FRAG_SETTING);
        if (fragSetting == null) {
            // The listener is set before commit, so the setting page can report its creation and
            // its buttons from its first callback on.
            fragSetting = SettingFragment.newInstance();
            ((SettingFragment) fragSetting).setOnSettingBtnClickListener(this);

            if (!MyApplication.isPad) {
                trans.add(R.id.aa_lyf_personal_frag_container, fragSetting, TAG_FRAG_SETTING);
                trans.addToBackStack(null);
            } else {
                trans.replace(R.id.aa_lyf_personal_frag_container, fragSetting, TAG_FRAG_SETTING);
            }
            trans.commit();
        }
        setBtnSettingSelected();
    }

    private void showPageEditInfo() {
        FragmentTransaction trans = manager.beginTransaction();
        Fragment fragEditInfo = manager.findFragmentByTag(TAG_FRAG_EDIT_INFO);
        if (fragEditInfo == null) {
            // Edit-info reports nickname, password, logout and head changes back through this
            // listener.
            fragEditInfo = EditInfoFragment.newInstance();
            ((EditInfoFragment) fragEditInfo).setOnEditInfoBtnClickListener(this);
            if (!MyApplication.isPad) {
                trans.add(R.id.aa_lyf_personal_frag_container, fragEditInfo, TAG_FRAG_EDIT_INFO);
                trans.addToBackStack(null);
            } else {
                trans.replace(R.id.aa_lyf_personal_frag_container, fragEditInfo, TAG_FRAG_EDIT_INFO);
            }
            trans.commit();
        }
        setEditInfoSelected();
    }

    private void showPageAgreement() {
        FragmentTransaction trans = manager.beginTransaction();
        Fragment fragAgreement = manager.findFragmentByTag(TAG_FRAG_AGREEMENT);
        if (fragAgreement == null) {
            fragAgreement = AgreementFragment.newInstance();
            if (!MyApplication.isPad) {
                trans.add(R.id.aa_lyf_personal_frag_container, fragAgreement, TAG_FRAG_AGREEMENT);
                trans.addToBackStack(null);
            } else {
                trans.replace(R.id.aa_lyf_personal_frag_container, fragAgreement, TAG_FRAG_AGREEMENT);
            }
            trans.commit();
        }
        setAgreementSelected();
    }

    private void showPageAboutUs() {
        FragmentTransaction trans = manager.beginTransaction();
        Fragment fragAboutUs = manager.findFragmentByTag(TAG_FRAG_ABOUT_US);
        if (fragAboutUs == null) {
            fragAboutUs = AboutUsFragment.newInstance();

            if (!MyApplication.isPad) {
                trans.add(R.id.aa_lyf_personal_frag_container, fragAboutUs, TAG_FRAG_ABOUT_US);
                trans.addToBackStack(null);
            } else {
                trans.replace(R.id.aa_lyf_personal_frag_container, fragAboutUs, TAG_FRAG_ABOUT_US);
            }
            trans.commit();
        }
        setAboutUsSelected();
    }

    /**
     * On a pad the fragment is shown as a dialog through show(trans, tag), which commits the
     * transaction; on a phone it is added as one more page on the back stack.
     */
    private void showModifyPasswordDialog() {
        FragmentTransaction trans = manager.beginTransaction();
        Fragment frag = manager.findFragmentByTag(TAG_FRAG_MOD_PASSWORD);
        if (frag == null) {
            frag = ModifyPasswordFragment.newInstance();
            ((ModifyPasswordFragment) frag).setOnModifyPasswordBtnClickListener(this);
            if (MyApplication.isPad) {
                ((ModifyPasswordFragment) frag).show(trans, TAG_FRAG_MOD_PASSWORD);
            } else {
                trans.addToBackStack(null);
                trans.add(R.id.aa_lyf_personal_frag_container, frag, TAG_FRAG_MOD_PASSWORD).commit();
            }
        }
        setModifyPasswordSelected();
    }

    /**
     * Same flow as showModifyPasswordDialog, with the nickname dialog and its tag.
     */
    private void showModifyNiceNameDialog() {
        FragmentTransaction trans = manager.beginTransaction();
        Fragment frag = manager.findFragmentByTag(TAG_FRAG_MOD_NICK_NAME);
        if (frag == null) {
            frag = ModifyNickNameFragment.newInstance();
            ((ModifyNickNameFragment) frag).setOnModifyNickNameBtnClickListener(this);
            if (MyApplication.isPad) {
                ((ModifyNickNameFragment) frag).show(trans, TAG_FRAG_MOD_NICK_NAME);
            } else {
                trans.addToBackStack(null);
                trans.add(R.id.aa_lyf_personal_frag_container, frag, TAG_FRAG_MOD_NICK_NAME).commit();
            }
        }
        setModifyNickNameSelected();
    }

    /**
     * On a pad the selected button's label turns white and the others return to the normal color;
     * top-level pages hide the pad return button.
     */
    private void setBtnMyPurchaseSelected() {
        Resources resources = getResources();
        if (MyApplication.isPad) {
            tvMyPurchase.setTextColor(resources.getColor(R.color.white));
            tvMyMessage.setTextColor(resources.getColor(R.color.lyf_personal_primary_btn_text_pad));
            tvPersonalSettingPad.setTextColor(resources.getColor(R.color.lyf_personal_primary_btn_text_pad));
            TextTool.setText(tvPersonalTitlePad, resources.getString(R.string.personal_title_purchase));
            btnReturnPad.setVisibility(View.GONE);
        } else {
            setReturnVisible(resources.getString(R.string.personal_title_purchase));
        }
    }

    private void setBtnMyMessageSelected() {
        Resources resources = getResources();
        if (MyApplication.isPad) {
            tvMyPurchase.setTextColor(resources.getColor(R.color.lyf_personal_primary_btn_text_pad));
            tvMyMessage.setTextColor(resources.getColor(R.color.white));
            tvPersonalSettingPad.setTextColor(resources.getColor(R.color.lyf_personal_primary_btn_text_pad));
            TextTool.setText(tvPersonalTitlePad, resources.getString(R.string.personal_title_message));
            btnReturnPad.setVisibility(View.GONE);
        } else {
            setReturnVisible(resources.getString(R.string.personal_title_message));
        }
    }

    private void setBtnSettingSelected() {
        Resources resources = getResources();
        if (MyApplication.isPad) {
            tvMyPurchase.setTextColor(resources.getColor(R.color.lyf_personal_primary_btn_text_pad));
            tvMyMessage.setTextColor(resources.getColor(R.color.lyf_personal_primary_btn_text_pad));
            tvPersonalSettingPad.setTextColor(resources.getColor(R.color.white));
            TextTool.setText(tvPersonalTitlePad, resources.getString(R.string.personal_title_setting));
            btnReturnPad.setVisibility(View.GONE);
        } else {
            setReturnVisible(resources.getString(R.string.personal_title_setting));
        }
    }

    /**
     * Edit-info has no pad button of its own, so all three labels show the normal color.
     */
    private void setEditInfoSelected() {
        Resources resources = getResources();
        if (MyApplication.isPad) {
            tvMyPurchase.setTextColor(resources.getColor(R.color.lyf_personal_primary_btn_text_pad));
            tvMyMessage.setTextColor(resources.getColor(R.color.lyf_personal_primary_btn_text_pad));
            tvPersonalSettingPad.setTextColor(resources.getColor(R.color.lyf_personal_primary_btn_text_pad));
            TextTool.setText(tvPersonalTitlePad, resources.getString(R.string.personal_title_edit_info));
            btnReturnPad.setVisibility(View.GONE);
        } else {
            setReturnVisible(resources.getString(R.string.personal_title_edit_info));
        }
    }

    /**
     * Agreement and about-us open from setting, so on a pad the setting label stays white and the
     * return button shows.
     */
    private void setAgreementSelected() {
        Resources resources = getResources();
        if (MyApplication.isPad) {
            tvMyPurchase.setTextColor(resources.getColor(R.color.lyf_personal_primary_btn_text_pad));
            tvMyMessage.setTextColor(resources.getColor(R.color.lyf_personal_primary_btn_text_pad));
            tvPersonalSettingPad.setTextColor(resources.getColor(R.color.white));
            TextTool.setText(tvPersonalTitlePad, resources.getString(R.string.setting_agreement));
            btnReturnPad.setVisibility(View.VISIBLE);
        } else {
            setReturnVisible(resources.getString(R.string.setting_agreement));
        }
    }

    private void setAboutUsSelected() {
        Resources resources = getResources();
        if (MyApplication.isPad) {
            tvMyPurchase.setTextColor(resources.getColor(R.color.lyf_personal_primary_btn_text_pad));
            tvMyMessage.setTextColor(resources.getColor(R.color.lyf_personal_primary_btn_text_pad));
            tvPersonalSettingPad.setTextColor(resources.getColor(R.color.white));
            TextTool.setText(tvPersonalTitlePad, resources.getString(R.string.setting_about_us));
            btnReturnPad.setVisibility(View.VISIBLE);
        } else {
            setReturnVisible(resources.getString(R.string.setting_about_us));
        }
    }

    private void setModifyPasswordSelected() {
        // On a pad the dialog brings its own window, so only the phone title changes.
        if (!MyApplication.isPad) {
            setReturnVisible(getResources().getString(R.string.modify_password));
        }
    }

    private void setModifyNickNameSelected() {
        if (!MyApplication.isPad) {
            setReturnVisible(getResources().getString(R.string.modify_nick_name));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_CUR_PAGE, personaleCurPage);
        outState.putInt(KEY_CUR_DIALOG_PAGE, personalCurDialogPage);
    }

    /**
     * 普通个人请求
     ********************************************************************************/
    private void getUserInfo(final boolean wetherCheck) {
        // Runs only for a type 1 member with a network connection; the request is started from
        // MyApplication.threadPool, and any exception thrown there is logged rather than passed
        // up.
        if (MyApplication.member != null && MyApplication.member.type == 1 && RequestModel.networkIsAvailable()) {
            MyApplication.threadPool.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // With wetherCheck set, the request is skipped whenever
                        // RequestModel.needSendRequest(3) returns false.
                        if (wetherCheck && !RequestModel.needSendRequest(3)) {
                            return;
                        }
                        RequestModel.getUserInfo(VOLLEY_TAG, new VVPRequestListener() {
                            @Override
                            public void onResponse(String response) {
                                WorkerPersonal.parseUserInfo(80, response);
                            }

                            @Override
                            public void onError() {
                                mActivity.netWorkNotOkToast();
                            }
                        });
                    } catch (Exception e) {
                        LogTool.logE(e);
                    }
                }
            });
        }
    }

    // 请求消息
    private void getMessage(final boolean wetherCheck, final boolean checkKickFlag) {
        // checkKickFlag is passed through to the response parser; page selection passes false.
        WorkerPersonal.getMessage(wetherCheck, VOLLEY_TAG, new WorkerPersonal.FragPersonalListener() {
            @Override
            public void onResponse(String response) {
                WorkerPersonal.parseGetMessage(response, 83,checkKickFlag);
            }

            @Override
            public void onError() {
                mActivity.netWorkNotOkToast();
            }
        });
    }

    /**
     * 清理缓存
     ********************************************************************************/
    @Override
    public void onAlertBtnClick(String tag, View v) {
        ViewerModel.getInstance().stopDownloadAll();
        new ClearCacheAsyncTask().executeOnExecutor(MyApplication.threadPool);
    }

    @Override
    public void onSettingFragmentCreate() {
        calculateCache();
    }

    private void calculateCache() {
        // Each call starts a new scan and replaces the field; an earlier scan keeps running until
        // it ends.
        calculateSizeAsyncTask = new CalculateSizeAsyncTask();
        calculateSizeAsyncTask.executeOnExecutor(MyApplication.threadPool);
    }

    private void cancelCalculateCache() {
        if (calculateSizeAsyncTask != null && !calculateSizeAsyncTask.isCancelled()) {
            // cancel(true) may interrupt the scan; a cancelled AsyncTask does not get
            // onPostExecute, so no size is written.
            calculateSizeAsyncTask.cancel(true);
        }
    }

    // 显示清理缓存dialog
    @Override
    public void onClearCacheClick() {
        showClearCacheDialog();
    }

    private void showClearCacheDialog() {
        // The dialog's positive button calls onAlertBtnClick; after a recreation
        // initFragmentListener connects it again.
        Resources res = getResources();
        CustomAlertDialog dialog = CustomAlertDialog.newInstance(TAG_FRAG_CLEAR_CACHE, res.getString(R.string.alert_dialog_ok),
                res.getString(R.string.alert_dialog_cancel), res.getString(R.string.clear_cache_text),
                res.getString(R.string.clear_cache_title), true);
        dialog.show(manager, TAG_FRAG_CLEAR_CACHE);
        dialog.setPosBtnListener(this);
    }

    @Override
    public void onAgreementClick() {
        showPageAgreement();
        // The page id is set after the show call, which reads nothing from it.
        personaleCurPage = PERSONAL_PAGE_AGREEMENT;
    }

    @Override
    public void onAboutUsClick() {
        showPageAboutUs();
        personaleCurPage = PERSONAL_PAGE_ABOUT_US;
    }

    @Override
    public void onNickNameClick() {
        // Only the dialog id changes, so personaleCurPage stays on edit-info underneath.
        showModifyNiceNameDialog();
        personalCurDialogPage = PERSONAL_DIALOG_MOD_NICK_NAME;
    }

    @Override
    public void onModifyPasswordClick() {
        showModifyPasswordDialog();
        personalCurDialogPage = PERSONAL_DIALOG_MOD_PASSWORD;
    }

    @Override
    public void onLogoutSuccess() {
        handleLogout();
    }

    private void handleLogout() {
        // The UI is reset before other components are told of the logout; a kick broadcast runs
        // the same steps.
        setLogout();
        WorkerLogin.sendLogoutBroadcast();
    }

    @Override
    public void onSaveNickSuccess() {
        // The name is redrawn from MyApplication.member, then the phone closes the dialog page.
        setTvAccount(getResources());
        if (!MyApplication.isPad) {
            popFragmentAtPhone();
        }
    }

    @Override
    public void onSaveNickFail() {
        // On failure the phone closes the dialog page as well.
        if (!MyApplication.isPad) {
            popFragmentAtPhone();
        }
    }

    @Override
    public void onSaveHeadSuccess() {
        setHeader();
    }

    @Override
    public void onModifyPasswordSuccess() {
        if (!MyApplication.isPad) {
            popFragmentAtPhone();
        }
    }

    @Override
    public void onModifyNickNameCommitClick(String name) {
        // Without a network connection nothing is sent and only a toast is shown.
        if (RequestModel.networkIsAvailable()) {
            WorkerEditInfo.saveUserInfo(3, name);
        } else {
            mActivity.netWorkNotOkToast();
        }
    }

    /**
     * 通知处理
     **********************************************************************************/
    class PersonalReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // An intent without an action is ignored.
            if (action != null) {
                switch (action) {
                    case "agetmsgc":
                        calculateMsgCount();
                        break;
                    case "adegmsgc":
                        degressMsgCount();
                        break;
                    case "awperuseris":
                        setHeader();
                        setTvAccount(getResources());
                        break;
                    case "awpermespers":
                        calculateMsgCount();
                        break;
                    case "aloginsuc":
                        setLogin();
                        break;
                    case "abeenkick":
                        LogTool.logFlow("personal收到被踢消息");
                        handleLogout();
                        break;
                }
            }
        }
    }

    private void initReceiver() {
        mReceiver = new PersonalReceiver();
        // The filter lists every action the receiver gets; actions without a matching case in
        // onReceive do nothing.
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction("awperuseris");
        mFilter.addAction("awperuserif");
        mFilter.addAction("awpermesperf");
        mFilter.addAction("awpermespers");
        mFilter.addAction("aloginsuc");
        mFilter.addAction("adegmsgc");
        mFilter.addAction("agetmsgc");
        mFilter.addAction("abeenkick");

        BroadcastTool.registerLocalReceiver(mReceiver, mFilter);
    }

    /**
     * Works on the text shown rather than on the database. Example: "5" becomes "4"; "1" hides the
     * badge; an empty or non-numeric text counts as 0 and hides it.
     */
    private synchronized void degressMsgCount() {
        String countStr = tvMsgCount.getText().toString();
        if (!TextUtils.isEmpty(countStr)) {
            int count = 0;
            try {
                count = Integer.parseInt(countStr);
            } catch (NumberFormatException e) {
                LogTool.logE(e);
            }

            // Shows count - 1 only when that is still above zero for a positive count; anything
            // else hides the badge.
            if (count != 0 && (count - 1) != 0) {
                setMsgCountAndVisiable(String.valueOf(count - 1));
            } else {
                setMsgCountGone();
            }
        } else {
            setMsgCountGone();
        }
    }

    private void setMsgCountAndVisiable(String text) {
        tvMsgCount.setVisibility(View.VISIBLE);
        TextTool.setText(tvMsgCount, text);
    }

    private void setMsgCountGone() {
        // The text is cleared as well as hidden, so degressMsgCount later reads an empty string
        // and keeps the badge hidden.
        tvMsgCount.setText("");
        tvMsgCount.setVisibility(View.GONE);
    }

    // 显示计算的大小
    private void setCacheSizeText(Long result) {
        SettingFragment frag = (SettingFragment) manager.findFragmentByTag(TAG_FRAG_SETTING);
        if (frag != null) {
            DecimalFormat format = new DecimalFormat("0.00");
            frag.setCacheSize(format.format(((double) result / 1024) / 1024) + "M");
        }
    }

    // ==========================================异步操作============================================

    class GetMsgCountTask extends AsyncTask<Void, Void, Integer> {
        @Override
        protected Integer doInBackground(Void... params) {
            int count = 0;
            try {
                count = DAO.getInstance().getNotReadMsgCount();
            } catch (SQLException e) {
                LogTool.logE(e);
            }
            return count;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
            LogTool.logFlow("消息数目：" + integer);
            if (integer == 0) {
                setMsgCountGone();
            } else {
                setMsgCountAndVisiable(String.valueOf(integer));
            }
        }
    }

    /**
     * Returns -1 when the SD card check fails, otherwise the result of deleteBookDir; reading
     * records and downloaded books are cleared from the databases only when that result is 1.
     */
    class ClearCacheAsyncTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected Integer doInBackground(Void... params) {
            int deleteResult = -1;
            if (FileTool.sdCardIsOk()) {
                deleteResult = FileTool.deleteBookDir();
                if (deleteResult == 1) {
                    try {
                        DAO.getInstance().deleteReadRecordByMember();
                        DownloadDao.getInstance().clearAllBook();
                    } catch (SQLException e) {
                        // A database error is printed, but the result stays 1, so success is still
                        // reported.
                        e.printStackTrace();
                    }
                }
            }
            return deleteResult;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            Resources res = mActivity.getResources();
            if (result == -1) {
                mActivity.makeToast(res.getString(R.string.sd_card_error));
            } else if (result == 1) {
                mActivity.makeToast(res.getString(R.string.clear_cache_success));
                // After a successful clear the shown size is set straight to 0 without a new scan,
                // and other components are told through a local broadcast.
                setCacheSizeText(0L);
                BroadcastTool.sendLocalBroadcast(new Intent("aclearcachesuc"));
            } else {
                mActivity.makeToast(res.getString(R.string.clear_cache_fail));
            }
        }
    }

    /**
     * Sums the size of MyApplication.APP_BOOK_DIR; when the SD card check fails it reports 0.
     */
    class CalculateSizeAsyncTask extends AsyncTask<Void, Void, Long> {

        @Override
        protected Long doInBackground(Void... params) {
            long size = 0;
            if (FileTool.sdCardIsOk()) {
                size = FileTool.getSize(new File(MyApplication.APP_BOOK_DIR));
            }
            return size;
        }

        @Override
        protected void onPostExecute(Long result) {
            super.onPostExecute(result);
            setCacheSizeText(result);
        }
    }

    /**
     * Used before returning on a phone, since the page being left may hold the keyboard focus.
     */
    private void hideSoftInput(){
        WorkerPopupFragment.hideInput(mActivity);
    }
}
