/*
 * Shows LanguageInfo names in a RecyclerView, adds a check icon to enabled entries and passes taps
 * to an optional listener. onCreateViewHolder and onBindViewHolder delegate to newViewHolder and
 * bindItem, and the cast in between holds because only LanguageViewHolder is ever created.
 * setItems stores the caller's list without notifying, so the caller must trigger a refresh. The
 * listener is read at tap time, so it can be set or replaced after the rows exist.
 */
package com.dallarex.fireplace.adapter;

import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dallarex.fireplace.R;
import com.dallarex.fireplace.bean.LanguageInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The raw adapter type makes onBindViewHolder receive a plain ViewHolder, hence the cast there.
 */
public class LanguageAdapter extends RecyclerView.Adapter {
    private LanguageAdapter.OnItemClickListener clickListener;
    private List<LanguageInfo> items;

    @Override
    public int getItemCount() {
        // Reports zero rows until setItems supplies a list.
        return this.items == null ? 0 : this.items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return this.newViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        this.bindItem((LanguageViewHolder)holder, position);
    }

    public void setOnItemClickListener(LanguageAdapter.OnItemClickListener onItemClickListener) {
        this.clickListener = onItemClickListener;
    }

    public void bindItem(LanguageViewHolder holder, int position) {
        LanguageInfo languageInfo = this.items.get(position);
        holder.nameText.setText(languageInfo.getName());
        // Selected language shows a check icon on the right
        if(languageInfo.isEnabled()) {
            // setCompoundDrawables only draws with bounds already set, which the holder's
            // constructor does.
            holder.nameText.setCompoundDrawables(null, null, holder.selectedIcon, null);
        } else {
            // Clearing is needed because holders are recycled, so a row that once showed an
            // enabled entry would otherwise keep the icon.
            holder.nameText.setCompoundDrawables(null, null, null, null);
        }

    }

    public void setItems(List<LanguageInfo> items) {
        // The list is held by reference, so later changes to it by the caller also change what is
        // bound.
        this.items = items;
    }

    public LanguageAdapter.LanguageViewHolder newViewHolder(ViewGroup parent, int viewType) {
        // The parent supplies layout params, and false leaves attaching the view to RecyclerView.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_langauge, parent, false);
        return new LanguageViewHolder(view);
    }

    public List<LanguageInfo> getItems() {
        // When no list was set, a fresh empty list is returned, so adding to it does not add rows.
        return this.items != null ? this.items : new ArrayList<LanguageInfo>();
    }

    class LanguageViewHolder extends RecyclerView.ViewHolder {
        private Drawable selectedIcon;
        private TextView nameText;

        public LanguageViewHolder(View itemView) {
            super(itemView);
            // Each holder loads its own icon and sizes it to its minimum dimensions so
            // setCompoundDrawables can draw it.
            this.selectedIcon = ContextCompat.getDrawable(itemView.getContext(), R.drawable.ic_select);
            this.selectedIcon.setBounds(0, 0, this.selectedIcon.getMinimumWidth(), this.selectedIcon.getMinimumHeight());
            this.nameText = (TextView)itemView.findViewById(R.id.mTvLanguage);
            // Only taps on the text view are reported, not taps elsewhere in the row.
            this.nameText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(LanguageAdapter.this.clickListener != null) {
                        // The position is read at click time so it matches the row's current
                        // place, and it can be RecyclerView.NO_POSITION while a layout is pending.
                        LanguageAdapter.this.clickListener.onItemClick(LanguageViewHolder.this.getAdapterPosition(), LanguageViewHolder.this.nameText);
                    }

                }
            });
        }
    }

    public interface OnItemClickListener {
        void onItemClick(int position, View view);
    }
}
