/*
 * Exercises SMS from the main tabs: composing and sending, replies, push delivery, notifications
 * and unread badges, drafts, multi-recipient keys, deletion, the account picker and empty input.
 * Before each test, a host contact Bob with number 555 is installed and the app is launched from
 * the test provisioning. Incoming messages arrive through push, which sends a broadcast and then
 * runs GCMIntentService by hand. Screens are launched from the intents the app starts, with the
 * main tab activity paused and resumed around each conversation.
 */
package cz.dorvezo.module.sms.ui;

import static cz.dorvezo.softphone.AppWalk.click;
import static cz.dorvezo.softphone.AppWalk.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cz.dorvezo.ali.XML;
import cz.dorvezo.data.provider.HostContacts;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.SMS;
import cz.dorvezo.module.dial.ui.CallJobTest;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.softphone.StartApp;
import cz.dorvezo.softphone.pushnotification.GCMIntentService;
import cz.dorvezo.softphone.ui.MainTabActivity;

@RunWith(RobolectricTestRunner.class)
public class MessagesJobTest {
	/**
	 * The Robolectric application, used to read started intents and services, strings and the
	 * notification manager.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private MainTabActivity main;

	@Before
	public void start() throws Exception {
		// Contacts are in place before launch so that suggestions and conversation titles can show
		// Bob for 555.
		HostContacts.install();
		HostContacts.add("Bob", "555");
		main = (MainTabActivity) StartApp.launch(new File("src/test/resources/provisioning.xml"));
	}

	@Test
	public void sendNewMessageAndSeeConversation() {
		Activity compose = newMessage();
		type(compose, R.id.address_input, "Bo");
		ListView suggestions = compose.findViewById(R.id.list_contacts);
		ShadowLooper.idleMainLooper();
		// Typing Bo suggests the one matching contact, name then number.
		assertEquals("[Bob, 555]", texts(suggestions).toString());
		shadowOf(suggestions).performItemClick(0);
		// Picking the suggestion puts Bob in the address bar after the To label.
		assertEquals("[To, , Bob]", texts(compose.findViewById(R.id.addressBar_container)).toString());
		type(compose, R.id.sms_text_field, "Hello");
		compose.findViewById(R.id.send_sms).performClick();
		// Sending starts the conversation screen, which is launched here from that intent.
		Activity conversation = open(next()).get();
		ListView messages = conversation.findViewById(R.id.list_message);
		assertEquals(View.VISIBLE, messages.getChildAt(1).findViewById(R.id.progress_bar).getVisibility()); // sending
		// Advancing the main looper clock by one second lets delivery complete, after which the
		// progress bar is gone.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.GONE, messages.getChildAt(1).findViewById(R.id.progress_bar).getVisibility());
		assertEquals("Bob", texts(conversation.getWindow().getDecorView()).get(0));
		// The regex matches a time such as 10:42 PM followed by the message text.
		assertTrue(texts(messages).toString().matches("\\[[\\d:]+\\W[AP]M, Hello\\]")); // the date, then the message
		// The first stored message is the one just sent, to 555 and already delivered.
		SMS.Message sent = Instance.Messaging.fetchMessages(new SMS.FetchConstraint()).getMessage(0);
		assertEquals("555", sent.getRecipients());
		assertEquals(SMS.Status.Delivered, sent.getStatus());
	}

	@Test
	public void reply() {
		push("555", "Lunch?");
		ActivityController<ListMessageActivity> opened = openConversation(0);
		Activity conversation = opened.get();
		type(conversation, R.id.sms_text_field, "Sure");
		conversation.findViewById(R.id.send_sms).performClick();
		ShadowLooper.idleMainLooper();
		// Texts 1 and 2 are the received and the sent message, in that order.
		assertEquals("[Lunch?, Sure]", texts(conversation.findViewById(R.id.list_message)).subList(1, 3).toString());
		// Sending clears the input field.
		assertEquals("", ((EditText) conversation.findViewById(R.id.sms_text_field)).getText().toString());
		SMS.FetchConstraint constraint = new SMS.FetchConstraint();
		constraint.recipients = "555";
		assertEquals(SMS.Direction.Outgoing, Instance.Messaging.fetchMessages(constraint).getMessage(0).getDirection());
		// The reply joins the existing conversation with 555 instead of opening a second one.
		assertEquals(1, Instance.Messaging.getConversationCount());
		back(opened);
		// The replaceAll strips each time, so [Bob, 9:15 AM, Sure] becomes [Bob, Sure]; the list
		// shows the reply as the latest message.
		assertEquals("[Bob, Sure]", texts(messagesTab().findViewById(android.R.id.list)).toString().replaceAll(", [\\d:]+\\W[AP]M", ""));
	}

	@Test
	public void receiveOne() {
		push("555", "Hi there");
		// The notification names the contact for 555 and the text.
		assertEquals("Bob: Hi there", shadowOf(smsNotification()).getContentText());
		// The badge on tab 4 counts one unread message.
		assertEquals("1", ((TextView) main.getTabWidget().getChildTabViewAt(4).findViewById(R.id.count)).getText());
		Activity list = messagesTab();
		// The dot marks the conversation as unread.
		assertEquals("[•, Bob, Hi there]", texts(list.findViewById(android.R.id.list)).toString().replaceAll(", [\\d:]+\\W[AP]M", ""));
		Activity conversation = openConversation(0).get();
		// Opening the conversation marks it read and removes the SMS notification.
		assertEquals(0, Instance.Messaging.getTotalUnreadCount());
		assertNull(smsNotification());
		push("555", "Again");
		// A message pushed while the conversation is open is added to its list.
		assertEquals("[Hi there, Again]", texts(conversation.findViewById(R.id.list_message)).subList(1, 3).toString());
	}

	@Test
	public void recipientEncodingInConversationKey() {
		Activity compose = newMessage();
		// A comma and space after the first number end that recipient; type appends, so 555
		// follows as a second one.
		type(compose, R.id.address_input, "+420 123, ");
		type(compose, R.id.address_input, "555");
		type(compose, R.id.sms_text_field, "To both");
		compose.findViewById(R.id.send_sms).performClick();
		Intent intent = next();
		// The key drops the space, encodes the plus as %2B and joins the numbers with &, so +420
		// 123 and 555 give %2B420123&555.
		assertEquals("%2B420123&555", intent.getStringExtra("recipient"));
		Activity conversation = open(intent).get();
		// The recipients line shows the first number decoded and the second by its contact name.
		assertEquals("+420123, Bob", ((TextView) conversation.findViewById(R.id.list_recipients_text)).getText().toString());
		SMS.Message sent = Instance.Messaging.fetchMessages(new SMS.FetchConstraint()).getMessage(0);
		assertEquals("+420123", sent.getRecipient(0).address);
		assertEquals("%2B420123&555", sent.getRecipients());
	}

	@Test
	public void drafts() {
		push("555", "Call me");
		ActivityController<ListMessageActivity> conversation = openConversation(0);
		type(conversation.get(), R.id.sms_text_field, "Half written");
		// Leaving the conversation through pause, stop and destroy stores the unsent text as the
		// draft for 555.
		conversation.pause().stop().destroy();
		assertEquals("Half written", Instance.Messaging.loadDraftMessage("555").getText());
		Activity again = open(new Intent(app, ListMessageActivity.class).putExtra("recipient", "555")).get();
		assertEquals("Half written", ((EditText) again.findViewById(R.id.sms_text_field)).getText().toString());
		// Opening the conversation again moves the draft into the field and removes it from
		// storage.
		assertNull(Instance.Messaging.loadDraftMessage("555"));
		again.findViewById(R.id.send_sms).performClick();
		assertEquals("Half written", Instance.Messaging.fetchMessages(new SMS.FetchConstraint()).getMessage(0).getText());
	}

	@Test
	public void unreadCounts() {
		push("555", "One");
		// One second of looper time passes between pushes, so the messages arrive at different
		// times.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		push("555", "Two");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		push("777", "Three");
		// With more than one unread message, the notification gives the total instead of a sender.
		assertEquals("3 new messages", shadowOf(smsNotification()).getContentText());
		assertEquals("3", ((TextView) main.getTabWidget().getChildTabViewAt(4).findViewById(R.id.count)).getText());
		Activity list = messagesTab();
		ListView conversations = list.findViewById(android.R.id.list);
		// Conversations are listed newest first, each with its unread dot and last message: 777,
		// then Bob.
		assertEquals("[•, 777, Three, •, Bob, Two]", texts(conversations).toString().replaceAll(", [\\d:]+\\W[AP]M", ""));
		// Bob's conversation, second in the list, has two unread messages.
		assertEquals(2, Instance.Messaging.fetchTopConversations(0, 2).getMessage(1).getUnreadCount());
		ActivityController<ListMessageActivity> bob = openConversation(1);
		// Opening Bob's conversation leaves only 777's message unread, and the notification
		// follows.
		assertEquals(1, Instance.Messaging.getTotalUnreadCount());
		assertEquals("1 new message", shadowOf(smsNotification()).getContentText());
		((ListView) bob.get().findViewById(R.id.list_message)).getChildAt(2).performLongClick();
		click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Delete");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		back(bob);
		// Back on the list, Bob is read and shows One, its remaining message.
		assertEquals("[•, 777, Three, Bob, One]", texts(conversations).toString().replaceAll(", [\\d:]+\\W[AP]M", ""));
	}

	@Test
	public void dismissedAccountPickerDoesNotSendOnCopy() {
		// A second account cloned from cloud makes sending ask which account to use.
		XML second = Instance.Registration.findAccount("cloud").clone();
		second.setAttribute("id", "second");
		Instance.Registration.saveAccount(second);
		push("555", "Lunch?");
		Activity conversation = openConversation(0).get();
		type(conversation, R.id.sms_text_field, "Later");
		conversation.findViewById(R.id.send_sms).performClick();
		ShadowDialog.getLatestDialog().cancel(); // the account picker, dismissed
		ShadowLooper.idleMainLooper();
		((ListView) conversation.findViewById(R.id.list_message)).getChildAt(1).performLongClick();
		click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Copy");
		ShadowLooper.idleMainLooper();
		// After the picker is cancelled and the copy is made, the field still holds Later and only
		// the received message is stored, so nothing was sent.
		assertEquals("Later", ((EditText) conversation.findViewById(R.id.sms_text_field)).getText().toString());
		assertEquals(1, Instance.Messaging.fetchMessages(new SMS.FetchConstraint()).getFetchedCount());
	}

	@Test
	public void emptyMessageNotSent() {
		Activity compose = newMessage();
		compose.findViewById(R.id.send_sms).performClick();
		// With no recipient, the no_recipient toast shows and nothing is sent.
		assertEquals(app.getString(R.string.no_recipient), ShadowToast.getTextOfLatestToast());
		type(compose, R.id.address_input, "555");
		// Text made only of spaces counts as empty.
		type(compose, R.id.sms_text_field, "  ");
		compose.findViewById(R.id.send_sms).performClick();
		assertEquals(app.getString(R.string.empty_message), ShadowToast.getTextOfLatestToast());
		assertNull(next());
		Activity conversation = open(new Intent(app, ListMessageActivity.class).putExtra("recipient", "555")).get();
		type(conversation, R.id.sms_text_field, " ");
		// Resetting makes the next toast read come from this click only.
		ShadowToast.reset();
		conversation.findViewById(R.id.send_sms).performClick();
		assertEquals(app.getString(R.string.empty_message), ShadowToast.getTextOfLatestToast());
		// None of the send attempts created a conversation.
		assertEquals(0, Instance.Messaging.getConversationCount());
	}

	/**
	 * Switches to tab 4, runs pending work, and returns the activity in that tab.
	 */
	private Activity messagesTab() {
		main.getTabHost().setCurrentTab(4);
		ShadowLooper.idleMainLooper();
		return main.getLocalActivityManager().getCurrentActivity();
	}

