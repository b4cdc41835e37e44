/*
 * Binds visit cards (type 1) and in-patient cards (type 2) over HTTP, then walks the screens to
 * the hospital's card screen and reads each tab's list. bind needs a logged-in user, and myCards
 * waits for the home's card-count text, so tests bind first and pass the exact count text they
 * expect. find searches fragments depth-first through child managers, because the tab fragments
 * are not in the activity's own manager. The helpers are package-visible for other tests.
 */
package com.sydanix.mobilehealth.ui.org;

import static com.sydanix.mobilehealth.StandIns.waitFor;
import static com.sydanix.mobilehealth.ui.org.MedicalOrgActivityTest.clickRow;
import static com.sydanix.mobilehealth.ui.org.MedicalOrgActivityTest.item;
import static com.sydanix.mobilehealth.ui.org.MedicalOrgActivityTest.names;
import static com.sydanix.mobilehealth.ui.org.MedicalOrgHomeTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.widget.ListView;
import android.widget.TextView;

import com.sydanix.mobilehealth.AppConfig;
import com.sydanix.mobilehealth.AppPreference;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.StandIns;
import com.sydanix.mobilehealth.data.Location;
import com.sydanix.mobilehealth.data.UserInfo;
import com.sydanix.mobilehealth.data.news.CardInfoVO;
import com.sydanix.mobilehealth.ui.health.HospitalBindedCardActivity;
import com.sydanix.mobilehealth.ui.main.HospitalCardActivity;
import com.sydanix.mobilehealth.ui.main.HospitalHomeFragment;
import com.sydanix.mobilehealth.ui.main.HospitalMainTabWrapActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * My visit cards (type 1) and in-patient cards (type 2) at a hospital, reached as the app
 * reaches them: the hospital list (city 福州) → 榕城第一人民医院's micro-site → 首页 → 我的卡.
 */
@RunWith(RobolectricTestRunner.class)
public class HospitalCardTest {

	/**
	 * Organisation id of the hospital all cards are bound at; the same value appears in
	 * MedicalOrgHomeTest.
	 */
	private static final String RC1 = "f98049680a414acdba091169df384a98";

	@Before
	public void standIns() {
		StandIns.start();
		// Preferences are initialised before any screen is built, because the screens read them.
		AppPreference.init(RuntimeEnvironment.getApplication());
	}

	/** Binds a card of the given type at 榕城第一人民医院 for the logged-in user; returns its number. */
	static String bind(int type) {
		// A fresh number per call: the 21-card test checks that all numbers shown are distinct.
		String card = "C" + StandIns.newPhone();
		// The accessKey comes from the stored UserInfo, so StandIns.logIn must run before bind.
		// The type goes as a string.
		JSONObject reply = StandIns.post(AppConfig.NetWork.URI_BIND_HOSPITAL_CARD_ACCOUNT_QUERY, "orgId", RC1, "card", card,
				"patientName", "赵小明", "phone", "13900000001", "type", "" + type,
				"accessKey", UserInfo.getUserInfo(RuntimeEnvironment.getApplication()).getAccessKey());
		assertTrue(reply.toString(), reply.optBoolean("success"));
		return card;
	}

	/** The hospital list in 福州 → 榕城第一人民医院 → its 首页's 我的卡, once the home has counted my cards. */
	static HospitalCardActivity myCards(String count) {
		// The hospital is listed under this city and not under the default one, so the city is
		// switched before the list is built.
		Location.getLocation(RuntimeEnvironment.getApplication()).switchCity("福州市", "350100");
		MedicalOrgActivity list = Robolectric.buildActivity(MedicalOrgActivity.class).setup().get();
		ListView orgs = (ListView) list.findViewById(android.R.id.list);
		waitFor(() -> names(orgs).contains("榕城第一人民医院"));
		clickRow(orgs, names(orgs).indexOf("榕城第一人民医院"));
		HospitalMainTabWrapActivity site = started(list, HospitalMainTabWrapActivity.class);
		HospitalHomeFragment home = find(site.getSupportFragmentManager(), HospitalHomeFragment.class);
		TextView title = (TextView) home.getView().findViewById(R.id.card_title);
		// The home counts the cards asynchronously; waiting for the exact text makes sure the
		// count has loaded before the card button is tapped.
		waitFor(() -> title.getText().toString().equals(count));
		home.getView().findViewById(R.id.hospital_card).performClick();
		return started(site, HospitalCardActivity.class);
	}

