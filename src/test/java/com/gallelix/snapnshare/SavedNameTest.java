/*
 * Checks that a name typed once on the join screen is kept. Joining stores it; reloading the
 * preferences restores it together with the IP; the create and select-existing screens then open
 * with it already filled in. The steps must run in this order, because every later check reads
 * what the join click stored.
 */
package com.gallelix.snapnshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.EditText;

import com.gallelix.snapnshare.collaboration.CreateCollaborationActivity;
import com.gallelix.snapnshare.collaboration.JoinCollaborationActivity;
import com.gallelix.snapnshare.collaboration.SelectExistingCollectionActivity;
import com.gallelix.snapnshare.utils.MyPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SavedNameTest {

	@Test
	public void theNameEnteredOnceIsSavedLoadedAndFilledIn() throws Exception {
		// The Wi-Fi address is set before the join screen is built, because the IP asserted after
		// the reload must equal this value.
		Phone.setWifiIp("127.0.0.1");
		JoinCollaborationActivity join = Robolectric.buildActivity(JoinCollaborationActivity.class).setup().get();
		EditText name = (EditText) join.findViewById(R.id.peers_join_collaboration_et_alias);
		// A fresh start shows an empty alias field, so the name checked later can only come from
		// what this test types.
		assertEquals("", name.getText().toString());
		name.setText("Ann");
		((EditText) join.findViewById(R.id.peers_et_host_ip)).setText("127.0.0.1");
		Phone.viewWithText(join, "Join Collaboration").performClick();

		// Clearing the current user first means the name and IP asserted next can only come from
		// loadPrefs.
		Phone.app().setCurrentUser(null);
		MyPrefs.loadPrefs(Phone.app());
		assertEquals("Ann", Phone.app().getCurrentUser().name);
		assertEquals("127.0.0.1", Phone.app().getCurrentUser().ip);
		assertNull(Phone.app().getCurrentNonCollaborationCollection());

		CreateCollaborationActivity create = Robolectric.buildActivity(CreateCollaborationActivity.class).setup().get();
		assertEquals("Ann", ((EditText) create.findViewById(R.id.peers_et_alias)).getText().toString());
		SelectExistingCollectionActivity existing = Robolectric.buildActivity(SelectExistingCollectionActivity.class).setup().get();
		assertEquals("Ann", ((EditText) existing.findViewById(R.id.peers_select_existing_collection_et_alias)).getText().toString());
	}
}
