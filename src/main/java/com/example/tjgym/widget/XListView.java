/*
 * Adds a text header for pull-to-refresh and a text footer for loading more to a ListView, both
 * driven from dispatchTouchEvent. A drag of more than 60 pixels down with position 0 showing calls
 * onRefresh; one up with the last position showing, or a footer click, calls onLoadMore. Each
 * in-progress flag blocks repeat calls until the owner calls stopRefresh or stopLoadMore.
 */
package com.example.tjgym.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

/**
 * 下拉刷新、上拉加载更多的列表：头部显示提示和刷新时间，底部为“查看更多”。
 */
public class XListView extends ListView {
	// 拉动超过此距离（像素）后松开，才刷新或加载
	private static final int PULL_DISTANCE = 60;
	private TextView mHeaderView, mFooterView;
	private IXListViewListener mListViewListener;
	private boolean mEnablePullLoad, mPullRefreshing, mPullLoading;
	private float mDownY;
	private String mRefreshTime = "";

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mHeaderView = new TextView(context);
		mHeaderView.setGravity(Gravity.CENTER);
		mHeaderView.setPadding(0, 20, 0, 20);
		// The header takes position 0, so adapter rows start at position 1.
		addHeaderView(mHeaderView);
		mFooterView = new TextView(context);
		mFooterView.setGravity(Gravity.CENTER);
		mFooterView.setPadding(0, 20, 0, 20);
		mFooterView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		addFooterView(mFooterView);
		setHeaderHint("下拉刷新");
		// Load-more starts off, with the footer hidden, until the owner enables it.
		setPullLoadEnable(false);
	}

	public interface IXListViewListener {
		public void onRefresh();

		public void onLoadMore();
	}

	public void setXListViewListener(IXListViewListener listener) {
		mListViewListener = listener;
	}

	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		mFooterView.setText("查看更多");
		mFooterView.setVisibility(enable ? View.VISIBLE : View.GONE);
	}

	public void stopRefresh() {
		mPullRefreshing = false;
		setHeaderHint("下拉刷新");
	}

	public void stopLoadMore() {
		mPullLoading = false;
		mFooterView.setText("查看更多");
	}

	public void setRefreshTime(String time) {
		mRefreshTime = time;
		setHeaderHint("下拉刷新");
	}

	private void setHeaderHint(String hint) {
		// Every hint ends with the last refresh time, e.g. after setRefreshTime("刚刚") the idle
		// header reads 下拉刷新  最近更新：刚刚.
		mHeaderView.setText(hint + "  最近更新：" + mRefreshTime);
	}

	private void startLoadMore() {
		// Gestures and footer clicks both arrive here; a request is dropped while one is in flight
		// or while loading is off.
		if (mEnablePullLoad && !mPullLoading) {
			mPullLoading = true;
			mFooterView.setText("正在加载...");
			mListViewListener.onLoadMore();
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Computed before the switch, so on ACTION_DOWN it holds a stale value that goes unused;
		// down at raw Y 100 and up at 300 gives 200, past the threshold.
		float pulled = ev.getRawY() - mDownY;
		boolean atTop = getFirstVisiblePosition() == 0;
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (atTop && !mPullRefreshing) {
				setHeaderHint(pulled > PULL_DISTANCE ? "松开刷新数据" : "下拉刷新");
			}
			break;
		case MotionEvent.ACTION_UP:
			if (atTop && pulled > PULL_DISTANCE && !mPullRefreshing) {
				mPullRefreshing = true;
				setHeaderHint("正在刷新...");
				mListViewListener.onRefresh();
			} else if (pulled < -PULL_DISTANCE && getCount() > 0
					&& getLastVisiblePosition() == getCount() - 1) {
				startLoadMore();
			}
			break;
		}
		// Events always reach ListView as well, so scrolling and item clicks still work.
		return super.dispatchTouchEvent(ev);
	}
}
