/*
 * Adapts a list of books into square tiles for a grid. A trailing "create" tile can be added, and
 * the selected book can be marked with a checkbox. During drag reordering, the tile at the drop
 * target is hidden. getCount and getItem together decide whether the extra create tile exists;
 * positions past the list map to the shared createBook. Tapping a tile calls onTapBookView and, in
 * checkbox mode, onSelectViewHolder, which moves selectedIndex and rebinds every tile through
 * notifyDataSetChanged. updatePositionNavigation moves one book within list and sets hidePosition,
 * which getView then renders invisible unless isHoldItemShow is set.
 */
package com.taltenia.GongMing.UI.Component.drag

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.GridView
import android.widget.ImageView
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.taltenia.GongMing.R
import com.taltenia.GongMing.Beans.Book
import com.taltenia.GongMing.UI.Component.JHFontTextView
import com.taltenia.GongMing.Utils.UIUtils
import com.taltenia.GongMing.Utils.scaleAnimation
import org.jetbrains.anko.sdk25.coroutines.onClick
import bramenix.kyle.library_third.GlideApp
import bramenix.kyle.library_third.context.ContextUtils

class YYBookItemAdapter(context: Context?) : BaseAdapter() {

    var onTapBookView: ((BookViewHolder) -> Unit)? = null

    private var context: Context? = context

    var list: MutableList<Book>? = null

    var gridView: GridView? = null

    var selectedIndex: Int = 0

    var needNewBook: Boolean = false

    var showCheckBox: Boolean = false

    /**
     * One shared instance that getItem returns for every position past the end of list, and also
     * when list is null.
     */
    val createBook = Book.newBookWithCreateType()

    /**
     * Records the drag source position passed to updatePositionNavigation; -1 until the first
     * move.
     */
    var holdPosition: Int = -1

    var isHoldItemShow: Boolean = false

