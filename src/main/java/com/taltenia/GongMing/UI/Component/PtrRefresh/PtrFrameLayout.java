/*
 * Moves the content and a header along one axis through the states INIT, PREPARE, LOADING and
 * COMPLETE. Every touch event passes through handleTouch, from onInterceptTouchEvent and
 * onTouchEvent alike; once a pull qualifies, finger moves become an offset. Every offset change,
 * from the finger or an animator, goes through movePos, which stores it in PtrIndicator, shifts
 * both views with applyPos and notifies the UI handlers; reaching 0 returns the state to INIT.
 * PtrHandler decides whether a pull may begin and is told when a refresh starts.
 */
package com.taltenia.GongMing.UI.Component.PtrRefresh;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.taltenia.GongMing.UI.Component.PtrRefresh.indicator.PtrIndicator;

import java.util.ArrayList;
import java.util.List;

/**
 * Pull to refresh around one content child (a list or a scroll view, given in XML). The header is
 * pulled out above the content, or at its left when it was set as not vertical. Released with the
 * whole header out, it refreshes and stays open until refreshComplete().
 */
public class PtrFrameLayout extends FrameLayout {

    /**
     * INIT at rest, PREPARE once the header has moved, LOADING from startRefresh until
     * refreshComplete, COMPLETE while the header closes after that.
     */
    public static final byte PTR_STATUS_INIT = 1;
    public static final byte PTR_STATUS_PREPARE = 2;
    public static final byte PTR_STATUS_LOADING = 3;
    public static final byte PTR_STATUS_COMPLETE = 4;

    /**
     * The header follows half of the finger's way.
     */
    private static final float RESISTANCE = 0.5f;
    private static final int DURATION_TO_RELEASE = 200;

    private byte mStatus = PTR_STATUS_INIT;
    private View mContent;
    private View mHeaderView;
    private View mScrollTarget;
    private boolean mVertical = true;
    private boolean mDisableWhenHorizontalMove;
    private int mDurationToCloseHeader = 1000;
    private PtrHandler mPtrHandler;
    private final List<PtrUIHandler> mUIHandlers = new ArrayList<>();
    private final PtrIndicator mIndicator = new PtrIndicator();
    private ValueAnimator mAnimator;

    private final int mTouchSlop;
    private float mDownX;
    private float mDownY;
    /**
     * Last coordinate on the pull axis, kept across events so each move adds only its own
     * distance.
     */
    private float mLastMain;
    /**
     * Offset kept as a float, so the halved moves add up; example: two 1 px moves add 0.5 each and
     * reach an offset of 1.
     */
    private float mPullPos;
    private boolean mDragging;
    private boolean mIgnoreGesture;

    public PtrFrameLayout(Context context) {
        this(context, null);
    }

