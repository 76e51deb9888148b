/*
 * Lets the user long-press any item but the last, lifts a bitmap copy of it into a floating window
 * that follows the finger, and slides neighbouring cells over to open a gap under the finger.
 * dispatchTouchEvent sees each touch first: a down records coordinates and posts
 * mLongClickRunnable, which vibrates and then posts mCropItemRunnable to build the floating image,
 * while an early move cancels both. Once isDrag is set and the image exists, onTouchEvent drives
 * onDragItem, which starts swaps through swapItemAnim and starts mScrollRunnable for edge
 * scrolling. Up or cancel clears the pending callbacks and the image, and OnChangeListener hears
 * of each finished shift and when to hide or show the held cell.
 */
package com.taltenia.GongMing.UI.Component.drag

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.graphics.Rect
import android.os.Handler
import android.os.Vibrator
import android.util.AttributeSet
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.AdapterView
import android.widget.GridView
import android.widget.ImageView
import bramenix.kyle.library_third.utils.ViewUtils

class YYDragGridView : GridView {
    internal val TAG = YYDragGridView::class.java.simpleName
    //手指按在持续一段时间，可以拖动

    private var dragResponseMS = 450L
    //正在拖拽
    internal var isDrag = false
    /**
     * When false, dispatchTouchEvent hands every event to GridView untouched and no drag can
     * start.
     */
    private var canDrag = true
    /**
     * Set once a move in onTouchEvent has actually moved the floating image; cleared on up or
     * cancel.
     */
    private var isDragItem = false
    /**
     * True from the start of a shift animation until the target cell's animation ends; while true,
     * onDragItem and swapItemAnim start no new swap, so only one shift runs at a time.
     */
    private var isMoving = false
    //手指自动滑向底部（或顶部）的速度
    internal val speed = 20
    private var mVibrator: Vibrator? = null
    private var mWindowManager: WindowManager? = null
    private var mWindowLayoutParams: WindowManager.LayoutParams? = null
    private var mDragBitmap: Bitmap? = null
    /**
     * Subtracted from the window y in createDragImage and onDragItem so the image lines up with
     * the item on screen.
     */
    private var mStatusHeight: Int = 0
    /**
     * Reused by pointToPosition for each hit test, created once, so no Rect is allocated per
     * event.
     */
    private var mTouchFrame: Rect? = null
    //水平间距
    private var mHorizontalSpacing: Float = ViewUtils.dip2px(10F)
    //垂直间距
    private val mVerticalSpacing: Float = ViewUtils.dip2px(10F)
    //移动有效距离
    private val mMoveValidity: Float = ViewUtils.dip2px(5F)

    //按下的点到所在item的上边缘和左边缘的距离
    private var mPoint2ItemTop: Int = 0
    private var mPoint2ItemLeft: Int = 0
    //按下的点到屏幕的上边缘和左边缘的距离
    private var mOffset2Top: Int = 0
    /**
     * Raw minus local coordinates, i.e. where the grid's origin sits on screen; with rawY 500 and
     * y 300, mOffset2Top is 200.
     */
    private var mOffset2Left: Int = 0
    //刚开始拖拽的item对应的View
    private var mStartDragItemView: View? = null
    //下面这两个，距离上边以及距离下边的距离，小于这个距离，开始滚动。是个距离的。
    internal var mUpScrollBorder: Int = 0
    internal var mDownScrollBorder: Int = 0
    //在下边和上边滑动的时候，按下的点的x，y
    internal var moveX: Int = 0
    /**
     * Last finger position written by onTouchEvent during a drag; mScrollRunnable reads them on
     * later runs, when no touch event is at hand.
     */
    internal var moveY: Int = 0
    //拖拽的item原来的地址
    private var mStartPosition: Int = 0
    /**
     * Adapter position of the gap the held item occupies; it equals the target after each finished
     * shift and is passed to onShowHoldItem when the drag stops.
     */
    private var mDragPosition: Int = 0
    /**
     * Non-null only between createDragImage and removeDragImage; onTouchEvent treats its presence
     * as the sign that moves should drag.
     */
    private var mDragImageView: ImageView? = null

