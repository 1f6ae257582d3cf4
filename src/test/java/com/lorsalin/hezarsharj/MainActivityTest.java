/*
 * Checks under Robolectric that the launcher sends a user with nothing saved to mobile
 * registration, and that with a saved login, shop name, balance and score it starts nothing and
 * shows them in its bars.
 */
package com.lorsalin.hezarsharj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestSupport {

	@Test
	public void launcherSendsNewUserToRegistrationAndShowsSavedShopAndBalance() {
		MainActivity first = launch(MainActivity.class, null);
		Intent next = nextStarted(first);
		assertEquals(RegisterMobileActivity.class.getName(), next.getComponent().getClassName());

		// The saved login is the 11-digit mobile number followed directly by the password.
		save("mobile", "09121234567secret");
		save("shop_name", "فروشگاه نمونه");
		save("kpe_balance", "123450");
		save("kpe_score", "7");
		MainActivity main = launch(MainActivity.class, null);
		assertNull(nextStarted(main));
		assertEquals("فروشگاه نمونه", ((android.widget.TextView) main.getSupportActionBar().getCustomView().findViewById(R.id.title)).getText().toString());
		String top = topBarText(main);
		// Passes only if "12345 " appears, which the stored 123450 cannot give as written, so the
		// bar shows a tenth of it; the score 7 must sit between spaces.
		assertTrue(top, top.contains("12345 ") && top.contains(" 7 "));
	}
}
