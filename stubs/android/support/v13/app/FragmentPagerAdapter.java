// Stand-in for support-v13's android.support.v13.app.FragmentPagerAdapter (support-v13 is not
// served): a PagerAdapter whose pages are platform fragments (android.app.Fragment) added to the
// given FragmentManager into the pager's view, tagged "android:switcher:<viewId>:<position>" so
// the fragments the manager restores are found again. Pages that leave the pager's range are
// detached, not removed.
package android.support.v13.app;

import android.app.Fragment;
import android.app.FragmentManager;
import android.view.ViewGroup;

public abstract class FragmentPagerAdapter extends FragmentPagerBase {
    public FragmentPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * Outside startUpdate/finishUpdate (the app looks pages up through this method) a found
     * fragment is returned as it is, and a fragment that has to be added or attached is committed
     * at once, so the pager's own later call finds it instead of making a second one.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Tags are built from the position here, while the support library's adapter builds them
        // from getItemId(position).
        String name = makeFragmentName(container.getId(), position);
        Fragment fragment = mFragmentManager.findFragmentByTag(name);
        if (fragment != null) {
            if (mUpdating || fragment.isDetached()) {
                transaction().attach(fragment);
            }
        } else {
            fragment = getItem(position);
            transaction().add(container.getId(), fragment, name);
        }
        if (fragment != mCurrentPrimaryItem) {
            fragment.setMenuVisibility(false);
            fragment.setUserVisibleHint(false);
        }
        commitUnlessUpdating();
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        transaction().detach((Fragment) object);
        commitUnlessUpdating();
    }

    private static String makeFragmentName(int viewId, int position) {
        return "android:switcher:" + viewId + ":" + position;
    }
}
