/*
 * Pages the payed books of a shelf series, six per page, each as a BookShelfSeriesItemFragment
 * that receives its slice and its page index. The page count is the book count divided by six,
 * rounded up.
 */
package com.bravano.vvportal.pageradapter;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v13.app.FragmentStatePagerAdapter;

import com.bravano.vvportal.controller.fragment.BookShelfSeriesItemFragment;
import com.bravano.vvportal.entity.MyBookWithPayed;
import com.bravano.vvportal.entity.MySeriesWithPayedBook;
import com.bravano.vvportal.entity.ShelfItem;

import java.util.ArrayList;

/**
 * 书架系列Fragment的Adapter
 */
public class AdapterBookshelfSeries extends FragmentStatePagerAdapter {
    private ArrayList<MyBookWithPayed> mBooks;

    public AdapterBookshelfSeries(FragmentManager fm, ShelfItem shelfItem) {
        super(fm);
        if (shelfItem == null) {
            mBooks = new ArrayList<>();
        } else {
            // itemContent must be a MySeriesWithPayedBook, or this cast throws.
            MySeriesWithPayedBook series = (MySeriesWithPayedBook) shelfItem.itemContent;
            mBooks = series.mBooks;
        }
    }

    @Override
    public Fragment getItem(int position) {
        final int counts = 6;

        ArrayList<MyBookWithPayed> item_mBooks = new ArrayList<>();

        int list_size = mBooks.size();
        int _size = list_size < counts ? list_size : counts;

        // The loop stops after six books or at the end of the list, whichever comes first.
        // Example: with 8 books, page 1 starts at mark 6 and adds indexes 6 and 7.
        for (int mark = counts * position, i = 0; (i < _size) && (mark + i <= list_size - 1); i++)
            item_mBooks.add(mBooks.get(mark + i));

        return BookShelfSeriesItemFragment.newInstance(item_mBooks, position);
    }

    @Override
    public int getCount() {
        // Rounds up: 8 books give 8/6 + 1 = 2 pages, 12 books give 2, and an empty list gives 0.
        int endPosition;
        int list_size = mBooks.size();
        if (list_size == 0)
            endPosition = 0;
        else {
            if (list_size % 6 == 0)
                endPosition = list_size / 6;
            else
                endPosition = list_size / 6 + 1;
        }
        return endPosition;
    }
}
