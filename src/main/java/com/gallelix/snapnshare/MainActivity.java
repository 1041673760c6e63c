package com.gallelix.snapnshare;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.gallelix.snapnshare.utils.MyActivityOpener;

/**
 * The Home screen: one button for each part of the app.
 */
public class MainActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
	}

	public void actionbar_btn_clicked(View v) {
		MyActivityOpener.navigateToActivity(getApplicationContext(), v);
	}
}
