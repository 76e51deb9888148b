/*
 * Feeds a horizontal RecyclerView of text cards and, while needLoadMoreItem is set and the list is
 * not empty, adds one load-more item after the last card. getItemCount and getItemViewType decide
 * what each position is: the last one is the load-more item, and each other one is a plain card or
 * a card with a left-side time, depending on its showtime and forceNotShowTime. onCreateViewHolder
 * sizes each view for its type and sets the time label's visibility once, and fillData later reads
 * that visibility to decide whether to fill the label. Positions are stored as view tags so that
 * clicks can find their card and pass it to interactInterface, after a fast-click check.
 */
package com.taltenia.GongMing.UI.Activity.Home;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taltenia.GongMing.Beans.BaseTextCard;
import com.taltenia.GongMing.Beans.TextCardLayoutType;
import com.taltenia.GongMing.R;
import com.taltenia.GongMing.UI.Component.TextCardView;
import com.taltenia.GongMing.UI.Component.YYDotLoading;
import com.taltenia.GongMing.Utils.DateTimeUtils;
import com.taltenia.GongMing.Utils.FastClickUtils;
import com.taltenia.GongMing.Utils.StringUtils;
import com.taltenia.GongMing.Utils.UIUtils;

import java.util.ArrayList;

public class HomeTextCardListAdapter extends RecyclerView.Adapter implements View.OnClickListener {

    /**
     * getItemCount, getItemViewType and onBindViewHolder all read this flag, so all three treat
     * the last position as the load-more item only while it is true.
     */
    public boolean needLoadMoreItem = true;
    public boolean setAuthorLine = true; // 有些页面不需要显示作者
    public boolean forceNotShowTime = false; // 就算是推荐类的也不显示left时间 ** 作用于所有cell
    /**
     * Entry i overrides the layout type of card i at bind time. The type is set on the card object
     * itself, so it stays on that card. Entries past the card count are never read.
     */
    public ArrayList<TextCardLayoutType> forceLayoutTypes = new ArrayList<>(); // 强制指定一些位置使用指定的layoutType
    /**
     * Read only when the load-more item is bound: true calls noMoreData() on the dots, false calls
     * startLoading().
     */
    public boolean noMoreData; // 是否显示载入完毕的提示


    /**
     * View types returned by getItemViewType; onCreateViewHolder sizes the view and sets the time
     * label's visibility from them.
     */
    public static final int ViewType_Card = 0;
    public static final int ViewType_LoadMore = 1;
    public static final int ViewType_CardWithLeftTime = 2;

    /**
     * Never null after the constructor, so getItemCount can call size() without a check.
     */
    private ArrayList<BaseTextCard> cardList;
    private LayoutInflater mInflater;
    /**
     * While this is null, onClick and the jump button listener return at once and ignore the
     * click.
     */
    public ItemInteractInterface interactInterface;


