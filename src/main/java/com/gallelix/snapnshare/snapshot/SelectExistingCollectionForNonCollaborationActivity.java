/*
 * Lets the user choose which collection non-collaboration snapshots go into, showing every
 * collection in a grid and the chosen one's shortened name above it. Each pick goes through
 * showSelectedCollection, which writes the collection ID to prefs and updates the label, and then
 * the whole grid is redrawn. getView marks as active the collection the session reports as the
 * current non-collaboration one. The take-snapshot button starts
 * TakeSnapshotForNonCollaborationActivity, and this screen closes when that returns RESULT_OK.
 * With no collections it shows a toast and finishes without building the grid.
 */
package com.gallelix.snapnshare.snapshot;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallelix.snapnshare.R;
import com.gallelix.snapnshare.SnapnShareApp;
import com.gallelix.snapnshare.controller.CollectionController;
import com.gallelix.snapnshare.entity.Collection;
import com.gallelix.snapnshare.entity.Prefs;
import com.gallelix.snapnshare.utils.MyActivityOpener;
import com.gallelix.snapnshare.utils.MyEllipsis;
import com.gallelix.snapnshare.utils.MyPrefs;
import com.gallelix.snapnshare.utils.MyToast;

import java.util.ArrayList;

public class SelectExistingCollectionForNonCollaborationActivity extends Activity {

	private SnapnShareApp SessionStore;
	
	/**
	 * Request code matched in onActivityResult to recognise the snapshot screen's result.
	 */
	private static final int TAKE_SNAPSHOT_REQ = 345;
		
	private GridView mGridView;
	private ImageAdapter mAdapter;
	
	private ArrayList<Collection> mAllCollections = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		SessionStore = (SnapnShareApp) getApplicationContext(); // fetch session state
		
		setContentView(R.layout.select_existing_collection_for_non_collaboration);
		
		// Loaded once, and both the grid positions and the click positions index into this list in
		// the same order.
		mAllCollections = CollectionController.retrieveAllCollections();
		
		// finish does not end onCreate early, which is why the grid setup sits in the else branch.
		if (mAllCollections.size() < 1){
			MyToast.showToast(getApplicationContext(), "You have no collections.");
			finish();
		} else {
			MyPrefs.loadPrefs(getApplicationContext());
			
			// A null current collection falls back to the first one inside showSelectedCollection,
			// and the list is known to be non-empty here.
			showSelectedCollection(SessionStore.getCurrentNonCollaborationCollection());
			
			mGridView = (GridView) findViewById(R.id.select_existing_collection_for_non_collaboration_gv);

			// construct custom adapter
	       mAdapter = new ImageAdapter(this);
	        
	        // bind gridlayout to custom adapter
	        mGridView.setAdapter(mAdapter);
	
	        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		        public void onItemClick(AdapterView<?> av, View v, int pos, long id) {
		            // pos indexes mAllCollections directly, since the adapter serves the same list
		            // in the same order.
		            showSelectedCollection(mAllCollections.get(pos));
		            
		            // Every cell is redrawn so the active icon moves to the new choice.
		            mAdapter.notifyDataSetChanged(); // refresh all views!
		        }
		    });
		}
	}
		
    public class ImageAdapter extends BaseAdapter {
    	
        Context MyContext;
        
        // constructor
        public ImageAdapter(Context _MyContext){
        	MyContext = _MyContext;
        }
        
        public int getCount() {
            return mAllCollections.size();
        }
        
        public Object getItem(int pos) {
            return mAllCollections.get(pos);
        }
        
        public long getItemId(int pos) {
            // All items report ID 0, and positions are used instead.
            return 0;
        }
        
        // create a view for each collection
        public View getView(int position, View convertView, ViewGroup parent) {
            View myView = convertView;
            if (convertView == null) { 
                // Inflating with a null parent gives a row with no layout parameters from the
                // grid.
                myView = getLayoutInflater().inflate(R.layout.collection_grid_item, null);
            }
            
            TextView tvText = (TextView) myView.findViewById(R.id.collection_grid_item_text);
            TextView tvNum = (TextView) myView.findViewById(R.id.collection_grid_item_num);
            ImageView iv = (ImageView) myView.findViewById(R.id.collection_grid_item_image);
                    
            // get the collection
            Collection c = mAllCollections.get(position);
            
            // set name of collection
            tvText.setText(c.getName());
            
            // set number of snapshots
            int snapshotCount = CollectionController.getNumberOfSnapshots(c.getID());
        	tvNum.setText(String.valueOf(snapshotCount));
        	
        	// set image
        	Collection currCollection = SessionStore.getCurrentNonCollaborationCollection();
        	// The active icon takes priority over the count, then collections with at least one
        	// snapshot get the normal icon and empty ones the disabled icon.
        	if (currCollection!=null && c.getID().equals(currCollection.getID())) {
            	iv.setImageResource(R.drawable.ic_collection_active);
        	} else if (snapshotCount>0) {
        		iv.setImageResource(R.drawable.ic_collection);
        	} else {
        		iv.setImageResource(R.drawable.ic_collection_disabled);
        	}
            
        	return myView;
        }
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == TAKE_SNAPSHOT_REQ) {
			// Only a successful snapshot closes this screen, and a cancel returns the user to the
			// grid.
			if(resultCode == RESULT_OK){
				finish();
			}
		}
	}

    public void take_non_collaboration_snapshot_clicked(View v){
        Intent intent = new Intent(getApplicationContext(), TakeSnapshotForNonCollaborationActivity.class);
        startActivityForResult(intent, TAKE_SNAPSHOT_REQ);
    }
    
    // updates name of collection on TextView
    private void showSelectedCollection(Collection c) {
		// if there's nothing to show, just show the 0th collection
		if (c==null && mAllCollections != null) c = mAllCollections.get(0);
		
		// A fresh Prefs object carries only the chosen collection ID into savePrefs.
		Prefs myPrefs = new Prefs();
		
		// set the current non-collaboration collection
		myPrefs.setMyCurrentNonCollaborationCollectionID(c.getID());
		
		// save it to prefs
		MyPrefs.savePrefs(getApplicationContext(), myPrefs);
		// Prefs are reloaded right after saving so the stored state is read back in.
		MyPrefs.loadPrefs(getApplicationContext());
		
		// show collection name
		TextView tv = (TextView) findViewById(R.id.select_existing_collection_for_non_collaboration_tv_collection);
		// The name is shortened through MyEllipsis with a limit of 10 before display.
		tv.setText(MyEllipsis.getEllipsis(c.getName(), 10));
    }
    
    public void actionbar_btn_clicked(View v) {
        MyActivityOpener.navigateToActivity(getApplicationContext(), v);
    }
}
