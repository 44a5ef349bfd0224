/*
 * Shows a fullscreen grid of two to four live channel tiles over the host activity, each tile
 * playing its own ExoPlayer built through reflection, with sound on only one tile at a time. open
 * keeps one session per activity in the static map; show pauses the activity's live player, builds
 * the grid with layout and starts load, which reads and sorts the channel catalog on a worker
 * thread and posts it back to the main thread. Tiles pick channels through choose and move sound
 * through audio, and enterFull turns one tile into a single-channel view with its own controls
 * until exitFull restores the grid. close releases every tile player, resumes the paused live
 * player if it had been playing, and runs at most once.
 */
package com.garlafen.ibo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * All placement uses a 960x540 design space that RokuSkin.pos multiplies by scale, so every x, y,
 * width and height below is in design units, not pixels.
 */
final class MultiScreen {
    /**
     * Weak keys let an activity be collected without first being removed here; each activity maps
     * to at most one session.
     */
    static final Map<Activity, MultiScreen> sessions = new WeakHashMap<>();
    /**
     * An existing session only has its dialog shown again, keeping its tiles, players and catalog;
     * otherwise a new session is registered before show runs.
     */
    static void open(Activity a){MultiScreen x=sessions.get(a);if(x!=null)x.dialog.show();else{x=new MultiScreen(a);sessions.put(a,x);x.show();}}
    /**
     * Dismissing the dialog fires the dismiss listener set in show, which runs close, so this
     * releases the session's players and removes it from sessions.
     */
    static void background(Activity a){MultiScreen x=sessions.get(a);if(x!=null)x.dialog.dismiss();}
    /**
     * The session is taken out of the map before close runs; close also removes it, which then
     * does nothing, and its closed flag stops a second run.
     */
    static void destroy(Activity a){MultiScreen x=sessions.remove(a);if(x!=null)x.close();}
    /**
     * scale is the one factor applied to every size and position; dialog hosts root, and every
     * grid, notice and fullscreen view is added to root.
     */
    final Activity activity; final float scale; final Dialog dialog; final FrameLayout root;
    /**
     * slots are kept in index order, so a slot's index equals its position; channels is only
     * filled on the main thread once load finishes.
     */
    final List<Slot> slots = new ArrayList<>(); final List<RokuSkin.Item> channels = new ArrayList<>();
    /**
     * count is the number of tiles (2, 3 or 4); audible is the index of the slot whose player gets
     * volume 1, while every other slot gets 0.
     */
    int count = 2, audible = 0; FrameLayout fullLayer;
    /**
     * These fields are only meaningful while a slot is expanded: they hold the overlay, the
     * auto-hide deadline, the guide labels and the grid layout params that exitFull puts back.
     * pausedPlayer and wasPlaying remember the live player paused by show, and closed stops late
     * callbacks from touching released state.
     */
    FrameLayout fullControls; long controlsUntil; TextView fullProgram; TextView fullTime; Slot expanded; ViewGroup.LayoutParams originalFrame,originalVideo; Object pausedPlayer; boolean wasPlaying, closed;

    /**
     * The smaller of the two ratios is used so the whole design fits the screen: 1920x1080 gives
     * min(2, 2) = 2, while 1280x800 gives min(1.333, 1.481) = 1.333, fitting the width and leaving
     * spare height.
     */
    MultiScreen(Activity a){activity=a;scale=Math.min(a.getResources().getDisplayMetrics().widthPixels/960f,a.getResources().getDisplayMetrics().heightPixels/540f);dialog=new Dialog(a,android.R.style.Theme_Material_NoActionBar_Fullscreen);root=new FrameLayout(a);root.setBackgroundColor(RokuSkin.BG);}
    /**
     * Every action button is 32 design units high with scaled text and padding, is added straight
     * to root, and runs r when clicked.
     */
    Button action(String s,float x,float y,float w,Runnable r){Button b=RokuSkin.button(activity,s,v->r.run());RokuSkin.touchFocus(b);b.setTextSize(TypedValue.COMPLEX_UNIT_PX,12*scale);b.setSingleLine(true);b.setEllipsize(TextUtils.TruncateAt.END);b.setPadding((int)(8*scale),0,(int)(8*scale),0);root.addView(b,RokuSkin.pos(x,y,w,32,scale));return b;}
    /**
     * The text size is set in pixels from dp times scale, so labels grow with the same factor as
     * their positions instead of by screen density.
     */
    TextView label(String s,int dp){TextView t=RokuSkin.text(activity,s,dp,RokuSkin.WHITE);t.setTextSize(TypedValue.COMPLEX_UNIT_PX,dp*scale);return t;}

    /**
     * Shows the dialog, pauses the live player behind it, then builds the grid and starts loading
     * channels.
     */
    void show(){
        dialog.setContentView(root);
        // Every way of dismissing, whether Back, Cerrar or a nav button, goes through close, which
        // releases the tile players and resumes the live player.
        dialog.setOnDismissListener(d->close());
        dialog.show();
        // Both dimensions are -1 (MATCH_PARENT), so the dialog window covers the whole screen.
        dialog.getWindow().setLayout(-1,-1);
        // Immersive sticky mode hides the status and navigation bars; a swipe only shows them for
        // a moment.
        dialog.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        // Pause the live player behind this screen so only the grid decodes streams.
        try{RokuSkin.LiveScreen live=RokuSkin.liveScreens.get(activity);if(live!=null){pausedPlayer=RokuSkin.get(activity,"player");wasPlaying=Boolean.TRUE.equals(RokuSkin.call(pausedPlayer,"getPlayWhenReady"));ReportLiveTransport.paused(activity,true);RokuSkin.invoke(pausedPlayer,"setPlayWhenReady",new Class[]{boolean.class},false);RokuSkin.call(pausedPlayer,"stop");}}catch(Exception ignored){}
        // layout runs before the catalog arrives, so empty tiles are visible at once; choose
        // refuses to open until load has filled channels.
        layout();load();
    }

