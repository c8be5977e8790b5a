/*
 * Lays its children side by side, one view width each, and pages between them with horizontal
 * swipes, taking every touch away from its children. Releasing more than a quarter page to the
 * left moves to the next page, or on the last page sends GUIDE_END to the handler given to
 * setHandler. Releasing a quarter page to the right goes back one page. Every release snaps the
 * scroll to the current page.
 */
package com.peltarex.powerlifecommon.gui;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * 首次使用的引导页：子视图横向排列，每页一屏，左右滑动翻页；在最后一页继续向左滑动时发送消息102
 */
public class HomeLayout extends ViewGroup {
	/** 引导结束的消息 */
	public static final int GUIDE_END = 102;

	private Handler handler;
	private int currentPage = 0;
	private float downX;

	public HomeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	private int pageWidth() {
		// Before the first layout the width is zero, so it falls back to Configure.screenWidth,
		// which is 0 unless Configure.init has run.
		return getWidth() > 0 ? getWidth() : Configure.screenWidth;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// With width 480, child 2 covers 960 to 1440.
			child.layout(i * width, 0, (i + 1) * width, b - t);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			break;
		case MotionEvent.ACTION_UP:
			float distance = event.getX() - downX;
			// A quarter of 480 is 120: a 130 px swipe to the left turns the page, while a 100 px
			// swipe only snaps back.
			if (distance < -pageWidth() / 4) {// 向左滑动，下一页
				if (currentPage == getChildCount() - 1) {
					if (handler != null) {
						handler.sendEmptyMessage(GUIDE_END);
					}
				} else {
					currentPage++;
				}
			} else if (distance > pageWidth() / 4 && currentPage > 0) {// 向右滑动，上一页
				currentPage--;
			}
			scrollTo(currentPage * pageWidth(), 0);
			break;
		}
		return true;
	}
}
