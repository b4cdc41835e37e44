/*
 * Lets the signed-in user tick any number of relatives from a list fetched from the server, and
 * returns the ticked ones to the caller as comma-joined strings. Ids already chosen arrive in the
 * familyOpId extra and are kept in mCheckedMap, which the response listener checks to pre-tick
 * matching items. A row tap toggles a checkbox and copies its state into the RelativeItem, and the
 * confirm button later scans those items. The RelativeItem flags, not the checkboxes, therefore
 * decide what is returned. The loading view is the list's empty view, and tapping its failure
 * state sends the request again.
 */
package com.sydanix.mobilehealth.ui.user.relative;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.duowan.mobile.netroid.NetroidError;
import com.sydanix.mobilehealth.AppConfig;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.RelativeItem;
import com.sydanix.mobilehealth.data.UserInfo;
import com.sydanix.mobilehealth.ui.base.LoggedActivity;
import com.sydanix.mobilehealth.util.ToastUtil;
import com.sydanix.mobilehealth.util.image.CircleDisplayer;
import com.sydanix.mobilehealth.util.net.netroid.BasicResponseListener;
import com.sydanix.mobilehealth.util.net.netroid.JsonObjectPostRequest;
import com.sydanix.mobilehealth.util.net.netroid.Netroid;
import com.sydanix.mobilehealth.widget.dialog.LoadingView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SelectRelativeActivity extends LoggedActivity {
	private UserInfo mUserInfo;
	/**
	 * Keys are ids parsed from the incoming familyOpId extra, and only the presence of a key
	 * counts. The map stays null when the extra is absent or empty.
	 */
	private Map<String, Boolean> mCheckedMap;
	private LoadingView mLoadingView;
	private ListView mRelativeLv;
	private Button mConfirm;
	private ImageLoader mImageLoader;
	private DisplayImageOptions mDisplayImageOptions;

	public SelectRelativeActivity() {
		mImageLoader = ImageLoader.getInstance();
	}

	@Override
	protected void onLoggedCreate(Bundle savedInstanceState) {
		initLoadingViews();
	}

	private void initLoadingViews() {
		mUserInfo = UserInfo.getUserInfo(this);
		setContentView(R.layout.activity_user_select_family);
		setTitle(R.string.title_relative);
		// Splitting on commas accepts the format this screen returns. For example, "a,b," yields a
		// and b, because split drops trailing empty strings. A leading or doubled comma would
		// instead add an empty-string key.
		String checked = getIntent().getStringExtra("familyOpId");
		if (!TextUtils.isEmpty(checked)) {
			mCheckedMap = new HashMap<String, Boolean>();
			String[] ids = checked.split(",");
			for (String id : ids) {
				mCheckedMap.put(id, true);
			}
		}

		mRelativeLv = (ListView) findViewById(R.id.listview);
		mConfirm = (Button) findViewById(R.id.confirm);
		mLoadingView = (LoadingView) findViewById(android.R.id.empty);
		mRelativeLv.setEmptyView(mLoadingView);
		mLoadingView.setOnLoadFailClickListener(new LoadingView.OnLoadFailClickListener() {

			@Override
			public void onClick() {
				loadRelativeData();
			}
		});
		loadRelativeData();
		mConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				StringBuffer strSB = new StringBuffer();
				StringBuffer nameSB = new StringBuffer();
				StringBuffer codeSB = new StringBuffer();
				StringBuffer relationSB = new StringBuffer();
				int checkers = 0;
				// The loop scans every list position, including items never scrolled into view,
				// because selection is stored on the RelativeItem objects and not on row views.
				for (int i = 0; i < mRelativeLv.getCount(); i++) {
					RelativeItem relativeItem = (RelativeItem) mRelativeLv.getItemAtPosition(i);
					if (relativeItem.isChecked()) {
						// Each chosen value is followed by a comma, so picks with ids a and b give
						// "a,b,". With no picks all four strings are empty, and the four strings
						// stay index-aligned.
						strSB.append(relativeItem.getmRelationId()).append(",");
						nameSB.append(relativeItem.getmName()).append(",");
						codeSB.append(relativeItem.getmCode()).append(",");
						relationSB.append(relativeItem.getmRelativeName()).append(",");
						checkers++;
					}
				}
				// Up to 20 picks pass. A 21st makes the list shake with a toast and keeps the
				// screen open with the ticks unchanged.
				if (checkers > 20) {
					ToastUtil.shakeAndToast(v.getContext(),
							mRelativeLv, "请选择少于20个亲友");
				} else {

					Intent intent = new Intent();
					Bundle mBundle = new Bundle();
					mBundle.putSerializable("selectFamily", nameSB.toString());
					// The caller reads the results under these keys. familyOpId matches the
					// incoming extra name, so the returned string can be passed back in on the
					// next visit.
					mBundle.putSerializable("familyOpId", strSB.toString());
					mBundle.putSerializable("familyCode", codeSB.toString());
					mBundle.putSerializable("relation", relationSB.toString());
					intent.putExtras(mBundle);
					SelectRelativeActivity.this.setResult(RESULT_OK,
							intent);
					SelectRelativeActivity.this.finish();
				}
			}
		});
	}

	private void initViews(List<RelativeItem> items) {
		reInitHeader();
		mDisplayImageOptions = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.mipmap.ic_contact)
				.showImageOnFail(R.mipmap.ic_contact).cacheOnDisc()
				.displayer(new CircleDisplayer())
				.build();
		final MyAdapter adapter = new MyAdapter(SelectRelativeActivity.this, items);
		mRelativeLv.setAdapter(adapter);
		mRelativeLv.setItemsCanFocus(false);
		mRelativeLv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		mRelativeLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// getView stores the ViewHolder under R.id.holder and puts the bound item on the
				// holder's checkbox under R.id.data. Both are refreshed on every bind, so a
				// recycled row points at its current item.
				MyAdapter.ViewHolder vHollder = (MyAdapter.ViewHolder) view.getTag(R.id.holder);
				vHollder.cBox.toggle();
				// keep the item's state in step so recycled rows and the confirm button see it
				RelativeItem relativeItem = (RelativeItem) vHollder.cBox.getTag(R.id.data);
				relativeItem.setChecked(vHollder.cBox.isChecked());
			}
		});
	}

	private void loadRelativeData() {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("accessKey", mUserInfo.getAccessKey());
		Netroid.addRequest(new JsonObjectPostRequest(AppConfig.NetWork.URI_GET_RELATIVE_ACCOUNT,
				param, new RelativeResponseListener()));
	}

	private boolean findInChecked(String relationId) {
		// A null map, meaning no familyOpId extra, leaves every item unticked.
		return mCheckedMap != null && mCheckedMap.get(relationId) != null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("SelectRelativeActivity");
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("SelectRelativeActivity");
	}

	private class RelativeResponseListener extends
			BasicResponseListener<JSONObject> {
		@Override
		public void onError(NetroidError error) {
			// Transport errors share failure state 2 with a false success flag and with parsing
			// exceptions, and a tap there retries.
			mLoadingView.setLoadingState(2);
		}

		@Override
		public void onSuccess(JSONObject response) {
			try {
				boolean success = response.getBoolean("success");
				if (success) {
					JSONArray dataJsonArray = response.getJSONArray("data");
					List<RelativeItem> items = new ArrayList<RelativeItem>();
					int total = dataJsonArray.length();
					// Only a non-empty reply shows the confirm button and builds the list. An
					// empty data array sets state 1 instead, with no self entry to fall back on.
					if (total > 0) {
						mConfirm.setVisibility(View.VISIBLE);
						for (int i = 0; i < total; i++) {
							JSONObject obj = (JSONObject) dataJsonArray.get(i);
							RelativeItem item = new RelativeItem();
							String opId = obj.getString("relativeId");
							item.setmRelationId(opId);
							item.setmName(obj.getString("name"));
							item.setmIconUrl(obj.getString("icon"));
							item.setmAge(obj.getInt("age"));
							item.setmSex(obj.getInt("sex"));
							item.setmCode(obj.getString("relationCode"));
							item.setmPhone(obj.getString("phone"));
							item.setmIdCard(obj.getString("idCard"));
							item.setmBirthday(obj.getString("birthday"));
							item.setmRelativeName(obj.getString("relationName"));
							// Relatives whose id came in through familyOpId start ticked. An
							// incoming id missing from the reply is dropped, because confirm reads
							// only the listed items.
							item.setChecked(findInChecked(opId));
							items.add(item);
						}
						initViews(items);
					} else {
						mLoadingView
								.setLoadingState(1);
					}
				} else {
					mLoadingView.setLoadingState(2);
				}
			} catch (Exception e) {
				// Any JSON key that is missing or has the wrong type lands here and hides the
				// whole list behind the failure state.
				e.printStackTrace();
				mLoadingView.setLoadingState(2);
			}
		}
	}

	/**
	 * Binds RelativeItem objects to checkbox rows and reuses recycled row views through a
	 * ViewHolder kept under R.id.holder.
	 */
	public class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		public List<RelativeItem> items;

		public List<RelativeItem> getItems() {
			if (items == null) {
				items = new ArrayList<RelativeItem>();
			}
			return items;
		}

		public MyAdapter(Context context, List<RelativeItem> items) {
			mInflater = LayoutInflater.from(context);
			this.items = items;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public RelativeItem getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(
						R.layout.item_select_relative_list_view, null);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.age = (TextView) convertView.findViewById(R.id.age);
				holder.relation = (TextView) convertView
						.findViewById(R.id.relation);
				holder.cBox = (CheckBox) convertView
						.findViewById(R.id.checkbox);
				convertView.setTag(R.id.holder, holder);
			} else {
				holder = (ViewHolder) convertView.getTag(R.id.holder);
			}

			RelativeItem relativeItem = items.get(position);
			holder.cBox.setTag(R.id.data, relativeItem);
			holder.name.setText(relativeItem.getmName());
			// The int age is concatenated with an empty string so that setText does not treat it
			// as a resource id.
			holder.age.setText(relativeItem.getmAge() + "");
			holder.relation.setText(relativeItem.getmRelativeName());
			// The tick is rebound from the item on every bind, so a recycled checkbox never shows
			// the previous row's state.
			holder.cBox.setChecked(relativeItem.isChecked());

			return convertView;
		}

		public final class ViewHolder {
			public TextView name;
			public TextView age;
			public TextView relation;
			public CheckBox cBox;
		}

	}
}
