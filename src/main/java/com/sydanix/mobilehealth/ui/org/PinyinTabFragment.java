/*
 * Shows the medical organisations held by the hosting activity in an expandable list, grouped by
 * the first letter of each name written as uppercase pinyin, with a letter sidebar that jumps to a
 * group. processData takes the list from the activity. AlphaGroup buckets the items by initial
 * letter, with "#" for names that do not start with a letter, and sorts the buckets by key.
 * GroupAdapter then renders each bucket as a header with its organisation rows beneath. Every
 * group is expanded after loading and is re-expanded whenever it collapses, so all rows stay
 * visible. processData runs once when the activity is created and again each time the loader
 * reports that it has finished.
 */
package com.sydanix.mobilehealth.ui.org;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.Area;
import com.sydanix.mobilehealth.data.news.MedicalOrg;
import com.sydanix.mobilehealth.util.Log;
import com.sydanix.mobilehealth.util.LogFactory;
import com.sydanix.mobilehealth.widget.AlphaIndexerView;
import com.sydanix.mobilehealth.widget.SplashTextView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;

/**
 * 按拼音的多级tab列表
 */
@Deprecated
public class PinyinTabFragment extends Fragment implements DadaLoaderFinishNotify {

	/**
	 * 日志记录器
	 */
	private static final Log logger = LogFactory.getLog(PinyinTabFragment.class);

	private ExpandableListView mExpandableListView;

	private AlphaGroup mAlphaGroup;

	private GroupAdapter mGroupAdapter;

	/**
	 * Shared converter settings, filled in by the static block below: uppercase letters, no tone
	 * marks, and ü written as "v". Because of this, getPingYin output needs no further case
	 * conversion for Chinese characters.
	 */
	static HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
	private AlphaIndexerView mAlphaIndexerView;
	private SplashTextView mSplashTextView;

