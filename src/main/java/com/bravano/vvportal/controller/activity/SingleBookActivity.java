/*
 * Hosts the single-book screen, where two page fragments share one container and a menu dialog
 * switches which one is shown; currentPage and the personal-page listener follow each switch. The
 * pages are created once and found by tag afterwards, so after recreation the restored fragments
 * are reused and the menu gets its click listener again. A back press goes first to dialogs on the
 * back stack, then to the personal page's inner pages, then to a press-twice-to-exit check.
 * stopDownloadFlag is set when state is saved and cleared on create, on restore and on a
 * deliberate exit, and it decides whether onDestroy stops every download.
 */
package com.bravano.vvportal.controller.activity;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.controller.fragment.PersonalFragment;
import com.bravano.vvportal.controller.fragment.singlebook.MenuFragment;
import com.bravano.vvportal.controller.fragment.singlebook.SinglePrimaryFragment;
import com.bravano.vvportal.tools.LogTool;
import com.bravano.vvportal.worker.ViewerModel;
import com.bravano.vvportal.worker.WorkerPopupFragment;
import com.bravano.vvportal.worker.alipay.AlipayWorker;

/**
 * 单本书: home of the single-book app. It shows the book's page or the personal page, switched
 * from the side menu opened by the menu button.
 */
public class SingleBookActivity extends BookshelfBaseActivity implements
        MenuFragment.onSingleMenuClickListener, View.OnClickListener {
    /**
     * These tags are the only way the activity reaches its fragments, both after adding them and
     * after the manager restores them.
     */
    private static final String TAG_FRAG_PRIMARY = "frag_single_primary";
    private static final String TAG_FRAG_PERSONAL = "frag_single_personal";
    private static final String TAG_FRAG_MENU = "frag_single_menu";

    private View btnMenu;

    /**
     * Example: a rotation saves state, so this becomes true and the destroy that follows leaves
     * downloads running; the new instance starts again at false.
     */
    private boolean stopDownloadFlag;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // As in BookShopActivity: downloads stop only on a real exit, not on a destroy that
        // follows onSaveInstanceState.
        if (!stopDownloadFlag) {
            LogTool.logFlow("Activity销毁取消所有下载");
            ViewerModel.getInstance().stopDownloadAll();
        }
        else {
            LogTool.logFlow("Activity销毁但并不取消所有下载");
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        stopDownloadFlag = true;
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Cleared after a restore so that a later real exit stops downloads.
        stopDownloadFlag = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate, so fragmentManager is ready when the base class or restored
        // fragments use it.
        initFragmentManager();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_book);
        stopDownloadFlag = false;
        btnMenu = findViewById(R.id.btn_single_book_menu);
        // The data fragment goes first: SinglePrimaryFragment asks it for the book in onStart,
        // and a local broadcast only reaches receivers registered when it is sent.
        initDataFrag();
        initPages();
        btnMenu.setOnClickListener(this);
        setDialogFragmentListener();
        AlipayWorker.checkBuyError();
    }

    /**
     * Adds the book page and the (hidden) personal page; after recreation the manager has restored
     * them, shown or hidden as they were, and they are found by tag.
     */
    private void initPages() {
        // A fresh pair is added only when neither tag is found. The commit runs later, so the tags
        // can be found only after it has run.
        Fragment primary = fragmentManager.findFragmentByTag(TAG_FRAG_PRIMARY);
        Fragment personal = fragmentManager.findFragmentByTag(TAG_FRAG_PERSONAL);
        if (primary == null && personal == null) {
            personal = PersonalFragment.newInstance();
            fragmentManager.beginTransaction()
                    .add(R.id.container_single_book, SinglePrimaryFragment.newInstance(), TAG_FRAG_PRIMARY)
                    .add(R.id.container_single_book, personal, TAG_FRAG_PERSONAL)
                    .hide(personal)
                    .commit();
        }
    }

    @Override
    protected void setDialogFragmentListener() {
        super.setDialogFragmentListener();
        // After recreation the menu dialog comes back as a new instance without the listener, so
        // the listener is set again here. When no menu is showing, nothing is done.
        MenuFragment menu = (MenuFragment) fragmentManager.findFragmentByTag(TAG_FRAG_MENU);
        if (menu != null) {
            menu.setonSingleMenuClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_single_book_menu) {
            MenuFragment menu = MenuFragment.getInstance();
            // The listener is set before show so the menu's choices reach this activity.
            menu.setonSingleMenuClickListener(this);
            menu.show(fragmentManager, TAG_FRAG_MENU);
        }
    }

    @Override
    public void onPrimaryClick() {
        showPage(TAG_FRAG_PRIMARY, TAG_FRAG_PERSONAL);
        // The book page sets 0 and the personal page sets 3; wetherCheckQuit treats 3 as the
        // personal page.
        currentPage = 0;
        // The listener is called without a null check, so it must be set before the menu can be
        // used.
        mOnPersonalPageSelectedListener.onPersonalPageNotSelected();
    }

    @Override
    public void onPersonalClick() {
        showPage(TAG_FRAG_PERSONAL, TAG_FRAG_PRIMARY);
        currentPage = 3;
        mOnPersonalPageSelectedListener.onPersonalPageSelected();
    }

    private void showPage(String showTag, String hideTag) {
        // Both tags must already be in the manager, which holds once the commit in initPages has
        // run.
        fragmentManager.beginTransaction()
                .show(fragmentManager.findFragmentByTag(showTag))
                .hide(fragmentManager.findFragmentByTag(hideTag))
                .commit();
    }

    /**
     * The menu button is hidden on a phone while a dialog fills the screen.
     */
    public void hideMenuBtn() {
        btnMenu.setVisibility(View.GONE);
    }

    public void showMenuBtn() {
        btnMenu.setVisibility(View.VISIBLE);
    }

    /**
     * Stops this book's download (after logout), off the main thread as it writes the database.
     */
    public void stopDownload(final int bookId) {
        MyApplication.threadPool.execute(new Runnable() {
            @Override
            public void run() {
                ViewerModel.getInstance().stopDownloadById(bookId);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Dialogs on the activity back stack are popped first; the last one brings the phone's
        // menu button back, as their own close buttons do.
        int i = fragmentManager.getBackStackEntryCount();
        // Example: with two entries, one is popped and the menu button stays hidden; with one
        // entry, it is popped and the button comes back.
        if (i == 0) {
            wetherCheckQuit();
        } else {
            fragmentManager.popBackStack();
            if (i == 1) {
                WorkerPopupFragment.showSingleMenuBtnAtPhone(this);
            }
        }
    }

    /**
     * On the personal page back first pops its inner pages; quitting is considered only when it
     * is at its top.
     */
    private void wetherCheckQuit() {
        boolean check = true;
        if (currentPage == 3) {
            PersonalFragment frag = (PersonalFragment) fragmentManager.findFragmentByTag(TAG_FRAG_PERSONAL);
            // popPerFrag returning false means the personal page used the press itself. A missing
            // fragment lets the quit check run.
            if (frag != null && !frag.popPerFrag()) {
                check = false;
            }
        }
        if (check) {
            checkQuitTime();
        }
    }

    private void checkQuitTime() {
        long currentTime = System.currentTimeMillis();
        // A second back press within EXIT_WAIT_TIME exits; the first shows a hint.
        if (currentTime - backKeyTouchTime > EXIT_WAIT_TIME) {
            makeToast(getResources().getString(R.string.primary_back_key));
            // The hint press restarts the wait, so only a press soon after it can exit.
            backKeyTouchTime = currentTime;
        } else {
            // A deliberate exit always cancels downloads, even if state was saved earlier.
            stopDownloadFlag = false;
            finish();
        }
    }
}
