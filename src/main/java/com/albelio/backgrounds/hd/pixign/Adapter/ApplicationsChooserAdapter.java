/*
 * Shows a list of app items as icon rows in a RecyclerView and reports the package name of a
 * tapped row through the abstract onAppSelected, which a subclass supplies. The constructor reads
 * three pixel paddings and the row layout once. Each bind sets the icon, then the padding, then a
 * click listener that looks up the item at tap time.
 */
package com.albelio.backgrounds.hd.pixign.Adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.albelio.backgrounds.hd.pixign.R;
import com.albelio.backgrounds.hd.pixign.Util.AppItem;

import java.util.List;

public abstract class ApplicationsChooserAdapter extends RecyclerView.Adapter<AppListViewHolder> {
    private List<AppItem> appItemList;
    private Context mContext;
    int paddingLeft;
    int paddingRight;
    int padding;
    int layout;
    LayoutInflater inflater;

    public ApplicationsChooserAdapter(Context context, List<AppItem> appItemList, int layout) {
        this.appItemList = appItemList;
        mContext = context;
        // getDimension returns pixels as a float, and the cast truncates it, so 10.5 becomes 10.
        paddingLeft = (int) context.getResources().getDimension(R.dimen.ic_facebook_padding_left);
        paddingRight = (int) context.getResources().getDimension(R.dimen.ic_facebook_padding_right);
        padding = (int) context.getResources().getDimension(R.dimen.app_icon_padding);
        this.layout = layout;
        inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public AppListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new AppListViewHolder(inflater
                .inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(final AppListViewHolder holder, int position) {
        final AppItem appItem = appItemList.get(position);
        int icon = appItem.getIcon();
        // An icon id of 0 puts back the layout's icon, so a recycled row shows no other app's icon.
        if (icon != 0) {
            holder.ivIcon.setImageResource(icon);
        } else {
            holder.ivIcon.setImageResource(R.drawable.ic_share);
        }

        // Each branch sets all four sides, so a recycled row never keeps the other branch's
        // padding. Only a first row showing that round button drawable gets the horizontal-only
        // padding.
        if (holder.getAdapterPosition() == 0
                && appItem.getIcon() == R.drawable.messenger_button_white_bg_round) {
            holder.ivIcon.setPadding(paddingLeft, 0, paddingRight, 0);
        } else {
            holder.ivIcon.setPadding(padding, padding, 0, padding);
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the row is tapped, not when it is bound, so a row that
                // has moved since binding still reports its current item.
                onAppSelected(appItemList.get(holder.getAdapterPosition()).getPackageName());
            }
        });

    }

    @Override
    public int getItemCount() {
        return appItemList.size();
    }

    public abstract void onAppSelected(String packageName);
}
