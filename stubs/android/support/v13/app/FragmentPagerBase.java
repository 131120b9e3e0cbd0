// Part of the stand-ins for support-v13's FragmentPagerAdapter and FragmentStatePagerAdapter
// (support-v13 is not served): what both keep alike, a PagerAdapter whose pages are platform
// fragments (android.app.Fragment) added to the given FragmentManager in one transaction per update.
package android.support.v13.app;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

abstract class FragmentPagerBase extends PagerAdapter {
    final FragmentManager mFragmentManager;
    private FragmentTransaction mCurTransaction;
    Fragment mCurrentPrimaryItem;
    /**
     * True only between startUpdate and finishUpdate; the library's adapters keep no such flag and
     * always leave their transaction to finishUpdate.
     */
    boolean mUpdating;

    FragmentPagerBase(FragmentManager fm) {
        mFragmentManager = fm;
    }

    /**
     * Makes the fragment of a page that has none.
     */
    public abstract Fragment getItem(int position);

    @Override
    public void startUpdate(ViewGroup container) {
        mUpdating = true;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        if (fragment != mCurrentPrimaryItem) {
            if (mCurrentPrimaryItem != null) {
                mCurrentPrimaryItem.setMenuVisibility(false);
                mCurrentPrimaryItem.setUserVisibleHint(false);
            }
            if (fragment != null) {
                fragment.setMenuVisibility(true);
                fragment.setUserVisibleHint(true);
            }
            mCurrentPrimaryItem = fragment;
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        mUpdating = false;
        commit();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }

    FragmentTransaction transaction() {
        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }
        return mCurTransaction;
    }

    /** Outside startUpdate/finishUpdate a change is committed at once. */
    void commitUnlessUpdating() {
        if (!mUpdating) {
            commit();
        }
    }

    private void commit() {
        if (mCurTransaction != null) {
            mCurTransaction.commitAllowingStateLoss();
            mCurTransaction = null;
            mFragmentManager.executePendingTransactions();
        }
    }
}
