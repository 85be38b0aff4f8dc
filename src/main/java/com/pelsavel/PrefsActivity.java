/*
 * Shows the editor settings stored in the PREF_EDITOR shared preferences and writes them back when
 * the save button is pressed. onCreate fills the font size, autosave interval and dot-autocomplete
 * fields from stored values. The click handler reads the same views again, parses them and commits
 * all three values in one edit before closing the screen.
 */
package com.pelsavel;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

public class PrefsActivity extends Activity {

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		final SharedPreferences prefs = getSharedPreferences(App.PREF_EDITOR, MODE_PRIVATE);
		
		setContentView(R.layout.prefs);
		
		((EditText )findViewById(R.id.editor_font_size)).setText(String.valueOf(prefs.getFloat(App.PREF_EDITOR_TEXT_SIZE, 14.f)));
		
		long l = prefs.getLong(App.PREF_EDITOR_AUTOSAVE_INTERVAL, 10);
		((EditText )findViewById(R.id.editor_autosaveinterval)).setText(String.valueOf(l));
		
		boolean b = prefs.getBoolean(App.PREF_EDITOR_AUTOCOMPLETE_AFTER_DOT, true);
		((CheckBox )findViewById(R.id.editor_dotautocomplete)).setChecked(b);
		
		((Button )findViewById(R.id.save_prefs)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A parse failure, such as "abc" or an empty field, throws before edit() is
				// reached. Nothing is saved, a toast is shown and the screen stays open.
				try{
					float f = Float.parseFloat(((EditText )findViewById(R.id.editor_font_size)).getText().toString());
					long l = Long.parseLong(((EditText )findViewById(R.id.editor_autosaveinterval)).getText().toString());
					boolean b = ((CheckBox )findViewById(R.id.editor_dotautocomplete)).isChecked();
					
					// commit() writes synchronously, so the values are stored before onBackPressed
					// closes the screen.
					prefs.edit()
						.putFloat(App.PREF_EDITOR_TEXT_SIZE, f)
						.putLong(App.PREF_EDITOR_AUTOSAVE_INTERVAL, l)
						.putBoolean(App.PREF_EDITOR_AUTOCOMPLETE_AFTER_DOT, b)
					.commit();
					
					onBackPressed();
				}catch(Exception e){
					e.printStackTrace();
					Toast.makeText(PrefsActivity.this, R.string.msg_indata, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
}
