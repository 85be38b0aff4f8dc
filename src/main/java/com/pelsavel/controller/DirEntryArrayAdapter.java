/*
 * Adapts a list of DirEntry objects to list rows, each showing a kind icon, the name, the revision
 * and the last author. The superclass gets no items; getCount, getItem and getView read the list
 * passed in directly, so the base class's own item storage stays empty. Rows are recycled through
 * a ViewHolder stored as the row's tag.
 */
package com.pelsavel.controller;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelsavel.R;
import com.pelsavel.svn.model.DirEntry;

import java.util.List;

public class DirEntryArrayAdapter extends ArrayAdapter<DirEntry> {
    /**
     * Held by reference, not copied, so later changes to the caller's list show up in what the
     * adapter reports.
     */
    private List<DirEntry> mFolderList;
    private LayoutInflater mInflater;
    
    public DirEntryArrayAdapter(Context context, List<DirEntry> folders) {
        // getView inflates its own row layout, so this layout id is not used for the rows it
        // builds.
        super(context, android.R.layout.simple_list_item_1);
        mFolderList = folders;
        mInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list shows no rows instead of failing.
        return mFolderList == null ? 0 : mFolderList.size();
    }
    
    @Override
    public DirEntry getItem(int position) {
        return mFolderList.get(position);
    }
    
    @Override
    public long getItemId(int position) {
        // The id is just the position, e.g. the third row has id 2.
        return position;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A new row is inflated and its child views looked up once; a recycled row reuses the
        // holder from its tag, so findViewById runs only for new rows.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.listrow_direntry, null);
            holder = new ViewHolder();
            holder.imgIcon = (ImageView)convertView.findViewById(R.id.listrow_direntry_icon);
            holder.txtTitle = (TextView)convertView.findViewById(R.id.listrow_direntry_title);
            holder.txtRevision = (TextView)convertView.findViewById(R.id.listrow_direntry_revision);
            holder.txtAuthor = (TextView)convertView.findViewById(R.id.listrow_direntry_author);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        DirEntry dir = mFolderList.get(position);
        
        holder.imgIcon.setImageResource(dir.getKindImgResId());
        holder.txtTitle.setText(dir.getName());
        // String.valueOf turns the revision into the text shown.
        holder.txtRevision.setText(String.valueOf(dir.getRevision()));
        holder.txtAuthor.setText(dir.getLastAuthor());
        
        return convertView;
    }
    
    private static class ViewHolder {
        ImageView imgIcon;
        TextView txtTitle;
        TextView txtRevision;
        TextView txtAuthor;
    }
}
