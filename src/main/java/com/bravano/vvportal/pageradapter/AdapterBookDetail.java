/*
 * Splits a list of books into pages of five on a pad or three otherwise, and shows each page as a
 * BookDetailPagerFragment. instantiateItem sets the open-detail listener on every fragment it
 * returns, including one the FragmentManager already held.
 */
package com.bravano.vvportal.pageradapter;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v13.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.controller.fragment.BookDetailPagerFragment;
import com.bravano.vvportal.entity.MyBook;
import com.bravano.vvportal.interfaces.clicklistener.OnOpenBookDetailListener;

import java.util.ArrayList;

public class AdapterBookDetail extends FragmentPagerAdapter {
    private ArrayList<MyBook> books;
    private final int divide;
    private final OnOpenBookDetailListener mOnOpenBookDetailListener;

    public AdapterBookDetail(FragmentManager fm, ArrayList<MyBook> mBs, OnOpenBookDetailListener l) {
        super(fm);
        if (mBs != null)
            books = mBs;
        else
            books = new ArrayList<>();
        // divide is the number of books on each page, and both getItem and getCount depend on it.
        divide = MyApplication.isPad ? 5 : 3;
        mOnOpenBookDetailListener = l;
    }

    @Override
    public Fragment getItem(int position) {
        int count = getCount();
        ArrayList<MyBook> mBooks = new ArrayList<>();
        // With a single page, the whole list is passed as is, even when it is shorter than divide.
        if (count == 1)
            mBooks = books;
        else {
            int start, end;
            // The last page takes only the remainder. Example: with 7 books and divide 3, page 2
            // runs from index 6 to 7 and holds one book.
            if (position == count - 1) {
                start = position * divide;
                end = books.size();
            } else {
                start = position * divide;
                end = start + divide;
            }

            for (int i = start; i < end; i++) {
                mBooks.add(books.get(i));
            }
        }

        BookDetailPagerFragment frag = BookDetailPagerFragment.newInstance(mBooks);
        return frag;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Object o = super.instantiateItem(container, position);
        BookDetailPagerFragment frag = (BookDetailPagerFragment) o;
        // The listener is set here rather than in getItem, because getItem runs only when the
        // manager holds no fragment for that position.
        frag.setOnOpenBookDetailListener(mOnOpenBookDetailListener);
        return o;
    }

    @Override
    public int getCount() {
        // Rounds the page count up. Example: 7 books with divide 3 give 7/3 + 1 = 3 pages, an
        // empty list gives 0 pages, and 6 books give exactly 2.
        int size;
        if (!books.isEmpty()) {
            int count = books.size();
            if (count % divide == 0)
                size = count / divide;
            else
                size = (count / divide + 1);
        } else
            size = 0;
        return size;
    }
}
