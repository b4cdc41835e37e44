/*
 * Drives MessageActivity as the user while a second XMPP connection plays the doctor and a
 * PacketCollector captures what reaches him. The ShortRecording shadow makes a stopped recording
 * leave a small known file, so the voice upload can be compared byte for byte. @Before logs in,
 * connects and opens the doctor's collector before any send, so each test reads the doctor's
 * messages in order with Chat.next. Sends pass through a queued service that each test runs with
 * Chat.runServices after its click. Normal chat bodies are JSON with env 0, a numeric type for
 * media and Base64 text in "content".
 */
package com.sydanix.mobilehealth.ui.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaRecorder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.sydanix.mobilehealth.AppConfig;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.StandIns;
import com.sydanix.mobilehealth.data.Doctor;
import com.sydanix.mobilehealth.data.Threads;
import com.sydanix.mobilehealth.data.UserInfo;
import com.sydanix.mobilehealth.ui.service.doctor.DoctorHomeActivity;
import com.sydanix.mobilehealth.ui.service.doctor.DoctorHomeWrapActivity;
import com.sydanix.mobilehealth.widget.picturebrowser.PictureGroupActivity;
import com.sydanix.mobilehealth.xmpp.XmppConnectionManager;
import com.sydanix.mobilehealth.xmpp.bean.normal.NormalMedia;
import com.sydanix.mobilehealth.xmpp.bean.normal.NormalText;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.util.stringencoder.Base64;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

