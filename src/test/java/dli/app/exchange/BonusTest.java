/*
 * Drives the app's bonus screens end to end under Robolectric, one fresh AppHost per test. Each
 * test first seeds or edits the JSON tables of the host's server where it needs to. It then taps
 * tabs, list rows, buttons and dialogs as a user would, and asserts on both the shown text and the
 * server's tables. The helpers that tap, select, scroll or go back call host.settle() before
 * returning, so started activities, background work and queued messages have run before the next
 * assertion. The dialog helpers always act on the latest dialog, so each press must follow the
 * dialog it is meant for.
 */
package dli.app.exchange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import dli.actor.user.UserRequest;
import dli.app.wowbwow.AppHost;
import dli.app.wowbwow.MainTabActivity;
import dli.app.wowbwow.Questionnaire;
import dli.app.wowbwow.R;
import dli.app.wowbwow.TaskDetailActivity;
import dli.app.wowbwow.adapter.MoreListAdapter;
import dli.app.wowbwow.extend.AddressData;
import dli.model.bonus.ExchangeData;
import dli.model.singleton.Singleton;

/** The bonus tabs of a zh-hant parent (120 points): the shop, records, tasks, scratch cards and adverts. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BonusTest {
	/**
	 * A new host, and with it a new server and reset app state, is made for every test and closed
	 * after it.
	 */
	private AppHost host;

	@Before
	public void start() throws Exception {
		// The server starts in the constructor, so it is running before login talks to it.
		host = new AppHost();
		// Opens the log-in screen through the introduction screen when it is not already on top.
		host.login("parent.chen", "chen12345");
	}

	@After
	public void stop() {
		// Ends every activity and service and stops the server, so the next test's host can start
		// its own on the same port.
		host.close();
	}

	@Test
	public void theShopPagesItsProductsAndAnExchangeSpendsPoints() throws Exception {
		// Only the first page of products is loaded here; scrollToEnd below loads the rest, after
		// which row 6 exists.
		ListView list = list(tab(R.string.fragment_title_shop));
		assertEquals(5, rows(list));
		View voucher = row(list, 2);
		assertEquals("30", text(voucher, R.id.exchangePrice));
		// Whole days left until a fixed end time: integer division by 86400000 ms a day drops the
		// part-day, so 2.5 days left gives 2; startsWith leaves the rest of the label unchecked.
		long days = (4102444800000L - System.currentTimeMillis()) / 86400000;
		assertTrue(text(voucher, R.id.exchangeTime).startsWith(days + host.app.getString(R.string.count_time_day)));
		assertEquals(host.app.getString(R.string.exchange_limited), text(voucher, R.id.btText));
		assertEquals("All gone", text(row(list, 4), R.id.btText));
		assertEquals(host.app.getString(R.string.exchange_lock), text(row(list, 5), R.id.btText));
		// Scrolling brings in the next page, so row 6 can only be read after this.
		scrollToEnd(list);
		assertEquals("Sticker sheet", text(row(list, 6), R.id.exchangeTitle));

		// This product costs more than the user's 120 points, so the exchange is refused with a
		// toast and no form opens.
		tap(list, 3);
		assertEquals("Museum family ticket", text(host.top().getWindow().getDecorView(), R.id.title));
		host.click(R.id.exchange);
		assertEquals(host.app.getString(R.string.exchagne_not_enough), AppHost.toast());
		back();

		// The storybook set is affordable, so pressing exchange opens the info form.
		tap(list, 1);
		host.click(R.id.exchange);
		ExchangeInfoActivity info = host.top(ExchangeInfoActivity.class);
		assertEquals("Storybook set", text(info.getWindow().getDecorView(), R.id.edtTitle));
		// An empty name makes the form refuse; the refusal names each missing field's title,
		// followed by a space, and two of them are checked.
		edit(R.id.edtName, "");
		host.click(R.id.ok);
		String refused = message();
		assertTrue(refused, refused.contains(host.app.getString(R.string.exchange_fill_title3) + " ")
				&& refused.contains(host.app.getString(R.string.exchange_fill_title4) + " "));
		// Dismisses the refusal so the form can be filled in and sent again.
		button(DialogInterface.BUTTON_POSITIVE);
		edit(R.id.edtName, "Chen Hao");
		edit(R.id.edtPhone, "0912345678");
		// The city is chosen before the district, and select settles in between, so the city's
		// choice has run before the district spinner is searched.
		select(R.id.tw1, "Taipei City");
		select(R.id.tw2, "Da'an");
		edit(R.id.edtAddress, "1 Main Road");
		host.click(R.id.ok);
		// Confirms the exchange in the dialog that the ok button raised; the result dialog then
		// follows.
		button(DialogInterface.BUTTON_POSITIVE);
		// The success dialog formats status 0 into its title.
		Dialog done = ShadowDialog.getLatestDialog();
		assertEquals(String.format(host.app.getString(R.string.exchange_success_title5), host.app.getString(R.string.exchange_status0)),
				text(done.getWindow().getDecorView(), R.id.ecStatus));
		done.findViewById(R.id.submit).performClick();
		host.settle();
		// The user is uid 4, and the storybook set is pid 1.
		JSONObject user = host.server.data().find("users", "uid", 4), book = host.server.data().find("products", "pid", 1);
		// 120 − 20 = 100 points were spent on the set.
		assertEquals(20, user.getInt("bonus"));
		// The app's own cached bonus is updated too, as the string "20".
		assertEquals("20", dli.model.bonus.UserBonusData.getData(Singleton.getOperationData()).getBonus());
		assertEquals(1, book.getInt("stock"));
		// The table held one exchange before, so this one gets id 2; the contact joins city,
		// district and address, with the address's spaces dropped but the city's kept.
		assertTrue(host.server.data().find("exchanges", "exchange_id", 2).getString("contact").contains("Taipei CityDa'an1MainRoad"));
		back();
		assertNotNull(host.top(MainTabActivity.class));
		// The shop header shows the new total after returning to the main tabs.
		assertEquals(host.app.getString(R.string.bonus) + "20", text(tab(R.string.fragment_title_shop), R.id.qrh));
		// A second exchange of the same product hits the per-user limit, shown as a toast.
		tap(list, 1);
		host.click(R.id.exchange);
		assertEquals(host.app.getString(R.string.exchange_exchange_limit), AppHost.toast());
	}

	@Test
	public void theLastPieceOfStockIsExchangedOnce() throws Exception {
		// Stock is edited before the shop is opened, because the list reads it when it loads.
		host.server.data().find("products", "pid", 2).put("stock", 1);
		ListView list = list(tab(R.string.fragment_title_shop));
		// Row 2 is the 30-point voucher, which goes straight to the confirm dialog with no info
		// form.
		tap(list, 2);
		host.click(R.id.exchange);
		button(DialogInterface.BUTTON_POSITIVE);
		ShadowDialog.getLatestDialog().findViewById(R.id.submit).performClick();
		host.settle();
		back();
		// 120 − 30 = 90.
		assertEquals(90, host.server.data().find("users", "uid", 4).getInt("bonus"));
		assertEquals("EX2-2", host.server.data().find("exchanges", "exchange_id", 2).getString("code"));
		// The tab is read again so its list reflects the stock now at zero.
		list = list(tab(R.string.fragment_title_shop));
		assertEquals("Sold out", text(row(list, 2), R.id.btText));
		tap(list, 2);
		assertEquals("Sold out", text(host.top().getWindow().getDecorView(), R.id.exchange));
		// Pressing the sold-out button adds no record: the one seeded plus this test's one make 2.
		host.click(R.id.exchange);
		assertEquals(2, host.server.data().db.getJSONArray("exchanges").length());
	}

	@Test
	public void aReloadOfTheUserWhileTheFormIsOpenExchangesNothing() throws Exception {
		tap(list(tab(R.string.fragment_title_shop)), 1);
		host.click(R.id.exchange);
		assertNotNull(host.top(ExchangeInfoActivity.class));
		// A user reload runs while the exchange form is still open.
		Singleton.getOperationData().executeAction(new UserRequest(1));
		host.settle();
		// Neither the points nor the exchanges table changed, so the reload did not send the form.
		assertEquals(120, host.server.data().find("users", "uid", 4).getInt("bonus"));
		assertEquals(1, host.server.data().db.getJSONArray("exchanges").length());
	}

	@Test
	public void exchangeRecordsComePageByPageWithTheirState() throws Exception {
		JSONArray ex = host.server.data().db.getJSONArray("exchanges");
		// Sixteen extra records for product 2 at 30 points, their states cycling 0–3 by i % 4 and
		// created one second apart; with the seeded record that is 17.
		for (int i = 0; i < 16; i++)
			ex.put(new JSONObject().put("exchange_id", 10 + i).put("pid", 2).put("uid", 4).put("paid", 30)
					.put("exchange_state", i % 4).put("code", "EX" + i).put("contact", "").put("created", 1717500000 + i));
		myRow(R.string.record_exchange);
		ListView list = (ListView) host.top().findViewById(R.id.recordList);
		// The first page holds 15 rows, newest first: row 0 is i = 15, and 15 % 4 = 3 gives status
		// 3.
		assertEquals(15, rows(list));
		assertEquals("E-book voucher", text(row(list, 0), R.id.log));
		assertEquals("-30", text(row(list, 0), R.id.logPoint));
		assertEquals(host.app.getString(R.string.exchange_status3), text(row(list, 0), R.id.upcomingTime));
		scrollToEnd(list);
		// The second page adds the remaining 2, for 17 rows.
		assertEquals(17, rows(list));
		// Row 16 is the oldest, the record that was seeded before the loop.
		assertEquals(host.app.getString(R.string.exchange_status1), text(row(list, 16), R.id.upcomingTime));
		tap(list, 16);
		View detail = host.top(ExchangeRecordDetailActivity.class).getWindow().getDecorView();
		assertEquals("Sticker sheet", text(detail, R.id.txtName));
		assertEquals("EX1-6", text(detail, R.id.txtInfo));
		assertEquals(host.app.getString(R.string.exchange_status1), text(detail, R.id.txtState));
	}

	@Test
	public void bonusRecordsShowTheLogAndTheUpcomingPoints() throws Exception {
		myRow(R.string.more_record);
		BonusRecordActivity records = host.top(BonusRecordActivity.class);
		// "android:switcher:<pager id>:<index>" is the tag FragmentPagerAdapter gives its pages;
		// page 0 is the log and page 1 the upcoming points.
		View log = records.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0").getView();
		assertEquals(host.app.getString(R.string.bonus) + "120", text(log, R.id.record_point));
		ListView list = (ListView) log.findViewById(R.id.recordList);
		assertEquals(3, rows(list));
		assertEquals("Sticker sheet", text(row(list, 0), R.id.log));
		assertEquals("-10", text(row(list, 0), R.id.logPoint));
		assertEquals("+100", text(row(list, 2), R.id.logPoint));
		// A log entry with no date shows the undated label.
		assertEquals(host.app.getString(R.string.record_undated), text(row(list, 2), R.id.upcomingTime));
		View upcoming = records.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":1").getView();
		assertTrue(text(upcoming, R.id.record_point).endsWith("15"));
		list = (ListView) upcoming.findViewById(R.id.recordList);
		assertEquals(1, rows(list));
		assertEquals("Book of the month", text(row(list, 0), R.id.log));
		assertEquals("+15", text(row(list, 0), R.id.logPoint));
		// The expected date is formatted here, with the same instant and pattern, in the JVM's
		// default zone.
		assertEquals(new java.text.SimpleDateFormat("yyyy/MM/dd").format(new java.util.Date(4102444800000L)), text(row(list, 0), R.id.upcomingTime));
	}

	@Test
	public void aTaskOpensItsQuestionnaireAndFinishingItGivesItsPoints() throws Exception {
		ListView list = list(tab(R.string.fragment_title_task));
		// The task list has four rows; row 1 is the lunch survey, still open, so its button reads
		// "Go".
		assertEquals(4, rows(list));
		assertEquals("Fill in the lunch survey", text(row(list, 1), R.id.taskTitle));
		assertEquals("Go", text(row(list, 1), R.id.btText));
		tap(list, 1);
		View detail = host.top(TaskDetailActivity.class).getWindow().getDecorView();
		assertEquals(host.app.getString(R.string.task_detail_bonus) + "20", text(detail, R.id.point));
		assertEquals(host.app.getString(R.string.task_detail_run) + "1", text(detail, R.id.run));
		// The state button of this task opens its questionnaire.
		host.click(R.id.btState);
		Questionnaire q = host.top(Questionnaire.class);
		assertEquals("Lunch survey", text(q.getWindow().getDecorView(), R.id.title_Text));
		find(q.getWindow().getDecorView(), RadioButton.class, "Very much").performClick();
		find(q.getWindow().getDecorView(), Button.class, host.app.getString(R.string.questionnaire_SendAnsButton)).performClick();
		// Confirms sending the answers; the toast and the finish dialog then follow.
		button(DialogInterface.BUTTON_POSITIVE);
		assertEquals(String.format(host.app.getString(R.string.extra_bonus), "20"), AppHost.toast());
		assertEquals(String.format(host.app.getString(R.string.extra_finish), "Fill in the lunch survey"), message());
		// The negative button closes the finish dialog and leads back to the main tabs.
		button(DialogInterface.BUTTON_NEGATIVE);
		assertNotNull(host.top(MainTabActivity.class));
		// 120 + 20 survey points = 140.
		assertEquals(140, host.server.data().find("users", "uid", 4).getInt("bonus"));
		View tasks = tab(R.string.fragment_title_task);
		assertEquals(host.app.getString(R.string.bonus) + "140", text(tasks, R.id.qrh));
		assertEquals("Done", text(row(list(tasks), 1), R.id.btText));
	}

	@Test
	public void aTaskPastItsEndIsNotAvailable() throws Exception {
		// An advert card of type 101 on group 21's wall, linking to task 4, is added before the
		// group is opened.
		host.server.data().db.getJSONArray("cards").put(new JSONObject().put("id", 400).put("gid", 21).put("uid", 4).put("type", 101)
				.put("title", "Reading week").put("created", 1718000000).put("ad_id", 2).put("goto_uri", "http://localhost/task/4")
				.put("data", new JSONObject().put("goto_title", "Task")));
		tapText(list(tab(R.string.fragment_title_group)), "Reading Club");
		goTo((ListView) host.top().findViewById(R.id.officialMsgList), "Reading week");
		TaskDetailActivity detail = host.top(TaskDetailActivity.class);
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals(host.app.getString(R.string.task_not_available), text(d.getWindow().getDecorView(), R.id.msg));
		// Confirming the not-available dialog finishes the task screen.
		d.findViewById(R.id.confirm).performClick();
		host.settle();
		assertTrue(detail.isFinishing());
	}

	@Test
	public void aScratchCardRevealsTheDrawAndItsPoints() throws Exception {
		tap(list(tab(R.string.fragment_title_task)), 2);
		ScratchActivity card = host.top(ScratchActivity.class);
		// The free round is offered first.
		assertEquals(View.VISIBLE, card.findViewById(R.id.startFree).getVisibility());
		host.click(R.id.startFree);
		button(DialogInterface.BUTTON_POSITIVE);
		scratch(card);
		// The free draw wins nothing and costs nothing, as the unchanged 120 shows.
		assertEquals("No prize this time.", message());
		button(DialogInterface.BUTTON_POSITIVE);
		// Once the free round is used, only the paid start is shown.
		assertEquals(View.VISIBLE, card.findViewById(R.id.startCost).getVisibility());
		assertEquals(120, host.server.data().find("users", "uid", 4).getInt("bonus"));
		host.click(R.id.startCost);
		button(DialogInterface.BUTTON_POSITIVE);
		scratch(card);
		assertEquals("You won 50 points!", message());
		button(DialogInterface.BUTTON_POSITIVE);
		assertEquals(String.format(host.app.getString(R.string.scratch_round), 3), text(card.getWindow().getDecorView(), R.id.round));
		back();
		// 120 − cost + 50 = 160 means the paid round cost 10.
		assertEquals(160, host.server.data().find("users", "uid", 4).getInt("bonus"));
		assertEquals(host.app.getString(R.string.bonus) + "160", text(tab(R.string.fragment_title_task), R.id.qrh));
	}

	@Test
	public void aPaidScratchWithTooFewPointsIsRefused() throws Exception {
		JSONObject card = host.server.data().find("tasks", "pid", 2);
		// The rounds map is keyed by user id: user 4 has already played once, so only the paid
		// start shows.
		card.put("rounds", new JSONObject().put("4", 1));
		// Five points are too few for a paid round.
		host.server.data().find("users", "uid", 4).put("bonus", 5);
		tap(list(tab(R.string.fragment_title_task)), 2);
		assertEquals(View.VISIBLE, host.top().findViewById(R.id.startCost).getVisibility());
		host.click(R.id.startCost);
		button(DialogInterface.BUTTON_POSITIVE);
		assertTrue(message().endsWith("You do not have enough points."));
		button(DialogInterface.BUTTON_NEGATIVE);
		assertNotNull(host.top(MainTabActivity.class));
		// The refusal changed neither the round count nor the points.
		assertEquals(1, card.getJSONObject("rounds").getInt("4"));
		assertEquals(5, host.server.data().find("users", "uid", 4).getInt("bonus"));
	}

	@Test
	public void advertsLeadToTheExchangesTheTasksAndAProduct() throws Exception {
		JSONArray cards = host.server.data().db.getJSONArray("cards");
		// Three adverts on group 21: one links to the task list, one to product 2 and one to task
		// 3.
		cards.put(new JSONObject().put("id", 400).put("gid", 21).put("uid", 4).put("type", 101).put("title", "Earn more")
				.put("created", 1718000000).put("ad_id", 2).put("goto_uri", "http://localhost/task")
				.put("data", new JSONObject().put("goto_title", "Tasks")));
		cards.put(new JSONObject().put("id", 401).put("gid", 21).put("uid", 4).put("type", 101).put("title", "E-books")
				.put("created", 1718000001).put("ad_id", 3).put("goto_uri", "http://localhost/exchange/2")
				.put("data", new JSONObject().put("goto_title", "Voucher")));
		cards.put(new JSONObject().put("id", 402).put("gid", 21).put("uid", 4).put("type", 101).put("title", "Sign up")
				.put("created", 1718000002).put("ad_id", 4).put("goto_uri", "http://localhost/task/3")
				.put("data", new JSONObject().put("goto_title", "Task")));
		tapText(list(tab(R.string.fragment_title_group)), "Reading Club");
		ListView wall = (ListView) host.top().findViewById(R.id.officialMsgList);

		// This card is already on the wall before the test adds any; it opens the advert's product
		// list.
		goTo(wall, "Points for books");
		ListView products = list(host.top(AdExchangeActivity.class).getWindow().getDecorView());
		assertEquals(5, rows(products));
		assertEquals("Storybook set", text(row(products, 1), R.id.exchangeTitle));
		assertEquals(host.app.getString(R.string.bonus) + "120", text(host.top().getWindow().getDecorView(), R.id.qrh));
		tap(products, 1);
		assertEquals("Storybook set", text(host.top(ExchangeDetailActivity.class).getWindow().getDecorView(), R.id.title));
		back();
		back();
		// Opening the wall from this advert leaves an op value of 3 in the report for ad 1.
		assertEquals(3, host.server.data().find("ad_reports", "ad_id", 1).getInt("op"));

		// A task link with no id opens the whole task list.
		goTo(wall, "Earn more");
		ListView tasks = list(host.top(AdTaskActivity.class).getWindow().getDecorView());
		assertEquals(4, rows(tasks));
		assertEquals("Sign three cards", text(row(tasks, 3), R.id.taskTitle));
		back();

		// A link with a task id opens that task's detail screen.
		goTo(wall, "Sign up");
		View task = host.top(TaskDetailActivity.class).getWindow().getDecorView();
		assertEquals(host.app.getString(R.string.task_detail_bonus) + "5", text(task, R.id.point));
		assertEquals(host.app.getString(R.string.task_detail_run) + "3", text(task, R.id.run));
		// Opening the task marks it as read by user 4; the check only looks for "4" in the array's
		// text.
		assertTrue(host.server.data().find("tasks", "pid", 3).getJSONArray("read").toString().contains("4"));
		back();

		// A link with a product id opens that product's detail, and the detail loads three related
		// products.
		goTo(wall, "E-books");
		View detail = host.top(ExchangeDetailActivity.class).getWindow().getDecorView();
		assertEquals("E-book voucher", text(detail, R.id.title));
		JSONArray related = ExchangeData.getData(Singleton.getOperationData()).getRelatedList();
		assertEquals(3, related.length());
		assertEquals("Storybook set", related.getJSONObject(0).getString("title"));
	}

	// ===== a user's hands =====

	/** Selects the main tab titled by the string (the test host's tab host has no tab views to tap). */
	private View tab(int title) {
		// The tab and its fragment share one tag, the title string, so setting the tab and finding
		// the fragment use the same value.
		MainTabActivity main = host.top(MainTabActivity.class);
		((TabHost) main.findViewById(R.id.tabhost)).setCurrentTabByTag(main.getString(title));
		// Settles so the fragment exists and has its view before it is looked up.
		host.settle();
		return main.getSupportFragmentManager().findFragmentByTag(main.getString(title)).getView();
	}

	/** Taps the My tab's row with the label. */
	private void myRow(int label) {
		// Taps each row whose adapter name matches the label; the loop keeps going after a match.
		ListView rows = (ListView) tab(R.string.fragment_title_my).findViewById(R.id.accountList);
		for (int i = 0; i < rows.getCount(); i++)
			if (host.app.getString(label).equals(((MoreListAdapter) rows.getAdapter()).getName(i)))
				tap(rows, i);
	}

	private static ListView list(View root) {
		return (ListView) root.findViewById(R.id.list);
	}

	/** The data rows of a list, without its header and footer. */
	private static int rows(ListView list) {
		// Counts only adapter rows: for example, 7 items with 1 header and 1 footer give 5.
		return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/** The view of a list position, header included. */
	private static View row(ListView list, int position) {
		// Builds a new view from the adapter with no view to reuse, so it is not the on-screen
		// row, but it is bound to the same data.
		return list.getAdapter().getView(position, null, list);
	}

	private void tap(ListView list, int position) {
		// Passes the built view and the adapter's id, as a real tap would, then settles.
		list.performItemClick(row(list, position), position, list.getItemIdAtPosition(position));
		host.settle();
	}

	private void tapText(ListView list, String text) {
		// Matches on each item's string form, and taps only the first match.
		for (int i = 0; i < list.getCount(); i++)
			if (String.valueOf(list.getItemAtPosition(i)).contains(text)) {
				tap(list, i);
				return;
			}
		throw new AssertionError(text + " is not listed");
	}

	/** Taps the link of the wall's card with the title. */
	private void goTo(ListView wall, String title) {
		for (int i = 0; i < wall.getCount(); i++)
			if (String.valueOf(wall.getItemAtPosition(i)).contains("\"title\":\"" + title + "\"")) {
				// Clicks the card's go-to link rather than the row itself.
				row(wall, i).findViewById(R.id.msgGoTo).performClick();
				host.settle();
				return;
			}
		throw new AssertionError(title + " is not on the wall");
	}

	/** Scrolls the list to its end and lets it rest there, as a finger would. */
	private void scrollToEnd(ListView list) {
		// Selects the last position, then advances the clock so the list lays out there.
		list.setSelection(list.getCount() - 1);
		host.wait(100);
		// Reads AbsListView's private listener and reports the scroll as idle, which is what makes
		// the list load its next page here.
		AbsListView.OnScrollListener s = ReflectionHelpers.getField(list, "mOnScrollListener");
		s.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		host.settle();
	}

	/** Wipes the scratch card row by row with a finger, lifts it, and waits for the dialog. */
	private void scratch(Activity card) throws Exception {
		View v = card.findViewById(R.id.scratchView);
		// Waits up to 100 × 50 ms = 5 s for the draw's result text, which arrives from background
		// work, before scratching.
		for (int i = 0; i < 100 && text(card.getWindow().getDecorView(), R.id.result).length() == 0; i++) {
			Thread.sleep(50);
			host.settle();
		}
		// Every event uses the same time t, so the gesture is one press from down to up.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
		for (int y = 0; y <= v.getHeight(); y += 20)
			for (int x = 0; x <= v.getWidth(); x += 20)
				v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, y / 20 % 2 == 0 ? x : v.getWidth() - x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 0, 0));
		host.settle();
	}

	/**
	 * Only sets the text and does not settle; callers settle with their next click.
	 */
	private void edit(int id, String text) {
		((EditText) host.top().findViewById(id)).setText(text);
	}

	/**
	 * Spinner items are AddressData, matched by name; every match is selected, so the last one
	 * wins.
	 */
	private void select(int id, String name) {
		Spinner s = (Spinner) host.top().findViewById(id);
		for (int i = 0; i < s.getCount(); i++)
			if (name.equals(((AddressData) s.getItemAtPosition(i)).getName()))
				s.setSelection(i);
		// Settles so anything the choice starts has run before the next step.
		host.settle();
	}

	private void back() {
		// Back goes to the top activity that is not finishing; settling then closes it and resumes
		// the one below.
		host.top().onBackPressed();
		host.settle();
	}

	private void button(int which) {
		// Presses a button on the latest alert dialog, then settles so its handler's work has run.
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		host.settle();
	}

	private static String message() {
		// String.valueOf turns a missing message into "null".
		return String.valueOf(org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** The first view of the class showing the text in the tree. */
	private static View find(View v, Class<?> cls, String text) {
		// Searches depth-first in child order and returns the first view of the class whose text
		// matches; cls must be a TextView type for the cast.
		if (cls.isInstance(v) && text.equals(((TextView) v).getText().toString()))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), cls, text);
				if (f != null)
					return f;
			}
		return null;
	}
}
