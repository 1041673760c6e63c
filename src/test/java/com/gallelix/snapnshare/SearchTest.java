/*
 * Drives the search screen through its widgets: type a query, click Go, and compare the row texts
 * of the result list, including a bold match inside a comment row. The screen is then reopened to
 * see that the query was kept. Search is triggered from the keyboard's Next action, and a tag
 * result is followed into the gallery.
 */
package com.gallelix.snapnshare;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.gallelix.snapnshare.collection.CollectionGalleryActivity;
import com.gallelix.snapnshare.search.SearchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	/**
	 * Idles the main looper first so the list has created its rows, then reads each child row's
	 * text in order; only rows the list currently holds as children are counted.
	 */
	private static String[] results(ListView list) {
		ShadowLooper.idleMainLooper();
		String[] texts = new String[list.getChildCount()];
		for (int i = 0; i < texts.length; i++) {
			texts[i] = ((TextView) list.getChildAt(i).findViewById(R.id.collection_snapshot_tag_item_tv_tagname)).getText().toString();
		}
		return texts;
	}

	/**
	 * A null query only opens the screen and leaves any kept text alone, which the reopen check
	 * below relies on.
	 */
	private static SearchActivity search(String query) {
		SearchActivity screen = Robolectric.buildActivity(SearchActivity.class).setup().get();
		if (query != null) {
			((EditText) screen.findViewById(R.id.et_search)).setText(query);
			Phone.viewWithText(screen, "Go").performClick();
		}
		return screen;
	}

	@Test
	public void searchFindsTagsThenCommentsThenCollectionsAndOpensTheSnapshot() {
		ListView list = (ListView) search("zebra").findViewById(R.id.search_lv);
		assertArrayEquals(new String[] { "No results for 'zebra'" }, results(list));

		list = (ListView) search("Started").findViewById(R.id.search_lv);
		// Results come as tags, then comments, then collections: the first "Getting Started" is a
		// tag, the middle row a comment, the last a collection name.
		assertArrayEquals(new String[] { "Getting Started", "How to get started?", "Getting Started" }, results(list));
		Spanned comment = (Spanned) ((TextView) list.getChildAt(1).findViewById(R.id.collection_snapshot_tag_item_tv_tagname)).getText();
		StyleSpan bold = comment.getSpans(0, comment.length(), StyleSpan.class)[0];
		assertEquals(Typeface.BOLD, bold.getStyle());
		// The query "Started" matches the lowercase "started" in the comment, and the bold span
		// keeps the comment's own letters.
		assertEquals("started", comment.subSequence(comment.getSpanStart(bold), comment.getSpanEnd(bold)).toString());

		// The query is kept when the screen is opened again; a tag result opens its snapshot.
		SearchActivity again = search(null);
		EditText field = (EditText) again.findViewById(R.id.et_search);
		assertEquals("Started", field.getText().toString());
		// The keyboard's Next comes without a key event.
		field.onEditorAction(EditorInfo.IME_ACTION_NEXT);
		list = (ListView) again.findViewById(R.id.search_lv);
		assertEquals(3, results(list).length);
		list.getChildAt(0).performClick();
		assertTrue(again.isFinishing());
		CollectionGalleryActivity gallery = Phone.openNext(CollectionGalleryActivity.class);
		assertEquals("Getting_Started_Slide1.png", ((TextView) gallery.findViewById(R.id.snapshot_tv_title)).getText().toString());
	}
}