/**
 * Chatting with a doctor in MessageActivity (text and faces, pictures, voice), ending a
 * consultation from the chat, and the queued send with its media upload; the doctor is a second XMPP
 * client. Then the send rules: an empty text is not sent, a failed send is resent from its retry button.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MessageActivityTest.ShortRecording.class)
public class MessageActivityTest {

	/** The microphone under Robolectric: the recording it stops is a short file. */
	@Implements(MediaRecorder.class)
	public static class ShortRecording extends ShadowMediaRecorder {
		/**
		 * Lets the real shadow stop first, then fills the output file the app set on the recorder,
		 * so the upload has known bytes to compare.
		 */
		@Override
		@Implementation
		protected void stop() {
			super.stop();
			try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
				out.write("#!AMR\nvoice".getBytes("UTF-8"));
			} catch (java.io.IOException e) {
				// stop cannot throw a checked exception, so a write failure is rethrown unchecked.
				throw new RuntimeException(e);
			}
		}
	}

	private UserInfo me;
	private XMPPTCPConnection doctor;
	private PacketCollector doctorGets;

	@Before
	public void logInWithTheDoctorOnline() throws Exception {
		me = Chat.logInAndConnect();
		doctor = Chat.account(Chat.DOCTOR);
		// Collects only what this user sends to the doctor; created before any test sends
		// anything.
		doctorGets = Chat.from(doctor, me.getIm());
	}

	@After
	public void tearDown() throws Exception {
		doctor.disconnect();
		Chat.tearDown();
	}

	/** Opens the chat with the doctor the way the doctor lists do (CollectDoctorFragment, SignDoctorFragment). */
	private MessageActivity openChat() {
		// Finds or creates the active thread and passes its id and the doctor's address as the
		// extras the activity is opened with.
		long threadId = Threads.getOrCreateActiveThreadId(RuntimeEnvironment.getApplication(), me.getIm(), Chat.DOCTOR, Chat.DOCTOR_NAME);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MessageActivity.class);
		intent.putExtra("thread_id", threadId);
		intent.putExtra("address", Chat.DOCTOR);
		return Robolectric.buildActivity(MessageActivity.class, intent).setup().get();
	}

	private static void send(Activity chat, String text) {
		((EditText) chat.findViewById(R.id.content_et)).setText(text);
		chat.findViewById(R.id.btn_send).performClick();
		// The click only queues the send; running the services is what sends it.
		Chat.runServices();
	}

	/** The media URL of the next message the doctor gets, checked to be a normal chat message of this type. */
	private String nextMediaUrl(int type) throws Exception {
		JSONObject body = new JSONObject(Chat.next(doctorGets).getBody());
		assertEquals(0, body.getInt("env"));
		assertEquals(type, body.getInt("type"));
		return body.getString("media");
	}

	/** A text with a face goes to the doctor as the beans build it; the answer shows; the header opens his home. */
	@Test
	public void aTextWithAFaceReachesTheDoctorAndTheAnswerShowsInTheChat() throws Exception {
		MessageActivity chat = openChat();
		EditText input = (EditText) chat.findViewById(R.id.content_et);
		input.setText("头痛三天");
		// The caret goes to the end, so the picked face is appended after the text.
		input.setSelection(input.length());
		chat.findViewById(R.id.face_ib).performClick();
		// Idles the main looper 100 ms so the face pager's first page is built before it is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		GridView faces = (GridView) ((ViewGroup) chat.findViewById(R.id.face_pager)).getChildAt(0).findViewById(R.id.item_face_gv);
		View face = faces.getAdapter().getView(0, null, faces);
		faces.performItemClick(face, 0, 0);
		// A face enters the text as its tag wrapped in "#[" and "]#"; the doctor must get exactly
		// the text plus that code.
		String faceCode = "#[" + face.getTag() + "]#";
		chat.findViewById(R.id.btn_send).performClick();
		Chat.runServices();

		JSONObject body = new JSONObject(Chat.next(doctorGets).getBody());
		assertEquals(0, body.getInt("env"));
		assertEquals("小明", body.getString("from"));
		assertEquals(Chat.DOCTOR_NAME, body.getString("to"));
		// The content field is Base64; decoded, it must equal the typed text with the face code.
		assertEquals("头痛三天" + faceCode, Base64.decodeToString(body.getString("content")));

		NormalText answer = new NormalText();
		answer.setContent("多喝水，注意休息");
		answer.setFrom(Chat.DOCTOR_NAME);
		answer.setTo("小明");
		Chat.send(doctor, me.getIm(), answer.toString());
		ListView list = (ListView) chat.findViewById(android.R.id.list);
		Chat.until(() -> Chat.rows(list).toString().contains("多喝水，注意休息"));
		// The user's own message stays first, above the doctor's answer.
		assertTrue(Chat.rows(list).toString(), Chat.rows(list).get(0).contains("头痛三天"));

		// The header's button opens the doctor's home.
		chat.findViewById(R.id.header_right_ib).performClick();
		Intent wrap = shadowOf(chat).getNextStartedActivity();
		// The header button passes the doctor's IM id; the wrap activity loads him, finishes, and
		// opens his home with a Doctor extra.
		assertEquals(Chat.DOCTOR, wrap.getStringExtra("doctorIm"));
		DoctorHomeWrapActivity loading = Robolectric.buildActivity(DoctorHomeWrapActivity.class, wrap).setup().get();
		Chat.until(() -> loading.isFinishing());
		Intent home = shadowOf(loading).getNextStartedActivity();
		assertEquals(DoctorHomeActivity.class.getName(), home.getComponent().getClassName());
		assertEquals(Chat.DOCTOR_NAME, ((Doctor) home.getSerializableExtra(DoctorHomeActivity.PARAM_EXTRA_DOCTOR)).getName());
	}

	/** The picked picture is queued, uploaded to the back end and sent as the URL it is served at. */
	@Test
	public void aPickedPictureIsUploadedAndTheDoctorGetsItsUrl() throws Exception {
		MessageActivity chat = openChat();
		chat.findViewById(R.id.img_ib).performClick();
		// The image button opens PictureGroupActivity for a result, which the test answers instead
		// of a user.
		Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
		assertEquals(PictureGroupActivity.class.getName(), pick.getComponent().getClassName());
		File picture = new File(chat.getFilesDir(), "xray.jpg");
		try (FileOutputStream out = new FileOutputStream(picture)) {
			out.write("picture-bytes".getBytes("UTF-8"));
		}
		ArrayList<String> images = new ArrayList<String>();
		images.add(picture.getAbsolutePath());
		// The picked paths come back as the "images" string list extra with RESULT_OK.
		shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().putStringArrayListExtra("images", images));
		Chat.runServices();

		String url = nextMediaUrl(1);
		// The back end serves exactly the uploaded bytes at the URL the doctor got.
		assertEquals("picture-bytes", StandIns.get(url));
		// The stored message has type 1, status 0, no body, then the uploaded URL.
		Chat.until(() -> Chat.messages("address='" + Chat.DOCTOR + "' AND self='" + me.getIm() + "'").toString().contains("1|0|null|" + url));
	}

	/** Voice: held at least a second on the talk button, recorded, uploaded and sent; a voice answer plays. */
	@Test
	public void aHeldVoiceRecordingReachesTheDoctor() throws Exception {
		MessageActivity chat = openChat();
		chat.findViewById(R.id.voice_ib).performClick();
		View panel = chat.findViewById(R.id.voice_panel);
		View say = chat.findViewById(R.id.btn_press_voice);
		// The button must be laid out before its centre can be computed.
		Chat.until(() -> say.getWidth() > 0);
		int[] at = new int[2];
		say.getLocationOnScreen(at);
		float x = at[0] + say.getWidth() / 2f;
		float y = at[1] + say.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		// Touches go to the panel at the button's centre on screen; down and up are 1100 ms apart
		// both in real time and in event time, past the one-second minimum.
		panel.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		Thread.sleep(1100);
		panel.dispatchTouchEvent(MotionEvent.obtain(down, down + 1100, MotionEvent.ACTION_UP, x, y, 0));
		Chat.runServices();

		String url = nextMediaUrl(2);
		// The uploaded bytes are those ShortRecording wrote when the recording stopped.
		assertEquals("#!AMR\nvoice", StandIns.get(url));

		// The doctor answers by voice: it is downloaded, shows its length and plays when tapped (the
		// player stands in for the codec with a 2 s length).
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		NormalMedia voice = new NormalMedia();
		// Type 2 is the same voice type the user's message carried, and it reuses the uploaded
		// URL.
		voice.setMsgType(2);
		voice.setMedia(url);
		voice.setFrom(Chat.DOCTOR_NAME);
		voice.setTo("小明");
		Chat.send(doctor, me.getIm(), voice.toString());
		ListView list = (ListView) chat.findViewById(android.R.id.list);
		Chat.until(() -> Chat.rows(list).size() == 2 && Chat.rows(list).get(1).contains("2''"));
		// The answer is the second message, so it sits one past the header views.
		ImageView play = (ImageView) list.getAdapter().getView(list.getHeaderViewsCount() + 1, null, list).findViewById(R.id.pop_voice)
				.findViewById(R.id.voice_player);
		play.performClick();
		assertTrue(((AnimationDrawable) play.getDrawable()).isRunning());
		// 3 s of idling outlasts the 2 s playback, so the animation must stop when playback
		// completes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertFalse(((AnimationDrawable) play.getDrawable()).isRunning());
	}

	/** The doctor accepts the consultation, the user ends it from the chat's extra panel. */
	@Test
	public void aConsultationTheDoctorAcceptedIsEndedFromTheChat() throws Exception {
		JSONObject consult = Chat.acceptedConsult(me, doctor, 1);
		MessageActivity chat = Chat.openThread(Chat.threadOf(consult));
		ListView list = (ListView) chat.findViewById(android.R.id.list);
		Chat.until(() -> Chat.rows(list).toString().contains("您的付费咨询已被接诊"));

		// The extra-panel button shows in a consultation chat; it holds the end-consultation item.
		assertEquals(View.VISIBLE, chat.findViewById(R.id.other_ib).getVisibility());
		chat.findViewById(R.id.other_ib).performClick();
		chat.findViewById(R.id.consult_cose_tv).performClick();
		// In this dialog the negative button confirms ending the consultation.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Chat.until(() -> Chat.rows(list).toString().contains("您已结束咨询"));
		// The back end must then list no consultation in progress for this user.
		assertEquals(0, StandIns.post(AppConfig.NetWork.URI_MY_CONSULTING_LIST, "accessKey", me.getAccessKey(), "start", 0, "limit", 20)
				.getInt("total"));

		// A second tap is refused with a toast, as the consultation is already over.
		chat.findViewById(R.id.consult_cose_tv).performClick();
		assertEquals("您已经结束该咨询！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void anEmptyTextIsNotSent() throws Exception {
		MessageActivity chat = openChat();
		// Whitespace only, so nothing may be stored, no service started and nothing delivered
		// within a second.
		send(chat, "   ");
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
		assertEquals("[]", Chat.messages("address='" + Chat.DOCTOR + "' AND self='" + me.getIm() + "'").toString());
		assertNull(doctorGets.nextResult(1000));
	}

	/** Send status: a text sent while the connection is down fails (5), shows its retry button and is resent. */
	@Test
	public void aTextThatFailedIsResentFromItsRetryButton() throws Exception {
		MessageActivity chat = openChat();
		XMPPTCPConnection connection = XmppConnectionManager.getInstance().getConnection(RuntimeEnvironment.getApplication());
		// Dropping the app's own connection makes the send fail.
		connection.disconnect();
		send(chat, "还在吗");
		String mine = "address='" + Chat.DOCTOR + "' AND self='" + me.getIm() + "'";
		// The only row has type 0, status 5 (failed), the body, and no media URL or path.
		Chat.until(() -> Chat.messages(mine).toString().equals("[0|5|还在吗|null|null]"));

		connection.connect(); // the connection is back (Smack logs in again)
		Chat.until(() -> connection.isAuthenticated());
		ListView list = (ListView) chat.findViewById(android.R.id.list);
		Chat.until(() -> Chat.rows(list).size() == 1);
		View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
		// The retry view is the second child of the right bubble's sending-status group and shows
		// only for a failed send.
		ViewGroup status = (ViewGroup) row.findViewById(R.id.right_pop).findViewById(R.id.sending_process_bar);
		View retry = status.getChildAt(1);
		assertEquals(View.VISIBLE, retry.getVisibility());
		retry.performClick();
		// Here the positive button confirms the resend; the row's status then returns to 0 and the
		// doctor gets the text.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Chat.until(() -> Chat.messages(mine).toString().equals("[0|0|还在吗|null|null]"));
		assertEquals("还在吗", Base64.decodeToString(new JSONObject(Chat.next(doctorGets).getBody()).getString("content")));
	}
}
