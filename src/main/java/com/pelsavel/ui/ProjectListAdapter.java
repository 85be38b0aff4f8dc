package com.pelsavel.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelsavel.App;
import com.pelsavel.R;
import com.pelsavel.controller.ProjectOperation;

import java.io.File;

/**
 * Shows project folders with an icon for the project kind, the folder name and the stored build
 * target. The items are the File objects, which ProjectOperation reads on click.
 */
public class ProjectListAdapter extends ArrayAdapter<File> {

	private int mLayout;
	private LayoutInflater mInflater;
	private SharedPreferences mBuildPrefs;
	private ProjectOperation mOperation;

	/**
	 * projects may be null (listFiles of a missing folder); that gives an empty list. context is
	 * the ProjectsActivity, which ProjectOperation needs.
	 */
	public ProjectListAdapter(Context context, int layout, File[] projects) {
		super(context, layout, projects == null ? new File[0] : projects);
		mLayout = layout;
		mInflater = LayoutInflater.from(context);
		mBuildPrefs = context.getSharedPreferences(App.PREF_BUILD, Context.MODE_PRIVATE);
		mOperation = new ProjectOperation((Activity) context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(mLayout, parent, false);
			holder = new ViewHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.projectlist_item_icon);
			holder.name = (TextView) convertView.findViewById(R.id.projectlist_item_name);
			holder.details = (TextView) convertView.findViewById(R.id.projectlist_item_details);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		File project = getItem(position);
		String name = project.getName();
		holder.icon.setImageResource(getIconResId(project));
		holder.name.setText(name);

		// Same key that ProjectOperation.isCanBuild and the Build action read.
		String target = mBuildPrefs.getString(name + App.PREF_TARGET_SUFFIX, "");
		if (target.length() > 0)
			holder.details.setText(getContext().getString(R.string.lbl_buildtarget) + ": " + target);
		else
			holder.details.setText("");
		return convertView;
	}

	/**
	 * Asks ProjectOperation, SVN before Git, so the icon agrees with the operations offered for
	 * the project.
	 */
	private int getIconResId(File project) {
		if (mOperation.isCanSvnSync(project))
			return R.drawable.prj_android_svn;
		if (mOperation.isCanGitSync(project))
			return R.drawable.prj_android_git;
		if (mOperation.isAndroidProject(project))
			return R.drawable.prj_android;
		return R.drawable.prj_unknown;
	}

	private static class ViewHolder {
		ImageView icon;
		TextView name;
		TextView details;
	}
}
