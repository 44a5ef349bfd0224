// Stands in for the host app (com.flextv.livestore): the live category list.
package com.flextv.livestore.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.flextv.livestore.R;
import com.flextv.livestore.models.CategoryModel;
import com.garlafen.ibo.RokuSkin;

import java.util.List;

/**
 * Binds categories to rows showing the name and the count the Counter callback gives, highlighting
 * the selected position. Focus reports a category with is_clicked false, a click with true.
 * setSelected redraws the old and new rows, and every bind calls RokuSkin.categoryVisualChanged.
 */
public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.Holder> {
    // Told of a focused (false) or clicked (true) category.
    public interface OnCategory { void onCategory(CategoryModel categoryModel, Integer position, Boolean is_clicked); }
    // The channel count of a category.
    public interface Counter { int count(CategoryModel categoryModel); }

    List<CategoryModel> categoryModels;
    int selected_position;
    boolean is_m3u;
    final OnCategory onCategory;
    final Counter counter;

    public CategoryAdapter(List<CategoryModel> categoryModels, boolean is_m3u, Counter counter, OnCategory onCategory) {
        this.categoryModels = categoryModels; this.is_m3u = is_m3u; this.counter = counter; this.onCategory = onCategory;
    }

    public void setSelected(int position) { int old = selected_position; selected_position = position; notifyItemChanged(old); notifyItemChanged(position); }

    @Override public int getItemCount() { return categoryModels.size(); }

    @Override public Holder onCreateViewHolder(ViewGroup parent, int viewType) { return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_category, parent, false)); }

    @Override public void onBindViewHolder(Holder holder, int position) {
        CategoryModel category = categoryModels.get(position);
        holder.txt_name.setText(category.getName());
        holder.txt_count.setText(String.valueOf(counter.count(category)));
        holder.itemView.setSelected(position == selected_position);
        holder.itemView.setBackgroundColor(position == selected_position ? 0x33FFFFFF : 0);
        RokuSkin.categoryVisualChanged(holder.itemView.getContext());
    }

    public class Holder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnFocusChangeListener {
        final TextView txt_name, txt_count;
        Holder(View row) {
            super(row); txt_name = row.findViewById(R.id.txt_name); txt_count = row.findViewById(R.id.txt_count);
            row.setOnClickListener(this); row.setOnFocusChangeListener(this);
        }
        @Override public void onClick(View v) { int position = getBindingAdapterPosition(); if (position != RecyclerView.NO_POSITION) onCategory.onCategory(categoryModels.get(position), position, true); }
        @Override public void onFocusChange(View v, boolean hasFocus) {
            int position = getBindingAdapterPosition(); if (!hasFocus || position == RecyclerView.NO_POSITION) return;
            onCategory.onCategory(categoryModels.get(position), position, false);
        }
    }
}