    public PtrFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (getChildCount() > 0) {
            mContent = getChildAt(0);
        }
    }

    public PtrHandler getPtrHandler() {
        return mPtrHandler;
    }

    public void setPtrHandler(PtrHandler ptrHandler) {
        mPtrHandler = ptrHandler;
    }

    public void addPtrUIHandler(PtrUIHandler handler) {
        if (handler != null && !mUIHandlers.contains(handler)) {
            mUIHandlers.add(handler);
        }
    }

    public int getDurationToCloseHeader() {
        return mDurationToCloseHeader;
    }

    public void setDurationToCloseHeader(int duration) {
        mDurationToCloseHeader = duration;
    }

    /**
     * A gesture that first goes across the pull direction is left to the children.
     */
    public void disableWhenHorizontalMove(boolean disable) {
        mDisableWhenHorizontalMove = disable;
    }

    public void attachToRecyclerView(RecyclerView recyclerView) {
        mScrollTarget = recyclerView;
    }

    public void attachToScrollView(NestedScrollView scrollView) {
        mScrollTarget = scrollView;
    }

    public View getHeaderView() {
        return mHeaderView;
    }

    public void setHeaderView(View header) {
        setHeaderView(header, true);
    }

    /**
     * vertical false: the header sits at the left and the content is pulled to the right.
     */
    public void setHeaderView(View header, boolean vertical) {
        if (mHeaderView != null) {
            removeView(mHeaderView);
        }
        mHeaderView = header;
        mVertical = vertical;
        if (header != null) {
            // The header keeps its natural height, or width when not vertical, and onLayout takes
            // that measured size as the header size.
            addView(header, vertical ? new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
                    : new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        }
    }

    public void refreshComplete() {
        if (mStatus != PTR_STATUS_LOADING) {
            return;
        }
        mStatus = PTR_STATUS_COMPLETE;
        for (PtrUIHandler handler : mUIHandlers) {
            handler.onUIRefreshComplete(this);
        }
        // At offset 0, animateTo(0) would only call movePos with 0, which its equality check
        // drops, so reset is called directly.
        if (mIndicator.getCurrentPos() == 0) {
            reset();
        } else {
            animateTo(0, mDurationToCloseHeader, null);
        }
    }

    /**
     * Opens the header in duration ms and refreshes, at once or when it is open.
     */
    public void autoRefresh(boolean atOnce, int duration) {
        if (mStatus != PTR_STATUS_INIT) {
            return;
        }
        // PREPARE is set first, so the animation's movePos calls do not run prepare a second time.
        prepare();
        if (atOnce) {
            startRefresh();
        }
        // Example: atOnce false with 300 ms opens the header over 300 ms and starts the refresh
        // when the animation ends; atOnce true starts it before the header moves.
        animateTo(mIndicator.getHeaderSize(), duration, atOnce ? null : new Runnable() {
            @Override
            public void run() {
                startRefresh();
            }
        });
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (mHeaderView != null) {
            mIndicator.setHeaderSize(mVertical ? mHeaderView.getMeasuredHeight() : mHeaderView.getMeasuredWidth());
        }
        // On the first layout this moves the header back by its own size, out of view above (or
        // left of) the content, where the frame lays it out.
        applyPos();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Once handleTouch reports a drag, the frame takes the rest of the gesture from the child
        // and later events come to onTouchEvent.
        return handleTouch(ev) || super.onInterceptTouchEvent(ev);
    }

    /**
     * Takes the gesture when no child does, so a pull can start anywhere.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        handleTouch(ev);
        // True on ACTION_DOWN is what keeps the later events of the gesture coming here.
        return true;
    }

    private boolean handleTouch(MotionEvent ev) {
        float main = mVertical ? ev.getY() : ev.getX();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mDragging = false;
                mIgnoreGesture = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && !mIgnoreGesture) {
                    startDragIfPulled(ev);
                } else if (mDragging) {
                    // Example: a 40 px move adds 20; the offset is floored at 0, so moving back
                    // past the start never shifts the header the other way.
                    mPullPos = Math.max(0f, mPullPos + (main - mLastMain) * RESISTANCE);
                    movePos((int) mPullPos, true);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    mDragging = false;
                    // CANCEL counts as a release, so a gesture taken away still settles the
                    // header.
                    onRelease();
                }
                break;
        }
        // Set on every event, so when a drag starts on a move the distance covered within the slop
        // is not added to the pull.
        mLastMain = main;
        return mDragging;
    }

    private void startDragIfPulled(MotionEvent ev) {
        float dMain = mVertical ? ev.getY() - mDownY : ev.getX() - mDownX;
        float dCross = mVertical ? ev.getX() - mDownX : ev.getY() - mDownY;
        if (Math.abs(dMain) < mTouchSlop && Math.abs(dCross) < mTouchSlop) {
            return;
        }
        // Example: vertical, 30 px sideways and 10 px down is a sideways start; it rules out the
        // gesture only with disableWhenHorizontalMove(true), otherwise later moves are tested
        // again.
        if (Math.abs(dCross) > Math.abs(dMain)) {
            mIgnoreGesture = mDisableWhenHorizontalMove;
            return;
        }
        // Only a pull towards the header, with the content at its start and no refresh running.
        if (dMain <= 0 || mStatus != PTR_STATUS_INIT || contentCanScrollBack()) {
            return;
        }
        if (mPtrHandler == null || !mPtrHandler.checkCanDoRefresh(this, mContent, mHeaderView)) {
            return;
        }
        mDragging = true;
        mPullPos = mIndicator.getCurrentPos();
    }

    private boolean contentCanScrollBack() {
        // A view from attachToRecyclerView or attachToScrollView takes precedence over the first
        // child, for content whose scrolling view sits deeper inside.
        View target = mScrollTarget != null ? mScrollTarget : mContent;
        if (target == null) {
            return false;
        }
        return mVertical ? target.canScrollVertically(-1) : target.canScrollHorizontally(-1);
    }

    private void onRelease() {
        // Past the threshold the refresh starts before the header snaps to full size; any other
        // release outside LOADING snaps back to 0, where movePos resets the state.
        if (mStatus == PTR_STATUS_PREPARE && mIndicator.isOverOffsetToRefresh()) {
            startRefresh();
            animateTo(mIndicator.getHeaderSize(), DURATION_TO_RELEASE, null);
        } else if (mStatus != PTR_STATUS_LOADING) {
            animateTo(0, DURATION_TO_RELEASE, null);
        }
    }

    private void prepare() {
        mStatus = PTR_STATUS_PREPARE;
        for (PtrUIHandler handler : mUIHandlers) {
            handler.onUIRefreshPrepare(this);
        }
    }

    private void startRefresh() {
        mStatus = PTR_STATUS_LOADING;
        for (PtrUIHandler handler : mUIHandlers) {
            handler.onUIRefreshBegin(this);
        }
        if (mPtrHandler != null) {
            mPtrHandler.onRefreshBegin(this);
        }
    }

    private void reset() {
        mStatus = PTR_STATUS_INIT;
        for (PtrUIHandler handler : mUIHandlers) {
            handler.onUIReset(this);
        }
    }

    private void movePos(int pos, boolean underTouch) {
        // A move to the current offset is dropped along with its handler calls and any reset.
        if (pos == mIndicator.getCurrentPos()) {
            return;
        }
        if (mStatus == PTR_STATUS_INIT) {
            prepare();
        }
        mIndicator.setCurrentPos(pos);
        applyPos();
        for (PtrUIHandler handler : mUIHandlers) {
            handler.onUIPositionChange(this, underTouch, mStatus, mIndicator);
        }
        // Back at the start after a release or a finished refresh.
        if (pos == 0 && (mStatus == PTR_STATUS_PREPARE || mStatus == PTR_STATUS_COMPLETE)) {
            reset();
        }
    }

    private void applyPos() {
        int pos = mIndicator.getCurrentPos();
        if (mContent != null) {
            if (mVertical) {
                mContent.setTranslationY(pos);
            } else {
                mContent.setTranslationX(pos);
            }
        }
        if (mHeaderView != null) {
            // Example: header size 120 and offset 0 put the header at -120, just outside the top;
            // offset 120 shows it whole with the content shifted 120 down.
            int headerPos = pos - mIndicator.getHeaderSize();
            if (mVertical) {
                mHeaderView.setTranslationY(headerPos);
            } else {
                mHeaderView.setTranslationX(headerPos);
            }
        }
    }

    private void animateTo(int to, int duration, final Runnable onEnd) {
        // Listeners go before cancel, because cancel calls onAnimationEnd and would run the old
        // pending onEnd, such as autoRefresh's startRefresh.
        if (mAnimator != null) {
            mAnimator.removeAllListeners();
            mAnimator.cancel();
        }
        mAnimator = ValueAnimator.ofInt(mIndicator.getCurrentPos(), to);
        // A negative duration becomes 0, because ValueAnimator.setDuration throws on negative
        // values.
        mAnimator.setDuration(Math.max(duration, 0));
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                movePos((Integer) animation.getAnimatedValue(), false);
            }
        });
        if (onEnd != null) {
            mAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    onEnd.run();
                }
            });
        }
        mAnimator.start();
    }
}
