/*
 * Shows each resolved share target as a dialog row with the app's label and, on its left, the
 * app's icon.
 */
package com.lantatra.mobile.share;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/** The share dialog's list: each app's label and icon; an item is that app's ResolveInfo. */
public class ShareIntentListAdapter extends ArrayAdapter<Object> {

    public ShareIntentListAdapter(Activity activity, Object[] items) {
        super(activity, android.R.layout.select_dialog_item, android.R.id.text1, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base class fills text1 from the item's toString, and that text is then replaced. The
        // cast holds because the row in select_dialog_item is the text1 TextView itself.
        TextView view = (TextView) super.getView(position, convertView, parent);
        ResolveInfo info = (ResolveInfo) getItem(position);
        PackageManager packageManager = getContext().getPackageManager();
        view.setText(info.loadLabel(packageManager));
        view.setCompoundDrawablesWithIntrinsicBounds(info.loadIcon(packageManager), null, null, null);
        return view;
    }
}
