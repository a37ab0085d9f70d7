/*
 * Slides its content sideways with scrollTo to uncover a menu strip on the left, driven by finger
 * drags or by the show methods, and draws an edge shadow beside the content. dispatchTouchEvent
 * runs a three-state machine. In the check state, canSmooth watches each gesture; once a
 * horizontal move passes the touch slop in an allowed direction, it cancels the gesture for the
 * children and hands the rest to touchSmooth, which drags within the limits from setLimit. On
 * release, giveupOperate picks the target for the mode and smoothScrollTo animates there with a
 * Scroller pumped by computeScroll. Mode changes and every scroll position are reported to the
 * OnScroll listener.
 */
package com.brarotro.ui.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewConfigurationCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.Scroller;

import com.brarotro.ipaircontrol.R;

public class SlidingView extends FrameLayout
		implements Runnable {

	private static final int INVALID_POINTER = -1;

	private int mActivePointerId = INVALID_POINTER;

	/**
	 * Scroll limits set by setLimit. mLeft is the largest scrollX and mRight the smallest, which
	 * is zero or negative. Both start at 0, so drags are pinned at scrollX 0 until setLimit is
	 * called.
	 */
	private int mLeft;
	private int mRight;

	private OnScroll mSlide;
	private boolean mCanTouch = true;

	/**
	 * Quintic ease-out, (t-1)^5 + 1. For t = 0.5 it gives 1 - 0.03125 = 0.96875, so most of the
	 * settle distance is covered early.
	 */
	private static final Interpolator sInterpolator = new Interpolator() {
		public float getInterpolation(float t) {
			t -= 1.0f;
			return t * t * t * t * t + 1.0f;
		}
	};

	private int mTouchSlop;

	/**
	 * Drag distance a release must exceed to keep the new mode, set to 25 dp in init.
	 */
	private int mFlingDistance;

	protected int mMaximumVelocity;
	private int mMinimumVelocity;

	private Scroller mScroller;

	private float mLastMotionY;
	private float mInitialMotionX;
	private float mLastMotionX;

	/**
	 * Check state: canSmooth decides whether the gesture becomes a drag. Smooth state: this view
	 * owns the gesture or is animating. Not-smooth state: children keep the gesture until up or
	 * cancel.
	 */
	private static final int STATE_CHECK_SMOOTH = 0;

	private static final int STATE_SMOOTH = STATE_CHECK_SMOOTH + 1;

	private static final int STATE_NOT_SMOOTH = STATE_CHECK_SMOOTH + 2;

	protected VelocityTracker mVelocityTracker;

	private static final int MAX_SETTLE_DURATION = 300; // ms

	private int mState;

	/**
	 * When false, dispatchTouchEvent behaves like a plain FrameLayout. It is toggled by
	 * setCanTuch.
	 */
	private boolean mDispatch = true;

	private int mMode;
	/**
	 * Mode held before the last change, passed to onStateChange together with mMode.
	 */
	private int mLastMode;

	private Drawable mShadowDraw;
	private Rect mShadowRect;

	public SlidingView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public SlidingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SlidingView(Context context) {
		super(context);
		init();
	}

	private void init() {
		setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
		setFocusable(true);
		final Context context = getContext();
		mScroller = new Scroller(context, sInterpolator);
		final ViewConfiguration configuration = ViewConfiguration.get(context);
		mTouchSlop = ViewConfigurationCompat
				.getScaledPagingTouchSlop(configuration);
		mMinimumVelocity = configuration.getScaledMinimumFlingVelocity();
		mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
		final float density = context.getResources().getDisplayMetrics().density;
		mFlingDistance = (int) (25 * density);
		mState = STATE_CHECK_SMOOTH;
		mMode = OnScroll.MENU_CLOSE;

		mShadowDraw = getResources().getDrawable(
				R.drawable.img_left_shadow);
	}

	/**
	 * Jumps straight to the open-left position without animation, then tells the listener.
	 */
	public void initShowLeft() {
		mMode = OnScroll.MENU_LEFT;
		scrollTo(mRight,
				0);
		if (mSlide != null)
			mSlide.initShowLeft(0, 0);
	}

	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (!mDispatch)
			return super.dispatchTouchEvent(ev);
		if (!mCanTouch)
			return false;
		int action = ev.getAction();
		// A tap released right of the content's left edge (-scrollX) while the menu is open closes
		// it, using the velocity gathered since the down event.
		if (action == MotionEvent.ACTION_UP) {
			if (mState == STATE_CHECK_SMOOTH) {
				int x = (int) ev.getX();
				if (mMode == OnScroll.MENU_LEFT) {
					if (x > -getScrollX()) {
						mMode = OnScroll.MENU_CLOSE;
						mVelocityTracker.addMovement(ev);
						mVelocityTracker.computeCurrentVelocity(1000,
								mMaximumVelocity);
						int initialVelocity = (int) mVelocityTracker
								.getXVelocity(mActivePointerId);
						giveupOperate(false, initialVelocity);
					}
				}
			}
		}
		// Not-smooth gestures go to the children unchanged. The state resets on up or cancel so
		// the next gesture is checked again.
		if (mState == STATE_NOT_SMOOTH) {
			if (action == MotionEvent.ACTION_UP
					|| action == MotionEvent.ACTION_CANCEL) {
				mState = STATE_CHECK_SMOOTH;
			}
			if (action == MotionEvent.ACTION_CANCEL) {
				mState = STATE_CHECK_SMOOTH;
			}
			return super.dispatchTouchEvent(ev);
		} else if (mState == STATE_CHECK_SMOOTH
				&& canSmooth(ev)) {
			// The children saw the gesture begin, so they get a cancel; later events reach
			// touchSmooth because canSmooth set the smooth state.
			ev.setAction(MotionEvent.ACTION_CANCEL);
			return super.dispatchTouchEvent(ev);
		} else if (mState == STATE_SMOOTH) {
			touchSmooth(ev);
			return true;
		}
		switch (mMode) {
		case OnScroll.MENU_CLOSE:
			// Non-short-circuit OR so the children always get the event while the result stays
			// true and this view keeps receiving the gesture.
			return super.dispatchTouchEvent(ev) | true;
		case OnScroll.MENU_LEFT:
			// With the menu open, neither branch forwards to the children. Events over the shifted
			// content are consumed, and the rest are declined to the parent.
			float x = ev.getX();
			if ((int) x > -getScrollX()) {
				return true;
			}
			return false;
		default:
			if ((int) ev.getX() > (getWidth() - getScrollX())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The canvas is already translated by the scroll, so bounds from -15 to 0 put the shadow just
	 * left of the content and move it with the content. The bounds are fixed at the first draw,
	 * using the height at that time.
	 */
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mShadowRect == null) {
			mShadowRect = new Rect();
			mShadowRect.left = -15;
			mShadowRect.right = 0;
			mShadowRect.top = 0;
			mShadowRect.bottom = getHeight();
			mShadowDraw.setBounds(mShadowRect);
		}
		mShadowDraw.draw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

	/**
	 * Sets mDispatch, not mCanTouch.
	 */
	public void setCanTuch(boolean dispatch) {
		mDispatch = dispatch;
	}

	private void smoothScrollTo(int x, int y, int velocity) {
		if (getChildCount() == 0) {
			setScrollingCacheEnabled(false);
			return;
		}
		int sx = getScrollX();
		int sy = getScrollY();
		int dx = x - sx;
		int dy = y - sy;
		if (dx == 0 && dy == 0) {
			completeScroll();
			return;
		}
		setScrollingCacheEnabled(true);
		mState = STATE_SMOOTH;
		// Duration example: width 1000, dx -600 gives ratio 0.6, and the sine factor is about
		// 0.047, so distance is about 524. At velocity 2000 this gives round(1000 * 524 / 2000) =
		// 262 ms; zero velocity uses 300 ms, and every duration is capped at 300 ms.
		final int width = getWidth();
		final float distanceRatio = Math.min(1f, 1.0f * Math.abs(dx) / width);
		final float distance = width / 2 + width / 2
				* distanceInfluenceForSnapDuration(distanceRatio);
		int duration = 0;
		velocity = Math.abs(velocity);
		if (velocity > 0) {
			duration = Math
					.round(1000 * Math.abs(distance / velocity));
		} else {
			duration = MAX_SETTLE_DURATION;
		}
		duration = Math.min(duration, MAX_SETTLE_DURATION);
		mScroller.startScroll(sx, sy, dx, dy, duration);
		mCanTouch = false;
		// run() fires when the animation should be done. It sets mCanTouch back and calls
		// endSmooth(), so touches are dropped until then. Before the view is attached, the post
		// waits for the attach.
		postDelayed(this, duration);
		invalidate();
	}

	private void completeScroll() {
		if (mState == STATE_SMOOTH) {
			setScrollingCacheEnabled(false);
			mScroller.abortAnimation();
			endSmooth();
		}
		mState = STATE_CHECK_SMOOTH;
	}

	/**
	 * Maps the scrolled distance ratio to a sine-eased factor used to
	 * stretch the snap duration.
	 */
	private float distanceInfluenceForSnapDuration(float f) {
		f -= 0.5f; // center the values about 0.
		f *= (float) (0.3f * Math.PI / 2.0f);
		return (float) Math.sin(f);
	}

	private void touchSmooth(MotionEvent ev) {
		int x = 0;
		int pointerIndex = 0;
		switch (ev.getAction()) {
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP: {
			// x is how far the finger went in the direction of the new mode: rightward when
			// opening left, leftward when closing. Past mFlingDistance the scroll settles on the
			// mode's target; shorter drags, or a lost pointer, always settle closed.
			if (mActivePointerId != INVALID_POINTER) {
				pointerIndex = getPointerIndex(ev, mActivePointerId);
				if (pointerIndex != -1) {
					x = 0;
					if (mMode == OnScroll.MENU_LEFT) {
						x = (int) (MotionEventCompat.getX(ev, pointerIndex) - mInitialMotionX);
					} else {
						x = (int) (mInitialMotionX - MotionEventCompat.getX(ev,
								pointerIndex));
					}
					mVelocityTracker.addMovement(ev);
					mVelocityTracker.computeCurrentVelocity(1000,
							mMaximumVelocity);
					int initialVelocity = (int) mVelocityTracker
							.getXVelocity(mActivePointerId);
					if (x > mFlingDistance) {
						giveupOperate(false, initialVelocity);
					} else {
						giveupOperate(true, initialVelocity);
					}
				} else {
					giveupOperate(true, 0);
				}
			} else {
				giveupOperate(true, 0);
			}
			// Runs after the velocity is read, because it recycles the tracker.
			endSmooth();
			break;
		}
		case MotionEvent.ACTION_MOVE: {
			// getPointerIndex clears mActivePointerId when the pointer is gone, so the check below
			// catches a missing pointer.
			pointerIndex = getPointerIndex(ev, mActivePointerId);
			if (mActivePointerId == INVALID_POINTER) {
				break;
			}
			float moveX = MotionEventCompat.getX(ev, pointerIndex);
			// Moving the finger right gives a negative delta, which lowers scrollX toward mRight
			// and shifts the content right.
			float detlaX = mLastMotionX - moveX;
			mLastMotionX = moveX;
			float scrollX = getScrollX();
			scrollX += detlaX;
			if (scrollX > mLeft) {
				scrollX = mLeft;
			} else if (scrollX < mRight) {
				scrollX = mRight;
			}
			// Carries the fraction lost by the int cast into the next delta. For example, scrollX
			// -10.4 scrolls to -10 and lowers mLastMotionX by 0.4, so the next move adds the lost
			// 0.4 px.
			mLastMotionX += (scrollX - (int) scrollX);
			scrollTo((int) scrollX, getScrollY());
			break;
		}
		}
	}

	private boolean canSmooth(MotionEvent ev) {
		int pointerIndex = 0;
		boolean smooth = false;
		int action = ev.getAction();
		switch (action) {
		case MotionEvent.ACTION_MOVE: {
			pointerIndex = getPointerIndex(ev, mActivePointerId);
			if (pointerIndex != -1) {
				float x = MotionEventCompat.getX(ev, pointerIndex);
				float disX = Math.abs(x - mLastMotionX);
				float disY = Math.abs(MotionEventCompat.getY(ev, pointerIndex)
						- mLastMotionY);
				// A drag starts only when horizontal motion beats both the slop and the vertical
				// motion. Opening is allowed only rightward from closed, and closing only leftward
				// from open-left; any other horizontal move, or vertical motion past the slop,
				// leaves the gesture to the children.
				if (disX > Math.max(mTouchSlop, disY)) {
					if (mMode == OnScroll.MENU_CLOSE && x > mLastMotionX) {
						mLastMode = mMode;
						mMode = OnScroll.MENU_LEFT;// left
						mLastMotionX = x;
						setScrollingCacheEnabled(true);
						notifyModeChange();
						smooth = true;
						mState = STATE_SMOOTH;
					} else if (mMode == OnScroll.MENU_LEFT && x < mLastMotionX) {
						mLastMode = mMode;
						mMode = OnScroll.MENU_CLOSE; // center
						mLastMotionX = x;
						setScrollingCacheEnabled(true);
						notifyModeChange();
						smooth = true;
						mState = STATE_SMOOTH;
					} else {
						mState = STATE_NOT_SMOOTH;
					}
				} else if (disY > mTouchSlop) {
					mState = STATE_NOT_SMOOTH;
				}
			}
			break;
		}
		case MotionEvent.ACTION_DOWN: {
			// For ACTION_DOWN the masked action is 0, so pointer 0 is tracked.
			pointerIndex = ev.getAction() & MotionEvent.ACTION_POINTER_ID_MASK;
			mActivePointerId = pointerIndex;
			mLastMotionX = mInitialMotionX = MotionEventCompat.getX(ev,
					pointerIndex);
			mLastMotionY = MotionEventCompat.getY(ev, pointerIndex);
			if (mVelocityTracker == null) {
				mVelocityTracker = VelocityTracker.obtain();
			}
			mVelocityTracker.addMovement(ev);
		}
		}
		return smooth;
	};

	/**
	 * Resets the touch tracking and returns to the check state. It is called after a release and
	 * from run() when the animation time is up.
	 */
	private void endSmooth() {
		mInitialMotionX = mLastMotionX = mLastMotionY = 0;
		mState = STATE_CHECK_SMOOTH;
		mActivePointerId = INVALID_POINTER;
		setScrollingCacheEnabled(false);
		if (mVelocityTracker != null) {
			try {
				mVelocityTracker.recycle();
			} catch (Exception e) {
				e.printStackTrace();
			}
			mVelocityTracker = null;
		}
	}

	private int getPointerIndex(MotionEvent ev, int id) {
		int activePointerIndex = MotionEventCompat.findPointerIndex(ev, id);
		if (activePointerIndex == -1) {
			mActivePointerId = INVALID_POINTER;
		}
		return activePointerIndex;
	}

	private void notifyModeChange() {
		if (mSlide != null)
			mSlide.onStateChange(mLastMode, mMode);
	}

	private void setScrollingCacheEnabled(boolean enabeld) {
		int childCount = getChildCount();
		View v = null;
		for (int i = childCount - 1; i > -1; i--) {
			v = getChildAt(i);
			if (v.getVisibility() != View.GONE) {
				v.setDrawingCacheEnabled(enabeld);
			}
		}
	}

	/**
	 * With isGiveUP true the mode is forced closed without notifying the listener. Targets are 0
	 * for closed, mRight for open-left and mLeft for open-right.
	 */
	private void giveupOperate(boolean isGiveUP, int velocityX) {
		if (isGiveUP)
			mMode = OnScroll.MENU_CLOSE;
		int to = 0;
		switch (mMode) {
		case OnScroll.MENU_CLOSE:
			to = 0;
			break;
		case OnScroll.MENU_LEFT:
			to = mRight;
			break;
		case OnScroll.MENU_RIGHT:
			to = mLeft;
			break;
		}
		smoothScrollTo(to, 0, velocityX);
	}

	public void showContent() {
		mActivePointerId = INVALID_POINTER;
		mMode = OnScroll.MENU_CLOSE;
		smoothScrollTo(0, 0, 0);
	}

	/**
	 * Returns true only when the menu was not already open on the left and an animation was
	 * started.
	 */
	public boolean showLeftMenu() {
		boolean hasLeft = false;
		if (mMode != OnScroll.MENU_LEFT) {
			hasLeft = true;
			mActivePointerId = INVALID_POINTER;
			mMode = OnScroll.MENU_LEFT;
			smoothScrollTo(mRight, 0, 0);
		}
		return hasLeft;
	}

	public void showRightMenu() {
		mActivePointerId = INVALID_POINTER;
		mMode = OnScroll.MENU_RIGHT;
		smoothScrollTo(mLeft, 0, 0);
	}

	/**
	 * Every scroll, whether dragged, animated or jumped, is reported. The flag is true only when
	 * no animation is running and no pointer is tracked.
	 */
	public void scrollTo(int x, int y) {
		super.scrollTo(x, y);
		if (mSlide != null)
			mSlide.scrolling(x, y, mMode,
					mScroller.isFinished() & (mActivePointerId == INVALID_POINTER));
	}

	public void setOnScroll(OnScroll slide) {
		mSlide = slide;
	}

	/**
	 * Each frame copies the Scroller position and invalidates to get the next frame, until
	 * computeScrollOffset reports the end.
	 */
	public void computeScroll() {
		if (!mScroller.isFinished()) {
			if (mScroller.computeScrollOffset()) {
				int oldX = getScrollX();
				int oldY = getScrollY();
				int x = mScroller.getCurrX();
				int y = mScroller.getCurrY();
				if (oldX != x || oldY != y) {
					scrollTo(x, y);
				}
				invalidate();
			} else {
				mScroller.forceFinished(true);
			}
		}
	}

	/**
	 * The left argument is not used. For example, right 300 allows scrollX from -300 to 0.
	 */
	public void setLimit(int left, int right) {
		mLeft = 0;
		mRight = -right;
	}

	public boolean isMenuClose() {
		return mMode == OnScroll.MENU_CLOSE;
	}

	public boolean isshowContent() {
		return (mMode == OnScroll.MENU_RIGHT || mMode == OnScroll.MENU_CLOSE);
	}

	/**
	 * The modes are stored in mMode. The return value of onStateChange is not used here.
	 */
	public interface OnScroll {
		public static final int MENU_CLOSE = 0;
		public static final int MENU_LEFT = 1;
		public static final int MENU_RIGHT = 2;

		public void initShowLeft(int left, int top);

		public int onStateChange(int last, int cur);

		public void scrolling(int scrollX, int scrollY, int state, boolean menuOpen);
	}

	/**
	 * Posted by smoothScrollTo for the animation's duration, this re-enables touches.
	 */
	@Override
	public void run() {
		mCanTouch = true;
		endSmooth();
	}
}