    /**
     * Reads the live catalog off the main thread, filters and sorts it, and hands it to the UI.
     */
    void load(){
        // The worker builds its own RealmController and puts it in workerRealm for
        // RokuSkin.loadItems, then clears it and closes its realm in finally, even when loading
        // fails. A failure leaves catalog empty, and the user sees the "no channels" notice. Items
        // pass through allowedItem and are sorted by name ignoring case. The posted block does
        // nothing if the session closed in the meantime.
        new Thread(()->{Object realm=null;List<RokuSkin.Item> catalog=new ArrayList<>();try{realm=Class.forName("com.flextv.livestore.helper.RealmController").getConstructor().newInstance();RokuSkin.workerRealm.set(realm);catalog=RokuSkin.loadItems(activity,"live","");}catch(Exception ignored){}finally{RokuSkin.workerRealm.remove();try{if(realm!=null)RokuSkin.call(realm.getClass().getField("realm").get(realm),"close");}catch(Exception ignored){}}List<RokuSkin.Item> ready=new ArrayList<>();for(RokuSkin.Item item:catalog)if(RokuSkin.allowedItem(activity,item))ready.add(item);Collections.sort(ready,(a,b)->a.name.compareToIgnoreCase(b.name));RokuSkin.main.post(()->{if(closed)return;channels.clear();channels.addAll(ready);notice(channels.isEmpty()?"No hay canales disponibles":"Elige un canal en cada pantalla");});},"ATV-Multiscreen-catalog").start();
    }

    /**
     * Rebuilds the whole grid for the current count, carrying each slot's chosen channel over to
     * the slot with the same index.
     */
    void layout(){
        // exitFull must run before the views are removed, because it restores layout params on the
        // expanded slot's frame. Players are released before a new Slot is built for each
        // position; going from 4 tiles to 2 keeps the channels of slots 0 and 1 and drops the
        // rest.
        exitFull();List<RokuSkin.Item> retained=new ArrayList<>();for(Slot s:slots){retained.add(s.selected);s.release();}slots.clear();root.removeAllViews();
        ImageView logo=RokuSkin.asset(activity,"logo.png");root.addView(logo,RokuSkin.pos(16,20,24,24,scale));
        // The three arrays are parallel: entry i gives the label, navigation target and icon of
        // the i-th menu row.
        String[] names={"Inicio","TV en vivo","Películas","Series","Multipantalla","Buscar","Favoritos","Ajustes"},dest={"home","live","movie","series","multiscreen","search","favorites","settings"},icons={"home","tv","movies","series","tv","search","heart","settings"};
        // Menu rows sit 41 units apart, from y = 67 to 67 + 7 * 41 = 354. The multiscreen row does
        // nothing. The others dismiss the dialog, which closes this session, finish the activity
        // if it has a live screen, and navigate the home screen to the target.
        for(int i=0;i<8;i++){String target=dest[i];final int y=67+i*41;Button nav=action("",0,y,56,()->{if(target.equals("multiscreen"))return;dialog.dismiss();RokuSkin.Screen home=RokuSkin.homeFor(activity);if(home==null)return;if(RokuSkin.liveScreens.containsKey(activity))activity.finish();home.navigate(target);});nav.setBackground(RokuSkin.menuFocus(scale));nav.setContentDescription(names[i]);ImageView ic=RokuSkin.asset(activity,"icon-"+icons[i]+".png");root.addView(ic,RokuSkin.pos(24,y+10,13,13,scale));}
        TextView eyebrow=label("T V  E N  V I V O",10);eyebrow.setTextColor(RokuSkin.SOFT);root.addView(eyebrow,RokuSkin.pos(82,19,300,18,scale));TextView title=label("Multipantalla",22);root.addView(title,RokuSkin.pos(82,36,400,28,scale));
        // The mode buttons sit at x = 530, 630 and 730. Changing mode clamps audible into range
        // and rebuilds: with audible = 3, picking 2 screens gives min(3, 1) = 1. Picking the
        // current mode does nothing.
        int[] modes={2,3,4};for(int i=0;i<3;i++){final int value=modes[i];action(value+" pantallas",530+i*100,22,90,()->{if(count!=value){count=value;audible=Math.min(audible,count-1);layout();}}).setSelected(count==value);}action("Cerrar",830,22,98,dialog::dismiss);
        // Tiles keep a 16:9 video area under a 28-unit header. With 2 tiles, cw = 418 and ch =
        // 263.125, at x = 82 and 510, y = 145. With 3 or 4 tiles, cw = 324 and ch = 210.25,
        // centred at x = 129 and 557 on rows y = 67 and 288, so the third tile starts the second
        // row.
        for(int i=0;i<count;i++){float cw=count==2?418:324,ch=cw*9/16+28;float x=(418-cw)/2+((i%2)*428+82),y=count==2?145:67+(i/2)*221;Slot slot=new Slot(i,x,y,cw,ch);slots.add(slot);if(i<retained.size()&&retained.get(i)!=null)slot.play(retained.get(i));}
        // audio is called here so the new slots get their volume, badge and border from the kept
        // audible index.
        audio(audible);TextView hint=label("OK: escuchar / cambiar canal · Mantén OK o pulsa ⛶: pantalla completa · Atrás: volver",10);hint.setTextColor(RokuSkin.SOFT);root.addView(hint,RokuSkin.pos(82,508,846,24,scale));Log.i("ATV-MultiScreen","layout="+count);
    }
    /**
     * Shows a banner near the top of root that fades out after 3 seconds and is then removed. Its
     * high elevation keeps it above the tiles. Banners shown in a row overlap at the same spot.
     */
    void notice(String s){LinearLayout bar=new LinearLayout(activity);bar.setGravity(Gravity.CENTER_VERTICAL);bar.setPadding((int)(12*scale),(int)(5*scale),(int)(12*scale),(int)(5*scale));bar.setBackground(RokuSkin.shape(RokuSkin.PANEL,RokuSkin.RED,18*scale));bar.addView(RokuSkin.asset(activity,"logo.png"),new LinearLayout.LayoutParams((int)(32*scale),(int)(32*scale)));TextView t=label(s,12);t.setPadding((int)(10*scale),0,0,0);bar.addView(t,new LinearLayout.LayoutParams(0,-1,1));root.addView(bar,RokuSkin.pos(285,76,390,42,scale));bar.setElevation(100*scale);RokuSkin.main.postDelayed(()->bar.animate().alpha(0).setDuration(200).withEndAction(()->root.removeView(bar)).start(),3000);}