	static {
		format.setCaseType(HanyuPinyinCaseType.UPPERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		format.setVCharType(HanyuPinyinVCharType.WITH_V);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.frag_medical_org_pinyin, null);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mExpandableListView = (ExpandableListView) getView().findViewById(android.R.id.list);
		mExpandableListView.setGroupIndicator(null);
		mExpandableListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {

			@Override
			public void onGroupCollapse(int groupPosition) {
				// Re-expands any group the user collapses, so a tap on a header never hides its
				// rows.
				mExpandableListView.expandGroup(groupPosition);
			}
		});
		mExpandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				logger.debug("xxxxx");
				// Returning true marks the click as consumed, so the list does no further handling
				// of it.
				return true;
			}
		});

		mSplashTextView = (SplashTextView) getView().findViewById(R.id.stv_block);
		mAlphaIndexerView = (AlphaIndexerView) getView().findViewById(R.id.aiv_bar);
		mAlphaIndexerView.setTextArrays(AlphaIndexerView.STRS_CHAR_BIG);
		mAlphaIndexerView.setOnIndexSelectListener(new AlphaIndexerView.OnIndexSelectListener() {

			@Override
			public void onIndexSelected(AlphaIndexerView view, String text) {
				try{
					mSplashTextView.setText(text);
					mSplashTextView.splash();
					// Linear search for the group whose key equals the tapped letter. A letter
					// with no matching group leaves the current selection unchanged. Any exception
					// in this block is caught and ignored, including the one raised when no data
					// has been grouped yet.
					for (int i = 0; i < mAlphaGroup.size(); i++) {
						if (text.equals(mAlphaGroup.get(i).alphaKey)) {
							mExpandableListView.setSelectedGroup(i);
							break;
						}
					}
				}catch(Exception e){
				}
				
			}
		});
		processData();
	}

	private void processData() {
		logger.debug("处理读取的机构数据");
		// Assumes the host is a MedicalOrgTabActivity. Any other host makes this cast throw.
		MedicalOrgTabActivity activity = (MedicalOrgTabActivity) getActivity();
		List<MedicalOrg> datas = activity.getMedicalOrgDatas();
		// With no data yet, the list is left as it is. onDadaLoaderFinishNotify calls this method
		// again later.
		if (datas != null) {
			mAlphaGroup = new AlphaGroup(datas);
			// Each call rebuilds the grouping from scratch and replaces the previous adapter.
			mGroupAdapter = new GroupAdapter(getActivity().getApplicationContext(), mAlphaGroup);
			mExpandableListView.setAdapter(mGroupAdapter);
			for (int i = 0; i < mGroupAdapter.getGroupCount(); i++) {
				mExpandableListView.expandGroup(i);
			}
		}
	}

	/**
	 * 将字符串中的汉字转换为大写拼音
	 * 
	 * @param inputString
	 * @return
	 */
	public static String getPingYin(String inputString) {
		// Builds the key by walking the trimmed characters one at a time. A character in the CJK
		// range U+4E00–U+9FA5 is replaced by the first reading pinyin4j returns for it. A
		// lowercase ASCII letter is uppercased, and anything else is copied as is, so "协和 abc"
		// becomes "XIEHE ABC". If an exception occurs inside the loop, it is logged and the text
		// built up to that point is returned. A null input throws at trim, before the try block.
		char[] input = inputString.trim().toCharArray();
		String output = "";

		try {
			for (int i = 0; i < input.length; i++) {
				if (java.lang.Character.toString(input[i]).matches("[\\u4E00-\\u9FA5]+")) {
					String[] temp = PinyinHelper.toHanyuPinyinStringArray(input[i], format);
					output += temp[0];
				} else if (((int) input[i] >= 'a' && (int) input[i] <= 'z')) {
					output += java.lang.Character.toString(input[i]);
					// Uppercases the whole output so far. Pinyin is already uppercase, so the net
					// effect is to uppercase only the character just appended.
					output = output.toUpperCase();
				} else {
					output += java.lang.Character.toString(input[i]);
				}
			}
		} catch (Exception e) {
			logger.error(e.toString());
		}
		return output;
	}

	/**
	 * 获取汉字拼音首字母
	 * 
	 * @param pingYin
	 * @return
	 */
	private String getInitialPinyin(String pingYin) {
		// Reduces a pinyin string to its group key: the first character if it is A–Z, otherwise
		// "#". For example, "XIEHE" gives "X", while "123", "" and null all give "#".
		String s;
		if (TextUtils.isEmpty(pingYin)) {
			s = "#";
		} else {
			char alpha = pingYin.substring(0, 1).toCharArray()[0];
			if (alpha >= 'A' && alpha <= 'Z') {
				s = java.lang.Character.toString(alpha);
			} else {
				s = "#";
			}
		}
		return s;
	}

	@Override
	public void onDadaLoaderFinishNotify() {
		processData();
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("PinyinTabFragment");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("PinyinTabFragment");
	}

	/**
	 * One bucket of organisations sharing an initial letter, kept in the order they appear in the
	 * input list.
	 */
	private class SingleGroupItemList extends ArrayList<MedicalOrg> {

		private String alphaKey;

		public SingleGroupItemList(String alphaKey) {
			this.alphaKey = alphaKey;
		}

		public String getAlphaKey() {
			return alphaKey;
		}

		public void setAlphaKey(String alphaKey) {
			this.alphaKey = alphaKey;
		}

	}

	/**
	 * Ordered list of letter buckets built from the raw organisation list. The adapter reads it by
	 * position.
	 */
	private class AlphaGroup {
		private List<SingleGroupItemList> mGroup = new ArrayList<SingleGroupItemList>();
		private PinyinComparator mPinyinComparator = new PinyinComparator();

        public AlphaGroup(List<MedicalOrg> datas) {
            process(datas);
        }

		private void process(List<MedicalOrg> datas) {
			// The map finds an existing bucket by key, while mGroup keeps every bucket exactly
			// once for positional access.
			Map<String, SingleGroupItemList> mMap = new HashMap<String, SingleGroupItemList>();
			for (MedicalOrg item : datas) {
				String alphaKey = getInitialPinyin(getPingYin(item.getName()));
				SingleGroupItemList singleGroupItemList = mMap.get(alphaKey);
				if (singleGroupItemList == null) {
					singleGroupItemList = new SingleGroupItemList(alphaKey);
					mMap.put(alphaKey, singleGroupItemList);
					mGroup.add(singleGroupItemList);
				}
				singleGroupItemList.add(item);
			}
			// Sorts buckets with String.compareTo on their keys. Since '#' (0x23) is lower than
			// 'A', the "#" bucket comes first, followed by A to Z.
			Collections.sort(mGroup, mPinyinComparator);
		}

		public int size() {
			return mGroup.size();
		}

		public SingleGroupItemList get(int index) {
			return mGroup.get(index);
		}

		class PinyinComparator implements Comparator<SingleGroupItemList> {

			@Override
			public int compare(SingleGroupItemList lhs, SingleGroupItemList rhs) {
				return lhs.getAlphaKey().compareTo(rhs.getAlphaKey());
			}

		}
	}

	/**
	 * Adapts AlphaGroup to the expandable list: groups are letter buckets and children are the
	 * organisations in each bucket.
	 */
	class GroupAdapter extends BaseExpandableListAdapter {

		private AlphaGroup mAlphaGroup;
		private LayoutInflater mLayoutInflater;
		private String[] orgGradeArray;
		private String[] orgLevelArray;
		private String[] comNatureArray;
		private String[] majorNatureArray;

        public GroupAdapter(Context context, AlphaGroup group) {
			super();
			mAlphaGroup = group;
			mLayoutInflater = LayoutInflater.from(context);
			// Reads string arrays through the fragment's resources, so the adapter must be created
			// while the fragment is attached.
			orgGradeArray = getResources().getStringArray(R.array.org_grade);
			orgLevelArray = getResources().getStringArray(R.array.org_level);
			comNatureArray = getResources().getStringArray(R.array.org_com_nature);
			majorNatureArray = getResources().getStringArray(R.array.org_major_nature);
		}

		/**
		 * Level and grade are 1-based indexes into their arrays, and a value out of range is left
		 * out. For example, level 2 and grade 1 give orgLevelArray[1] followed by
		 * orgGradeArray[0], and level 0 with grade 99 gives "".
		 */
		private String getLevelGrade(int level, int grade) {
			StringBuffer sb = new StringBuffer();
			if(level <= orgLevelArray.length && level >= 1){
				sb.append(orgLevelArray[level - 1]);
			}if(grade <= orgGradeArray.length && grade >= 1){
				sb.append(orgGradeArray[grade - 1]);
			}
		
			return sb.toString();
		}
		
		@Override
		public int getGroupCount() {
			return mAlphaGroup.size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return mAlphaGroup.get(groupPosition).size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return mAlphaGroup.get(groupPosition);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return mAlphaGroup.get(groupPosition).get(childPosition);
		}

		@Override
		public long getGroupId(int groupPosition) {
			// Every id is 0, which matches hasStableIds returning false.
			return 0;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return 0;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			// Reuses a recycled header view when the list provides one, and only inflates a new
			// one otherwise.
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(R.layout.item_alpha, parent, false);
			}
			TextView alphaTv = (TextView) convertView.findViewById(R.id.tv_alpha);
			alphaTv.setText(mAlphaGroup.get(groupPosition).getAlphaKey());
			return convertView;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(R.layout.item_child_medical_org_pinyin, parent, false);
			}
			MedicalOrg org = mAlphaGroup.get(groupPosition).get(childPosition);
			TextView orgNameTv = (TextView) convertView.findViewById(R.id.tv_org_name);
			orgNameTv.setText(org.getName());
			TextView orgQualityTv = (TextView) convertView.findViewById(R.id.tv_org_quality);
			orgQualityTv.setText(getLevelGrade(org.getLevel(), org.getGrade()));
			TextView orgAreaTv = (TextView) convertView.findViewById(R.id.tv_org_area);
			// Full area name for the organisation's area id, with its parts joined by a space.
			orgAreaTv.setText(Area.getFullAreaName(org.getAreaId(), " "));
			return convertView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

	}
}
