package com.sydanix.mobilehealth.widget.cube.ptr;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import in.srain.cube.views.ptr.indicator.PtrIndicator;

/**
 * 下拉刷新容器：头部视图 + 内容视图（in.srain.cube:ultra-ptr 的 PtrFrameLayout）。
 * <p>
 * Accepts this package's {@link PtrHandler} and {@link PtrUIHandler}; they are called with this
 * layout. Status values passed to PtrUIHandler are PTR_STATUS_INIT, PTR_STATUS_PREPARE,
 * PTR_STATUS_LOADING and PTR_STATUS_COMPLETE. Layout attributes: ptr_header, ptr_content,
 * ptr_resistance, ptr_ratio_of_header_height_to_refresh, ptr_duration_to_close,
 * ptr_duration_to_close_header, ptr_pull_to_fresh, ptr_keep_header_when_refresh.
 */
public class PtrFrameLayout extends in.srain.cube.views.ptr.PtrFrameLayout {

	public PtrFrameLayout(Context context) {
		super(context);
	}

	public PtrFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PtrFrameLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Sets the handler that decides whether a pull may refresh and does the refresh work; call
	 * refreshComplete() when it is done.
	 */
	public void setPtrHandler(final PtrHandler handler) {
		// The library passes its own frame type. This wrapper hands handlers this subclass
		// instead, so they work with this package's types.
		super.setPtrHandler(new in.srain.cube.views.ptr.PtrHandler() {
			@Override
			public boolean checkCanDoRefresh(in.srain.cube.views.ptr.PtrFrameLayout frame, View content, View header) {
				// The content and header views are passed through unchanged.
				return handler.checkCanDoRefresh(PtrFrameLayout.this, content, header);
			}

			@Override
			public void onRefreshBegin(in.srain.cube.views.ptr.PtrFrameLayout frame) {
				handler.onRefreshBegin(PtrFrameLayout.this);
			}
		});
	}

	/**
	 * Adds a handler told about the header's position and the refresh stages.
	 */
	public void addPtrUIHandler(final PtrUIHandler handler) {
		// Each call adds a new wrapper object around the given handler.
		super.addPtrUIHandler(new in.srain.cube.views.ptr.PtrUIHandler() {
			@Override
			public void onUIReset(in.srain.cube.views.ptr.PtrFrameLayout frame) {
				handler.onUIReset(PtrFrameLayout.this);
			}

			@Override
			public void onUIRefreshPrepare(in.srain.cube.views.ptr.PtrFrameLayout frame) {
				handler.onUIRefreshPrepare(PtrFrameLayout.this);
			}

			@Override
			public void onUIRefreshBegin(in.srain.cube.views.ptr.PtrFrameLayout frame) {
				handler.onUIRefreshBegin(PtrFrameLayout.this);
			}

			@Override
			public void onUIRefreshComplete(in.srain.cube.views.ptr.PtrFrameLayout frame) {
				handler.onUIRefreshComplete(PtrFrameLayout.this);
			}

			@Override
			public void onUIPositionChange(in.srain.cube.views.ptr.PtrFrameLayout frame, boolean isUnderTouch,
					byte status, PtrIndicator indicator) {
				// The indicator is flattened to plain values: the current and last header Y, then
				// the current and last pull percent.
				handler.onUIPositionChange(PtrFrameLayout.this, isUnderTouch, status, indicator.getCurrentPosY(),
						indicator.getLastPosY(), indicator.getCurrentPercent(), indicator.getLastPercent());
			}
		});
	}
}