	/**
	 * Returns the first fragment of the type in list order; otherwise it descends into each
	 * fragment's child manager. null entries in getFragments fail isInstance and are skipped for
	 * descent. Throws AssertionError only when nothing is found at any depth.
	 */
	static <T extends Fragment> T find(FragmentManager fm, Class<T> type) {
		for (Fragment f : fm.getFragments()) {
			if (type.isInstance(f)) {
				return type.cast(f);
			}
			// A child manager's getFragments can return null before anything was added; those
			// fragments are not searched.
			if (f != null && f.getChildFragmentManager().getFragments() != null) {
				T inner = findOrNull(f.getChildFragmentManager(), type);
				if (inner != null) {
					return inner;
				}
			}
		}
		throw new AssertionError("no " + type.getSimpleName());
	}

	/**
	 * Turns a miss inside a child manager into null, so the outer loop goes on to the next sibling
	 * instead of failing early.
	 */
	private static <T extends Fragment> T findOrNull(FragmentManager fm, Class<T> type) {
		try {
			return find(fm, type);
		} catch (AssertionError e) {
			return null;
		}
	}

	/**
	 * The fragment's view must already exist, or getView() returns null and this throws.
	 */
	static ListView list(HospitalCardActivity cards, Class<? extends Fragment> tab) {
		return (ListView) find(cards.getSupportFragmentManager(), tab).getView().findViewById(android.R.id.list);
	}

	/** The 卡号 lines the rows of a card list show. */
	static List<String> accounts(ListView list) {
		List<String> shown = new ArrayList<String>();
		// Only the data rows: header rows and footer rows (such as a load-more footer) are skipped
		// by position.
		for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
			shown.add(((TextView) item(list, i).findViewById(R.id.card_account)).getText().toString());
		}
		return shown;
	}

	/** Each tab lists the cards of its type, with holder and hospital; a card opens its page. */
	@Test
	public void visitAndInPatientCardsAreListedInTheirTabs() throws Exception {
		StandIns.logIn();
		String visit = bind(1);
		String inPatient = bind(2);
		HospitalCardActivity cards = myCards("已绑定2张卡");

		ListView visits = list(cards, HospitalDiagnosisCardFragment.class);
		waitFor(() -> accounts(visits).size() == 1);
		assertEquals("卡号:" + visit, accounts(visits).get(0));
		// Position 1 is the same row accounts() read first, given the one header row this list
		// has.
		assertEquals("赵小明", ((TextView) item(visits, 1).findViewById(R.id.card_owner)).getText().toString());
		assertEquals("榕城第一人民医院", ((TextView) item(visits, 1).findViewById(R.id.hospital_name)).getText().toString());
		ListView stays = list(cards, HospitalBeInCardFragment.class);
		waitFor(() -> accounts(stays).size() == 1);
		assertEquals("卡号:" + inPatient, accounts(stays).get(0));

		// clickRow counts from the first data row, so 0 is the visit card.
		clickRow(visits, 0);
		Intent card = shadowOf(cards).getNextStartedActivity();
		assertEquals(HospitalBindedCardActivity.class.getName(), card.getComponent().getClassName());
		// The card travels as a CardInfoVO under the extra "reportVO".
		assertEquals(visit, ((CardInfoVO) card.getSerializableExtra("reportVO")).getAccount());
	}

	/** More than a page: the in-patient tab's 加载更多 brings the 21st card from the card list. */
	@Test
	public void theInPatientTabLoadsItsNextPageOfCards() throws Exception {
		StandIns.logIn();
		// 21 cards: one more than the 20 the first page shows.
		for (int i = 0; i < 21; i++) {
			bind(2);
		}
		HospitalCardActivity cards = myCards("已绑定21张卡");
		ListView stays = list(cards, HospitalBeInCardFragment.class);
		waitFor(() -> accounts(stays).size() == 20);
		// The last adapter position is the footer; clicking it requests the next page.
		item(stays, stays.getAdapter().getCount() - 1).performClick(); // the footer
		waitFor(() -> accounts(stays).size() == 21);
		// The set size confirms the second page appended the 21st card and repeated none of the
		// first 20.
		assertEquals(21, new java.util.HashSet<String>(accounts(stays)).size());
	}
}