    /**
     * Opens a channel picker for one slot, with a search box, a category column and a filtered
     * channel list; picking a channel closes the picker and plays it in that slot.
     */
    void choose(Slot slot){if(channels.isEmpty()){notice("Espera a que carguen los canales");return;}Dialog d=new Dialog(activity);d.requestWindowFeature(Window.FEATURE_NO_TITLE);FrameLayout p=new FrameLayout(activity);p.setPadding(0,0,0,0);p.setBackground(RokuSkin.shape(RokuSkin.BG,RokuSkin.SOFT,16*scale));p.addView(label("Pantalla "+(slot.index+1)+" · Elegir canal",19),RokuSkin.pos(18,15,530,30,scale));Button close=RokuSkin.button(activity,"Cerrar",v->d.dismiss());close.setTextSize(TypedValue.COMPLEX_UNIT_PX,11*scale);close.setPadding(0,0,0,0);p.addView(close,RokuSkin.pos(590,14,72,30,scale));EditText search=new EditText(activity);search.setTextColor(RokuSkin.WHITE);search.setHintTextColor(RokuSkin.SOFT);search.setTypeface(RokuSkin.type(activity));search.setTextSize(TypedValue.COMPLEX_UNIT_PX,12*scale);search.setPadding((int)(14*scale),0,(int)(14*scale),0);search.setBackground(RokuSkin.roundedAction(activity));search.setHint("Buscar canal…");search.setSingleLine(true);p.addView(search,RokuSkin.pos(18,53,644,32,scale));
        // chTitle starts with the full count; update rewrites it each time the filter changes.
        TextView catTitle=label("CATEGORÍAS",10);catTitle.setTextColor(RokuSkin.SOFT);p.addView(catTitle,RokuSkin.pos(18,98,200,18,scale));TextView chTitle=label("Todos · "+channels.size()+" canales",12);chTitle.setTextColor(RokuSkin.RED);p.addView(chTitle,RokuSkin.pos(236,96,425,24,scale));
        ListView categories=new ListView(activity),list=new ListView(activity);categories.setDividerHeight((int)(4*scale));list.setDividerHeight((int)(4*scale));categories.setSelector(RokuSkin.shape(0,RokuSkin.WHITE,8*scale));categories.setDrawSelectorOnTop(true);list.setSelector(RokuSkin.shape(0,RokuSkin.WHITE,8*scale));list.setDrawSelectorOnTop(true);p.addView(categories,RokuSkin.pos(18,124,205,290,scale));p.addView(list,RokuSkin.pos(236,124,426,290,scale));
        List<String> categoryIds=new ArrayList<>(),categoryNames=new ArrayList<>();List<Integer> categoryTotals=new ArrayList<>();categoryIds.add("");categoryNames.add("Todos");categoryTotals.add(channels.size());for(Map.Entry<String,String> c:RokuSkin.declaredCategories(activity,"live").entrySet()){int total=0;for(RokuSkin.Item item:channels)if(c.getKey().equals(item.category))total++;if(total>0){categoryIds.add(c.getKey());categoryNames.add(c.getValue());categoryTotals.add(total);}}final int[] selected={0};if(slot.selected!=null)selected[0]=Math.max(0,categoryIds.indexOf(slot.selected.category));final List<RokuSkin.Item> filtered=new ArrayList<>();
        // A new row is built for every call, ignoring the recycled view; the selected category
        // gets the theme fill and a red border, and every row is 35 units high.
        BaseAdapter categoryAdapter=new BaseAdapter(){public int getCount(){return categoryIds.size();}public Object getItem(int i){return categoryIds.get(i);}public long getItemId(int i){return i;}public View getView(int i,View v,ViewGroup parent){FrameLayout row=new FrameLayout(activity);row.setBackground(RokuSkin.shape(i==selected[0]?RokuSkin.THEME_SELECTED:RokuSkin.PANEL,i==selected[0]?RokuSkin.RED:0xFF343940,8*scale));TextView t=label(categoryNames.get(i),11);t.setSingleLine(true);t.setEllipsize(TextUtils.TruncateAt.END);t.setTextColor(i==selected[0]?RokuSkin.WHITE:RokuSkin.SOFT);t.setGravity(Gravity.CENTER_VERTICAL);row.addView(t,RokuSkin.pos(10,0,149,35,scale));TextView count=label(String.valueOf(categoryTotals.get(i)),10);count.setGravity(Gravity.CENTER_VERTICAL|Gravity.RIGHT);row.addView(count,RokuSkin.pos(158,0,37,35,scale));row.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,(int)(35*scale)));return row;}};
        // The slot's current channel is highlighted by comparing ids, so it stays marked when the
        // same channel appears through another filter.
        BaseAdapter channelAdapter=new BaseAdapter(){public int getCount(){return filtered.size();}public Object getItem(int i){return filtered.get(i);}public long getItemId(int i){return i;}public View getView(int i,View v,ViewGroup parent){TextView t=label(filtered.get(i).name,12);t.setSingleLine(true);t.setEllipsize(TextUtils.TruncateAt.END);t.setGravity(Gravity.CENTER_VERTICAL);t.setPadding((int)(12*scale),0,(int)(12*scale),0);boolean current=slot.selected!=null&&slot.selected.id.equals(filtered.get(i).id);t.setBackground(RokuSkin.shape(current?RokuSkin.THEME_SELECTED:RokuSkin.PANEL,current?RokuSkin.RED:0xFF343940,8*scale));t.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,(int)(35*scale)));return t;}};
        Runnable update=()->{filtered.clear();String q=search.getText().toString().trim().toLowerCase(Locale.ROOT);String cid=categoryIds.get(selected[0]);for(RokuSkin.Item item:channels)if((cid.isEmpty()||cid.equals(item.category))&&item.name.toLowerCase(Locale.ROOT).contains(q))filtered.add(item);chTitle.setText(categoryNames.get(selected[0])+" · "+filtered.size()+" canales");categoryAdapter.notifyDataSetChanged();channelAdapter.notifyDataSetChanged();};
        // Picking a category filters the list, scrolls it to the top and moves focus to it. Each
        // keystroke in the search box filters again. Picking a channel dismisses the picker before
        // starting playback. The window is sized after show and keeps the soft keyboard hidden,
        // and focus starts on the category column at the slot's category.
        categories.setAdapter(categoryAdapter);list.setAdapter(channelAdapter);categories.setOnItemClickListener((parent,v,i,id)->{selected[0]=i;update.run();list.setSelection(0);list.requestFocus();});list.setOnItemClickListener((parent,v,i,id)->{RokuSkin.Item item=filtered.get(i);d.dismiss();slot.play(item);});search.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int a,int b,int c){}public void onTextChanged(CharSequence s,int a,int b,int c){update.run();}public void afterTextChanged(Editable s){}});TextView hint=label("Elige una categoría y después un canal · Atrás: cerrar",10);hint.setTextColor(RokuSkin.SOFT);p.addView(hint,RokuSkin.pos(18,420,644,20,scale));update.run();d.setContentView(p);d.show();d.getWindow().setBackgroundDrawableResource(android.R.color.transparent);d.getWindow().setLayout((int)(680*scale),(int)(458*scale));d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);categories.setSelection(selected[0]);categories.requestFocus();}

    /**
     * Makes slot index the audible one: its player gets volume 1 and every other player 0. The
     * "Escuchando" badge shows only if that slot has a channel. Border colour goes by priority:
     * white for the focused tile, red for the audible tile with a channel, grey otherwise. The
     * expanded slot gets no border.
     */
    void audio(int index){audible=index;for(Slot s:slots){if(s.player!=null)try{RokuSkin.invoke(s.player,"setVolume",new Class[]{float.class},s.index==audible?1f:0f);}catch(Exception ignored){}s.audio.setBackground(RokuSkin.shape(s.selected!=null&&s.index==audible?RokuSkin.RED:0,0,100*scale));s.audio.setText(s.selected!=null&&s.index==audible?"Escuchando":"");s.frame.setForeground(s==expanded?null:RokuSkin.shape(0,s.channel.hasFocus()?RokuSkin.WHITE:s.selected!=null&&s.index==audible?RokuSkin.RED:0xFF343940,10*scale));}}

    /**
     * One grid tile: a framed box with a header and a video area, plus the player, listener and
     * track selector that play builds for it. play resets the retry count, releases any old
     * player, builds the stream URL from saved server settings, and creates a player with capped
     * tracks, a short buffer, a decoder selector that logs video codec names, and an error
     * listener. It retries a lagging live stream up to three times (the check liveRecoveries++ < 3
     * passes for 0, 1 and 2), then shows a failure message. It also logs decoder counters after 45
     * seconds if that same player is still current.
     */
    class Slot{final int index;final FrameLayout frame,video;final TextView status,channelName;final Button channel,audio;RokuSkin.Item selected;Object player,listener,trackSelector;View playerView;int liveRecoveries;boolean tracksConfigured,tracksAudible;Slot(int i,float x,float y,float w,float h){index=i;frame=new FrameLayout(activity);
          // The first 28 units of the frame are the header bar; the video area fills the rest.
          // status fills the video area until the first frame hides it. Clipping to the outline
          // keeps the video inside the rounded corners.
          frame.setBackground(RokuSkin.shape(RokuSkin.PANEL,0xFF343940,10*scale));frame.setClipToOutline(true);root.addView(frame,RokuSkin.pos(x,y,w,h,scale));video=new FrameLayout(activity);video.setBackgroundColor(Color.BLACK);frame.addView(video,RokuSkin.pos(0,28,w,h-28,scale));status=label("+ Elegir canal",14);status.setTextColor(RokuSkin.SOFT);status.setGravity(Gravity.CENTER);video.addView(status,new FrameLayout.LayoutParams(-1,-1));View top=new View(activity);top.setBackgroundColor(RokuSkin.PANEL);frame.addView(top,RokuSkin.pos(0,0,w,28,scale));
          // The channel name is given the header width minus room for the badge and the expand
          // button (w - 144).
          channelName=label("Pantalla "+(i+1),11);channelName.setSingleLine(true);channelName.setEllipsize(TextUtils.TruncateAt.END);channelName.setGravity(Gravity.CENTER_VERTICAL);frame.addView(channelName,RokuSkin.pos(10,0,w-144,28,scale));
          // The badge can neither take focus nor be clicked; audio sets its text and background.
          audio=RokuSkin.button(activity,"",null);audio.setFocusable(false);audio.setClickable(false);audio.setTextSize(TypedValue.COMPLEX_UNIT_PX,9*scale);audio.setTextColor(RokuSkin.WHITE);audio.setPadding(0,0,0,0);frame.addView(audio,RokuSkin.pos(w-127,5,87,18,scale));
          // The full-size transparent button is added after the header views, so it gets key focus
          // and taps for the whole tile. A tap on an empty or already audible tile opens the
          // picker; on any other tile it only moves the sound there.
          channel=RokuSkin.button(activity,"",v->{if(selected==null||audible==index)choose(this);else audio(index);});RokuSkin.touchFocus(channel);channel.setBackgroundColor(0);frame.addView(channel,new FrameLayout.LayoutParams(-1,-1));
          // Added after channel, so it sits above it and takes taps on its own area to open
          // fullscreen.
          Button expand=RokuSkin.button(activity,"⛶",v->enterFull(this));expand.setTextSize(TypedValue.COMPLEX_UNIT_PX,16*scale);expand.setPadding(0,0,0,0);expand.setBackground(RokuSkin.menuFocus(scale));expand.setContentDescription("Pantalla completa "+(i+1));frame.addView(expand,RokuSkin.pos(w-36,2,32,24,scale));
          // A long press opens the picker on an empty tile and fullscreen otherwise. Any focus
          // change repaints every border through audio.
          channel.setOnLongClickListener(v->{if(selected==null)choose(this);else enterFull(this);return true;});channel.setOnFocusChangeListener((v,has)->audio(audible));channel.setContentDescription("multi-channel:"+i);audio.setContentDescription("multi-audio:"+i);}
        // Builds a capped, low-buffer ExoPlayer for this slot through reflection; error 1002 (behind live window) is resynced up to three times.
        void play(RokuSkin.Item item){liveRecoveries=0;selected=item;release();status.setText("Abriendo "+item.name+"…");status.setVisibility(View.VISIBLE);channelName.setText(item.name);try{Object prefs=RokuSkin.prefs(activity);String host=RokuSkin.str(prefs,"getSharedPreferenceServerUrl"),username=RokuSkin.str(prefs,"getSharedPreferenceUsername"),password=RokuSkin.str(prefs,"getSharedPreferencePassword"),format=RokuSkin.store(activity).getString("liveFormat","hls").equals("ts")?"ts":"m3u8";String url=(String)Class.forName("com.flextv.livestore.helper.GetSharedInfo").getMethod("getLiveChannelUrl",String.class,String.class,String.class,String.class,String.class).invoke(null,host,username,password,item.id,format);Object builder=Class.forName("com.google.android.exoplayer2.ExoPlayer$Builder").getConstructor(Context.class).newInstance(activity);trackSelector=Class.forName("com.google.android.exoplayer2.trackselection.DefaultTrackSelector").getConstructor(Context.class).newInstance(activity);RokuSkin.invoke(builder,"setTrackSelector",new Class[]{Class.forName("com.google.android.exoplayer2.trackselection.TrackSelector")},trackSelector);configureTracks(index==audible);Object rendererFactory=Class.forName("com.google.android.exoplayer2.DefaultRenderersFactory").getConstructor(Context.class).newInstance(activity);RokuSkin.invoke(rendererFactory,"setEnableDecoderFallback",new Class[]{boolean.class},true);Class<?> selectorClass=Class.forName("com.google.android.exoplayer2.mediacodec.MediaCodecSelector");final Object defaultSelector=selectorClass.getField("DEFAULT").get(null);Object selectorProxy=Proxy.newProxyInstance(selectorClass.getClassLoader(),new Class<?>[]{selectorClass},new InvocationHandler(){public Object invoke(Object proxy,Method method,Object[] args)throws Throwable{if(method.getName().equals("hashCode"))return System.identityHashCode(proxy);if(method.getName().equals("equals"))return proxy==args[0];if(method.getName().equals("getDecoderInfos")){List<?> infos=new ArrayList<>((List<?>)method.invoke(defaultSelector,args));if(String.valueOf(args[0]).startsWith("video/")){String codecs="";for(Object info:infos)codecs+=info.getClass().getField("name").get(info)+",";Log.i("ATV-MultiScreen","slot="+index+" codecs="+codecs);}return infos;}return method.invoke(defaultSelector,args);}});RokuSkin.invoke(rendererFactory,"setMediaCodecSelector",new Class[]{selectorClass},selectorProxy);RokuSkin.invoke(builder,"setRenderersFactory",new Class[]{Class.forName("com.google.android.exoplayer2.RenderersFactory")},rendererFactory);Object loadBuilder=Class.forName("com.google.android.exoplayer2.DefaultLoadControl$Builder").getConstructor().newInstance();RokuSkin.invoke(loadBuilder,"setBufferDurationsMs",new Class[]{int.class,int.class,int.class,int.class},5000,12000,1500,3000);RokuSkin.invoke(builder,"setLoadControl",new Class[]{Class.forName("com.google.android.exoplayer2.LoadControl")},RokuSkin.call(loadBuilder,"build"));Object dataFactory=Class.forName("com.google.android.exoplayer2.upstream.DefaultHttpDataSource$Factory").getConstructor().newInstance();RokuSkin.invoke(dataFactory,"setAllowCrossProtocolRedirects",new Class[]{boolean.class},true);RokuSkin.invoke(dataFactory,"setUserAgent",new Class[]{String.class},"IPTVSmartersPlayer");Object media=Class.forName("com.google.android.exoplayer2.source.DefaultMediaSourceFactory").getConstructor(Class.forName("com.google.android.exoplayer2.upstream.DataSource$Factory")).newInstance(dataFactory);RokuSkin.invoke(builder,"setMediaSourceFactory",new Class[]{Class.forName("com.google.android.exoplayer2.source.MediaSource$Factory")},media);player=RokuSkin.call(builder,"build");playerView=(View)Class.forName("com.google.android.exoplayer2.ui.StyledPlayerView").getConstructor(Context.class).newInstance(activity);RokuSkin.invoke(playerView,"setUseController",new Class[]{boolean.class},false);RokuSkin.invoke(playerView,"setPlayer",new Class[]{Class.forName("com.google.android.exoplayer2.Player")},player);video.addView(playerView,0,new FrameLayout.LayoutParams(-1,-1));status.bringToFront();Class<?> listenerClass=Class.forName("com.google.android.exoplayer2.Player$Listener");listener=Proxy.newProxyInstance(listenerClass.getClassLoader(),new Class<?>[]{listenerClass},new InvocationHandler(){public Object invoke(Object proxy,Method method,Object[] args){if(method.getName().equals("hashCode"))return System.identityHashCode(proxy);if(method.getName().equals("equals"))return proxy==args[0];if(method.getName().equals("onRenderedFirstFrame")){status.setVisibility(View.GONE);Log.i("ATV-MultiScreen","first frame slot="+index);}if(method.getName().equals("onPlayerError")){try{if(args!=null&&args.length>0&&args[0].getClass().getField("errorCode").getInt(args[0])==1002&&liveRecoveries++<3){RokuSkin.call(player,"seekToDefaultPosition");RokuSkin.call(player,"prepare");RokuSkin.invoke(player,"setPlayWhenReady",new Class[]{boolean.class},true);Log.i("ATV-MultiScreen","resync live slot="+index);return null;}}catch(Exception ignored){}status.setText("No se pudo reproducir. Cambia de canal o usa menos pantallas.");Log.w("ATV-MultiScreen","playback failed slot="+index);}return null;}});RokuSkin.invoke(player,"addListener",new Class[]{listenerClass},listener);Class<?> itemClass=Class.forName("com.google.android.exoplayer2.MediaItem");Object mediaItem=itemClass.getMethod("fromUri",String.class).invoke(null,url);RokuSkin.invoke(player,"setMediaItem",new Class[]{Class.forName("com.google.android.exoplayer2.MediaItem")},mediaItem);RokuSkin.invoke(player,"setVolume",new Class[]{float.class},index==audible?1f:0f);RokuSkin.call(player,"prepare");RokuSkin.invoke(player,"setPlayWhenReady",new Class[]{boolean.class},true);audio(audible);Log.i("ATV-MultiScreen","playing slot="+index+" stream="+item.id);Object measuredPlayer=player;RokuSkin.main.postDelayed(()->{if(player!=measuredPlayer||closed)return;try{Object counters=RokuSkin.call(player,"getVideoDecoderCounters");RokuSkin.call(counters,"ensureUpdated");Log.i("ATV-MultiScreen","performance slot="+index+" rendered="+counters.getClass().getField("renderedOutputBufferCount").get(counters)+" dropped="+counters.getClass().getField("droppedBufferCount").get(counters)+" audio="+(index==audible));}catch(Exception ignored){}},45000);}catch(Exception e){status.setText("No se pudo abrir este canal");Log.e("ATV-MultiScreen","Player initialization",e);release();}}
        /**
         * Turns rendering of ExoPlayer track type 2 (video) on or off for this slot. This is used
         * to stop decoding hidden tiles while another tile is fullscreen. It does nothing once
         * release has cleared trackSelector.
         */
        void videoEnabled(boolean enabled){if(trackSelector==null)return;try{Object parameters=RokuSkin.call(trackSelector,"buildUponParameters");RokuSkin.invoke(parameters,"setTrackTypeDisabled",new Class[]{int.class,boolean.class},2,!enabled);RokuSkin.invoke(trackSelector,"setParameters",new Class[]{Class.forName("com.google.android.exoplayer2.trackselection.TrackSelectionParameters")},RokuSkin.call(parameters,"build"));}catch(Exception e){Log.w("ATV-MultiScreen","Background video priority",e);}}
        /**
         * Caps video at 854x480, 30 fps and 1.2 Mbit/s, forces the lowest bitrate and keeps audio
         * tracks (type 1) on. Text tracks (type 3) are turned off only the first time. It is
         * skipped when the parameters were already set for the same audibility, and it is called
         * in play before the player is built, right after the selector is created.
         */
        void configureTracks(boolean hasAudio){if(trackSelector==null||(tracksConfigured&&tracksAudible==hasAudio))return;try{Object parameters=RokuSkin.call(trackSelector,"buildUponParameters");RokuSkin.invoke(parameters,"setMaxVideoSize",new Class[]{int.class,int.class},854,480);RokuSkin.invoke(parameters,"setMaxVideoFrameRate",new Class[]{int.class},30);RokuSkin.invoke(parameters,"setMaxVideoBitrate",new Class[]{int.class},1_200_000);RokuSkin.invoke(parameters,"setForceLowestBitrate",new Class[]{boolean.class},true);RokuSkin.invoke(parameters,"setTrackTypeDisabled",new Class[]{int.class,boolean.class},1,false);if(!tracksConfigured)RokuSkin.invoke(parameters,"setTrackTypeDisabled",new Class[]{int.class,boolean.class},3,true);RokuSkin.invoke(trackSelector,"setParameters",new Class[]{Class.forName("com.google.android.exoplayer2.trackselection.TrackSelectionParameters")},RokuSkin.call(parameters,"build"));tracksConfigured=true;tracksAudible=hasAudio;}catch(Exception e){Log.w("ATV-MultiScreen","Track optimization unavailable",e);}}
        /**
         * Clearing trackSelector and tracksConfigured makes the next play configure its new
         * selector from scratch. The player view is removed only if it is still inside this slot's
         * video area.
         */
        void release(){if(player!=null)try{RokuSkin.call(player,"release");}catch(Exception ignored){}player=null;listener=null;trackSelector=null;tracksConfigured=false;if(playerView!=null&&playerView.getParent()==video)video.removeView(playerView);playerView=null;}}

    /**
     * Expands a slot with a channel to fill the screen, or opens the picker on an empty one. A
     * previous expansion is undone first, the sound moves to this slot, and its grid layout params
     * are saved for exitFull. The other tiles are hidden and their video rendering turned off, but
     * their players keep running.
     */
    void enterFull(Slot slot){if(slot.selected==null){choose(slot);return;}if(expanded!=null)exitFull();expanded=slot;audio(slot.index);originalFrame=slot.frame.getLayoutParams();originalVideo=slot.video.getLayoutParams();for(Slot other:slots){if(other!=slot){other.frame.setVisibility(View.INVISIBLE);other.videoEnabled(false);}}
        // Only the video child stays visible; the header, button and badge are hidden so the
        // controls overlay is the only way to act. fullLayer is added last, so it sits above the
        // expanded frame and catches taps.
        for(int i=0;i<slot.frame.getChildCount();i++)if(slot.frame.getChildAt(i)!=slot.video)slot.frame.getChildAt(i).setVisibility(View.INVISIBLE);slot.frame.setClipToOutline(false);slot.frame.setForeground(null);slot.frame.setLayoutParams(new FrameLayout.LayoutParams(-1,-1));slot.video.setLayoutParams(new FrameLayout.LayoutParams(-1,-1));slot.frame.bringToFront();fullLayer=new FrameLayout(activity);fullLayer.setBackgroundColor(Color.TRANSPARENT);root.addView(fullLayer,new FrameLayout.LayoutParams(-1,-1));fullControls=new FrameLayout(activity);fullLayer.addView(fullControls,new FrameLayout.LayoutParams(-1,-1));View scrim=new View(activity);scrim.setBackground(RokuSkin.shape(0xE6080A0D,0,8*scale));fullControls.addView(scrim,RokuSkin.pos(20,398,920,117,scale));
        // The guide labels are filled by refreshFullEpg right away, and again when its callback
        // fires after guide data arrives.
        TextView live=label("●  E N  V I V O",10);live.setTextColor(RokuSkin.RED);fullControls.addView(live,RokuSkin.pos(30,379,400,18,scale));TextView info=label(slot.selected.name,14);info.setGravity(Gravity.CENTER);info.setMaxLines(2);fullControls.addView(info,RokuSkin.pos(30,420,150,70,scale));View line=new View(activity);line.setBackgroundColor(RokuSkin.SOFT);fullControls.addView(line,RokuSkin.pos(184,410,1,90,scale));fullProgram=label("Cargando programación…",17);fullProgram.setMaxLines(1);fullProgram.setEllipsize(TextUtils.TruncateAt.END);fullControls.addView(fullProgram,RokuSkin.pos(200,410,690,28,scale));fullTime=label("",11);fullTime.setMaxLines(2);fullTime.setEllipsize(TextUtils.TruncateAt.END);fullControls.addView(fullTime,RokuSkin.pos(200,442,360,62,scale));refreshFullEpg();
        // Button order matters: fullAction picks its behaviour from this index (0 and 1 step
        // channels, 2 guide, 3 audio, 4 subtitles, 5 favorite, 6 reload).
        String[] labels={"Canal anterior","Canal siguiente","Guía de programación","Audio","Subtítulos","Favorito","Recargar canal"};
        // Buttons sit 46 units apart from x = 570. Focusing any of them restarts the auto-hide
        // timer, and the first one gets initial focus.
        for(int i=0;i<7;i++){Button play=new RokuSkin.PlayerControl(activity,i);play.setContentDescription(labels[i]);play.setBackgroundColor(Color.TRANSPARENT);play.setOnFocusChangeListener((v,has)->{v.invalidate();if(has)showFullControls();});int index=i;play.setOnClickListener(v->fullAction(slot,index));fullControls.addView(play,RokuSkin.pos(570+i*46,469,34,34,scale));if(i==0)play.requestFocus();}
        // Back is consumed on both down and up, but exits only on up. D-pad up opens the guide.
        // While the controls are hidden, any other key press only brings them back and is
        // consumed, so the first press never triggers a button. With no slot expanded the listener
        // passes keys on.
        TextView hint=label("OK: controles · Arriba: guía · Atrás: volver a multipantalla",10);hint.setGravity(Gravity.CENTER);fullControls.addView(hint,RokuSkin.pos(200,518,740,20,scale));fullLayer.setOnClickListener(v->showFullControls());dialog.setOnKeyListener((d,k,e)->{if(expanded==null)return false;if(k==KeyEvent.KEYCODE_BACK){if(e.getAction()==KeyEvent.ACTION_UP)exitFull();return true;}if(e.getAction()!=KeyEvent.ACTION_DOWN)return false;if(k==KeyEvent.KEYCODE_DPAD_UP){fullAction(slot,2);return true;}if(fullControls.getVisibility()!=View.VISIBLE){showFullControls();return true;}return false;});showFullControls();Log.i("ATV-MultiScreen","fullscreen slot="+slot.index+" retained="+slots.size());}
    /**
     * Each call pushes the deadline to 6.5 seconds from now and posts a check 6.6 seconds out.
     * Only a check that runs after the latest deadline hides the controls, so earlier posts do
     * nothing. The layer check also keeps a post from hiding the controls of a later fullscreen
     * session.
     */
    void showFullControls(){if(fullControls==null)return;fullControls.setVisibility(View.VISIBLE);controlsUntil=System.currentTimeMillis()+6500;final FrameLayout layer=fullControls;RokuSkin.main.postDelayed(()->{if(fullControls==layer&&System.currentTimeMillis()>=controlsUntil)layer.setVisibility(View.GONE);},6600);}
    /**
     * Shows the programme airing now for the expanded slot's channel. The callback refreshes again
     * only if the same slot is still expanded when guide data arrives.
     */
    void refreshFullEpg(){Slot slot=expanded;if(slot==null)return;LiveEpg.Event event=LiveEpg.now(LiveEpg.get(activity,slot.selected.id,()->{if(expanded==slot)refreshFullEpg();}));fullProgram.setText(event==null?"Programación no disponible":event.title);fullTime.setText(event==null?"":event.start+" – "+event.end+"\n"+event.description);}
    /**
     * Undoes enterFull in reverse: it removes the overlay, puts back the saved layout params and
     * clipping, shows every child and tile, and turns video back on for the other tiles. It clears
     * the key listener, repaints borders and moves focus to the tile. It does nothing when no slot
     * is expanded.
     */
    void exitFull(){if(expanded==null)return;Slot slot=expanded;root.removeView(fullLayer);slot.frame.setLayoutParams(originalFrame);slot.video.setLayoutParams(originalVideo);slot.frame.setClipToOutline(true);for(int i=0;i<slot.frame.getChildCount();i++)slot.frame.getChildAt(i).setVisibility(View.VISIBLE);for(Slot other:slots){other.frame.setVisibility(View.VISIBLE);if(other!=slot)other.videoEnabled(true);}expanded=null;fullLayer=null;fullControls=null;dialog.setOnKeyListener(null);audio(audible);slot.channel.requestFocus();Log.i("ATV-MultiScreen","returned to grid retained="+slots.size());}
    /**
     * Channel stepping wraps around the sorted catalog: with 10 channels, "previous" from index 0
     * gives (0 + 9) % 10 = 9 and "next" from 9 gives 0. A channel change or reload leaves
     * fullscreen, plays, then expands again so the overlay is rebuilt for the new channel.
     * Favorites are copied into a new set before changing, stored per profile as "live:" plus the
     * id, and toggled: a failed add means it was present, so it is removed. Audio and subtitles
     * open the library's track dialog for track type 1 or 3, with a notice if that fails.
     */
    void fullAction(Slot slot,int i){showFullControls();if(i==0||i==1){int next=(channels.indexOf(slot.selected)+(i==0?channels.size()-1:1))%channels.size();RokuSkin.Item item=channels.get(next);exitFull();slot.play(item);enterFull(slot);return;}if(i==2){List<LiveEpg.Event> events=LiveEpg.get(activity,slot.selected.id,()->{});StringBuilder text=new StringBuilder();if(events!=null)for(LiveEpg.Event event:events)text.append(event.start).append(" – ").append(event.end).append("  ").append(event.title).append("\n").append(event.description).append("\n\n");new AlertDialog.Builder(activity).setTitle(slot.selected.name).setMessage(text.length()==0?"Programación no disponible":text.toString()).setPositiveButton("Cerrar",null).show();return;}if(i==5){String key="fav-"+RokuSkin.store(activity).getString("profile","principal");Set<String> favorites=new HashSet<>(RokuSkin.store(activity).getStringSet(key,new HashSet<>()));String value="live:"+slot.selected.id;boolean added=favorites.add(value);if(!added)favorites.remove(value);RokuSkin.store(activity).edit().putStringSet(key,favorites).apply();RokuSkin.toast(activity,added?"Añadido a favoritos":"Eliminado de favoritos");return;}if(i==6){RokuSkin.Item current=slot.selected;exitFull();slot.play(current);enterFull(slot);return;}if(i!=3&&i!=4)return;try{Class<?> builderClass=Class.forName("com.google.android.exoplayer2.ui.TrackSelectionDialogBuilder");Class<?> playerClass=Class.forName("com.google.android.exoplayer2.Player");Object builder=builderClass.getConstructor(Context.class,CharSequence.class,playerClass,int.class).newInstance(activity,i==3?"Audio":"Subtítulos",slot.player,i==3?1:3);RokuSkin.invoke(builder,"setShowDisableOption",new Class[]{boolean.class},true);Dialog d=(Dialog)RokuSkin.call(builder,"build");d.show();d.getWindow().setLayout((int)(400*scale),-2);d.getWindow().setBackgroundDrawable(RokuSkin.shape(RokuSkin.PANEL,RokuSkin.SOFT,16*scale));}catch(Exception e){notice("No hay pistas disponibles en este canal");}}
    /**
     * The closed check makes repeated calls harmless, including the second call set off when the
     * dismiss at the end fires the dismiss listener. exitFull runs before closed is set so the
     * grid state is restored. The live player behind the screen is prepared and played again only
     * if it was playing when show paused it.
     */
    void close(){if(closed)return;exitFull();closed=true;for(Slot slot:slots)slot.release();sessions.remove(activity);if(pausedPlayer!=null&&wasPlaying)try{ReportLiveTransport.paused(activity,false);RokuSkin.call(pausedPlayer,"prepare");RokuSkin.invoke(pausedPlayer,"setPlayWhenReady",new Class[]{boolean.class},true);}catch(Exception ignored){}if(dialog.isShowing())dialog.dismiss();Log.i("ATV-MultiScreen","released all players");}
}