    /**
     * Handler() binds to the looper of the constructing thread, so all three runnables run on that
     * thread in turn with touch events.
     */
    internal val mHandler = Handler()
    private var mDownX: Int = 0
    private var mDownY: Int = 0
    private var mDownRawX = 0
    private var mDownRawY = 0
    private var onChangeListener: OnChangeListener? = null


    /**
     * The grid only animates cells; reordering the data is left to onChange, and onShowHoldItem is
     * told false while the item is dragged and true when the drag stops.
     */
    interface OnChangeListener {
        fun onChange(from: Int, to: Int)

        fun onShowHoldItem(holdPosition: Int, show: Boolean)
    }

    constructor(context: Context?) : super(context) {
        initCurView()
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        initCurView()
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        initCurView()
    }

    /**
     * Runs from each constructor; getStatusHeight casts the context to Activity, so any other
     * context makes construction throw ClassCastException.
     */
    fun initCurView() {
        mVibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        mWindowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        mStatusHeight = getStatusHeight(context)
    }

    fun setOnChangeListener(onChangeListener: OnChangeListener) {
        this.onChangeListener = onChangeListener
    }

    fun setDragResponseMS(dragResponseMS: Long) {
        this.dragResponseMS = dragResponseMS
    }

    /**
     * 裁剪DragGrid
     */
    internal fun cropItem() {
        // Runs from mCropItemRunnable. A down at (120, 300) on an item with left 100 and top 250
        // gives mPoint2ItemLeft 20 and mPoint2ItemTop 50, so the finger keeps the same spot inside
        // the floating image.
        Log.v(TAG, "cropItem")
        mPoint2ItemTop = mDownY - mStartDragItemView!!.top
        mPoint2ItemLeft = mDownX - mStartDragItemView!!.left
        mOffset2Top = mDownRawY - mDownY
        mOffset2Left = mDownRawX - mDownX

        // For a grid 800 px high these are 200 and 600: mScrollRunnable scrolls up below 200 and
        // down above 600.
        mDownScrollBorder = this.height / 4
        mUpScrollBorder = this.height * 3 / 4
        // Copying the drawing cache into a new bitmap keeps the image after destroyDrawingCache
        // frees the view's cache.
        mStartDragItemView!!.isDrawingCacheEnabled = true
        mDragBitmap = Bitmap.createBitmap(mStartDragItemView!!.drawingCache)
        mStartDragItemView!!.destroyDrawingCache()
        createDragImage(mDragBitmap, mDownX, mDownY)
        isMoving = false
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var heightMeasureSpec = heightMeasureSpec

        // With wrap_content height, a very large AT_MOST bound lets the grid measure every row, so
        // it can show at full height inside a scrolling parent.
        if (this.layoutParams.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
            heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(java.lang.Integer.MAX_VALUE shr 2, View.MeasureSpec.AT_MOST)
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (!canDrag) {
            return super.dispatchTouchEvent(ev)
        }

        when (ev.action) {

            MotionEvent.ACTION_DOWN -> {

                Log.v(TAG, "dispatchTouchEvent ACTION_DOWN")
                // Each press starts non-dragging; isDrag becomes true only when mLongClickRunnable
                // runs.
                isDrag = false
                mDownX = ev.x.toInt()
                mDownY = ev.y.toInt()

                //记录按下的点到屏幕的距离
                mDownRawX = ev.rawX.toInt()
                mDownRawY = ev.rawY.toInt()

                //得到在第几个Item上面，进而得到该Item
                mDragPosition = pointToPosition(mDownX, mDownY)
                mStartPosition = pointToPosition(mDownX, mDownY)
                // Looked up before the invalid check; on a miss the child is simply not used, as
                // the method returns early.
                mStartDragItemView = getChildAt(mDragPosition - firstVisiblePosition)
                if (mDragPosition == AdapterView.INVALID_POSITION) {
                    return super.dispatchTouchEvent(ev)
                }
                //最后一个Item不可拖动，其余的Item延迟后判断为长按
                if (mStartPosition + 1 != this.count) {
                    // For count 9, pressing position 8 starts no timer and the touch goes straight
                    // to GridView.
                    Log.v(TAG, "mLongClickRunnable start")
                    //postDelayed，在延时后执行这个Runnable，一般来说都是整整放在ActivityThread的Message队列（消息队列）中
                    mHandler.postDelayed(mLongClickRunnable, dragResponseMS)
                } else {
                    return super.dispatchTouchEvent(ev)
                }
            }

        //触摸屏幕移动的时候
            MotionEvent.ACTION_MOVE -> {

                val moveX = ev.x.toInt()
                val moveY = ev.y.toInt()
                // 如果手指发生了移动, 就取消所有的长按等待
                if (Math.sqrt(Math.pow((mDownX - moveX).toDouble(), 2.0) + Math.pow((mDownY - moveY).toDouble(), 2.0)) > mMoveValidity) {
                    // Both are removed because the move may come after the vibration, while the
                    // crop is still pending.
                    mHandler.removeCallbacks(mLongClickRunnable)
                    mHandler.removeCallbacks(mCropItemRunnable)
                }
            }

        // 触摸点松开的时候
            MotionEvent.ACTION_UP -> {
                // 同上
                Log.v(TAG, "ACTION_UP")
                // Removing mScrollRunnable ends the edge-scroll chain, which otherwise reposts
                // itself every 25 ms.
                mHandler.removeCallbacks(mLongClickRunnable)
                mHandler.removeCallbacks(mScrollRunnable)
                mHandler.removeCallbacks(mCropItemRunnable)

                // Runs on each up while canDrag is true, dragged or not, so
                // onShowHoldItem(mDragPosition, true) follows a plain tap too.
                onStopDrag()
                if (isDragItem) {
                    isDragItem = false
                }
            }
            MotionEvent.ACTION_CANCEL -> {

                Log.v(TAG, "ACTION_CANCEL")
                // A cancel ends a drag as ACTION_UP does: the drag image and the pending callbacks
                // go.
                mHandler.removeCallbacks(mLongClickRunnable)
                mHandler.removeCallbacks(mScrollRunnable)
                mHandler.removeCallbacks(mCropItemRunnable)
                onStopDrag()
                isDragItem = false
            }
        }

        // The event then reaches GridView, which calls onTouchEvent, where the drag moves are
        // handled.
        return super.dispatchTouchEvent(ev)
    }

    /**
     * touch事件发生点是不是在dragItem上
     *
     * @param dragView
     * @param x
     * @param y
     * @return
     */
    private fun isTouchInItem(dragView: View?, x: Int, y: Int): Boolean {
        if (dragView == null) {
            return false
        }
        val leftOffset = dragView.left
        val topOffset = dragView.top
        // Edges count as inside: x exactly at left + width still passes.
        if (x < leftOffset || x > leftOffset + dragView.width) {
            return false
        }

        return if (y < topOffset || y > topOffset + dragView.height) {
            false
        } else true

    }

    //长按一段时间后，开始拖拽，截取DragItemView
    private val mLongClickRunnable = Runnable {
        // Runs dragResponseMS after a down that no move cancelled.
        Log.v(TAG, "mLongClickRunnable run")
        isDrag = true
        //震动一下
        mVibrator?.vibrate(50)

        //稍后把该item截取出来
        mHandler.postDelayed(mCropItemRunnable, 150)
    }

    /**
     * Kept apart from mLongClickRunnable so a move within 150 ms after the vibration can still
     * cancel the crop.
     */
    internal val mCropItemRunnable: Runnable = Runnable {
        //把那个item抠了出来
        cropItem()
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        // Until cropItem has made the image, moves go to GridView as usual.
        if (isDrag && mDragImageView != null) {
            when (ev.action) {
                MotionEvent.ACTION_MOVE -> {
                    moveX = ev.x.toInt()
                    moveY = ev.y.toInt()
                    // Measured from the down point, not the previous move, so once the finger has
                    // left that circle every later move drags.
                    if (Math.sqrt(Math.pow((mDownX - moveX).toDouble(), 2.0) + Math.pow((mDownY - moveY).toDouble(), 2.0)) > mMoveValidity) {
                        onDragItem(moveX, moveY)
                        isDragItem = true
                    }
                }
                MotionEvent.ACTION_UP -> {
                    onStopDrag()
                    isDrag = false

                }
            }
            // Keeps parents such as a scrolling container from taking the gesture while the item
            // is held.
            requestDisallowInterceptTouchEvent(true)
            return true
        }
        return super.onTouchEvent(ev)
    }

    /**
     * 创建拖动的镜像
     *
     * @param bitmap
     * @param downX  按下的点相对父控件的X坐标
     * @param downY  按下的点相对父控件的Y坐标
     */
    private fun createDragImage(bitmap: Bitmap?, downX: Int, downY: Int) {
        mWindowLayoutParams = WindowManager.LayoutParams()
        mWindowLayoutParams!!.format = PixelFormat.TRANSLUCENT //图片之外的其他地方透明
        mWindowLayoutParams!!.gravity = Gravity.TOP or Gravity.LEFT
        // With downX 120, mPoint2ItemLeft 20 and mOffset2Left 0 the image's left is 100, the
        // item's own left.
        mWindowLayoutParams!!.x = downX - mPoint2ItemLeft + mOffset2Left
        mWindowLayoutParams!!.y = downY - mPoint2ItemTop + mOffset2Top - mStatusHeight
        mWindowLayoutParams!!.alpha = 1.0f //透明度
        mWindowLayoutParams!!.width = WindowManager.LayoutParams.WRAP_CONTENT
        mWindowLayoutParams!!.height = WindowManager.LayoutParams.WRAP_CONTENT
        // Neither focusable nor touchable, so touches keep reaching the grid beneath the image.
        mWindowLayoutParams!!.flags = (WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        mDragImageView = ImageView(this.context)
        mDragImageView!!.setImageBitmap(bitmap)
        mWindowManager?.addView(mDragImageView, mWindowLayoutParams)
    }

    /**
     * 从界面上面移动拖动镜像
     */
    private fun removeDragImage() {
        // The null check lets onStopDrag run on every up, with or without an image.
        if (mDragImageView != null) {
            mWindowManager?.removeView(mDragImageView)
            mDragImageView = null
        }
    }

    /**
     * 拖动item，在里面实现了拖动过程中的item交换
     *
     * @param x
     * @param y
     */
    private fun onDragItem(x: Int, y: Int) {
        // Called on each drag move, so the held cell stays hidden throughout.
        onChangeListener?.onShowHoldItem(mStartPosition, false)

        mWindowLayoutParams!!.x = x - mPoint2ItemLeft + mOffset2Left
        mWindowLayoutParams!!.y = y - mPoint2ItemTop + mOffset2Top - mStatusHeight
        mWindowManager?.updateViewLayout(mDragImageView, mWindowLayoutParams) //更新镜像的位置

        // While a shift animates only the image follows the finger; swaps wait until isMoving
        // clears.
        if (!isMoving)
            onSwapItem(x, y)

        //GridView自动滚动, one chain of scroll steps at a time
        mHandler.removeCallbacks(mScrollRunnable)
        mHandler.post(mScrollRunnable)
    }

    /**
     * 交换item,并且控制item之间的显示与隐藏效果
     *
     * @param x
     * @param y
     */
    internal fun onSwapItem(x: Int, y: Int) {
        // 获取我们手指移动到的那个item position
        var tempPosition = pointToPosition(x, y)
        // Off any cell, e.g. in blank space after the last row, the target becomes the last
        // position, which swapItemAnim then refuses.
        if (tempPosition == AdapterView.INVALID_POSITION){
            tempPosition = this.count - 1
        }
        if (tempPosition != mDragPosition && tempPosition != AdapterView.INVALID_POSITION) {
             swapItemAnim(tempPosition)
        }
    }

    override fun pointToPosition(x: Int, y: Int): Int {
        if (mTouchFrame == null) {
            mTouchFrame = Rect()
        }
        // Scans visible children from last to first. Each rect is widened by half the horizontal
        // spacing, so a point in the gap between two cells in a row maps to one of them; gaps
        // between rows still miss.
        val count = childCount
        //开始计算是点击手指接触到了哪个item
        for (i in count - 1 downTo 0) {
            val child = getChildAt(i)
            if (child.visibility == View.VISIBLE) {
                child.getHitRect(mTouchFrame)
                val rect = mTouchFrame
                // 把水平间距也算进item的触摸范围
                calculationItemRect(rect)

                if (rect!!.contains(x, y)) {
                    return firstVisiblePosition + i
                }
            }
        }
        return AdapterView.INVALID_POSITION
    }

    /**
     * @param rect
     */
    private fun calculationItemRect(rect: Rect?) {
        if (rect == null) return
        // With 10 dp at density 2, spacing is 20 px and each side grows by 10 px.
        rect.left -= (mHorizontalSpacing * 0.5f).toInt()
        rect.right += (mHorizontalSpacing * 0.5f).toInt()
    }

    /**
     * 交换Item动画效果
     * 核心代码
     *
     * @param tempPosition
     */
    private fun swapItemAnim(tempPosition: Int) {

        // The last position is never a target.
        if (tempPosition >= count - 1 || isMoving) return

        // Captured for onChange, since mStartPosition is rewritten when the animation ends.
        val startPosition = mStartPosition
        var dragPosition = mStartPosition

        if (tempPosition == AdapterView.INVALID_POSITION || tempPosition == mDragPosition) return

        if (dragPosition != mStartPosition) dragPosition = mStartPosition

        // 直接 -1，+1就是相邻两个的所有子View的动画
        var itemNum = tempPosition - dragPosition
        // Dragging from 2 to 5 gives itemNum 3: cells 3, 4 and 5 each slide one step back toward
        // 2.
        if (itemNum == 0 && dragPosition != mStartPosition && dragPosition == tempPosition) itemNum = 0
        else if (itemNum == 0) return

        val moveNum = Math.abs(itemNum)

        if (tempPosition == dragPosition) return
        // Children are indexed from the first visible position, not from the adapter's 0.
        val moveView = getChildAt(dragPosition - firstVisiblePosition) ?: return

        // Offsets are in multiples of the item's own size, so one step is 1 plus spacing over
        // size: a 200 px wide item with 20 px spacing moves 1.1 widths.
        val cellStepX = 1.0f + mHorizontalSpacing / moveView.measuredWidth
        val cellStepY = 1.0f + mVerticalSpacing / moveView.measuredHeight
        var animation: Animation? = null
        var lastAnimationID = ""

        var position = 0
        var xMoveValue = 0f
        var yMoveValue = 0f
        for (i in 0 until moveNum) {
            if (itemNum > 0) {
                // 数学知识，越过了几条线
                position = dragPosition + i + 1
                // Same row as the start: slide one column left. With 4 columns, start 2 and
                // position 3 share row 0.
                if (dragPosition / numColumns == position / numColumns) {

                    // 在数字正方向上面
                    xMoveValue = -cellStepX
                    yMoveValue = 0f
                } else if (position % numColumns == 0) {
                    // 换行
                    xMoveValue = (numColumns - 1) * cellStepX
                    yMoveValue = -cellStepY
                } else {
                    xMoveValue = -cellStepX
                    yMoveValue = 0f
                }
            } else {
                // 未验证
                position = dragPosition - i - 1
                // Backwards drag: the cells between target and start slide forward; position + 1
                // divisible by numColumns marks the last column, which wraps to the first column
                // of the next row.
                if (dragPosition / numColumns == position / numColumns) {

                    // 在数字正方向上面
                    xMoveValue = cellStepX
                    yMoveValue = 0f
                } else if ((position + 1) % numColumns == 0) {
                    // 换行
                    xMoveValue = -(numColumns - 1) * cellStepX
                    yMoveValue = cellStepY
                } else {
                    xMoveValue = cellStepX
                    yMoveValue = 0f
                }
            }

            // Each item view must be a ViewGroup or the cast throws.
            val itemView = getChildAt(position - firstVisiblePosition) as ViewGroup
            animation = getMoveAnimation(xMoveValue, yMoveValue)
            itemView.startAnimation(animation)

            // 当最后一个动画结束时回调
            if (position == tempPosition) {
                // Animations are told apart by their toString text, so only the target cell's end
                // commits the shift.
                lastAnimationID = animation!!.toString()
            }
            animation!!.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {
                    isMoving = true
                }

                override fun onAnimationRepeat(animation: Animation) {}
                override fun onAnimationEnd(animation: Animation) {

                    // The listener gets the original start and the target; the target becomes the
                    // new start, so the next shift is measured from there.
                    if (animation.toString().equals(lastAnimationID, ignoreCase = true)) {

                        onChangeListener?.onChange(startPosition, tempPosition)
                        mStartPosition = tempPosition
                        mDragPosition = tempPosition
                        isMoving = false
                    }
                }
            })
        }
    }

