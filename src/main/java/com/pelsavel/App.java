/*
 * Holds the preference file and key names, fixed links and the SVN config path that the activities
 * share. It also resolves the working root directory from the "GLOBAL" preferences. The root is
 * read once, when an instance is built. The projects and libs directories are derived from it by
 * plain string appending, so the stored root must end with a slash.
 */
package com.pelsavel;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

public class App {
	
	public static final String PREF_GLOBAL = "GLOBAL";
	public static final String PREF_GLOBAL_ROOT = "GLOBAL_ROOT";
	public static final String PREF_TARGET_SUFFIX = "_buildTarget";
	public static final String PREF_PREV_COMMIT_MESSAGE = "prev_commit_msg";
	
	public static final String PREF_REPOSITORY = "REPOSITORY";
	public static final String PREF_REPOSITORY_URL = "rep_url";
	public static final String PREF_REPOSITORY_USER = "rep_user";
	public static final String PREF_REPOSITORY_PWD = "rep_pwd";
	
	public static final String PREF_BUILD = "BUILD";
	
	public static final String PREF_EDITOR = "EDITOR";
	public static final String PREF_EDITOR_TEXT_SIZE = "editor_text_size";
	public static final String PREF_EDITOR_AUTOCOMPLETE_AFTER_DOT = "autocomplete_after_dot";
	public static final String PREF_EDITOR_AUTOSAVE_INTERVAL = "editor_autosave_interval";
	
	public static final String ACTION_LIBLOAD = "ACTION_LIBLOAD";
	public static final String SITE_URL = "http://api.example/api_lib/";
	public static final String PAY_YANDEX_LINK = "https://money.yandex.ru/quickpay/confirm.xml?receiver=RECEIVER_ACCOUNT_ID&FormComment=Оплата товара/услуги&short-dest=Оплата товара/услуги&writable-targets=false&writable-sum=true&comment-needed=true&targets=Содействие реализации нового функционала в проекте pelsavel %s&sum=50&mail=1";
	public static final String PAY_PAYPAL_LINK = "https://www.paypal.com/ru/cgi-bin/webscr?cmd=_xclick&business=developer@mail.example&item_name=%s&currency_code=USD&amount=2";
	/**
	 * Computed once, when the class loads, from the external storage directory at that moment.
	 */
	public static final String SVN_CONF_DIR = Environment.getExternalStorageDirectory() + "/Android/data/com.pelsavel/svn/";
	
	// for libs
	public static final String [] LIBS_JAR_NAME = new String[]{"2.2_level8.jar", "2.3_level9.jar", "2.3.3_level10.jar", "3.0_level11.jar"};
	
	/**
	 * Fixed at construction, so a root changed later in preferences is only seen by App instances
	 * created after the change.
	 */
	private String START_DIR;
	
	public App(Context mContext) {
		SharedPreferences mPreferences = mContext.getSharedPreferences(PREF_GLOBAL, Context.MODE_PRIVATE);
		// When no root is stored, the default is an "andjedi" folder on external storage; with
		// storage at /mnt/sdcard, getProjectsDir then gives "/mnt/sdcard/andjedi/projects/".
		START_DIR = mPreferences.getString(PREF_GLOBAL_ROOT, Environment.getExternalStorageDirectory()+"/andjedi/");
	}
	
	public String getStartDir() {
		return START_DIR;
	}
	
	public String getProjectsDir() {
		// There is no separator here, so a root stored without a trailing slash would give
		// "…rootprojects/".
		return START_DIR + "projects/";
	}
	
	public String getLibDir() {
		return START_DIR + "libs/";
	}
	
}
