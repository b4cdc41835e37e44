package com.sydanix.mobilehealth.widget;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TabHost;

import java.util.ArrayList;

/**
 * TabHost whose tab contents are fragments, like the support library's FragmentTabHost, except
 * that switching tabs hides and shows the fragments instead of detaching them: a tab's fragment
 * is created the first time the tab is shown and keeps its view and state afterwards.
 * <p>
 * Call {@link #setup(Context, FragmentManager, int)} first, then
 * {@link #addTab(TabHost.TabSpec, Class, Bundle)} for each tab. The tag of each tab spec is also
 * the fragment's tag in the fragment manager.
 */
public class FragmentTabHost extends TabHost implements TabHost.OnTabChangeListener {
	private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();
	private Context mContext;
	private FragmentManager mFragmentManager;
	private int mContainerId;
	private TabHost.OnTabChangeListener mOnTabChangeListener;
	private TabInfo mLastTab;
	private boolean mAttached;

	static final class TabInfo {
		final String tag;
		final Class<?> clss;
		final Bundle args;
		Fragment fragment;

		TabInfo(String _tag, Class<?> _class, Bundle _args) {
			tag = _tag;
			clss = _class;
			args = _args;
		}
	}

	/**
	 * Tab indicators need a content view; the real content is the fragment container, so each tab
	 * gets an empty placeholder view.
	 */
	static class DummyTabFactory implements TabHost.TabContentFactory {
		private final Context mContext;

		public DummyTabFactory(Context context) {
			mContext = context;
		}

		@Override
		public View createTabContent(String tag) {
			View v = new View(mContext);
			v.setMinimumWidth(0);
			v.setMinimumHeight(0);
			return v;
		}
	}

	/**
	 * Only the current tab tag is saved; fragments are restored by the fragment manager under
	 * their tags.
	 */
	static class SavedState extends BaseSavedState {
		String curTab;

		SavedState(Parcelable superState) {
			super(superState);
		}

		SavedState(Parcel in) {
			super(in);
			curTab = in.readString();
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeString(curTab);
		}

		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			@Override
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			@Override
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}

	public FragmentTabHost(Context context) {
		super(context, null);
		// The internal listener goes to the parent. The public setter below only stores the
		// caller's listener, which onTabChanged then forwards.
		super.setOnTabChangedListener(this);
	}

	public FragmentTabHost(Context context, AttributeSet attrs) {
		super(context, attrs);
		super.setOnTabChangedListener(this);
	}

	/**
	 * @param context
	 *            context the fragments are created with
	 * @param manager
	 *            manager that holds the tab fragments
	 * @param containerId
	 *            id of the view the fragments are placed in (it may lie outside this TabHost)
	 */
	public void setup(Context context, FragmentManager manager, int containerId) {
		super.setup();
		mContext = context;
		mFragmentManager = manager;
		mContainerId = containerId;
		// A view without an id saves no instance state, so the current tab would be lost.
		if (getId() == View.NO_ID) {
			setId(android.R.id.tabhost);
		}
	}

	@Override
	public void setOnTabChangedListener(OnTabChangeListener l) {
		mOnTabChangeListener = l;
	}

