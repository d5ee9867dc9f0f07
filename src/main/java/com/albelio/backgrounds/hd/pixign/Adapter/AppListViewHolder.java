/*
 * Holds a row's icon view, looked up once by id when the row is created so that each bind can
 * reuse it.
 */
package com.albelio.backgrounds.hd.pixign.Adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.albelio.backgrounds.hd.pixign.R;

public class AppListViewHolder extends RecyclerView.ViewHolder {
    ImageView ivIcon;

    public AppListViewHolder(View itemView) {
        super(itemView);
        ivIcon = (ImageView) itemView.findViewById(R.id.imageIcon);
    }
}
