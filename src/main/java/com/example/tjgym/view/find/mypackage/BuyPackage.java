/*
 * Shows a pull-to-refresh list of purchasable packages for the user stored in the local database,
 * and sends a chosen package to a purchase detail screen. onCreate reads the user id, wires the
 * buttons and calls initView, which shows a loading dialog and starts a thread that queues the
 * Volley request and, one second later, signals HandlerList to build the adapter. inData's
 * response listener appends rows to the shared listItems that MyAdapter renders. onRefresh clears
 * that list and restarts at page 1, while onLoadMore advances PageNo and posts message 2 to
 * redraw. Item taps and the buy button pass the selected package's fields on as Intent extras.
 */
package com.example.tjgym.view.find.mypackage;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.example.tigym.ui.MyApplication;
import com.example.tjgym.R;
import com.example.tjgym.db.UserDao;
import com.example.tjgym.db.UserService;
import com.example.tjgym.util.LoadingDialog;
import com.example.tjgym.widget.XListView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的——立即购买页
 */
public class BuyPackage extends Activity implements View.OnClickListener,
		XListView.IXListViewListener {
	/**
	 * Static reference to the running activity, assigned in onCreate before initView runs.
	 */
	public static BuyPackage instance = null;
	// 申明Adapter对象
	private MyAdapter mAdapter;
	// 申明Hashmap对象
	private Map<String, Object> item;
	/**
	 * Looked up in a layout inflated from item_tag that is never attached to this screen.
	 */
	private TextView package_rule;
	private LoadingDialog dialog;
	// 申明Xlistview对象
	private XListView listview;
	/**
	 * Rows shared by the response listener, the item click handler and MyAdapter; set to null when
	 * the first page comes back empty, so readers check for null.
	 */
	private List<Map<String, Object>> listItems;
	private RequestQueue mRequestQueue;
	/**
	 * Handles message 1 (first load finished) and message 2 (load more finished); assigned in
	 * initView.
	 */
	private Handler HandlerList = null;
	/**
	 * Runs the delayed refresh on the main thread.
	 */
	private Handler mHandler = null;
	// 传递变量
	private String pack_title = "";
	// 传递当前页码
	private int PageNo = 1;
	// 选择列表
	private String T_Id = "", T_Name, T_Img, T_Money, T_UseState, T_Content;
	/**
	 * Sent as user_id on every list request.
	 */
	private String userID;
	private MyApplication myApplication;

	@SuppressLint({ "InflateParams", "InlinedApi" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_buy_package);
		myApplication = (MyApplication) getApplication();
		UserService service = new UserDao(this);
		// Queries the user record with the selection argument "1" and keeps only its UserID.
		String selection[] = { "1" };
		Map<String, Object> item = service.vewUser(selection);
		userID = (String) item.get("UserID");
		mRequestQueue = Volley.newRequestQueue(this);
		LayoutInflater inflaterDl = LayoutInflater.from(this);
		View layout = inflaterDl.inflate(R.layout.item_tag, null);
		package_rule = (TextView) layout.findViewById(R.id.package_rule);
		Button but_buy = (Button) findViewById(R.id.but_buy);
		ImageButton go_back = (ImageButton) findViewById(R.id.go_back);
		TextView top_title = (TextView) findViewById(R.id.top_title);
		listview = (XListView) findViewById(R.id.buypack);
		but_buy.setOnClickListener(this);
		go_back.setOnClickListener(this);
		top_title.setText(R.string.title_buyPackage);
		// Makes both the status bar and the navigation bar translucent over the layout.
		Window window = getWindow();
		// Translucent status bar
		window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		instance = this;
		initView();
	}

	@SuppressLint("HandlerLeak")
	private void initView() {
		// Cannot be cancelled by the user, so it stays up until message 1 dismisses it.
		dialog = new LoadingDialog(this, R.layout.view_tips_loading);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		listItems = new ArrayList<Map<String, Object>>();
		listview.setPullLoadEnable(true);
		listview.setXListViewListener(this);
		// 初始化异步机制
		mHandler = new Handler();
		// inData only queues the request, and its response arrives later on the main thread; the
		// fixed one-second sleep gives it time before message 1 builds the adapter. Rows that
		// arrive after that still appear, because the listener calls notifyDataSetChanged once
		// mAdapter exists.
		new Thread() {
			public void run() {
				inData();
				Message msg = new Message();
				msg.what = 1;
				try {
					Thread.sleep(1000);
					HandlerList.sendMessage(msg);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}.start();
		// Assigned after the thread starts; the thread reads it only after its one-second sleep.
		HandlerList = new Handler() {
			public void handleMessage(android.os.Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 1:
					dialog.dismiss();
					// A null list means page 1 returned an empty package array, so a "no data"
					// toast is shown instead of an adapter.
					if (listItems != null) {
						mAdapter = new MyAdapter(BuyPackage.this, listItems);
						listview.setAdapter(mAdapter);
						mAdapter.notifyDataSetChanged();
					} else {
						Toast.makeText(getApplicationContext(), "暂无数据",
								Toast.LENGTH_LONG).show();
					}
					break;
				// After a load-more fetch, redraws the appended rows and stops the header and
				// footer animations.
				case 2:
					mAdapter.notifyDataSetChanged();
					onLoad();
					break;
				}
			};
		};

		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// list positions are shifted by one for the header view
				int index = position - 1;
				// Ignores taps on the header or footer, e.g. position 0 gives index -1 and
				// returns.
				if (listItems == null || index < 0 || index >= listItems.size()) {
					return;
				}
				// Remembers the tapped package in fields that buy() reads later.
				T_Id = (String) listItems.get(index).get("T_Id");
				T_Name = (String) listItems.get(index).get("T_Name");
				T_Img = (String) listItems.get(index).get("T_Img");
				T_Money = (String) listItems.get(index).get("T_Money");
				T_UseState = (String) listItems.get(index).get("T_UseState");
				String tId = (String) listItems.get(index).get("T_Id");
				// Only T_Id 6, 20 and 19 open BuyInfoTwo, and the three branches differ only in
				// the "stata" extra ("0", "1", "3"). Any other id just updates the remembered
				// fields.
				if (tId.equals("6")) {
					Intent intent = new Intent(BuyPackage.this,
							BuyInfoTwo.class);
					intent.putExtra("T_Id",
							(String) listItems.get(index).get("T_Id"));
					intent.putExtra("T_Name",
							(String) listItems.get(index).get("T_Name"));
					intent.putExtra("T_Img",
							(String) listItems.get(index).get("T_Img"));
					intent.putExtra("T_Money",
							(String) listItems.get(index).get("T_Money"));
					intent.putExtra("T_a",
							(String) listItems.get(index).get("T_a"));
					intent.putExtra("T_UseState",
							(String) listItems.get(index).get("T_UseState"));
					intent.putExtra("url_string",
							(String) listItems.get(index).get("url_string"));
					intent.putExtra("stata", "0");
					intent.putExtra("from_act", "package");
					startActivity(intent);
				} else if (tId.equals("20")) {
					Intent intent = new Intent(BuyPackage.this,
							BuyInfoTwo.class);
					intent.putExtra("T_Id",
							(String) listItems.get(index).get("T_Id"));
					intent.putExtra("T_Name",
							(String) listItems.get(index).get("T_Name"));
					intent.putExtra("T_Img",
							(String) listItems.get(index).get("T_Img"));
					intent.putExtra("T_Money",
							(String) listItems.get(index).get("T_Money"));
					intent.putExtra("T_a",
							(String) listItems.get(index).get("T_a"));
					Log.e("T_money",(String) listItems.get(index).get("T_Money")+"呵呵");
					intent.putExtra("T_UseState",
							(String) listItems.get(index).get("T_UseState"));
					intent.putExtra("url_string",
							(String) listItems.get(index).get("url_string"));
					intent.putExtra("stata", "1");
					intent.putExtra("from_act", "package");
					startActivity(intent);
				}else if (tId.equals("19")) {
					Intent intent = new Intent(BuyPackage.this,
							BuyInfoTwo.class);
					intent.putExtra("T_Id",
							(String) listItems.get(index).get("T_Id"));
					intent.putExtra("T_Name",
							(String) listItems.get(index).get("T_Name"));
					intent.putExtra("T_Img",
							(String) listItems.get(index).get("T_Img"));
					intent.putExtra("T_Money",
							(String) listItems.get(index).get("T_Money"));
					intent.putExtra("T_a",
							(String) listItems.get(index).get("T_a"));
					intent.putExtra("T_UseState",
							(String) listItems.get(index).get("T_UseState"));
					intent.putExtra("url_string",
							(String) listItems.get(index).get("url_string"));
					intent.putExtra("stata", "3");
					intent.putExtra("from_act", "package");
					startActivity(intent);
				}

			}
		});
	}

	/**
	 * Sends a GET request for the current PageNo and user. The response must be a JSON array whose
	 * first object holds T_Directions and T_PackageArray. A missing key ends the rest of the page
	 * through the JSONException catch, and rows already added stay.
	 */
	private void inData() {
		String url = "http://app-server.example/index.php?g=home&m=combo&a=catea&user_id="
				+ userID + "&PageNo=" + PageNo;
		Log.e("url....", url);
		StringRequest stringRequest = new StringRequest(url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {
							JSONArray jsonArray1 = new JSONArray(response);
							JSONObject job_all = (JSONObject) jsonArray1.get(0);
							pack_title = job_all.getString("T_Directions");
							JSONArray arr = job_all.getJSONArray("T_PackageArray");
							if (arr.length() > 0) {
								for (int i = 0; i < arr.length(); i++) {
									item = new HashMap<String, Object>();
									JSONObject job = (JSONObject) arr.get(i);
									// Each row carries the whole raw response text, which
									// BuyInfoTwo receives as url_string.
									item.put("url_string",response);
									item.put("T_Id",job.getString("T_Id"));
									item.put("T_Type", job.getString("T_Type"));
									item.put("T_Name", job.getString("T_Name"));
									item.put("T_Img", job.getString("T_Img"));
									item.put("T_Money",job.getString("T_Money"));
									item.put("T_a", job.getString("T_a"));
									item.put("T_UseState",job.getString("T_UseState"));
									item.put("T_Time", job.getString("T_Time"));
									// Only packages whose T_yifen parses to something other than 1
									// are listed, e.g. "0" is kept and "1" is skipped.
									String T_from=(String)job.get("T_yifen");
									int yifen=Integer.parseInt(T_from);
									if(yifen!=1){
										listItems.add(item);
									}
								}
								// mAdapter wraps this same list object, so a notify is enough to
								// show the appended rows.
								if (mAdapter != null) {
									mAdapter.notifyDataSetChanged();
								}
							} else if (PageNo == 1) {
								listItems = null;
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e("TAG", "失败StringRequest");
					}
				});
		// Returns at once; the listeners above run when Volley delivers the result.
		mRequestQueue.add(stringRequest);
	}

	/**
	 * Appending "000" turns a seconds timestamp into milliseconds, e.g. "1500000000" becomes
	 * 1500000000000. The date is formatted as "yyyy-MM-dd " with a trailing space in the default
	 * time zone. A non-numeric string throws NumberFormatException.
	 */
	public String TimeStamp2Date1(String timestampString) {
		SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd ");
		String sd2 = sdf2.format(new Date(Long.parseLong(timestampString
				+ "000")));

		return sd2;
	}

	/**
	 * Keeps a reference to the list it is given rather than a copy, so rows added to the
	 * activity's list show up after notifyDataSetChanged.
	 */
	public class MyAdapter extends BaseAdapter {
		private HashMap<String, Boolean> states = new HashMap<String, Boolean>();
		private List<Map<String, Object>> listItems;
		/**
		 * One false flag per row present at construction time.
		 */
		private List<Boolean> mchecked = new ArrayList<Boolean>();
		private LayoutInflater listContainer;

		public MyAdapter(Context context, List<Map<String, Object>> list) {
			listItems = list;
			listContainer = LayoutInflater.from(context);
			for (int i = 0; i < list.size(); i++) {
				mchecked.add(false);
			}
		}

		@Override
		public int getCount() {
			return listItems.size();
		}

		@Override
		public Object getItem(int position) {
			return listItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint({ "InflateParams", "CutPasteId" })
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder = null;
			// Inflates and caches the child views once per recycled row; reused rows fetch the
			// holder from the tag.
			if (convertView == null) {

				holder = new ViewHolder();
				convertView = listContainer.inflate(R.layout.item_package_info,
						null);
				holder.package_class = (TextView) convertView
						.findViewById(R.id.package_class);
				holder.package_money = (TextView) convertView
						.findViewById(R.id.package_money);
				holder.package_img = (ImageView) convertView
						.findViewById(R.id.package_img);
				holder.package_choice = (RadioButton) convertView
						.findViewById(R.id.package_choice);
				holder.package_info = (TextView) convertView
						.findViewById(R.id.package_info);
				holder.package_time = (TextView) convertView
						.findViewById(R.id.package_time);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// T_Id decides the validity and price text, and T_Type decides the name prefix.
			final String id = listItems.get(position).get("T_Id").toString();
			String state = "使用有效期：" + listItems.get(position).get("T_UseState")
					+ "天";
			// Only ids 6 and 19 set the validity text; other ids keep whatever text the recycled
			// view already had.
			if (id.equals("6")) {
				holder.package_time.setText(state);
			} else if (id.equals("19")) {
				holder.package_time.setText("使用有效期:"
						+ listItems.get(position).get("T_UseState") + "天");
			}
			String type = (String) listItems.get(position).get("T_Type");
			String T_Name_str = "";
			// T_Type 0, 1 and 2 map to three bracketed tags; any other value leaves the title
			// empty.
			if (type.equals("0")) {
				T_Name_str = " 【优选】 " + listItems.get(position).get("T_Name");
			} else if (type.equals("1")) {
				T_Name_str = " 【精选】 " + listItems.get(position).get("T_Name");
			} else if (type.equals("2")) {
				T_Name_str = " 【VIP】 " + listItems.get(position).get("T_Name");
			}
			holder.package_class.setText(T_Name_str);
			// T_a "2" blanks the price. Otherwise only ids 6, 19 and 20 show "¥" plus T_Money.
			if (listItems.get(position).get("T_a").equals("2")) {
				holder.package_money.setText("");
			} else if (id.equals("6")) {
				holder.package_money.setText("¥"
						+ listItems.get(position).get("T_Money"));
			} else if (id.equals("19")) {
				holder.package_money.setText("¥"
						+ listItems.get(position).get("T_Money"));
			} else if (id.equals("20")) {
				holder.package_money.setText("¥"
						+ listItems.get(position).get("T_Money"));
			}

			ImageLoader.getInstance().displayImage(
					(String) listItems.get(position).get("T_Img"),
					holder.package_img);
			// Clears the info text for ids 20 and 6.
			if (id.equals("20")) {
				TimeStamp2Date1((String) listItems.get(position)
						.get("T_Time"));
				holder.package_info.setText("");
			} else if (id.equals("6")) {
				holder.package_info.setText("");
			}
			// The radio button is hidden on every row.
			holder.package_choice.setVisibility(View.GONE);
			return convertView;
		}

		public final class ViewHolder {
			public TextView package_class;
			public TextView package_money;
			public TextView package_info;
			public TextView package_time;
			public ImageView package_img;
			public RadioButton package_choice;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.go_back:
			finish();
			break;
		case R.id.but_buy:
			buy();
			break;

		default:
			break;
		}
	}

	/**
	 * Checks T_Id for the substring "12" before "6", so "12" or "126" opens BuyInfo and "16" opens
	 * BuyInfoTwo. Anything else, including no selection yet, shows the "please choose a package"
	 * toast.
	 */
	private void buy() {
		if (T_Id != "" && T_Id.contains("12")) {
			Intent intent = new Intent(this, BuyInfo.class);
			intent.putExtra("T_Id", T_Id);
			intent.putExtra("T_Name", T_Name);
			intent.putExtra("T_Img", T_Img);
			intent.putExtra("T_Money", T_Money);
			intent.putExtra("T_UseState", T_UseState);
			intent.putExtra("from_act", "package");
			startActivity(intent);
		} else if (T_Id != "" && T_Id.contains("6")) {
			Intent intent = new Intent(this, BuyInfoTwo.class);
			intent.putExtra("T_Id", T_Id);
			intent.putExtra("T_Name", T_Name);
			intent.putExtra("T_Img", T_Img);
			intent.putExtra("T_Money", T_Money);
			intent.putExtra("T_UseState", T_UseState);
			intent.putExtra("from_act", "package");
			startActivity(intent);
		} else {
			Toast.makeText(getApplicationContext(), "请选择套餐", Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * Ends both the pull-down and load-more animations and labels the refresh time "刚刚".
	 */
	private void onLoad() {
		listview.stopRefresh();
		listview.stopLoadMore();
		listview.setRefreshTime("刚刚");
	}

	@Override
	public void onRefresh() {
		// After a one-second delay on the main thread, empties the list (or recreates it if page 1
		// had nulled it) and resets to page 1. It then queues the request and immediately binds a
		// new adapter to the still-empty list. Rows appear when the response listener calls
		// notifyDataSetChanged.
		mHandler.postDelayed(new Runnable() {
			public void run() {
				if (listItems != null) {
					listItems.clear();
				} else {
					listItems = new ArrayList<Map<String, Object>>();
				}
				PageNo = 1;
				inData();
				mAdapter = new MyAdapter(BuyPackage.this, listItems);
				listview.setAdapter(mAdapter);
				onLoad();
			}
		}, 1000);
	}

	@Override
	public void onLoadMore() {
		// Advances PageNo on a background thread, queues that page, and one second later posts
		// message 2 to redraw and stop the loading animations.
		new Thread() {
			public void run() {
				PageNo = PageNo + 1;
				inData();
				Message msg = new Message();
				msg.what = 2;
				try {
					Thread.sleep(1000);
					HandlerList.sendMessage(msg);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
}