    /**
     * getView renders the tile at this position invisible while isHoldItemShow is false; -1
     * matches no position, so every tile shows.
     */
    var hidePosition: Int = -1

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {

        var view: View? = convertView
        val holder: BookViewHolder

        if (view == null) {
            view = LayoutInflater.from(context)
                    .inflate(R.layout.ui_uc_book_item, parent, false)
            holder = BookViewHolder(view)
            // The holder rides in the view's tag so a recycled view reuses its looked-up child
            // views and its cached book.
            view.tag = holder
        } else {
            holder = view.tag as BookViewHolder
        }

        // The click handler below reads holder.index when tapped, so updating it here makes a
        // recycled view report the position it was last bound to.
        holder.index = position

        val book = getItem(position)

        holder.fillDataWithBook(book)

        holder.layout?.onClick {

            onTapBookView?.invoke(holder)

            if (showCheckBox) {
                onSelectViewHolder(holder)
            }
        }

        if (showCheckBox) {
            // The create tile never shows a checkbox; other tiles show it checked only when they
            // sit at selectedIndex.
            if (book?.isCreateBook ?: false) {
                holder.checkBox?.visibility = View.GONE
            } else {
                holder.setSelected(position == selectedIndex)
            }
        }

        val context = UIUtils.getContext()

        val gapSize = context.resources.getDimension(R.dimen.uc_book_gap_size)

        var layoutParams = view.layoutParams

        // Two tiles per row with three gaps: for a 1080 px screen and a 30 px gap, width is (1080
        // - 90) / 2 = 495 px, and the height copies it so the tile is square.
        layoutParams.width = ((UIUtils.screenWidth - 3 * gapSize) / 2).toInt()

        layoutParams.height = layoutParams.width

        view.layoutParams = layoutParams


        if (position == hidePosition && !isHoldItemShow) {
            Log.v("YYDragGridView", "getView hidePosition = " + hidePosition)
            holder.layout?.visibility = View.INVISIBLE
        }else
        {
            Log.v("YYDragGridView", "getView show = " + position)
            holder.layout?.visibility = View.VISIBLE

        }


        return view!!
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getItem(position: Int): Book? {

        // With no list this still returns createBook, but getCount reports 0 then, so the grid
        // never asks.
        val books = this.list ?: return createBook

        if (position < books.size) {
            return books[position]
        }

        return createBook
    }

    override fun getCount(): Int {
        val books = this.list ?: return 0

        if (needNewBook) {
            // With needNewBook and three ordinary books, the count is 4 and position 3 yields
            // createBook; if the list already ends with a create book, the count stays 3 so no
            // second create tile appears.
            if (!books.isEmpty() && books.last()?.isCreateBook ?: false) {
                return books.size
            } else {
                return books.size + 1
            }
        }

        return books.size
    }

    fun onSelectViewHolder(viewHolder: BookViewHolder) {

        val book = getItem(viewHolder.index)

        // The create tile can never become the selection, and tapping the already selected tile
        // does nothing.
        if (book?.isCreateBook ?: false) {
            return
        }

        if (selectedIndex == viewHolder.index) {
            return
        }

        // Without a grid attached, the selection is left unchanged.
        val gridView = gridView ?: return

        selectedIndex = viewHolder.index

        notifyDataSetChanged()

    }

    fun updatePositionNavigation(from: Int, to: Int) {

        Log.v("YYDragGridView", "updatePositionNavigation from = " + from + " and to = " + to)

        holdPosition = from

        hidePosition = to

        val book = getItem(from) as Book

        // Insert a copy first, then remove the original at its shifted index: moving 1 to 3 in
        // [A,B,C,D] gives [A,B,C,D,B] and then [A,C,D,B]; moving 3 to 1 gives [A,D,B,C,D] and then
        // [A,D,B,C].
        if (from < to) {
            list!!.add(to + 1, book)
            list!!.removeAt(from)
        } else {
            list!!.add(to, book)
            list!!.removeAt(from + 1)
        }

        this.notifyDataSetChanged()
    }






    inner class BookViewHolder(view: View) {

        var index: Int = 0
        var book: Book? = null
        private var checked = false

        var layout: ViewGroup? = view.findViewById(R.id.yy_uc_book_layout)
        var bookNameTv: JHFontTextView? = view.findViewById(R.id.yy_uc_book_name)
        var wordsNumberTv: JHFontTextView? = view.findViewById(R.id.yy_uc_words)
        var bookCoverIv: ImageView? = view.findViewById(R.id.yy_uc_book_cover)
        var bookCoverMask: View? = view.findViewById(R.id.yy_uc_book_mask)

        var checkBox: ViewGroup? = view.findViewById(R.id.yy_book_item_checkbox)

        fun setSelected(select: Boolean) {

            // The checkbox is made visible on every call, even when the checked state is
            // unchanged.
            if (checkBox?.visibility != View.VISIBLE) {
                checkBox?.visibility = View.VISIBLE
            }

            // checked remembers the last state, so the background swap and the scale animation run
            // only on a real change.
            if (checked == select) {
                return
            }

            checked = select

            if (select) {
                checkBox?.setBackground(UIUtils.getContext().resources.getDrawable(R.drawable.bg_checkbox_check))
            } else {
                checkBox?.setBackground(UIUtils.getContext().resources.getDrawable(R.drawable.bg_checkbox_uncheck))
            }

            scaleAnimation(checkBox, 1f, 1.1f, 250, 1, ValueAnimator.REVERSE) {

            }
        }

        fun fillDataWithBook(book: Book?) {

            if (book == null) {
                return
            }

            // Rebinding the same book returns early, leaving the current text and cover load
            // untouched.
            if (book == this.book) {
                return
            }

            this.book = book

            val createBook = book.isCreateBook

            if (createBook) {
                bookNameTv?.text = ContextUtils.getAppContext().getString(R.string.uc_book_create)
                wordsNumberTv?.visibility = View.GONE
            } else {
                bookNameTv?.text = book.bookname
                wordsNumberTv?.visibility = View.VISIBLE
                wordsNumberTv?.text = book.cardcnt.toString() + " 字句"
            }

            // Reset to the no-cover look first, because the view may still show the previous
            // book's cover, and drop its cover load if it is still pending. A null or empty
            // picpath keeps this look.
            bookCoverMask?.visibility = View.INVISIBLE
            GlideApp.with(ContextUtils.getAppContext()).clear(bookCoverIv!!)
            bookCoverIv?.setImageDrawable(null)
            bookNameTv?.setTextColor(UIUtils.getColor(R.color.basicGray))
            wordsNumberTv?.setTextColor(UIUtils.getColor(R.color.basicGray))

            val picpath = book.picpath ?: return
            if (picpath.isNotEmpty()) {

                var request = GlideApp.with(ContextUtils.getAppContext())
                        .asDrawable()
                        .load(book.picpath)
                        .listener(object : RequestListener<Drawable> {

                            // Returning true tells Glide this listener handled the result, so the
                            // target does not set the image; the listener applies the drawable
                            // itself and switches to white text over the visible mask.
                            override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {

                                if (resource != null) {

                                    bookCoverMask?.visibility = View.VISIBLE
                                    bookNameTv?.setTextColor(Color.WHITE)
                                    wordsNumberTv?.setTextColor(Color.WHITE)

                                    bookCoverIv?.setImageDrawable(resource)

                                }
                                return true
                            }

                            // Returning false lets Glide pass the failure on to the target as
                            // usual; the view keeps the no-cover look set above.
                            override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                                return false
                            }

                        })

                // Binding the request to this ImageView is what lets the clear call above cancel
                // it when the holder is rebound to another book.
                request.into(bookCoverIv!!)

            }
        }

    }

}
