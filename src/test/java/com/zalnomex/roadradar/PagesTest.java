/*
 * Covers the sub-pages reached from the action bar: the events list, About, More and the purchase
 * from Settings. morePage and buy are shared steps. buy follows the purchase intent into a real
 * PurchaseAppActivity, lets it finish, and hands its result back to MainActivity. The outcome
 * therefore depends on whether the store was told to answer paid before the click.
 */
package com.zalnomex.roadradar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.vending.billing.util.IabHelper;
import com.zalnomex.data_structures.EventDataStruct;
import com.zalnomex.simpleinappbillingv3.ui.PurchaseAppActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

public class PagesTest extends AppHost {

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** the settings page's banner, then More */
	private View morePage() {
		click(actionBar(R.id.llLeftActIcon));
		click(main.settingsPage.getView().findViewById(R.id.rlGoToMore));
		return main.morePage.getView();
	}

	/** buys through the purchase activity that buyButton starts; its result reaches MainActivity */
	private int buy(View buyButton) {
		click(buyButton);
		// The purchase screen must be started for a result with code 2012, so that its answer
		// comes back under that code.
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(PurchaseAppActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(2012, started.requestCode);
		PurchaseAppActivity purchase = Robolectric.buildActivity(PurchaseAppActivity.class, started.intent).setup().get();
		// 50 ms lets the purchase activity's setup answer and the activity finish itself before
		// its result is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		assertTrue(purchase.isFinishing());
		int result = shadowOf(purchase).getResultCode();
		// receiveResult delivers the purchase's code and data to main as a returned result, and
		// idle then runs whatever that schedules.
		shadowOf(main).receiveResult(started.intent, result, shadowOf(purchase).getResultIntent());
		idle();
		return result;
	}

	@Test
	public void eventsListShowsNearestFirstWithAddresses() throws Exception {
		startMain();
		fetch(48.144156, 17.11283);
		click(actionBar(R.id.imgRightActIcon));
		assertEquals(main.getString(R.string.String0005), title());
		ListView list = (ListView) main.eventsPage.getView().findViewById(R.id.lvEvents);
		assertEquals(10, list.getAdapter().getCount());
		EventDataStruct nearest = (EventDataStruct) list.getAdapter().getItem(0);
		// Addresses are looked up in the background, so the test waits until the nearest event has
		// a street before laying out rows.
		waitFor(() -> nearest.getStreet() != null);
		// populateItems creates the list rows so that child 0 exists; row 0 is the nearest event,
		// 2.6 km away.
		shadowOf(list).populateItems();
		View row = list.getChildAt(0);
		assertEquals("2.6 km", text(row, R.id.txtEventDistance));
		assertEquals("Račianska", text(row, R.id.txtEventStreet));
		assertEquals("Bratislava", text(row, R.id.txtEventCity));
		assertEquals(R.drawable.pin_picket_2x,
				shadowOf(((ImageView) row.findViewById(R.id.imgEventType)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void aboutShowsNameAndVersion() {
		startMain();
		click(actionBar(R.id.llLeftActIcon));
		click(actionBar(R.id.imgRightActIcon));
		assertEquals(main.getString(R.string.String0003), title());
		View about = main.aboutPage.getView();
		assertEquals(main.getString(R.string.app_name), text(about, R.id.txtAppName));
		assertEquals("1.0", text(about, R.id.txtVersion));
	}

	@Test
	public void moreShowsPriceBuysAndSlidesTheBar() {
		startMain();
		View more = morePage();
		assertEquals(main.getString(R.string.String0023), title());
		assertEquals("0,99 €", text(more, R.id.txtCost));
		assertEquals("0,99 €", text(more, R.id.txtCostDown));
		// Both buy buttons and the bottom bar start the purchase screen with code 2012.
		for (int id : new int[] {R.id.rlButtonBuyUp, R.id.rlButtonBuyDown, R.id.llBuyDown}) {
			click(more.findViewById(id));
			assertEquals(2012, shadowOf(main).getNextStartedActivityForResult().requestCode);
		}
		CustomScrollView scroll = (CustomScrollView) more.findViewById(R.id.scrollView);
		// the user scrolls the content down
		scroll.onScrollChanged(0, 40, 0, 0);
		// Scrolling 40 px down starts a slide animation on the bottom buy bar.
		assertTrue(more.findViewById(R.id.llBuyDown).getAnimation() instanceof TranslateAnimation);
	}

	@Test
	public void unpaidPurchaseLeavesTheAppFree() {
		startMain();
		View more = morePage();
		// Without a paid answer the purchase screen returns RESULT_CANCELED, and the app stays
		// free.
		assertEquals(Activity.RESULT_CANCELED, buy(more.findViewById(R.id.rlButtonBuyUp)));
		assertFalse(main.isFullApp());
	}

	@Test
	public void paidPurchaseTurnsEveryPageFull() {
		startMain();
		click(actionBar(R.id.llLeftActIcon));
		View settings = main.settingsPage.getView();
		assertFalse(settings.findViewById(R.id.switch_accident).isEnabled());

		// Set just before buying, so only this purchase finds the app paid, while the controls
		// above were checked in the free state.
		IabHelper.answerPaidForTests(true);
		assertEquals(Activity.RESULT_OK, buy(settings.findViewById(R.id.rlButtonBuy)));
		assertTrue(prefs().getBoolean("is_full_ver", false));
		// Compared with the six children of the free settings page, one fewer remains, and the
		// controls become enabled.
		assertEquals(5, ((LinearLayout) settings.findViewById(R.id.llMainContainer)).getChildCount());
		assertTrue(settings.findViewById(R.id.switch_accident).isEnabled());

		main.onBackPressed();
		idle();
		// Back on the main page the frame holds a single child, with no banner, and the
		// speedometer gains the views tagged 1 and 2.
		assertEquals(1, ((RelativeLayout) main.findViewById(R.id.rlFrameLayout)).getChildCount());
		ViewGroup speedometer = (ViewGroup) main.findViewById(R.id.rlSpeedoMeter);
		assertNotNull(speedometer.findViewWithTag(1));
		assertNotNull(speedometer.findViewWithTag(2));
	}
}
