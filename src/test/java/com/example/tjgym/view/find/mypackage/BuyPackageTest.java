/*
 * Launches BuyPackage under Robolectric with a seeded user row and a local AppServer set as the
 * JVM's HTTP proxy, then checks its package list, paging, pull gestures and purchase navigation.
 * Helpers drive the list with synthetic touches and clicks and read the screen as joined TextView
 * text. Since replies arrive on other threads, waitFor alternates real sleeps with main-looper
 * idling until a condition holds.
 */
package com.example.tjgym.view.find.mypackage;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.tjgym.R;
import com.example.tjgym.db.DBOpenHelper;
import com.example.tjgym.widget.XListView;
import com.sun.net.httpserver.HttpServer;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.AppServer;

/** Runs BuyPackage as the app starts it, against stubs/AppServer. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class BuyPackageTest {
	private HttpServer server;
	private BuyPackage activity;
	private XListView list;

	@Before
	public void setUp() throws Exception {
		SQLiteDatabase db = new DBOpenHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
		// The user with id 1 has UserID 7, the user_id that every request built by page() carries.
		db.execSQL("insert into user(id, UserID) values (1, ?)", new Object[] { "7" });
		db.close();
		serve("stubs/packages.txt");
	}

	@After
	public void tearDown() {
		server.stop(0);
		// latencyMs is static and one test raises it, so it is reset for the next test.
		AppServer.latencyMs = 300;
	}

	private void serve(String data) throws Exception {
		// Port 0 lets the system choose a free port, read back below for the proxy setting; the
		// static request log is cleared per server.
		server = AppServer.start(0, data);
		AppServer.requests.clear();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
	}

	private void launch() {
		activity = Robolectric.buildActivity(BuyPackage.class).setup().get();
		list = (XListView) activity.findViewById(R.id.buypack);
	}

	private void start() {
		launch();
		waitFor(() -> screen().contains("月卡"));
	}

	private static void waitFor(BooleanSupplier done) {
		// Up to 200 rounds of about 100 ms each, roughly 10 s; a timeout is not an error itself,
		// so the assertions that follow report it.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			// Sleeping lets the server and image loader answer; idling then runs the UI callbacks
			// they posted.
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
		}
	}

	private String screen() {
		return text(activity.getWindow().getDecorView());
	}

	/** The visible text of a view tree, each TextView's followed by "|". */
	private static String text(View view) {
		String text = view instanceof TextView ? ((TextView) view).getText() + "|" : "";
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View child = ((ViewGroup) view).getChildAt(i);
			// Hidden branches such as a GONE footer add nothing, while an empty TextView still
			// adds a bare "|", hence runs like "|||" in expected strings.
			text += child.getVisibility() == View.VISIBLE ? text(child) : "";
		}
		return text;
	}

	private void drag(float fromY, float toY) {
		long now = SystemClock.uptimeMillis();
		// The coordinates also serve as raw Y, which XListView compares, so drag(100, 300) is a
		// 200-pixel pull down.
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, fromY, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 100, toY, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 100, toY, 0));
	}

	private Intent tap(int position) {
		// Positions count the XListView header as 0, so position 1 is the first package row.
		list.performItemClick(null, position, position);
		// Consumes the recorded intent, so a later call sees only newer starts; null means nothing
		// was started.
		return shadowOf(activity).getNextStartedActivity();
	}

	private Intent buy() {
		activity.findViewById(R.id.but_buy).performClick();
		return shadowOf(activity).getNextStartedActivity();
	}

	private static String page(int pageNo) {
		return "g=home&m=combo&a=catea&user_id=7&PageNo=" + pageNo;
	}

	@Test
	public void startsWithTheUsersRequestAndLoadingDialog() {
		launch();
		assertEquals("购买套餐", ((TextView) activity.findViewById(R.id.top_title)).getText().toString());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(page(1), AppServer.requests.get(0));
	}

	@Test
	public void listsTheFirstPageWithoutOneFenPackages() {
		start();
		// Child 0 is the header, so child 1 is the first package row.
		ImageView image = (ImageView) list.getChildAt(1).findViewById(R.id.package_img);
		waitFor(() -> image.getDrawable() != null);
		String screen = screen();
		System.out.println(screen);
		assertTrue(screen, screen.contains("| 【优选】 月卡|使用有效期：30天||¥199| 【精选】 季卡|||¥499| 【精选】 私教课||||查看更多|"));
		assertFalse(screen, screen.contains("一分体验卡"));
		assertNotNull(image.getDrawable());
	}

	@Test
	public void emptyFirstPageShowsNoData() throws Exception {
		server.stop(0);
		// An empty data file yields no rows, so every page of the catalogue is empty.
		serve("/dev/null");
		launch();
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals("暂无数据", ShadowToast.getTextOfLatestToast());
		// A pull up after the empty reply must send no second request; the 1.5 s wait exceeds the
		// 300 ms latency.
		drag(300, 100);
		Thread.sleep(1500);
		ShadowLooper.idleMainLooper();
		assertEquals(1, AppServer.requests.size());
	}

	@Test
	public void listsPackagesThatArriveAfterTheDialogCloses() {
		AppServer.latencyMs = 1500;
		start();
		assertTrue(screen(), screen().contains("月卡"));
	}

	@Test
	public void pullingDownAtTheTopReloadsPageOne() {
		start();
		// A 20-pixel pull stays under XListView's 60-pixel threshold and must not refresh.
		drag(100, 120);
		assertFalse(screen().contains("正在刷新"));
		drag(100, 300);
		assertTrue(screen().contains("正在刷新"));
		waitFor(() -> AppServer.requests.size() == 2 && screen().contains("月卡"));
		String screen = screen();
		assertEquals(page(1), AppServer.requests.get(1));
		assertTrue(screen, screen.contains("刚刚"));
		// Two pieces means 月卡 appears once, so a reload replaces the rows rather than appending
		// them.
		assertEquals(screen, 2, screen.split("月卡").length);
	}

	@Test
	public void pullingUpAtTheEndAppendsTheNextPage() {
		start();
		// A 200-pixel upward drag with the footer in view asks for page 2.
		drag(300, 100);
		waitFor(() -> screen().contains("年卡") && screen().contains("查看更多"));
		String screen = screen();
		assertEquals(page(2), AppServer.requests.get(1));
		assertTrue(screen, screen.contains("| 【精选】 私教课|||| 【VIP】 年卡|使用有效期:365天||¥1599|查看更多|"));
	}

	@Test
	public void loadingPastTheLastPageKeepsTheRowsTappable() {
		start();
		for (int pageNo = 2; pageNo <= 3; pageNo++) {
			// The last child is the footer; clicking it loads the next page.
			list.getChildAt(list.getChildCount() - 1).performClick();
			// Copied to an effectively final local so the lambda can read it.
			int requests = pageNo;
			waitFor(() -> AppServer.requests.size() == requests && screen().contains("查看更多"));
		}
		String screen = screen();
		assertEquals(page(3), AppServer.requests.get(2));
		assertTrue(screen, screen.contains("月卡|") && screen.contains("年卡|"));
		// After the extra pages, position 2 must still map to the package whose T_Id is 20.
		assertEquals("20", tap(2).getStringExtra("T_Id"));
	}

	@Test
	public void tappingAPackageOpensItsPage() {
		start();
		assertNull(tap(0));
		Intent intent = tap(2);
		assertEquals(BuyInfoTwo.class.getName(), intent.getComponent().getClassName());
		assertEquals("1", intent.getStringExtra("stata"));
		BuyInfoTwo page = Robolectric.buildActivity(BuyInfoTwo.class, intent).setup().get();
		String screen = text(page.getWindow().getDecorView());
		assertTrue(screen, screen.contains("季卡|¥499|使用有效期：90天|"));
		page.findViewById(R.id.go_back).performClick();
		assertTrue(page.isFinishing());
	}

	@Test
	public void buyOpensThePageOfTheChosenPackage() {
		start();
		assertNull(buy());
		assertEquals("请选择套餐", ShadowToast.getTextOfLatestToast());
		// This row opens nothing but becomes the selection the buy button uses.
		assertNull(tap(3));
		Intent intent = buy();
		assertEquals(BuyInfo.class.getName(), intent.getComponent().getClassName());
		assertEquals("私教课", intent.getStringExtra("T_Name"));
		assertEquals("60", intent.getStringExtra("T_UseState"));
		// Any page this tap opens is consumed here, so buy() below sees only its own intent.
		tap(1);
		intent = buy();
		assertEquals(BuyInfoTwo.class.getName(), intent.getComponent().getClassName());
		assertEquals("6", intent.getStringExtra("T_Id"));
	}

	@Test
	public void backClosesThePage() {
		start();
		activity.findViewById(R.id.go_back).performClick();
		assertTrue(activity.isFinishing());
	}
}
