/*
 * Lists the service teams the logged-in user has joined and opens a team chat when one is tapped.
 * getLoadConfig supplies the title, URI and accessKey parameter. onLoadFinish receives the
 * resulting JSONObject and only then sets the layout and builds the list. Each row view carries
 * its ServiceTeam as its tag. The click listener reads that tag to get or create the message
 * thread before starting ServiceTeamMessageActivity with the team's IM address, the thread id and
 * the team itself.
 */
package com.sydanix.mobilehealth.ui.index;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sydanix.mobilehealth.AppConfig;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.ServiceTeam;
import com.sydanix.mobilehealth.data.Threads;
import com.sydanix.mobilehealth.data.UserInfo;
import com.sydanix.mobilehealth.ui.base.LoggedLoadingBaseActivity;
import com.sydanix.mobilehealth.ui.message.ServiceTeamMessageActivity;
import com.sydanix.mobilehealth.util.image.CircleDisplayer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyJoinServiceTeamActivity extends LoggedLoadingBaseActivity {

	public static final String PARAM_SUCCESS = "success";
	public static final String PARAM_DATA = "data";

	private UserInfo mUserInfo;
	private ListView mListView;
	
	private DisplayImageOptions mDisplayImageOptions;
	private ImageLoader mImageLoader = ImageLoader.getInstance();

	@Override
	protected LoadConfig getLoadConfig() {
		UserInfo userInfo = UserInfo.getUserInfo(this);
		Map<String, Object> params = new HashMap<String, Object>();
		// The user's access key is the only request parameter.
		params.put("accessKey", userInfo.getAccessKey());
		return new LoadConfig(getString(R.string.title_service_team), AppConfig.NetWork.URI_MY_JOIN_SERVICE_TEAM, params);
	}

	@Override
	protected void onLoadFinish(Bundle savedInstanceState, JSONObject jsonObject) throws Exception {
		// The layout is inflated here, so initView's findViewById calls must run after this line.
		setContentView(R.layout.activity_my_join_service_team);
		initView(jsonObject);
	}

	private void initView(JSONObject jsonObject) throws Exception {
		// Teams without an icon URL, or whose icon fails to load, show the launcher icon. Loaded
		// icons are cached on disc and drawn through CircleDisplayer.
		mDisplayImageOptions =
				new DisplayImageOptions.Builder().showImageForEmptyUri(R.mipmap.ic_launcher).showImageOnFail(R.mipmap.ic_launcher)
						.cacheOnDisc().displayer(new CircleDisplayer()).build();
		mUserInfo = UserInfo.getUserInfo(this);
		mListView = (ListView) findViewById(android.R.id.list);
		View emptyView = findViewById(android.R.id.empty);
		mListView.setEmptyView(emptyView);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				// The tag is the ServiceTeam bound in getView, so the tapped row's own team is
				// used even when row views are recycled.
				ServiceTeam st = (ServiceTeam) view.getTag();
				// The thread is looked up or created from the user's IM id, the team's IM id and
				// the team name.
				long threadId = Threads.getOrCreateServiceTeamThreadId(MyJoinServiceTeamActivity.this, mUserInfo.getIm(),
						st.getTeamIm(), st.getName());
				Intent intent = new Intent(MyJoinServiceTeamActivity.this, ServiceTeamMessageActivity.class);
				intent.putExtra("address", st.getTeamIm());
				intent.putExtra("thread_id", threadId);
				intent.putExtra("serviceTeam", st);
				startActivity(intent);
			}
		});
		// A missing success key makes getBoolean throw out of onLoadFinish. A false value leaves
		// teams empty, so the adapter has no rows and the empty view is shown.
		boolean success = jsonObject.getBoolean(PARAM_SUCCESS);
		List<ServiceTeam> teams = new ArrayList<ServiceTeam>();
		if (success) {
			JSONArray datas = jsonObject.getJSONArray(PARAM_DATA);
			for (int i = 0; i < datas.length(); i++) {
				// Every field is required: getString, getLong and getInt throw if a key is absent
				// or not convertible, and that abandons the whole list.
				JSONObject data = datas.getJSONObject(i);
				ServiceTeam st = new ServiceTeam();
				st.setTeamIm(data.getString("teamIm"));
				st.setCreateTime(data.getLong("createTime"));
				st.setEndDate(data.getLong("endDate"));
				st.setIconUrl(data.getString("iconUrl"));
				st.setInfo(data.getString("info"));
				st.setName(data.getString("name"));
				st.setMemberLimit(data.getInt("memberLimit"));
				st.setStartDate(data.getLong("startDate"));
				st.setStatus(data.getInt("status"));
				teams.add(st);
			}
		}
		ServiceTeamAdapter adapter = new ServiceTeamAdapter(this, teams);
		mListView.setAdapter(adapter);
	}

	private class ServiceTeamAdapter extends BaseAdapter {

		private LayoutInflater mLayoutInflater;
		@SuppressWarnings("unused")
		private Context mContext;

		private List<ServiceTeam> mTeams;

		public ServiceTeamAdapter(Context context, List<ServiceTeam> teams) {
			mContext = context;
			mLayoutInflater = LayoutInflater.from(context);
			mTeams = teams;
		}

		@Override
		public int getCount() {
			return mTeams.size();
		}

		@Override
		public ServiceTeam getItem(int i) {
			return mTeams.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			// Recycled rows are reused as they are. No holder is kept, so the child views are
			// looked up again on each bind.
			if (view == null) {
				view = mLayoutInflater.inflate(R.layout.item_my_join_service_team, viewGroup, false);
			}
			ServiceTeam st = getItem(i);
			// The tag must be reset on every bind because the click listener reads it to decide
			// which team to open.
			view.setTag(st);
			ImageView iconIv = (ImageView) view.findViewById(R.id.icon_iv);
			mImageLoader.displayImage(st.getIconUrl(), iconIv, mDisplayImageOptions);
			TextView titleTv = (TextView) view.findViewById(R.id.title_tv);
			titleTv.setText(st.getName());
			TextView infoTv = (TextView) view.findViewById(R.id.info_tv);
			infoTv.setText(st.getInfo());
			return view;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onPageStart and onPageEnd use the same page name and are paired with onResume and
		// onPause, so Umeng can time each visit to this screen.
		MobclickAgent.onPageStart("MyJoinServiceTeamActivity");
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("MyJoinServiceTeamActivity");
	}
}