    /**
     * Dragging distance to buttom or top,making gridview Scrolling
     */
    private val mScrollRunnable = object : Runnable {
        override fun run() {
            val scrollY: Int
            // Reposts itself every 25 ms while the finger is in the top or bottom quarter,
            // scrolling speed pixels each time, about 800 px per second, and stops in the middle
            // band.
            scrollY = if (moveY > mUpScrollBorder) {
                mHandler.postDelayed(this, 25)
                speed
            } else if (moveY < mDownScrollBorder) {
                mHandler.postDelayed(this, 25)
                -speed
            } else {
                mHandler.removeCallbacks(this)
                0
            }
            // Runs on each step so cells scrolled under a still finger are swapped too.
            onSwapItem(moveX, moveY)
            smoothScrollBy(scrollY, 10)
        }
    }

    /**
     * 该动画将View在父View垂直或水平方向平移一段距离
     *
     * @param toXValue X方向平移到
     * @param toYValue Y方向平移到
     * @return
     */
    fun getMoveAnimation(toXValue: Float, toYValue: Float): Animation {
        // RELATIVE_TO_SELF makes 1f one full width or height of the view; fillAfter keeps the cell
        // drawn at its new spot after the 200 ms run.
        val mTranslateAnimation = TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF,
                toXValue, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, toYValue)
        mTranslateAnimation.fillAfter = true
        mTranslateAnimation.duration = 200
        return mTranslateAnimation
    }

    fun onStopDrag() {
        // Shows the held item at its latest gap, then drops the floating image.
        onChangeListener?.onShowHoldItem(mDragPosition, true)
        removeDragImage()
    }

    private fun getStatusHeight(context: Context): Int {
        var statusHeight = 0
        val localRect = Rect()
        // Takes the top of the window's visible frame; if that is 0, the platform's
        // status_bar_height dimension is read by reflection, and any failure leaves 0.
        val v = (context as Activity).window.decorView
        v.getWindowVisibleDisplayFrame(localRect)
        statusHeight = localRect.top
        if (0 == statusHeight) {
            var localClass: Class<*>
            try {
                localClass = Class.forName("com.android.internal.R\$dimen")
                val localObject = localClass.newInstance()
                val statusBarHeightId = Integer.parseInt(localClass.getField("status_bar_height")
                        .get(localObject).toString())
                statusHeight = context.getResources()
                        .getDimensionPixelSize(statusBarHeightId)
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
        return statusHeight
    }
}
