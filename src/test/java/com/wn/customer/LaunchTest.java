package com.wn.customer;

import static org.junit.Assert.assertTrue;

import com.wn.customer.activities.CustomerMainTabActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends ServerTest {
	/** The launcher intent leads to the main tabs, whose home tab shows what the server holds. */
	@Test
	public void launcherOpensMainTabsWithTheServersHomeFeed() {
		app.launch();
		assertTrue(app.until(() -> app.top() instanceof CustomerMainTabActivity, 10000));
		assertTrue(AppRunner.listed(app.top().getWindow().getDecorView()).toString(),
				app.until(() -> AppRunner.listed(app.top().getWindow().getDecorView()).contains("进口车厘子500g"), 10000));
	}
}
