/*
 * Shows the cases that LighterManager.instance loaded, starting on the current one, and on a tap
 * stores that case's name in Preferences.instance. Both singletons must exist before this activity
 * starts.
 */
package com.lanvenix.ilightr.prefs;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.lanvenix.ilightr.R;
import com.lanvenix.ilightr.model.Lighter;
import com.lanvenix.ilightr.model.LighterManager;

import java.util.ArrayList;

/**
 * A gallery of the cases by their full-lighter previews; the one tapped is kept and ends the
 * activity with RESULT_OK.
 */
public class SelectCaseActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gallery);

		final ArrayList<Lighter> lighters = LighterManager.instance.getLighters();

		UberGallery gallery = (UberGallery) findViewById(R.id.gallery);
		gallery.setAdapter(new BaseAdapter() {
			public int getCount() {
				return lighters.size();
			}

			public Object getItem(int position) {
				return lighters.get(position);
			}

			public long getItemId(int position) {
				return position;
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				// A new view and a fresh decode on each call; convertView is not reused.
				ImageView view = new ImageView(SelectCaseActivity.this);
				view.setImageBitmap(lighters.get(position).getFullImage());
				return view;
			}
		});
		// getLighter returns an element of this same list, so indexOf gives its position.
		gallery.setSelection(lighters.indexOf(LighterManager.instance.getLighter()));

		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Stored by name, so the choice still resolves if packs load in another order.
				Preferences.instance.setSelectedCaseName(lighters.get(position).name);
				setResult(RESULT_OK);
				finish();
			}
		});
	}
}