	public void addTab(TabHost.TabSpec tabSpec, Class<?> clss, Bundle args) {
		tabSpec.setContent(new DummyTabFactory(mContext));
		String tag = tabSpec.getTag();
		TabInfo info = new TabInfo(tag, clss, args);

		if (mAttached) {
			// If we are already attached to the window, then check to see if we already have a
			// fragment for this tab. If so, it was probably restored, so hide it: the tab change
			// shows whichever tab is current.
			info.fragment = mFragmentManager.findFragmentByTag(tag);
			if (info.fragment != null && !info.fragment.isHidden()) {
				FragmentTransaction ft = mFragmentManager.beginTransaction();
				ft.hide(info.fragment);
				ft.commit();
			}
		}

		// The tab must be listed before addTab(tabSpec), which may call onTabChanged and look it
		// up.
		mTabs.add(info);
		addTab(tabSpec);
		if (mAttached && tag.equals(getCurrentTabTag())) {
			// Normally addTab has already shown the first tab through onTabChanged; this only acts
			// when that did not happen.
			FragmentTransaction ft = doTabChanged(tag, null);
			if (ft != null) {
				ft.commit();
			}
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Marking attached now lets tabs added after setup create their fragments straight away.
		if (mFragmentManager == null) {
			// Not set up yet: the tabs added later create their fragments as they are selected.
			mAttached = true;
			return;
		}

		String currentTab = getCurrentTabTag();

		// Go through all tabs and make sure their fragments match the correct state.
		FragmentTransaction ft = null;
		for (int i = 0; i < mTabs.size(); i++) {
			TabInfo tab = mTabs.get(i);
			// The tag lookup rebinds fragments the manager restored after recreation.
			tab.fragment = mFragmentManager.findFragmentByTag(tab.tag);
			if (tab.fragment != null) {
				if (tab.tag.equals(currentTab)) {
					// The fragment for the current tab stays; remember it as the shown one.
					mLastTab = tab;
				} else if (!tab.fragment.isHidden()) {
					if (ft == null) {
						ft = mFragmentManager.beginTransaction();
					}
					ft.hide(tab.fragment);
				}
			}
		}

		// We are now ready to go. Make sure we are switched to the correct tab.
		mAttached = true;
		// Passing the same transaction makes the hides and the show of the current tab take effect
		// together.
		ft = doTabChanged(currentTab, ft);
		if (ft != null) {
			ft.commit();
			// Runs the transaction now so the current fragment exists once attach returns.
			mFragmentManager.executePendingTransactions();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		mAttached = false;
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		SavedState ss = new SavedState(superState);
		ss.curTab = getCurrentTabTag();
		return ss;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		if (!(state instanceof SavedState)) {
			super.onRestoreInstanceState(state);
			return;
		}
		SavedState ss = (SavedState) state;
		super.onRestoreInstanceState(ss.getSuperState());
		setCurrentTabByTag(ss.curTab);
	}

	@Override
	public void onTabChanged(String tabId) {
		// While detached, only the listener hears of the change; onAttachedToWindow brings the
		// fragments in line later.
		if (mAttached) {
			FragmentTransaction ft = doTabChanged(tabId, null);
			if (ft != null) {
				ft.commit();
			}
		}
		if (mOnTabChangeListener != null) {
			mOnTabChangeListener.onTabChanged(tabId);
		}
	}

	private FragmentTransaction doTabChanged(String tabId, FragmentTransaction ft) {
		TabInfo newTab = null;
		for (int i = 0; i < mTabs.size(); i++) {
			TabInfo tab = mTabs.get(i);
			// There is no break, so with duplicate tags the last tab wins.
			if (tab.tag.equals(tabId)) {
				newTab = tab;
			}
		}
		if (newTab == null) {
			// No tab yet (none added, or an unknown tag): nothing to show.
			return ft;
		}
		// Nothing is done when the chosen tab is already shown.
		if (mLastTab != newTab || newTab.fragment == null || newTab.fragment.isHidden()) {
			if (ft == null) {
				ft = mFragmentManager.beginTransaction();
			}
			if (mLastTab != null && mLastTab != newTab && mLastTab.fragment != null) {
				ft.hide(mLastTab.fragment);
			}
			if (newTab.fragment == null) {
				// The fragment is created on first show and added under the tab tag, so
				// findFragmentByTag finds it later.
				newTab.fragment = Fragment.instantiate(mContext, newTab.clss.getName(), newTab.args);
				ft.add(mContainerId, newTab.fragment, newTab.tag);
			} else {
				ft.show(newTab.fragment);
			}
			mLastTab = newTab;
		}
		return ft;
	}
}
