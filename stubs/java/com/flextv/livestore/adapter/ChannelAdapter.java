// Stands in for the host app (com.flextv.livestore): the live channel list, ConstraintLayout rows built in code.
package com.flextv.livestore.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.flextv.livestore.R;
import com.flextv.livestore.helper.ImageLoader;
import com.flextv.livestore.models.EPGChannel;
import com.garlafen.ibo.RokuSkin;

import java.util.List;

/**
 * Builds each channel row in code as a 40dp ConstraintLayout: number, logo, a name stretching
 * between logo and star, and the star at the end, all centred vertically, before
 * RokuSkin.prepareLiveChannelRow gets the row. Binding fills number and name, shows the star only
 * for favourites (INVISIBLE otherwise, so it keeps its space) and loads the icon through
 * ImageLoader. Focus, click and long click report the channel through OnChannel with the flag
 * pairs noted there; a long click consumes the event.
 */
public class ChannelAdapter extends RecyclerView.Adapter<ChannelAdapter.Holder> {
    // Told of a focused (false, false), clicked (true, false) or long-clicked (false, true) channel.
    public interface OnChannel { void onChannel(EPGChannel epgChannel, Integer position, Boolean is_clicked, Boolean is_long_clicked); }

    List<EPGChannel> epgChannels;
    final OnChannel onChannel;

    public ChannelAdapter(List<EPGChannel> epgChannels, OnChannel onChannel) { this.epgChannels = epgChannels; this.onChannel = onChannel; }

    @Override public int getItemCount() { return epgChannels.size(); }

    @Override public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext(); float dp = context.getResources().getDisplayMetrics().density;
        ConstraintLayout row = new ConstraintLayout(context);
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (40 * dp)));
        row.setFocusable(true); row.setClickable(true); row.setLongClickable(true); row.setPadding((int) (6 * dp), 0, (int) (6 * dp), 0);
        TextView num = text(context, R.id.txt_num); ImageView logo = image(context, R.id.image_channel); TextView name = text(context, R.id.txt_name); ImageView fav = image(context, R.id.image_fav);
        fav.setImageResource(android.R.drawable.star_big_on); logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        ConstraintLayout.LayoutParams p = params((int) (36 * dp)); p.startToStart = ConstraintLayout.LayoutParams.PARENT_ID; row.addView(num, p);
        p = params((int) (44 * dp)); p.startToEnd = R.id.txt_num; p.height = (int) (27 * dp); row.addView(logo, p);
        p = params(0); p.startToEnd = R.id.image_channel; p.endToStart = R.id.image_fav; p.leftMargin = (int) (8 * dp); row.addView(name, p);
        p = params((int) (24 * dp)); p.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID; p.height = (int) (24 * dp); row.addView(fav, p);
        RokuSkin.prepareLiveChannelRow(row);
        return new Holder(row);
    }

    static TextView text(Context context, int id) { TextView view = new TextView(context); view.setId(id); view.setTextColor(Color.WHITE); view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14); view.setSingleLine(true); view.setEllipsize(TextUtils.TruncateAt.END); return view; }
    static ImageView image(Context context, int id) { ImageView view = new ImageView(context); view.setId(id); return view; }
    static ConstraintLayout.LayoutParams params(int width) {
        ConstraintLayout.LayoutParams p = new ConstraintLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.topToTop = ConstraintLayout.LayoutParams.PARENT_ID; p.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID; return p;
    }

    @Override public void onBindViewHolder(Holder holder, int position) {
        EPGChannel channel = epgChannels.get(position);
        holder.txt_num.setText(channel.getNum()); holder.txt_name.setText(channel.getName());
        holder.image_fav.setVisibility(channel.isIs_favorite() ? View.VISIBLE : View.INVISIBLE);
        ImageLoader.load(holder.image_channel, channel.getStream_icon(), 120);
    }

    public class Holder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener, View.OnFocusChangeListener {
        final TextView txt_num, txt_name;
        final ImageView image_channel, image_fav;
        Holder(View row) {
            super(row); txt_num = row.findViewById(R.id.txt_num); txt_name = row.findViewById(R.id.txt_name); image_channel = row.findViewById(R.id.image_channel); image_fav = row.findViewById(R.id.image_fav);
            row.setOnClickListener(this); row.setOnLongClickListener(this); row.setOnFocusChangeListener(this);
        }
        @Override public void onClick(View v) { int position = getBindingAdapterPosition(); if (position != RecyclerView.NO_POSITION) onChannel.onChannel(epgChannels.get(position), position, true, false); }
        @Override public boolean onLongClick(View v) { int position = getBindingAdapterPosition(); if (position == RecyclerView.NO_POSITION) return false; onChannel.onChannel(epgChannels.get(position), position, false, true); return true; }
        @Override public void onFocusChange(View v, boolean hasFocus) { int position = getBindingAdapterPosition(); if (hasFocus && position != RecyclerView.NO_POSITION) onChannel.onChannel(epgChannels.get(position), position, false, false); }
    }
}
