/*
 * Searches tags, comments and collections for a typed query and lists the hits with the matched
 * text in bold. Tapping a hit opens its collection at that snapshot and closes the search screen.
 * onCreate seeds a one-item list so the adapter has something to show, restores the last query
 * from the application session object and runs the search at once. go_btn_clicked refills the
 * mSearchItems list that the inner adapter shares, then asks for a redraw. getView bolds by
 * reading mQuery, so go_btn_clicked sets mQuery before it notifies the adapter.
 */
package com.gallelix.snapnshare.search;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.gallelix.snapnshare.R;
import com.gallelix.snapnshare.SnapnShareApp;
import com.gallelix.snapnshare.controller.CollectionController;
import com.gallelix.snapnshare.controller.CommentController;
import com.gallelix.snapnshare.controller.SnapshotController;
import com.gallelix.snapnshare.controller.TagController;
import com.gallelix.snapnshare.entity.SearchItem;
import com.gallelix.snapnshare.entity.Snapshot;
import com.gallelix.snapnshare.utils.MyActivityOpener;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class SearchActivity extends Activity {
	private SnapnShareApp SessionStore;
    private EditText mEtSearch;
    
    /**
     * The adapter keeps this same list reference, so clearing and refilling it here changes the
     * rows once notifyDataSetChanged runs.
     */
    private ArrayList<SearchItem> mSearchItems = new ArrayList<SearchItem>();
    private SearchArrayAdapter mAdapter = null;
    
    /**
     * Read by getView to find and bold the match; it is set only in go_btn_clicked, already
     * trimmed.
     */
    private String mQuery = "";
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        SessionStore = (SnapnShareApp) getApplicationContext();
        
        setContentView(R.layout.search);
                
        // hardcoded first item to put blank item to init mAdapter only
        mSearchItems.add(new SearchItem(null,null,"",0));
        
        // populate listview        
        mAdapter = new SearchArrayAdapter(this, R.layout.collection_snapshot_tag_item, mSearchItems);
        ListView lv = (ListView)findViewById(R.id.search_lv);        
        lv.setAdapter(mAdapter);
                
        // hook up editor action listener
        mEtSearch = (EditText)findViewById(R.id.et_search);
        // The restored session query is searched at once by the call at the end of onCreate.
        mEtSearch.setText(SessionStore.getSearchQuery());
        mEtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView tv, int actionId, KeyEvent event) {
                // && binds tighter than ||, so the Enter check counts only as one grouped
                // alternative: a key-down event whose key is Enter. Other editor actions come
                // without an event.
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                		|| actionId == EditorInfo.IME_ACTION_DONE
                        || event != null && event.getAction() == KeyEvent.ACTION_DOWN
                        && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    // go_btn_clicked reads mEtSearch directly, so the view passed here only
                    // matters as an argument.
                    go_btn_clicked(tv);
                    return true;
                }
                return false;
            }
        });
        
        // If the stored query is empty, go_btn_clicked returns before clearing, so the blank seed
        // item stays as the only row, and its empty text makes its click do nothing.
        go_btn_clicked(mEtSearch);
    }
    
    private class SearchArrayAdapter extends ArrayAdapter<SearchItem> {
        
        private static final String tag = "SearchArrayAdapter";
        
        private List<SearchItem> mySearchItems = new ArrayList<SearchItem>();
        
        private TextView tvText;
        private ImageView ivImg;
        
        public SearchArrayAdapter(Context context, int textViewResourceId, List<SearchItem> objects) {
            super(context, textViewResourceId, objects);
            // Holding the activity's list, not a copy, lets getCount and getItem follow every
            // clear and addAll in go_btn_clicked.
            mySearchItems = objects;
        }
        
        public int getCount() {
            return this.mySearchItems.size();
        }

        public SearchItem getItem(int index) {
            return this.mySearchItems.get(index);
        }
        
        public View getView(final int position, View convertView, ViewGroup parent) {
            View row = convertView;
            // Recycled rows are reused as they are, and a new row is inflated only when the list
            // passes none.
            if (row == null) {
                Log.d(tag, "Starting XML Row Inflation ... ");
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(R.layout.collection_snapshot_tag_item, parent, false);
                Log.d(tag, "Successfully completed XML Row Inflation!");
            }
            // The click listener captures this index and reads mSearchItems.get(pos) when clicked,
            // so it acts on whatever item sits at that index at click time.
            final int pos = position;
            
            SearchItem si = getItem(pos);
            
            ivImg = (ImageView) row.findViewById(R.id.collection_snapshot_tag_item_img_icon);
            tvText = (TextView) row.findViewById(R.id.collection_snapshot_tag_item_tv_tagname);
            
            // find match index and produce styled string
            String str = si.getText();
            // The text is escaped, so only the <b> tags added below are read as markup.
            String html = TextUtils.htmlEncode(str);
            
            if (mQuery.length()>0) {
            	// The first match is found ignoring case, so the query "cat" finds "Cat" at index
            	// 0.
            	int strPos = str.toLowerCase().indexOf(mQuery.toLowerCase()); 
            	Log.d("A","pos: "+strPos);
            	if (strPos>-1) {
            		// literal split, the query may contain regex characters
            		String strMatch = str.substring(strPos, strPos+mQuery.length());
            		// Every occurrence of the exact-case slice is bolded. For example, with text
            		// "Cat cat" and query "cat", strPos is 0 and strMatch is "Cat", giving
            		// "<b>Cat</b> cat". The pieces around it are escaped one by one.
            		String[] pieces = str.split(Pattern.quote(strMatch), -1);
            		for (int i = 0; i < pieces.length; i++) pieces[i] = TextUtils.htmlEncode(pieces[i]);
            		html = TextUtils.join("<b>" + TextUtils.htmlEncode(strMatch) + "</b>", pieces);
            	}
            }
            // Html.fromHtml turns the escaped text plus the added <b> tags into styled text.
            tvText.setText(Html.fromHtml(html));
            
            // set image by search item type
            switch(si.getType()) {
            // Only comment, tag and collection types get their own icons, and every other type
            // gets the search icon.
            case SearchItem.TYPE_COMMENT:
            	ivImg.setImageResource(R.drawable.ic_comment);
            	break;
            case SearchItem.TYPE_TAG:
				ivImg.setImageResource(R.drawable.ic_tag);
            	break;
            case SearchItem.TYPE_COLLECTION:
				ivImg.setImageResource(R.drawable.ic_menu_archive);
            	break;
            default:
            	ivImg.setImageResource(R.drawable.ic_search_dark);
            	break;
            }
            
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	// These guards make the placeholder rows inert: the blank seed item has empty
                	// text, and the empty-result row built in go_btn_clicked contains "No result".
                	if (mSearchItems==null || mSearchItems.size()==0) return;
                	if (mSearchItems.get(pos)==null) return;
                	if (mSearchItems.get(pos).getText().length()<1) return;
                	if (mSearchItems.get(pos).getText().indexOf("No result")>-1) return;
                	
                	String selectedCollectionID = mSearchItems.get(pos).getCollectionID();
                    String selectedSnapshotID = mSearchItems.get(pos).getSnapshotID();
                	
                    // if collection id is null, then it's a snapshot, retrieve the collectionid from snapshot pojo
                    if (selectedCollectionID==null) {
        				// If no snapshot has this ID, selectedCollectionID stays null and is
        				// passed on as null.
        				Snapshot s = SnapshotController.retrieveSnapshotByID(selectedSnapshotID);
        				if (s!=null) selectedCollectionID = s.getCollectionID();        				
                    }
                    
                    // The search screen is closed right after opening the collection, so back does
                    // not return to the search results.
                    MyActivityOpener.collectionActivityToggle("Snapshot", selectedCollectionID, selectedSnapshotID);
                    
                    finish();
                }
            });
            
            return row;
        }
    }
    
    public void actionbar_btn_clicked(View v) {
        MyActivityOpener.navigateToActivity(getApplicationContext(), v);
    }
    
    public void go_btn_clicked(View v) {
    	// Trimming means a query of only spaces counts as empty.
    	mQuery = mEtSearch.getText().toString().trim();
    	
    	// remember the query in the session
        SessionStore.setSearchQuery(mQuery);
        
        // An empty query leaves the earlier rows in place, and when they are next drawn they are
        // no longer bolded because mQuery is now empty.
        if (mQuery.length()<1) return;
        
        mSearchItems.clear();
        
        // tags go first
        ArrayList<SearchItem> myList = TagController.searchTags(mQuery);
        Log.d("A","mySearchItems "+myList.size());
        if (myList.size()>0) mSearchItems.addAll(myList);
        
        // comments go second
        myList = CommentController.searchComments(mQuery); 
        Log.d("A","comm "+myList.size());
        if (myList.size()>0) mSearchItems.addAll(myList);
        
        // collections go last
        myList = CollectionController.searchCollection(mQuery);
        Log.d("A","coll "+myList.size());
        if (myList.size()>0) mSearchItems.addAll(myList);
        				
        Log.d("A",mSearchItems.toString());
        // With no hits from all three sources, one row is added, with null IDs: for the query
        // "dog" it reads "No results for 'dog'".
        if (mSearchItems.size()<1) mSearchItems.add(new SearchItem(null, null, "No results for '"+mQuery+"'", 0));
        
        // This single notify covers the clear and all three additions.
        mAdapter.notifyDataSetChanged();
        
    }

}
