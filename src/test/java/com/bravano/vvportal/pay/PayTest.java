/*
 * Drives a guest's purchase of book 675 in the shop build. openPaidBookAndPay goes from the
 * recommend slider to the book's detail, presses Buy, then the pay dialog's pay button. Each test
 * first sets the next PayTask result status, or leaves it unset, which the first test shows ends
 * in "Payment failed". It then checks the toast, the detail button's label, whether the pay dialog
 * stays, the local pay row from DAO.getPayInfo and the server's purchase list. Two tests finish
 * the shop and start it again to check that the next start settles a pending local payment against
 * the server's purchases.
 */
package com.bravano.vvportal.pay;

import android.app.Activity;
import android.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.bravano.vvportal.AppRunner;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.controller.activity.BookShopActivity;
import com.bravano.vvportal.controller.activity.WelcomeActivity;
import com.bravano.vvportal.worker.dbworker.DAO;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Pay, in the shop build: a guest buys the paid book "Rain in the Meadow" (675, ¥6.0) from
 * its detail screen through the pay dialog, Alipay (stand-in) and the server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PayTest {
	/**
	 * Id of "Rain in the Meadow"; every getPayInfo call reads the row for item kind 1, this book
	 * and the current member.
	 */
	private static final int BOOK = 675;

	/**
	 * Both are replaced on each startShop, so after a restart they point at the new activity's
	 * views.
	 */
	private BookShopActivity shop;
	private View root;

	@Before
	public void setUp() {
		AppRunner.prepare();
	}

	@Test
	public void unpaidPayLeavesBookToBuyAndIsSettledAtNextStart() throws Exception {
		startShop();
		openPaidBookAndPay();

		// No status was set, so the payment ends in the failure toast while the detail still
		// offers Buy and the pay dialog stays open.
		assertTrue(AppRunner.waitFor(() -> "Payment failed".equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertEquals("Buy", button().getText().toString());
		assertNotNull(payDialog());
		String[] row = DAO.getInstance().getPayInfo(1, BOOK, MyApplication.member.id);
		// The failed payment leaves a local row with state "0"; row[1] is its order number, which
		// the success post below sends.
		assertEquals("0", row[0]);

		// Alipay sent the server no notice, so the book stays unbought there, even after a success for its order
		JSONObject success = AppRunner.post("success", "userId", String.valueOf(MyApplication.member.id), "token", MyApplication.deviceToken,
				"itemId", String.valueOf(BOOK), "item", "1", "orderNo", row[1]);
		// The server answers the success post with status 0 and still lists no purchase, because
		// no notice came for that order.
		assertEquals(0, success.getInt("status"));
		assertEquals(0, purchases().length());

		// the next start finds the failed payment and settles it with the server's purchases: not bought
		shop.finish();
		startShop();
		// After the restart the row turns to "1", settled as not bought, and no error payment is
		// left.
		assertTrue(AppRunner.waitFor(() -> "1".equals(DAO.getInstance().getPayInfo(1, BOOK, MyApplication.member.id)[0]), 10000));
		assertEquals(0, DAO.getInstance().getErrorPay());
	}

	@Test
	public void paidPayUnlocksBookAndListsPurchase() throws Exception {
		startShop();
		// Must be set before the pay button is pressed, since it answers only the next PayTask
		// call.
		PayTask.setNextResultStatus("9000");
		openPaidBookAndPay();

		assertTrue(AppRunner.waitFor(() -> "Read".contentEquals(button().getText()), 10000));
		assertEquals("Payment successful", ShadowToast.getTextOfLatestToast());
		assertNull(payDialog());
		// A payment accepted on the spot leaves state "2", the same state a settled purchase
		// reaches.
		assertEquals("2", DAO.getInstance().getPayInfo(1, BOOK, MyApplication.member.id)[0]);

		// the app told the server, which lists the purchase
		assertTrue(AppRunner.waitFor(() -> purchases().length() == 1, 10000));
		assertEquals(BOOK, purchases().getJSONObject(0).getInt("buy_item_id"));
	}

	@Test
	public void confirmPathWaitsAndAPaidOrderIsThenReportedAsDuplicate() throws Exception {
		startShop();
		// This status leads to the confirm dialog tagged book_detail_confirm, where the payment
		// waits.
		PayTask.setNextResultStatus("8000");
		openPaidBookAndPay();

		assertTrue(AppRunner.waitFor(() -> shop.getFragmentManager().findFragmentByTag("book_detail_confirm") != null, 10000));
		String[] row = DAO.getInstance().getPayInfo(1, BOOK, MyApplication.member.id);
		// A waiting payment has state "3"; the book stays unbought both on screen and on the
		// server.
		assertEquals("3", row[0]);
		assertEquals("Buy", button().getText().toString());
		assertEquals(0, purchases().length());
		((DialogFragment) shop.getFragmentManager().findFragmentByTag("book_detail_confirm")).dismiss();

		// Alipay confirms the payment to the server; paying again is then a duplicate
		assertTrue(StubServer.alipayNotify(row[1]));
		// The pay dialog is still open under the dismissed confirm dialog, so its pay button can
		// be pressed again for the same book.
		shop.findViewById(R.id.btn_pay_item_pay).performClick();
		assertTrue(AppRunner.waitFor(() -> "This book has already been paid for".equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertTrue(AppRunner.waitFor(() -> "Read".contentEquals(button().getText()), 5000));
		assertNull(payDialog());
		// The duplicate answer unlocks the book locally as state "2" and leaves no error payment.
		assertEquals("2", DAO.getInstance().getPayInfo(1, BOOK, MyApplication.member.id)[0]);
		assertEquals(0, DAO.getInstance().getErrorPay());
	}

	@Test
	public void paymentAlipayConfirmsLaterIsSettledAtNextStart() throws Exception {
		startShop();
		PayTask.setNextResultStatus("8000");
		openPaidBookAndPay();
		// Waits for state "3" before reading the order number; notifying with an earlier row's
		// number would not match.
		assertTrue(AppRunner.waitFor(() -> "3".equals(DAO.getInstance().getPayInfo(1, BOOK, MyApplication.member.id)[0]), 10000));
		assertTrue(StubServer.alipayNotify(DAO.getInstance().getPayInfo(1, BOOK, MyApplication.member.id)[1]));

		// the next start finds the payment waiting and settles it with the server's purchases: bought
		shop.finish();
		startShop();
		// The restart finds the waiting row and, with the server now listing the purchase, settles
		// it as "2".
		assertTrue(AppRunner.waitFor(() -> "2".equals(DAO.getInstance().getPayInfo(1, BOOK, MyApplication.member.id)[0]), 10000));
		assertEquals(0, DAO.getInstance().getErrorPay());
		// The detail must now show Read, proving the settled state reached the screen.
		openBook("Read");
	}

	private void startShop() {
		shop = AppRunner.startShop().get();
		// The decor view is the root for AppRunner.tapRow's text search.
		root = shop.getWindow().getDecorView();
	}

	/** Recommend: the book's slider cover, then its detail screen with the button showing label. */
	private void openBook(String label) {
		// The book's slider cover appears only after scrolling the recommend list to its end.
		AppRunner.scrollToEnd(shop, R.id.aa_lyf_recommend_ptr);
		AppRunner.tapRow(root, "Rain in the Meadow");
		// contentEquals compares the label's CharSequence directly, without building a String.
		assertTrue(AppRunner.waitFor(() -> button() != null && label.contentEquals(button().getText()), 10000));
	}

	/** The book's detail, Buy, then Alipay in the pay dialog. */
	private void openPaidBookAndPay() {
		openBook("Buy");
		button().performClick();
		// The dialog counts as ready once its price reads ¥6.0, the book's price.
		assertTrue(AppRunner.waitFor(() -> payDialog() != null && "¥6.0".contentEquals(
				((TextView) shop.findViewById(R.id.tv_pay_item_price)).getText()), 10000));
		shop.findViewById(R.id.btn_pay_item_pay).performClick();
	}

	private TextView button() {
		// The detail button whose label switches between Buy and Read; null while no detail is
		// open.
		return shop.findViewById(R.id.aa_lyf_btn_book_detail_free);
	}

	private View payDialog() {
		// The pay dialog's pay button stands for the dialog: null once the dialog is gone.
		return shop.findViewById(R.id.btn_pay_item_pay);
	}

	/** The member's purchases as the server lists them. */
	private static org.json.JSONArray purchases() throws Exception {
		// Asks the server directly with the member's id and the device token; the array is empty
		// until a purchase is recorded.
		return AppRunner.post("consumptionRecord", "userId", String.valueOf(MyApplication.member.id), "token", MyApplication.deviceToken)
				.getJSONArray("record");
	}
}
