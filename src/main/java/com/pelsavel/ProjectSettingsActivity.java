/*
 * Edits one project, named by the PROJECT_NAME intent extra: its folder name and its build target.
 * The target is kept in the PREF_BUILD preferences under the project name plus PREF_TARGET_SUFFIX.
 * onCreate fills the preference screen and offers as targets the stripped file names found in the
 * library directory. onBackPressed reads the screen back, renames the project folder if the name
 * changed and stores the chosen target. pName is shared by both methods and changes only when the
 * rename succeeds, so the target is stored under whatever name the folder ends up with.
 */
package com.pelsavel;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;

import java.io.File;

public class ProjectSettingsActivity extends PreferenceActivity {
	
	private String pName = "";	
	private SharedPreferences pref;
	
	public static final String PROJECT_NAME = "project_name";

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pref = getSharedPreferences(App.PREF_BUILD, Context.MODE_PRIVATE);
		
		pName = getIntent().getStringExtra(PROJECT_NAME);
		// With no name, no preferences are loaded and the screen stays empty.
		if(pName == null || pName.length() == 0) return;		
			
		addPreferencesFromResource(R.layout.preferences);

        EditTextPreference prjName = (EditTextPreference)findPreference("prefPrjName");
        
        prjName.setDefaultValue(pName);
        prjName.setText(pName);
               
        String[] targetsl = new File(new App(this).getLibDir()).list(); 
        // list() returns null when the directory is missing or unreadable. An empty array keeps
        // the loop and the list preference working with zero targets.
        if(targetsl == null) targetsl = new String[0];
        
        String[] targets = new String[targetsl.length];
        for (int i = 0; i < targetsl.length; i++) {
			// Entries and values are the same stripped names, for example "lib.jar" becomes "lib".
			// replace removes every ".jar" in the name, not only a trailing one.
			targets[i] = targetsl[i].replace(".jar", "");
		};
        
        ListPreference prjTarget = (ListPreference)findPreference("prefTraget");
        prjTarget.setEntries(targets);
        prjTarget.setEntryValues(targets); 
        
        // Preselects the target stored for this project; when none is stored, the value passed is
        // the empty string.
        prjTarget.setValue(pref.getString(pName+App.PREF_TARGET_SUFFIX, ""));
	}

	@Override
	public void onBackPressed() {
		// Without a project name onCreate loaded no preferences, so there is nothing to save.
		if(pName == null || pName.length() == 0) {
			super.onBackPressed();
			return;
		}
		EditTextPreference prjName = (EditTextPreference)findPreference("prefPrjName");
        
        // The name is read from the preference's edit box.
        String newPrjName = prjName.getEditText().getText().toString();
        
        if(!pName.equals(newPrjName)) 
        {
        	// The name is appended straight to the projects directory string with no separator
        	// added between them.
        	File prj = new File(new App(this).getProjectsDir() + pName);
        	// renameTo returns false on failure. pName then keeps the old name, so the target
        	// below is saved under the old project's key.
        	if(prj.renameTo(new File(new App(this).getProjectsDir() + newPrjName))){
        		pName = newPrjName;
        	}
        }
        
        ListPreference prjTarget = (ListPreference)findPreference("prefTraget");
        
        String newTarget = prjTarget.getValue();
        
        // commit() reports whether the write succeeded, and that becomes the result read by
        // ProjectsActivity.onActivityResult: 0 when saved and 1 when not.
        setResult(pref.edit().putString(pName+App.PREF_TARGET_SUFFIX, newTarget).commit() ? ProjectsActivity.RESULT_OK : ProjectsActivity.RESULT_FAIL);
        
		super.onBackPressed();
	}
	
}
