/*
 * Shows one image per string item, finding a drawable at runtime whose resource name equals the
 * item text in the app's own package.
 */
package com.dalteria.myblechat.core;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.dalteria.myblechat.R;

import java.util.List;

public class ExpressionAdapter extends ArrayAdapter<String> {

    Context context;

    public ExpressionAdapter(Context context, int textViewResourceId, List<String> objects) {
        super(context, textViewResourceId, objects);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when one is offered and inflates row_expression otherwise.
        if (convertView == null)
            convertView = View.inflate(getContext(), R.layout.row_expression, null);
        ImageView imageView = (ImageView) convertView.findViewById(R.id.iv_expression);
        String filename = getItem(position);
        // getIdentifier returns 0 when no drawable has that name, which leaves the image empty.
        imageView.setImageResource(getContext().getResources().getIdentifier(filename, "drawable", getContext().getPackageName()));
        return convertView;
    }
}
