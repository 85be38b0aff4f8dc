/*
 * Shows the donate_btns layout and wires its Yandex button to open the Yandex payment link through
 * an ACTION_VIEW intent, letting the system pick the app that handles the URL.
 */
package com.pelsavel;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class DonateActivity  extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.donate_btns);
		
		// yandex btn
		Button btnYandex = (Button)findViewById(R.id.btn_yandex);
		btnYandex.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(App.PAY_YANDEX_LINK));
				DonateActivity.this.startActivity(myIntent);
			}
		});
	}
	
}