	/**
	 * Fills a RoboMenu through the options-menu callbacks, checks that its first item is New
	 * message and selects it, then launches NewMessageActivity from the started intent.
	 */
	private Activity newMessage() {
		Activity list = messagesTab();
		Menu menu = new RoboMenu(list);
		list.onPrepareOptionsMenu(menu);
		assertEquals(app.getString(R.string.menu_new_message), menu.getItem(0).getTitle());
		list.onOptionsItemSelected(menu.getItem(0));
		return Robolectric.buildActivity(NewMessageActivity.class, next()).setup().get();
	}

	/**
	 * Clicks the list row at position, then stops the main tab activity before launching the
	 * conversation from the intent the click started.
	 */
	private ActivityController<ListMessageActivity> openConversation(int position) {
		shadowOf((ListView) messagesTab().findViewById(android.R.id.list)).performItemClick(position);
		CallJobTest.controller(main).pause().stop(); // the conversation covers the tabs
		return open(next());
	}

	/** Back from the conversation: the tabs come to the front again, as on a device. */
	private void back(ActivityController<ListMessageActivity> conversation) {
		// Pauses the conversation first, brings the tabs back, and only then stops and destroys
		// it, the order Android follows when going back.
		conversation.pause();
		CallJobTest.controller(main).restart().resume();
		conversation.stop().destroy();
		ShadowLooper.idleMainLooper();
	}

