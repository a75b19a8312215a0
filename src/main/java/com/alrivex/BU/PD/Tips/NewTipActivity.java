/*
 * Takes a subject and an optional location and turns them into a Tip whose id is a random UUID.
 * Tip.createInDB writes it, and the user is sent back to TipListActivity with
 * FLAG_ACTIVITY_CLEAR_TOP. An empty subject raises an alert and stores nothing.
 */
package com.alrivex.BU.PD.Tips;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockActivity;

import java.util.UUID;

/**
 * Makes a new tip from a subject and a location, then returns to a fresh tip list.
 */
public class NewTipActivity extends SherlockActivity {

	private EditText subject;
	private EditText location;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_tip);
		subject = (EditText) findViewById(R.id.subject);
		location = (EditText) findViewById(R.id.location);

		findViewById(R.id.submit_tip).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only an exactly empty subject is refused, so whitespace alone passes. Location
				// is never checked, so an empty field is stored as an empty string.
				if (subject.getText().toString().equals("")) {
					new AlertDialog.Builder(NewTipActivity.this).setTitle(R.string.alert_label)
							.setMessage(R.string.subject_not_supplied).setPositiveButton("Continue", null).show();
					return;
				}
				Tip tip = new Tip();
				// Tip builds its content URI from this id.
				tip.setId(UUID.randomUUID().toString());
				tip.setTitle(subject.getText().toString());
				tip.setLocation(location.getText().toString());
				// The unseen flag is stored as false because setNew is never called here.
				tip.createInDB();

				Intent intent = new Intent(getApplicationContext(), TipListActivity.class);
				// If a tip list is already in the back stack, the screens above it are closed.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				overridePendingTransition(R.anim.right_slide_out_back, R.anim.right_slide_in_back);
			}
		});
	}
}
