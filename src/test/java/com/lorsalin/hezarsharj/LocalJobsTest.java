/*
 * Checks the screens that work from the app's bundled data and saved values without calling the
 * backend: the operator services lists, the charge forms, SMS payment, the static pages and menu,
 * cached orders and the bank page. Before each test a login is saved so that screens needing one
 * find it. Most steps click a button, take the intent the screen started, and open the next screen
 * from it through open, which also checks that the intent names that screen. So each screen
 * receives exactly the extras the previous one built.
 */
package com.lorsalin.hezarsharj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorsalin.hezarsharj.dataentities.OperatorService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The jobs that run on the app's own data: operator services, charge forms, SMS payment, static
 * pages and menu, order buttons and the bank page.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalJobsTest extends AppTestSupport {

	@Before
	public void savedLogin() {
		// The value follows the login format of the mobile followed by the password; here the
		// password is "secret".
		save("mobile", "09121234567secret");
	}

	@Test
	public void operatorServicesFromOperatorsToCategoriesToServiceCodes() {
		MainActivity main = launch(MainActivity.class, null);
		main.goToOperatorServices(null);
		OpServicesOpsActivity ops = open(OpServicesOpsActivity.class, nextStarted(main));
		ListView opList = (ListView) ops.findViewById(R.id.listView);
		// Six operators are listed, each with a logo, and the rightel row is found through the tag
		// on its operatorTV.
		assertEquals(6, opList.getAdapter().getCount());
		View rightel = null;
		for (int i = 0; i < 6; i++) {
			View r = row(opList, i);
			assertNotNull(((ImageView) r.findViewById(R.id.logoIV)).getDrawable());
			if ("rightel".equals(r.findViewById(R.id.operatorTV).getTag())) rightel = r;
		}
		assertEquals(R.drawable.rightel_w, shadowOf(((ImageView) rightel.findViewById(R.id.logoIV)).getDrawable()).getCreatedFromResId());
		rightel.findViewById(R.id.operatorTV).performClick();

		OpServicesCatsActivity cats = open(OpServicesCatsActivity.class, nextStarted(ops));
		// The category screen is titled with the chosen operator's services.
		assertEquals("خدمات رایتل", cats.getTitle().toString());
		ListView catList = (ListView) cats.findViewById(R.id.listView);
		assertTrue(catList.getAdapter().getCount() >= 2);
		OperatorService free = null;
		// Picks a service priced "0"; if there are several, the last one found is used.
		for (OperatorService s : cats.services) {
			if (s.price.equals("0")) free = s;
		}
		for (int c = 0; c < catList.getAdapter().getCount(); c++) {
			TextView category = (TextView) row(catList, c).findViewById(R.id.categoryTV);
			// Opens the category whose label matches the free service's category.
			if (category.getText().toString().equals(free.category)) category.performClick();
		}

		OpServicesCodesActivity codes = open(OpServicesCodesActivity.class, nextStarted(cats));
		assertEquals(free.category, codes.getTitle().toString());
		ListView serviceList = (ListView) codes.findViewById(R.id.listView);
		View r = null;
		for (int i = 0; i < serviceList.getAdapter().getCount(); i++) {
			// codes.services is indexed like the adapter, so index i gives the row of the same
			// service.
			if (codes.services.get(i).title.equals(free.title)) r = row(serviceList, i);
		}
		// A price of "0" is shown as the word for free rather than as a number.
		assertEquals("رایگان", ((TextView) r.findViewById(R.id.priceTV)).getText().toString());
		View details = r.findViewById(R.id.detailsLayout);
		assertEquals(View.GONE, details.getVisibility());
		r.findViewById(R.id.conciseLayout).performClick();
		assertEquals(View.VISIBLE, details.getVisibility());
		r.findViewById(R.id.conciseLayout).performClick();
		// Each tap on the concise part toggles the details between VISIBLE and GONE.
		assertEquals(View.GONE, details.getVisibility());

		r.findViewById(R.id.codeBtn).performClick();
		Intent dial = nextStarted(codes);
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// '#' is encoded as %23 in the tel URI, because a bare '#' would start the URI fragment
		// and cut the code short.
		assertEquals("tel:" + free.code.replace("#", "%23"), dial.getDataString());
		r.findViewById(R.id.linkBtn).performClick();
		assertEquals(free.link, nextStarted(codes).getDataString());
	}

	@Test
	public void chargeFormsCheckTheNumberAndHandOnToPayment() {
		SelectOperatorActivity select = launch(SelectOperatorActivity.class, null);
		select.purchaseRightel(null);
		PurchaseRightelActivity rightel = open(PurchaseRightelActivity.class, nextStarted(select));
		TextView phone = (TextView) rightel.findViewById(R.id.mobileET);
		phone.setText("9121234567");
		rightel.goToPayment(null);
		// "9121234567" lacks the leading 0 and has only 10 digits, so it is rejected and no
		// payment screen opens.
		assertEquals(rightel.getString(R.string.invalid_mobile_no), phone.getError().toString());
		phone.setText("09351234567");
		rightel.goToPayment(null);
		Intent pay = nextStarted(rightel);
		assertEquals(SelectPaymentActivity.class.getName(), pay.getComponent().getClassName());
		assertEquals("09351234567", pay.getStringExtra(BaseActivity.EXTRA_TARGET_MOBILE));
		assertEquals(20000, pay.getIntExtra(BaseActivity.EXTRA_AMOUNT, 0));
		assertEquals(1, pay.getIntExtra(BaseActivity.EXTRA_COUNT, 0));
		// The form's defaults are an amount of 20000 and a count of 1, which the count label also
		// shows.
		assertEquals(rightel.getString(R.string.count) + " : 1", text(rightel, R.id.countTV));
		assertEquals("rightel", pay.getStringExtra(BaseActivity.EXTRA_OPERATOR));

		select.purchaseTaliya(null);
		PurchaseTaliyaActivity taliya = open(PurchaseTaliyaActivity.class, nextStarted(select));
		((android.widget.SeekBar) taliya.findViewById(R.id.countSB)).setProgress(2);
		taliya.goToPayment(null);
		pay = nextStarted(taliya);
		assertEquals("talia", pay.getStringExtra(BaseActivity.EXTRA_OPERATOR));
		assertEquals(3, pay.getIntExtra(BaseActivity.EXTRA_COUNT, 0));
		// With no number typed, the target equals the mobile at the start of the saved login.
		assertEquals("09121234567", pay.getStringExtra(BaseActivity.EXTRA_TARGET_MOBILE));

		select.purchaseIrancel(null);
		PurchaseIrancelActivity irancel = open(PurchaseIrancelActivity.class, nextStarted(select));
		irancel.goToPayment(null);
		pay = nextStarted(irancel);
		assertEquals("irancel", pay.getStringExtra(BaseActivity.EXTRA_OPERATOR));
		assertEquals(1, pay.getIntExtra(BaseActivity.EXTRA_COUNT, 0));
		irancel.findViewById(R.id.aeRB).performClick();
		assertEquals(View.GONE, irancel.findViewById(R.id.layoutCount).getVisibility());
		irancel.goToPayment(null);
		// Choosing aeRB hides the count row and makes goToPayment ask for confirmation first, so
		// nothing starts until the dialog's positive button is clicked.
		assertEquals(null, nextStarted(irancel));
		confirmLatestDialog();
		assertEquals("ae_irancel", nextStarted(irancel).getStringExtra(BaseActivity.EXTRA_OPERATOR));

		select.purchaseMci(null);
		PurchaseMciActivity mci = open(PurchaseMciActivity.class, nextStarted(select));
		Spinner prices = (Spinner) mci.findViewById(R.id.priceSpn);
		String[] card = mci.getResources().getStringArray(R.array.credit_prices);
		String[] direct = mci.getResources().getStringArray(R.array.mci_direct_credit_prices);
		// The direct option swaps the spinner to the direct price list and hides the count row.
		mci.findViewById(R.id.directRB).performClick();
		assertEquals(direct.length, prices.getAdapter().getCount());
		assertEquals(direct[0], prices.getAdapter().getItem(0).toString());
		assertEquals(View.GONE, mci.findViewById(R.id.layoutCount).getVisibility());
		mci.goToPayment(null);
		confirmLatestDialog();
		pay = nextStarted(mci);
		assertEquals("e_mci", pay.getStringExtra(BaseActivity.EXTRA_OPERATOR));
		// The amount is the spinner price times ten, so a price of "1000" would give 10000.
		assertEquals(Integer.parseInt(direct[0]) * 10, pay.getIntExtra(BaseActivity.EXTRA_AMOUNT, 0));
		mci.findViewById(R.id.cardRB).performClick();
		assertEquals(card.length, prices.getAdapter().getCount());
		assertEquals(card[0], prices.getAdapter().getItem(0).toString());
		assertEquals(View.VISIBLE, mci.findViewById(R.id.layoutCount).getVisibility());
		// The card option restores the card prices and the count row, and passes on the "mci" code
		// without asking for confirmation.
		mci.goToPayment(null);
		pay = nextStarted(mci);
		assertEquals("mci", pay.getStringExtra(BaseActivity.EXTRA_OPERATOR));
		assertEquals(1, pay.getIntExtra(BaseActivity.EXTRA_COUNT, 0));
	}

	static void confirmLatestDialog() {
		// The newest dialog's positive button is clicked, then the main looper is idled so that
		// whatever the click posts, such as the next screen's start, runs before the caller
		// asserts.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void payBySmsWritesTheOrderCode() {
		Intent i = new Intent(context(), SelectPaymentActivity.class)
				.putExtra(BaseActivity.EXTRA_TARGET_MOBILE, "09351234567").putExtra(BaseActivity.EXTRA_OPERATOR, "rightel")
				.putExtra(BaseActivity.EXTRA_AMOUNT, 20000).putExtra(BaseActivity.EXTRA_COUNT, 2);
		SelectPaymentActivity pay = launch(SelectPaymentActivity.class, i);
		pay.payBySms(null);
		Intent sms = nextStarted(pay);
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		// Paying by SMS prepares a message to a fixed number, with the body made of a fixed code
		// followed by the target number, and does not send it itself.
		assertEquals("smsto:30000000000000", sms.getDataString());
		assertEquals("9903002002" + "09351234567", sms.getStringExtra("sms_body"));
	}

	@Test
	public void menuTopBarAndStaticPages() {
		// The about page is built from the saved shop address and install code.
		save("shop_address", "تهران، خیابان آزادی");
		save("install_code", "1001");
		MainActivity main = launch(MainActivity.class, null);

		shadowOf(main).clickMenuItem(R.id.helpMenuItem);
		StaticActivity help = open(StaticActivity.class, nextStarted(main));
		assertEquals("file:///android_asset/help.htm", shadowOf((WebView) help.findViewById(R.id.WebView)).getLastLoadedUrl());

		shadowOf(main).clickMenuItem(R.id.aboutMenuItem);
		StaticActivity about = open(StaticActivity.class, nextStarted(main));
		String page = shadowOf((WebView) about.findViewById(R.id.WebView)).getLastLoadData().data;
		// The #INSTALL_CODE# placeholder must be replaced by the saved code, not left in the page.
		assertTrue(page.contains("تهران، خیابان آزادی") && page.contains("1001") && !page.contains("#INSTALL_CODE#"));

		// Tapping the balance view in the top bar opens the lottery page.
		main.getSupportActionBar().getCustomView().findViewById(R.id.kpe).performClick();
		StaticActivity lottery = open(StaticActivity.class, nextStarted(main));
		assertEquals("file:///android_asset/lottery.htm", shadowOf((WebView) lottery.findViewById(R.id.WebView)).getLastLoadedUrl());

		shadowOf(main).clickMenuItem(R.id.supportMenuItem);
		open(CreateTicketActivity.class, nextStarted(main));

		NotificationDialogFragment note = new NotificationDialogFragment();
		// onCreateDialog reads "msg" from the arguments, so they are set to an empty Bundle rather
		// than left null.
		note.setArguments(new Bundle());
		main.loadHtmlIntoDialogAndShow(note, "<b>قرعه کشی</b>");
		assertTrue(note.getDialog().isShowing());
		WebView notePage = (WebView) ((ViewGroup) note.getDialog().findViewById(android.R.id.content)).getChildAt(0);
		// The WebView, the first child of the dialog's content, is given the HTML exactly as
		// passed, tags and all.
		assertEquals("<b>قرعه کشی</b>", shadowOf(notePage).getLastLoadData().data);
	}

	@Test
	public void cachedOrdersOfflineDialTheirCodeAndCopyThePin() {
		// Three cached orders: a rightel order with a pin, an e_mci order without one, and a
		// w_irancel order with pin 5555.
		save(OrderListActivity.LOCAL_FILE_NAME, "[{\"card\":\"rightel\",\"cardName\":\"رایتل\",\"date\":\"1405/09/21\","
				+ "\"amount\":20000,\"targetMobile\":\"09211234567\",\"pin\":\"1234567890\"},"
				+ "{\"card\":\"e_mci\",\"cardName\":\"همراه اول مستقیم\",\"amount\":10000,\"targetMobile\":\"09121234567\"},"
				+ "{\"card\":\"w_irancel\",\"cardName\":\"وایمکس ایرانسل\",\"amount\":10000,\"targetMobile\":\"09121234567\",\"pin\":\"5555\"}]");
		goOffline();
		OrderListActivity orders = launch(OrderListActivity.class, null);
		ListView list = (ListView) orders.findViewById(R.id.listView);
		// An order without a pin hides its pin layout.
		assertEquals(View.GONE, row(list, 1).findViewById(R.id.pinLayout).getVisibility());
		View r = row(list, 0);
		assertEquals("1234567890", ((TextView) r.findViewById(R.id.pinTV)).getText().toString());
		r.findViewById(R.id.useBtn).performClick();
		Intent dial = nextStarted(orders);
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// The use button dials *141*, then the pin, then an encoded '#'.
		assertEquals("tel:*141*1234567890%23", dial.getDataString());
		r.findViewById(R.id.copyBtn).performClick();
		ClipboardManager clipboard = (ClipboardManager) orders.getSystemService(Context.CLIPBOARD_SERVICE);
		// The copy button puts the pin alone on the clipboard.
		assertEquals("1234567890", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		row(list, 2).findViewById(R.id.useBtn).performClick();
		// The w_irancel order uses the same dial pattern with its own pin.
		assertEquals("tel:*141*5555%23", nextStarted(orders).getDataString());
	}

	@Test
	public void bankPaymentOpensTheGivenUrl() {
		Intent i = new Intent(context(), BankPaymentActivity.class)
				.putExtra(BaseActivity.EXTRA_URL, "https://service.example/bank/pay?id=3");
		BankPaymentActivity bank = launch(BankPaymentActivity.class, i);
		// The screen at once hands the URL from EXTRA_URL to an ACTION_VIEW intent.
		Intent view = nextStarted(bank);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://service.example/bank/pay?id=3", view.getDataString());
	}
}