    /**
     * A null list becomes an empty one, so getItemCount returns 0 and no load-more item is shown.
     */
    public HomeTextCardListAdapter(ArrayList<BaseTextCard> _cardList) {
        super();
        cardList = _cardList;
        if (cardList == null) {
            cardList = new ArrayList<BaseTextCard>();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Created once from the first parent's context and reused for every later view.
        if (mInflater == null) {
            mInflater = LayoutInflater.from(parent.getContext());
        }

        if (viewType == ViewType_LoadMore) {
            // The view is inflated without a parent, so its layout params are set explicitly on
            // the next line: the card width, with the parent's full height.
            View loadMoreCardView = mInflater.inflate(R.layout.ui_shorttextcard_loadmore, null);
            loadMoreCardView.setLayoutParams(new LinearLayout.LayoutParams(UIUtils.textCardWidth, LinearLayout.LayoutParams.MATCH_PARENT));
            LoadMoreCardViewHolder holder = new LoadMoreCardViewHolder(loadMoreCardView);
            return holder;
        } else {
            View textCardView = mInflater.inflate(R.layout.ui_shorttextcard, null);
            // Cards get the size that includes the shadow. The left-time type only widens the card
            // to make room for the time label, and keeps the same height.
            int layoutWidth = UIUtils.textCardWidthWithShadow;
            int layoutHeight = UIUtils.textCardHeightWithShadow;

            if (viewType == ViewType_CardWithLeftTime) {
                layoutWidth = UIUtils.textCardWidthWithLeftTime;
            }

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(layoutWidth, layoutHeight);
            // Centres the card vertically in the parent. For example, a parent measured at 600 px
            // and a card 400 px high give a top margin of (600 - 400) / 2 = 100.
            layoutParams.topMargin = (parent.getMeasuredHeight() - layoutHeight) / 2;
            textCardView.setLayoutParams(layoutParams);

            TextCardViewHolder holder = new TextCardViewHolder(textCardView);

            // The time label's visibility is fixed here, per view type. RecyclerView reuses a
            // holder only for the same view type, so the visibility still matches when fillData
            // reads it on a later bind.
            if (viewType == ViewType_Card) {
                if (holder.leftShowTime.getVisibility() != View.GONE) {
                    holder.leftShowTime.setVisibility(View.GONE);
                }
            } else {
                if (holder.leftShowTime.getVisibility() != View.VISIBLE) {
                    holder.leftShowTime.setVisibility(View.VISIBLE);
                }
            }

            return holder;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int curPosition) {

        // loadMoreItem
        if (needLoadMoreItem && curPosition == getItemCount() - 1) {
            // The cast holds because getItemViewType returns ViewType_LoadMore for this same
            // position under the same condition.
            LoadMoreCardViewHolder loadMoreCardViewHolder = (LoadMoreCardViewHolder) holder;

            if (noMoreData) {
                loadMoreCardViewHolder.dotLoading.noMoreData();
            } else {
                loadMoreCardViewHolder.dotLoading.startLoading();
            }
            return;
        }


        TextCardViewHolder cardViewHolder = (TextCardViewHolder) holder;

        // Both clickable views carry the position so that the shared onClick can read it back.
        cardViewHolder.itemView.setTag(curPosition);
        cardViewHolder.textCardView.setTag(curPosition);

        BaseTextCard card = cardList.get(curPosition);

        // A forced type replaces the card's own layout type before the card is filled, so fillData
        // draws it with the forced one.
        if (curPosition >= 0 && curPosition < forceLayoutTypes.size()) {
            TextCardLayoutType forceType = forceLayoutTypes.get(curPosition);
            card.setLayoutType(forceType);
        }

        cardViewHolder.fillData(card, setAuthorLine);
        cardViewHolder.itemView.setOnClickListener(this);
        cardViewHolder.textCardView.setOnClickListener(this);
        // A new listener is made on each bind and captures this position. At click time it reads
        // whatever card is at that position in cardList, and the bounds check skips positions the
        // list no longer has.
        cardViewHolder.textCardView.jumpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null == interactInterface) {
                    return;
                }

                // A click that comes too soon after the previous one, within the default delay, is
                // dropped.
                if (FastClickUtils.INSTANCE.isFastClick(FastClickUtils.INSTANCE.getDEFAULT_DELAY_TIME())) {
                    return;
                }

                if (curPosition >= 0 && curPosition < cardList.size()) {
                    BaseTextCard baseTextCard = cardList.get(curPosition);
                    interactInterface.onClickCardJumpButton(baseTextCard);
                }

            }
        });

    }

    @Override
    public int getItemCount() {

        // An empty list returns 0 even with the load-more flag set, so a lone load-more item is
        // never shown.
        if (cardList.size() == 0)
            return 0;

        if (needLoadMoreItem) {
            // For example, 5 cards give 6 items, and position 5 is the load-more item.
            return cardList.size() + 1; // 最后加一个LoadMoreItem
        }

        return cardList.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (needLoadMoreItem && position == getItemCount() - 1) {
            return ViewType_LoadMore;
        }

        BaseTextCard card = cardList.get(position);

        // A card with a showtime gets the wider left-time layout unless forceNotShowTime is set. A
        // null card or a null showtime always gets the plain layout.
        if (!forceNotShowTime && card != null && card.getShowtime() != null) {
            return ViewType_CardWithLeftTime;
        } else {
            return ViewType_Card;
        }
    }


    @Override
    public void onClick(View v) {
        if (null == interactInterface) {
            return;
        }

        if (FastClickUtils.INSTANCE.isFastClick(FastClickUtils.INSTANCE.getDEFAULT_DELAY_TIME())) {
            return;
        }

        // The tag set in onBindViewHolder is read back as an int, with -1 when it can't be read.
        // Values outside the list are ignored, and the boolean from onClickItem is not used.
        int tag = StringUtils.getIntValue(v.getTag(), -1);
        if (tag >= 0 && tag < cardList.size()) {
            BaseTextCard baseTextCard = cardList.get(tag);
            interactInterface.onClickItem(baseTextCard);
        }
    }

    //========= public
    public void updateDataList(ArrayList<BaseTextCard> _cardList, int fromPosition) {
        // The adapter keeps the caller's list object itself, so later changes to that list show up
        // on the next bind.
        cardList = _cardList;

        // The cards from fromPosition on are new and go in before the load-more item. Example:
        // with 10 cards and fromPosition 4, cards 4 to 9 are inserted (10 - 4 = 6 items).
        // Position 0, or one at or past the second-to-last card, refreshes everything.
        if (fromPosition == 0) {
            notifyDataSetChanged(); // 全部刷新
        } else if (fromPosition < cardList.size() - 1) {
            notifyItemRangeInserted(fromPosition, cardList.size() - fromPosition);
        } else {
            notifyDataSetChanged();
        }

    }

    //========= ViewHolder
    public class TextCardViewHolder extends RecyclerView.ViewHolder {

        public View shortTextCardView; //ui_shorttextcard.xml
        public TextView authorLine;
        public TextView tagLine;
        public TextView collectLine;
        public TextCardView textCardView;
        public TextView leftShowTime;

        public int position;


        public TextCardViewHolder(View itemView) {
            super(itemView);

            // The author, collect and tag lines are looked up inside shortTextCardView. The card
            // view and the time label are looked up on the whole item view.
            shortTextCardView = itemView.findViewById(R.id.shortTextCardView);
            authorLine = (TextView) shortTextCardView.findViewById(R.id.shortTextCard_AuthorLine);
            collectLine = (TextView) shortTextCardView.findViewById(R.id.shortTextCard_CollectLine);
            tagLine = (TextView) shortTextCardView.findViewById(R.id.shortTextCard_TagLine);
            textCardView = (TextCardView) itemView.findViewById(R.id.shortTextCardView_CardView);
            leftShowTime = (TextView) itemView.findViewById(R.id.short_textcard_left_time);
        }

        public ImageView topImageView() {
            return textCardView.curTopImageView();
        }

        /**
         * When setAuthorLine is false, the three lines are not touched and keep any text from an
         * earlier bind of this recycled holder.
         */
        public void fillData(BaseTextCard card, boolean setAuthorLine) {
            // ShortTextCard
            if (setAuthorLine) {
                authorLine.setText(card.getAuthorLine());
                collectLine.setText(card.getCollectString());
                tagLine.setText(card.getTagLine());
            }

            boolean showLeftTime = false;

            // Visibility was set by view type in onCreateViewHolder. For example, with
            // forceNotShowTime set every card is ViewType_Card, the label is GONE, and its text is
            // cleared even when the card has a showtime.
            if (leftShowTime.getVisibility() == View.VISIBLE && card.getShowtime() != null) {
                showLeftTime = true;
            } else {
                leftShowTime.setText(null);
            }

            if (showLeftTime) {
                String leftVisibleTime = DateTimeUtils.getCardLeftTime(card.getShowtime());
                leftShowTime.setText(leftVisibleTime);
            }

            textCardView.fillData(card, false);
        }
    }

    /**
     * The dots get a transparent background and gray text once, when the holder is made. Binding
     * only switches them between loading and no-more-data.
     */
    public static class LoadMoreCardViewHolder extends RecyclerView.ViewHolder {

        public YYDotLoading dotLoading;

        public LoadMoreCardViewHolder(View itemView) {
            super(itemView);

            dotLoading = (YYDotLoading) itemView.findViewById(R.id.card_load_more_dot_view);

            dotLoading.setBgTransParent(true);
            dotLoading.setTextViewColor(UIUtils.getColor(R.color.basicGray));
        }
    }


    /**
     * Callbacks for clicks on a card and on its jump button. Each receives the card found at the
     * clicked position.
     */
    public interface ItemInteractInterface {
        //return true if handled
        boolean onClickItem(BaseTextCard baseTextCard);

        void onClickCardJumpButton(BaseTextCard baseTextCard);
    }
}
