/*
 * Builds one pager page from a list of books passed in the arguments, one cell per slot, and
 * reports a tapped cover as a book id to a listener set by the host. The list travels as a
 * Serializable in the arguments, so a recreated page gets it back. The listener is a plain field,
 * so the host has to set it again on a recreated page.
 */
package com.bravano.vvportal.controller.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.controller.VVPBaseFragment;
import com.bravano.vvportal.entity.MyBook;
import com.bravano.vvportal.interfaces.clicklistener.OnOpenBookDetailListener;
import com.bravano.vvportal.tools.TextTool;
import com.bravano.vvportal.tools.volleytool.RequestTool;

import java.util.ArrayList;

/**
 * One page of the related-books pager on the book detail page: 3 covers on a phone, 5 on a pad.
 * Tapping a cover opens that book's detail.
 */
public class BookDetailPagerFragment extends VVPBaseFragment implements View.OnClickListener {

    private ArrayList<MyBook> books;

    private OnOpenBookDetailListener mOnOpenBookDetailListener;

    /**
     * The list is stored as it is given; books beyond the page's cell count are never shown.
     */
    public static BookDetailPagerFragment newInstance(ArrayList<MyBook> books) {
        BookDetailPagerFragment frag = new BookDetailPagerFragment();
        Bundle args = new Bundle();
        args.putSerializable("data", books);
        frag.setArguments(args);
        return frag;
    }

    public void setOnOpenBookDetailListener(OnOpenBookDetailListener l) {
        mOnOpenBookDetailListener = l;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            books = (ArrayList<MyBook>) args.getSerializable("data");
        }
        // A missing argument or list leaves an empty list, which draws a page of blank cells only.
        if (books == null) {
            books = new ArrayList<>();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.aa_lyf_fragment_book_detail_pager, container, false);
        // Example: on a pad with 2 books, cells 0 and 1 show covers and cells 2 to 4 are
        // invisible.
        int divide = MyApplication.isPad ? 5 : 3;
        // Every page has the same number of cells; the last page leaves its spare cells blank so
        // the covers keep their width.
        for (int i = 0; i < divide; i++) {
            View item = inflater.inflate(R.layout.aa_lyf_item_book_detail_pager, view, false);
            // Width 0 with weight 1 splits the row evenly, so on a phone each cell gets a third of
            // it.
            view.addView(item, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            if (i < books.size()) {
                MyBook book = books.get(i);
                NetworkImageView cover = (NetworkImageView) item.findViewById(R.id.aa_lyf_iv_book_detail_pager_cover);
                TextView name = (TextView) item.findViewById(R.id.aa_lyf_tv_book_detail_pager_name);
                RequestTool.setBookImageUrl(cover, book.cover, true);
                TextTool.setText(name, book.name);
                // The tag holds the book id that onClick reads back; blank cells get no listener,
                // so onClick only sees filled cells.
                item.setTag(book.id);
                item.setOnClickListener(this);
            } else {
                item.setVisibility(View.INVISIBLE);
            }
        }
        return view;
    }

    @Override
    public void onClick(View v) {
        if (mOnOpenBookDetailListener != null) {
            // The tag is unboxed to the int id. A tap with no listener set does nothing.
            mOnOpenBookDetailListener.onOpenBookDetail((Integer) v.getTag());
        }
    }
}
