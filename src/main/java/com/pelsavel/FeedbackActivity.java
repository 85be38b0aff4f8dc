/*
 * Lets the user vote for a feature. Radio buttons are built from the features array, plus an
 * "Other" choice whose free-text field is enabled only while it is checked. One button offers a
 * Yandex payment whose link carries the chosen feature; the other opens an email chooser with the
 * vote in the body. The text field's enabled state serves as the record of whether "Other" is
 * selected.
 */
package com.pelsavel;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.pelsavel.controller.PopupListener;

public class FeedbackActivity extends Activity implements RadioGroup.OnCheckedChangeListener, View.OnClickListener {
	
	/**
	 * Kept far above the feature indices 0 to 3 so this id cannot collide with the ids of the
	 * generated buttons.
	 */
	private static final int OTHER = 9999;

	private RadioGroup mRadioGroup;
	private EditText mOtherEditText;

	private static final String[] features = { "Code autoformatting",
			"Git push support",
			"SQL Explorer",
			"Support bash script"
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.feedback);
		
		mRadioGroup = (RadioGroup) findViewById(R.id.radioGroup);
		mRadioGroup.requestFocus();
		mRadioGroup.setOnCheckedChangeListener(this);

		for (int i = 0; i < features.length; i++) {
			String feature = features[i];
			RadioButton rb = new RadioButton(this);
			// The id equals the array index, so onClick can map the checked id straight back to
			// features[id].
			rb.setId(i);
			rb.setText(feature);
			mRadioGroup.addView(rb);
		};

		final RadioButton other = new RadioButton(this);
		other.setText("Other:");
		other.setId(OTHER);
		mRadioGroup.addView(other);

		// select first by default
		mRadioGroup.post(new Runnable() {
			public void run() {
				mRadioGroup.check(0);
			}
		});

		mOtherEditText = (EditText) findViewById(R.id.otherText);
		// Limits the free-text vote to 60 characters.
		mOtherEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(60) });

		findViewById(R.id.btnDonateFeature).setOnClickListener(this);
		findViewById(R.id.btnFreeFeature).setOnClickListener(this);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		if (checkedId == OTHER) {
			mOtherEditText.setEnabled(true);
		} else
			mOtherEditText.setEnabled(false);
	}

	@Override
	public void onClick(View v) {
		String feature;
		// The field is enabled only while "Other" is checked, so this test stands in for comparing
		// the checked id with OTHER.
		if (mOtherEditText.isEnabled())
			feature = mOtherEditText.getText().toString();
		else
			feature = features[mRadioGroup.getCheckedRadioButtonId()];
		
		switch (v.getId()) {
		case R.id.btnDonateFeature:
			// A final copy is needed for the anonymous PopupListener below to capture the value.
			final String s = feature;
			PopupListener popupListener = new PopupListener(this,getString(R.string.donate_feature), new String[]{"Yandex Money"}) {
				@Override
				public void onClickPopupItem(int indx) {
					switch (indx) {
					case 0:
						// The feature is wrapped in parentheses and put in place of the %s in the
						// link, so "SQL Explorer" is sent as "(SQL Explorer)".
						String url = String.format(App.PAY_YANDEX_LINK, "(" + s + ")");
						Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						FeedbackActivity.this.startActivity(myIntent);
						break;
					}
				}
			};
			// The popup is shown directly because this click handler serves both buttons, so it
			// cannot be set as either button's listener.
			popupListener.showPopup();
			break;
		case R.id.btnFreeFeature:
			/* Create the Intent */
            final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

            /* Fill it with Data */
            emailIntent.setType("message/email");
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {"developer@mail.example"});
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Feedback");
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "My vote: " + feature);

            /* Send it off to the Activity-Chooser */
            startActivity(Intent.createChooser(emailIntent, getString(R.string.choose_email_client)));
			break;
		}
	}
	
}
