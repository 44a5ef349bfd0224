package com.garlafen.ibo;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class RokuSkin {
    static int RED = 0xFFC21807;

    static class LiveScreen {
        View categories;
        View channels;
        boolean explicitFull;
        FrameLayout fullPanel;
        boolean groupsOpen;
        boolean guideOpen;
        int originalResizeMode;
        Button previewButton;
        TextView previewHint;
        FrameLayout stage;
        View surface;
        TimelineGuide timelineGuide;
        Activity a;
        float s;

        boolean full() {
            try { return Boolean.TRUE.equals(get(a, "is_full")); } catch(Exception ignored) { return false; }
        }

        void layoutPlayer() {
            // Floating playback keeps its own layout, so nothing here resizes or moves the player
            // while it floats.
            if(PlaybackRotation.keepFloating(a)) return;
            try {
                boolean full=full();
                // Full screen restores the stored original resize mode and the preview uses mode
                // 4; a failed call leaves the mode unchanged.
                try { invoke(get(a,"playerView"),"setResizeMode",new Class<?>[]{int.class},full?originalResizeMode:4); } catch(Exception ignored) { }
                // Full screen is kept only when it was entered explicitly; otherwise the flag is
                // cleared and setFull is called, and the rest of this pass is skipped.
                if(full&&!explicitFull) {
                    set(a,"is_full",false); privateCall(a,"setFull"); return;
                }
                // Leaving full screen clears explicitFull, so the next full screen must be
                // requested explicitly again.
                if(!full) { explicitFull=false; restorePreviewViewport(); }
                surface.setLayoutParams(new FrameLayout.LayoutParams(-1,-1));
                if(full) {
                    stage.setTranslationX(0f);
                    // Both sizes are in a 960x540 design space scaled by s; the 320x180 preview at
                    // (251,24) keeps the same 16:9 shape.
                    stage.setLayoutParams(RokuSkin.pos(0,0,960,540,s));
                    stage.setPadding(0,0,0,0); stage.setClipToOutline(false);
                    stage.setBackgroundColor(0xFF000000); stage.setForeground(null);
                    previewButton.setVisibility(View.GONE); previewHint.setVisibility(View.GONE);
                    stage.bringToFront(); showPanel();
                } else {
                    if(fullPanel!=null) fullPanel.setVisibility(View.GONE);
                    stage.setLayoutParams(RokuSkin.pos(251,24,320,180,s));
                    stage.setPadding((int)(2*s),(int)(2*s),(int)(2*s),(int)(2*s));
                    stage.setBackground(RokuSkin.shape(0xFF000000,RED,s*7)); stage.setClipToOutline(true);
                    stage.setForeground(RokuSkin.shape(0,RED,s*7));
                    previewButton.setVisibility(View.VISIBLE); previewHint.setVisibility(View.VISIBLE);
                    toggleGroups(groupsOpen,false);
                    categories.setVisibility(groupsOpen?View.VISIBLE:View.GONE); channels.setVisibility(View.VISIBLE);
                }
                // The skin hooks run after the base layout so their changes win; the full viewport
                // is isolated only in full screen.
                Atv4kSkin.fullViewport(this,full); MobileSkin.liveLayout(this); if(full) isolateFullViewport(); if(guideOpen&&timelineGuide!=null) timelineGuide.layoutVideo();
                Log.i("ATV-LiveViewport","full="+full+" sameParent="+(surface.getParent()==stage));
            } catch(Exception e) { Log.e("ATV-Live","Player size",e); }
        }

        void updateVisibleRows() {
            if(channels instanceof ViewGroup) {
                ViewGroup list=(ViewGroup)channels;
                for(int i=0;i<list.getChildCount();i++) list.getChildAt(i).setAlpha(1);
            }
        }

        void styleRows() {
            // Another skin that returns true has styled the rows itself, and the default styling
            // is skipped.
            if(MobileSkin.liveRows(this)) return;
            if(Atv4kSkin.styleRows(this)) return;
            if(categories instanceof ViewGroup) {
                ViewGroup list=(ViewGroup)categories;
                for(int i=0;i<list.getChildCount();i++) {
                    View row=list.getChildAt(i); TextView name=row.findViewById(id(a,"txt_name")); TextView badge=row.findViewById(id(a,"txt_count"));
                    if(badge!=null) badge.setVisibility(View.GONE);
                    if(name!=null) {
                        row.hasFocus(); name.setSingleLine(false); name.setMaxLines(2); name.setEllipsize(null);
                        name.setTextSize(TypedValue.COMPLEX_UNIT_PX,s*10); name.setTextColor(0xFFF4F5F7); AtvLiveChrome.categoryRow(row,name,s);
                    }
                }
            }
            if(channels instanceof ViewGroup) {
                ViewGroup list=(ViewGroup)channels;
                for(int i=0;i<list.getChildCount();i++) {
                    View row=list.getChildAt(i); TextView name=row.findViewById(id(a,"txt_name"));
                    if(name!=null) {
                        name.setTextSize(TypedValue.COMPLEX_UNIT_PX,s*12); boolean selected=row.hasFocus(); name.setTextColor(0xFFF4F5F7);
                        TextView item=row.findViewById(id(a,"txt_num")); if(item!=null) item.setTextColor(0xFFF4F5F7);
                        // Only the focused row gets the red border and darker fill.
                        row.setBackground(RokuSkin.shape(selected?0xFF221112:0xFF111315,selected?RED:0,s*5));
                    }
                }
            }
        }

        class Guide extends View {
            Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);

            Guide() { super(a); setFocusable(false); }

            void words(Canvas canvas, String value, float x, float y, int color, int size, float width) {
                paint.setColor(color); paint.setTypeface(type(a)); paint.setTextSize(size*s);
                while(value.length()>1 && paint.measureText(value)>width) value=value.substring(0,value.length()-2)+"…";
                canvas.drawText(value,x,y,paint);
            }

            protected void onDraw(Canvas canvas) {
                super.onDraw(canvas);
                // four half-hour slots starting at the current half hour
                long slot=1800000L; long now=System.currentTimeMillis();
                // The window starts at the current half hour and spans two hours; at 10:47 it
                // covers 10:30 to 12:30.
                long start=now/slot*slot; long span=4*slot; float wide=getWidth();
                SimpleDateFormat format=new SimpleDateFormat(clockPattern(a),new Locale("es","MX"));
                for(int i=0;i<4;i++) words(canvas,format.format(new Date(start+i*slot)),i*wide/4f+3*s,7*s,0xFFF4F5F7,10,wide/4-5*s);
                // Row drawing is clipped below the 19*s header so it never covers the time labels.
                canvas.save(); canvas.clipRect(0,19*s,getWidth(),getHeight());
                float top=Float.MAX_VALUE; float bottom=0;
                if(channels instanceof ViewGroup) {
                    ViewGroup list=(ViewGroup)channels;
                    for(int index=0;index<list.getChildCount();index++) {
                        // Row bounds are shifted by the list's top minus this view's top to land
                        // in guide coordinates.
                        View row=list.getChildAt(index); float y=row.getTop()+channels.getTop()-getTop();
                        float end=row.getBottom()+channels.getTop()-getTop();
                        if(row.getBottom()<=0||row.getTop()>=channels.getHeight()) continue;
                        top=Math.min(top,y); bottom=Math.max(bottom,end); paint.setStyle(Paint.Style.FILL); paint.setColor(0xFF111315); canvas.drawRect(1,y,wide-1,end-1,paint);
                        boolean painted=false;
                        try {
                            int position=(Integer)invoke(channels,"getChildAdapterPosition",new Class<?>[]{View.class},row);
                            Object adapter=get(a,"channelAdapter"); List<?> items=(List<?>)get(adapter,"epgChannels");
                            if(position>=0&&position<items.size()) {
                                // The callback redraws the guide once the events arrive; until
                                // then the row shows the placeholder text.
                                List<LiveEpg.Event> events=LiveEpg.get(a,str(items.get(position),"getStream_id"),() -> invalidate());
                                if(events!=null) {
                                    for(LiveEpg.Event event:events) {
                                        // Events outside the window and events lasting 24 hours or
                                        // more are not drawn.
                                        if(event.ends<=start||event.begins>=start+span||event.ends-event.begins>=86400000L) continue; painted=true;
                                        // Edges are clamped to the window; with a 10:30 start, a
                                        // 10:15–11:00 event spans from 0 to a quarter of the
                                        // width.
                                        float left=Math.max(0,(event.begins-start)/(float)span)*wide;
                                        float right=Math.min(1,(event.ends-start)/(float)span)*wide;
                                        paint.setColor(row.hasFocus()?0xFF351719:0xFF18212B); canvas.drawRect(left+1,y+1,right-1,end-1,paint);
                                        canvas.save(); canvas.clipRect(left+3,y,right-3,end); words(canvas,event.title,left+6*s,(y+end)/2f+4*s,0xFFF4F5F7,10,Math.max(1,right-left-12*s)); canvas.restore();
                                    }
                                }
                            }
                        } catch(Exception ignored) { }
                        if(!painted) words(canvas,"Información no disponible",7*s,(y+end)/2f+4*s,0xFFF4F5F7,10,wide-14*s);
                    }
                }
                // The current-time line is drawn only when at least one visible row set top and
                // bottom.
                float x=(System.currentTimeMillis()-start)/(float)span*wide; paint.setColor(RED); paint.setStrokeWidth(1.5f*s); if(bottom>top) canvas.drawLine(x,top,x,bottom,paint);
                canvas.restore();
            }
        }

        class GuideEvent { String title, description, start, end; }
    }

}