	private ActivityController<ListMessageActivity> open(Intent intent) {
		// Setup runs create, start and resume; idling then runs what those steps posted.
		ActivityController<ListMessageActivity> controller = Robolectric.buildActivity(ListMessageActivity.class, intent).setup();
		ShadowLooper.idleMainLooper();
		return controller;
	}

	/**
	 * Unlike AppWalk.next, this returns the started intent without launching it, or null when none
	 * was started.
	 */
	private Intent next() {
		return shadowOf(app).getNextStartedActivity();
	}

	private Notification smsNotification() {
		// Null when no SMS notification is posted, which receiveOne relies on after the
		// conversation is read.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(SoftphoneApplication.NOTIFICATION_SMS_ID);
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).append(text);
	}

	/** A message from the push service, as GCM delivers it to the app's receiver and then its intent service. */
	private void push(String from, String text) {
		// The sender goes in extra c and the body in extra text.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("c", from).putExtra("text", text));
		ShadowLooper.idleMainLooper();
		Intent service;
		// Skips any other services the app started until it reaches the one carrying the push
		// action.
		do
			service = shadowOf(app).getNextStartedService();
		while (!"com.google.android.c2dm.intent.RECEIVE".equals(service.getAction()));
		// onHandleIntent is not public, so it is called by reflection on a service set up by
		// Robolectric, handing it the captured intent on this thread.
		ReflectionHelpers.callInstanceMethod(Robolectric.setupService(GCMIntentService.class), "onHandleIntent", ClassParameter.from(Intent.class, service));
		ShadowLooper.idleMainLooper();
	}
}
