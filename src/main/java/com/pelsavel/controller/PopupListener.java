/*
 * Base for handlers that show a titled dialog listing operations whenever a view is clicked or
 * long-clicked or a list item is clicked. A subclass implements onClickPopupItem to act on the
 * choice; which view or item started the popup is not passed on.
 */
package com.pelsavel.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;

public abstract class PopupListener implements View.OnClickListener, AdapterView.OnItemClickListener, View.OnLongClickListener {
    private Activity act;
    private String[] operList;
    private String title;

    public PopupListener(Activity act, String title, String[] operList) {
        this.act = act;
        this.title = title;
        this.operList = operList;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        showPopup();
    }

    @Override
    public void onClick(View view) {
        showPopup();
    }

    @Override
    public boolean onLongClick(View v) {
        showPopup();
        // False reports the long click as not consumed to the view system.
        return false;
    }

    public void showPopup() {
        AlertDialog.Builder builder = new AlertDialog.Builder(act);
        builder.setTitle(title);
        builder.setItems(operList, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onClickPopupItem(which);
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Receives the 0-based position of the chosen entry in operList, e.g. 1 for the second
     * operation.
     */
    public abstract void onClickPopupItem(int index);
}
