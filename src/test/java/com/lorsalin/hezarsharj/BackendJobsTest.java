/*
 * Runs the jobs that need the backend end to end: registration and verification, the account load
 * into the top bar, buying credit, charging from the wallet, the payment-result request, the order
 * list and its cache, and tickets. Each test logs in or fills forms through the shared support,
 * then clicks the screens' own buttons. Requests wait on the paused executor until runTasks runs
 * them and delivers their results, so assertions about a request's outcome come only after
 * runTasks. Later steps depend on what earlier steps left in the backend and in the saved
 * preferences.
 */
package com.lorsalin.hezarsharj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The jobs that talk to the backend, each through the app's screens, with the backend replacement
 * running in this JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class BackendJobsTest extends AppTestSupport {

	@Test
	public void registerAndVerify() {
		RegisterMobileActivity a = launch(RegisterMobileActivity.class, null);
		EditText mobileET = (EditText) a.findViewById(R.id.mobileET);
		// "0912" is too short, so the screen sets an error on the field and sends no request.
		mobileET.setText("0912");
		a.findViewById(R.id.regBtn).performClick();
		assertEquals(a.getString(R.string.invalid_mobile_no), mobileET.getError().toString());

		mobileET.setText(MOBILE);
		((EditText) a.findViewById(R.id.serialET)).setText("1001");
		a.findViewById(R.id.regBtn).performClick();
		// Without this the register request stays queued and outputTV stays empty.
		runTasks();
		TextView outputTV = (TextView) a.findViewById(R.id.outputTV);
		assertTrue(outputTV.getText().length() > 0);
		assertEquals(a.getResources().getColor(R.color.success_accent), outputTV.getCurrentTextColor());
		// The success colour must be fully opaque, with alpha 255, not just the right hue.
		assertEquals(255, Color.alpha(outputTV.getCurrentTextColor()));

		String code = backend.lastCode(MOBILE);
		EditText verifyCodeET = (EditText) a.findViewById(R.id.verifyCodeET);
		// Chooses a code that cannot match: 22222 when the real code is 11111, and 11111
		// otherwise.
		verifyCodeET.setText(code.equals("11111") ? "22222" : "11111");
		a.findViewById(R.id.submitBtn).performClick();
		runTasks();
		assertTrue(outputTV.getText().length() > 0);
		assertEquals(a.getResources().getColor(R.color.error_accent), outputTV.getCurrentTextColor());
		// A failed verification saves no login.
		assertEquals(null, load("mobile"));

		verifyCodeET.setText(code);
		a.findViewById(R.id.submitBtn).performClick();
		runTasks();
		// The saved login is the mobile followed by the password, so it is longer than the 11
		// digits of the mobile.
		assertTrue(load("mobile").startsWith(MOBILE) && load("mobile").length() > 11);
		assertTrue(load("shop_name").length() > 0 && load("shop_address").length() > 0);
		assertEquals("1001", load("install_code"));
		assertEquals(MainActivity.class.getName(), nextStarted(a).getComponent().getClassName());
	}

	@Test
	public void accountLoadFillsTopBarSavesItAndShowsTheNotification() {
		login("1001");
		fundWallet(123450);
		backend.setNotification(MOBILE, "<b>تخفیف</b> ویژه امروز");
		MainActivity main = launch(MainActivity.class, null);
		runScheduledAccountLoad();
		// Funding 123450 shows " 12345 " in the top bar, a tenth of the balance, while the saved
		// kpe_balance keeps the full 123450.
		assertTrue(topBarText(main), topBarText(main).contains(" 12345 "));
		assertEquals("123450", load("kpe_balance"));
		assertEquals("0", load("kpe_score"));
		// The notification's HTML is shown with its tags removed.
		assertEquals("تخفیف ویژه امروز", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void accountLoadWithAWrongPasswordShowsTheMessageAndKeepsSavedValuesUntilANewLogin() {
		// Appending "x" to the saved login spoils the password, so the account load fails.
		save("mobile", login("") + "x");
		save("kpe_balance", "50000");
		MainActivity main = launch(MainActivity.class, null);
		runScheduledAccountLoad();
		assertTrue(text(main, R.id.outputTV).length() > 0);
		assertEquals("50000", load("kpe_balance"));
		// The saved 50000 survives the failure, and the top bar shows its tenth, " 5000 ".
		assertTrue(topBarText(main), topBarText(main).contains(" 5000 "));

		// The first MainActivity is closed so its account receiver does not react to the next
		// load.
		closeScreens();
		login("");
		launch(MainActivity.class, null);
		runScheduledAccountLoad();
		// The new login is valid, so the load succeeds and overwrites the stale 50000 with the
		// account's real balance, 0.
		assertEquals("0", load("kpe_balance"));
	}

	@Test
	public void buyingCreditOpensTheBankPageAndThePaidAmountReachesTheBalance() {
		login("");
		PurchaseCreditActivity a = launch(PurchaseCreditActivity.class, null);
		a.findViewById(R.id.p20kBtn).performClick();
		a.findViewById(R.id.payByMellatBtn).performClick();
		runTasks();
		// The bank page is handed to another app through ACTION_VIEW, not opened inside this
		// screen.
		Intent bank = nextStarted(a);
		assertEquals(Intent.ACTION_VIEW, bank.getAction());
		String url = bank.getData().toString();
		assertTrue(url, url.startsWith("https://service.example/bank/pay?id="));

		// The payment id is the number after "id=" in the bank URL; once that payment is marked
		// paid, the next account load brings the amount to the top bar.
		assertTrue(backend.markPaid(paymentId(url)));
		runScheduledAccountLoad();
		assertTrue(topBarText(a), topBarText(a).contains(" 20000 "));
	}

	@Test
	public void chargeFromTheWalletFailsWhileShortThenMakesOrdersWithPins() {
		login("");
		PurchaseRightelActivity form = launch(PurchaseRightelActivity.class, null);
		form.goToPayment(null);
		Intent toPayment = nextStarted(form);
		SelectPaymentActivity pay = open(SelectPaymentActivity.class, toPayment);
		// The wallet is still empty, so this first payment fails with the error colour.
		pay.payByKpe(null);
		runTasks();
		TextView outputTV = (TextView) pay.findViewById(R.id.outputTV);
		assertTrue(outputTV.getText().length() > 0);
		assertEquals(pay.getResources().getColor(R.color.error_accent), outputTV.getCurrentTextColor());

		// Funds exactly the amount the form passed on, so the second try succeeds.
		fundWallet(toPayment.getIntExtra(BaseActivity.EXTRA_AMOUNT, 0));
		pay.payByKpe(null);
		runTasks();
		assertEquals(pay.getResources().getColor(R.color.success_accent), outputTV.getCurrentTextColor());

		OrderListActivity orders = launch(OrderListActivity.class, null);
		runTasks();
		ListView list = (ListView) orders.findViewById(R.id.listView);
		assertEquals(1, list.getAdapter().getCount());
		View row = row(list, 0);
		assertTrue(((TextView) row.findViewById(R.id.pinTV)).getText().length() >= 3);
		// The single order carries a pin and has MOBILE as its target.
		assertEquals(MOBILE, ((TextView) row.findViewById(R.id.phoneNumberTV)).getText().toString());
	}

	@Test
	public void chargeThroughTheBankOpensThePaymentPage() {
		login("");
		Intent i = new Intent(context(), SelectPaymentActivity.class).putExtra(BaseActivity.EXTRA_TARGET_MOBILE, MOBILE)
				.putExtra(BaseActivity.EXTRA_OPERATOR, "mci").putExtra(BaseActivity.EXTRA_AMOUNT, 20000);
		SelectPaymentActivity pay = launch(SelectPaymentActivity.class, i);
		pay.payByMellat(null);
		runTasks();
		Intent bank = nextStarted(pay);
		assertEquals(Intent.ACTION_VIEW, bank.getAction());
		assertTrue(bank.getDataString().startsWith("https://service.example/bank/pay?id="));
	}

	@Test
	public void paymentResultIsAskedForWithAGet() throws Exception {
		// A plain-HTTP server on a free local port echoes the request method into message, so the
		// assertion sees which method GetPaymentResult used.
		HttpServer bank = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		bank.createContext("/", ex -> {
			byte[] answer = ("{\"success\":true,\"message\":\"" + ex.getRequestMethod() + "\"}").getBytes("UTF-8");
			ex.sendResponseHeaders(200, answer.length);
			ex.getResponseBody().write(answer);
			ex.close();
		});
		bank.start();
		try {
			String url = "http://127.0.0.1:" + bank.getAddress().getPort() + "/result?id=1";
			assertEquals("GET", new Server(context()).GetPaymentResult(url).getMessage());
		} finally {
			// Stopping in finally frees the port even when the assertion fails.
			bank.stop(0);
		}
	}

	@Test
	public void orderListIsCachedAndShownOfflineOrSaysNoItems() {
		String login = login("");
		fundWallet(100000);
		// Two charges of 20000 are bought in one call, and the list below shows two orders.
		assertTrue(new Server(context()).PurchaseChargeByKpe(login, "20000", "2", MOBILE, "irancel").getSuccess());
		OrderListActivity online = launch(OrderListActivity.class, null);
		runTasks();
		assertEquals(2, ((ListView) online.findViewById(R.id.listView)).getAdapter().getCount());
		// Once loaded, the list is kept in the preferences under LOCAL_FILE_NAME.
		assertNotNull(load(OrderListActivity.LOCAL_FILE_NAME));

		goOffline();
		OrderListActivity offline = launch(OrderListActivity.class, null);
		// With no network, the screen fills the list from that cache, with no runTasks needed.
		assertEquals(2, ((ListView) offline.findViewById(R.id.listView)).getAdapter().getCount());

		// Putting null removes the entry, so the next screen has neither network data nor a cache
		// and shows no_items.
		save(OrderListActivity.LOCAL_FILE_NAME, null);
		OrderListActivity none = launch(OrderListActivity.class, null);
		assertEquals(none.getString(R.string.no_items), text(none, R.id.outputTV));
	}

	@Test
	public void ticketIsCheckedSentAndListed() {
		login("");
		TicketListActivity empty = launch(TicketListActivity.class, null);
		runTasks();
		assertEquals(empty.getString(R.string.no_items), text(empty, R.id.outputTV));

		CreateTicketActivity a = launch(CreateTicketActivity.class, null);
		EditText emailET = (EditText) a.findViewById(R.id.emailET);
		emailET.setText("a@b");
		((EditText) a.findViewById(R.id.titleET)).setText("شارژ نرسید");
		((EditText) a.findViewById(R.id.bodyET)).setText("شارژ ایرانسل به شماره نرسید");
		a.send(null);
		// "a@b" is rejected with field_is_required, and the send stops before any request.
		assertEquals(a.getString(R.string.field_is_required), emailET.getError().toString());

		emailET.setText("shop@example.com");
		a.send(null);
		runTasks();
		assertTrue(text(a, R.id.outputTV).length() > 0);
		assertEquals("", emailET.getText().toString());
		// A successful send clears the form.
		assertEquals("", text(a, R.id.titleET));

		a.list(null);
		TicketListActivity list = open(TicketListActivity.class, nextStarted(a));
		runTasks();
		ListView listView = (ListView) list.findViewById(R.id.listView);
		View row = row(listView, 0);
		assertEquals("شارژ نرسید", ((TextView) row.findViewById(R.id.titleTV)).getText().toString());
		// The new ticket's row starts with its details collapsed.
		assertNotEquals(View.VISIBLE, row.findViewById(R.id.detailsLayout).getVisibility());
	}
}
