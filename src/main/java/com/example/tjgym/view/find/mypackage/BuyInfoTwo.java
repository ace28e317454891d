/*
 * Shows a package purchase page filled from the launching intent's extras T_Name, T_Money,
 * T_UseState and T_Img, and closes on the back button; the image loads asynchronously through the
 * shared ImageLoader.
 */
package com.example.tjgym.view.find.mypackage;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.tjgym.R;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 套餐购买页：显示所选套餐的名称、价格、有效期和图片
 */
public class BuyInfoTwo extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_buy_info);
		// A missing extra shows as "null" inside the built labels, e.g. ¥null; T_UseState "90"
		// gives 使用有效期：90天.
		Intent intent = getIntent();
		((TextView) findViewById(R.id.top_title)).setText("套餐购买");
		((TextView) findViewById(R.id.buy_name)).setText(intent
				.getStringExtra("T_Name"));
		((TextView) findViewById(R.id.buy_money)).setText("¥"
				+ intent.getStringExtra("T_Money"));
		((TextView) findViewById(R.id.buy_time)).setText("使用有效期："
				+ intent.getStringExtra("T_UseState") + "天");
		ImageLoader.getInstance().displayImage(intent.getStringExtra("T_Img"),
				(ImageView) findViewById(R.id.buy_img));
		findViewById(R.id.go_back).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Only go_back is registered with this listener, so any click here ends the page.
		finish();
	}
}
