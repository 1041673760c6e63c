/*
 * Lets the user choose how to take part in a collaboration: pick an existing collection, join one
 * or create one. Each choice opens its screen for a result under one shared request code. When a
 * child screen returns RESULT_OK, this screen opens the peers view, plays a sound and closes
 * itself. If Wi-Fi is off when this screen is created, a dialog asks the user to enable it first.
 */
package com.gallelix.snapnshare.collaboration;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.gallelix.snapnshare.R;
import com.gallelix.snapnshare.utils.MyActivityOpener;
import com.gallelix.snapnshare.utils.MyNetwork;
import com.gallelix.snapnshare.utils.SoundManager;

public class ChooseCollaborationActivity extends Activity {
	/**
	 * One request code is shared by all three child screens, so onActivityResult cannot tell which
	 * one answered. It only checks whether the result was OK.
	 */
	static final int CHOOSE_COLLABORATION_REQ = 3425;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.peers_choose_collaboration);
		// The check runs only in onCreate. If Wi-Fi drops after the screen is shown, no dialog
		// appears.
		if(!MyNetwork.isConnectedToWireless(getApplicationContext()))
			showWirelessNotConnectedDialog();
	}
	
	private void showWirelessNotConnectedDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Attention")
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setMessage("Please turn on your Wi-Fi.")
		.setCancelable(false)
		.setPositiveButton("Ok",
				new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// Opens the system Wi-Fi settings and closes this screen, so the user does
						// not come back to this screen from there.
						Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
						startActivity(intent);
						ChooseCollaborationActivity.this.finish();
					}
				})
		.setNeutralButton("Retry", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// Opens the "Peers" destination without a transition animation and closes this
				// one, which repeats the Wi-Fi check from a new start.
				MyActivityOpener.navigateToActivity(getApplicationContext(), "Peers", new int[]{Intent.FLAG_ACTIVITY_NO_ANIMATION});
				ChooseCollaborationActivity.this.finish();
			}
		})
		.setNegativeButton("No", 
				new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						ChooseCollaborationActivity.this.finish();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	public void actionbar_btn_clicked(View v){
		MyActivityOpener.navigateToActivity(getApplicationContext(), v);
	}
	
	public void open_select_existing_collection(View v){
		Intent intent= new Intent(getApplicationContext(), SelectExistingCollectionActivity.class);
		// NO_HISTORY keeps the child screen out of the back stack once it is left. It still
		// returns its result here.
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		startActivityForResult(intent, CHOOSE_COLLABORATION_REQ);
	}
	
	public void open_join_collaboration(View v){
		Intent intent= new Intent(getApplicationContext(), JoinCollaborationActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		startActivityForResult(intent, CHOOSE_COLLABORATION_REQ);
	}
	
	public void open_create_collaboration(View v){
		Intent intent = new Intent(getApplicationContext(), CreateCollaborationActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		startActivityForResult(intent, CHOOSE_COLLABORATION_REQ);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		//After a collaboration has been chosen, show the peers
		if (requestCode == CHOOSE_COLLABORATION_REQ) {
			// Make sure the request was successful
			if (resultCode == RESULT_OK) {
				// Runs only when the chosen child screen set RESULT_OK. A cancelled or failed
				// child leaves this screen open.
				MyActivityOpener.navigateToActivity(getApplicationContext(), "ShowPeers");
				SoundManager.playSound(4);
				finish();
			}
		}
	}
}
