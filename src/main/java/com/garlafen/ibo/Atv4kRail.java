/*
 * Builds a left-hand navigation rail of nine buttons inside a host FrameLayout, with an optional
 * logo above them, and passes each click's key to Actions.choose. The constructor picks one of two
 * modes once. Word mode can widen the rail to show labels and draws Atv4kRailIcon icons. Compact
 * mode stays collapsed and draws Glyph icons on state-list backgrounds. update() lays out and
 * restyles every button for an open flag and an active key, and the ready and updating flags stop
 * focus changes made during construction or an update from calling Actions.expand.
 */
package com.garlafen.ibo;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

final class Atv4kRail {
  interface Actions { void choose(String key); void expand(boolean open); }
  final Activity a; final FrameLayout host; final Actions actions; final boolean liveWords;
  final List<Button> buttons = new ArrayList<>();
  final String[] keys = {"search","home","live","movie","series","refresh","account","settings","exit"};
  final String[] names = {"Buscar","Inicio","TV en vivo","Películas","Series","Actualizar","Mi cuenta","Configuración","Salir"};
  boolean expanded; String selected = "home"; float lastX, lastY; boolean updating; boolean ready;
  Atv4kRail(Activity a, FrameLayout host, Actions actions){this(a,host,actions,false);} Atv4kRail(Activity a, FrameLayout host, Actions actions, boolean liveWords){this.a=a; this.host=host; this.actions=actions;
    // Word mode needs the liveWords argument plus either a stored layout of "tv", or any value
    // other than "mobile" (the default is "auto") on a device whose UI mode type is television;
    // for example, "auto" on a phone gives compact mode.
    String layout=a.getSharedPreferences("atv_device",Activity.MODE_PRIVATE).getString("layout","auto");this.liveWords=liveWords&&(layout.equals("tv")||!layout.equals("mobile")&&(a.getResources().getConfiguration().uiMode&Configuration.UI_MODE_TYPE_MASK)==Configuration.UI_MODE_TYPE_TELEVISION);
    // Word mode swaps four labels for shorter ones; names is a per-instance array, so other rails
    // keep the longer set.
    if(this.liveWords){names[0]="Busca";names[6]="Cuenta";names[7]="Ajustes";names[8]="Salida";}
    // Clears whatever the host held before, and turns off child clipping so buttons may draw past
    // the host's bounds.
    host.removeAllViews(); host.setClipChildren(false); host.setBackgroundColor(0xe5122025);
    // getIdentifier yields 0 when no drawable named home_logo exists; the ImageView is still
    // added, just empty.
    ImageView mark=new ImageView(a); int logo=a.getResources().getIdentifier("home_logo","drawable",a.getPackageName());
    if(logo!=0) mark.setImageResource(logo); mark.setScaleType(ImageView.ScaleType.FIT_CENTER); mark.setAdjustViewBounds(true); mark.setPadding(0,0,0,0); host.addView(mark,Atv4kSkin.p(a,2,16,40,22));
    // Buttons are added in keys order, so buttons, keys and names share indexes, which update()
    // and button() rely on; each click passes its captured key to Actions.choose.
    for(int i=0;i<keys.length;i++){final String key=keys[i];final String narrow=names[i];final Button b=RokuSkin.button(a,"",v->actions.choose(key));
      b.setContentDescription(narrow); b.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL); b.setMinWidth(0); b.setMinimumWidth(0); b.setPadding((int)(7*Atv4kSkin.x(a)),0,0,0); b.setCompoundDrawablePadding((int)(10*Atv4kSkin.x(a)));
      // In word mode, any focus change restyles the text and gaining focus asks to expand, while
      // compact mode asks to collapse; the expand calls are skipped until ready is set and while
      // update() runs.
      b.setTextSize(TypedValue.COMPLEX_UNIT_PX,12*Atv4kSkin.y(a)); b.setOnFocusChangeListener((v,f)->{if(this.liveWords){wordFocus((Button)v,f);if(f&&ready&&!updating)actions.expand(true);}else if(f&&ready&&!updating)actions.expand(false);}); buttons.add(b); host.addView(b);}
    // ready is still false here, so this first update() cannot take the early return and lays out
    // every button.
    update(false,"home"); ready=true;}
  /**
   * Compact mode forces open to false; the host is 190 units wide when open and 44 when collapsed,
   * and 540 tall.
   */
  void update(boolean open,String active){if(!liveWords)open=false;host.setLayoutParams(Atv4kSkin.p(a,0,0,open?190:44,540)); float px=Atv4kSkin.x(a),py=Atv4kSkin.y(a);
    // Skips the rebuild when the open flag, the active key and both Atv4kSkin.x/y values match the
    // last run, and only raises the host; keeping lastX/lastY makes any change in those values
    // force a full relayout.
    if(ready&&expanded==open&&selected.equals(active)&&lastX==px&&lastY==py){host.bringToFront();return;} lastX=px;lastY=py;updating=true;expanded=open;selected=active;
    host.setLayoutParams(Atv4kSkin.p(a,0,0,open?190:44,540));
    // Word mode spaces rows 44 apart from 58, so index 3 sits at 190; compact mode spaces the
    // first six 42 apart from 68 (index 5 at 278) and pins account, settings and exit at 414, 453
    // and 492.
    for(int i=0;i<buttons.size();i++){Button b=buttons.get(i);b.setVisibility(View.VISIBLE); int top=liveWords?58+i*44:i<6?68+i*42:i==6?414:i==7?453:492;
      // Open buttons are 180 wide with labels; collapsed ones are 34 wide with no text, leaving
      // only the icon.
      b.setLayoutParams(Atv4kSkin.p(a,5,top,open?180:34,liveWords?38:34)); b.setText(open?names[i]:"");
      // Word mode replaces the glyph and state backgrounds with rail icons on a transparent
      // background, then skips the rest of the loop.
      b.setSelected(keys[i].equals(active)); if(liveWords){Drawable d=new Atv4kRailIcon(keys[i],keys[i].equals(active)); d.setBounds(0,0,(int)(29*px),(int)(29*py));b.setPadding(0,0,0,0);b.setCompoundDrawablePadding((int)(11*px));b.setCompoundDrawables(d,null,null,null);b.setBackgroundColor(0);b.setStateListAnimator(null);wordFocus(b,b.hasFocus());continue;}
      // Compact icons are red for the active key and white otherwise, sized 22 units square.
      Glyph g=new Glyph(keys[i],keys[i].equals(active)?RokuSkin.RED:RokuSkin.WHITE);g.setBounds(0,0,(int)(22*Atv4kSkin.x(a)),(int)(22*Atv4kSkin.y(a)));b.setCompoundDrawables(g,null,null,null);
      // StateListDrawable uses the first matching state, so a focused button shows the focused
      // style even when it is also selected; the empty state set is the fallback.
      StateListDrawable d=new StateListDrawable();float r=6*Math.min(Atv4kSkin.x(a),Atv4kSkin.y(a));d.addState(new int[]{android.R.attr.state_focused},RokuSkin.shape(0xff243239,0xffd35466,r));d.addState(new int[]{android.R.attr.state_selected},RokuSkin.shape(0x33162228,0xffa92d43,r));d.addState(new int[0],RokuSkin.shape(0x551f2d33,0,r));b.setBackground(d);}
    // In word mode the gradient is one opaque color when collapsed, and when open it fades to
    // fully transparent at the right edge; updating is cleared only after AtvSidebarProfile.rail
    // has run.
    if(liveWords)host.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,new int[]{0xfc030607,open?0xf5030607:0xfc030607,open?0x00030607:0xfc030607})); AtvSidebarProfile.rail(this); host.bringToFront(); updating=false;}
  /**
   * Focused word buttons get bold text at 19.3 units and others normal text at 18, always white.
   */
  void wordFocus(Button b,boolean f){b.setTextColor(RokuSkin.WHITE);b.setTypeface(RokuSkin.type(a),f?Typeface.BOLD:Typeface.NORMAL);b.setTextSize(TypedValue.COMPLEX_UNIT_PX,(f?19.3f:18f)*Atv4kSkin.y(a));}
  /**
   * An unknown key falls back to index 1, the home button; contains() is false for null.
   */
  Button button(String key){for(int i=0;i<keys.length;i++)if(keys[i].equals(key))return buttons.get(i);return buttons.get(1);} boolean contains(View v){return v!=null&&RokuSkin.inside(v,host);}
  // Moves focus up or down to the next visible rail button; left stays handled inside the rail.
  boolean vertical(View v,int key){if(!contains(v))return false;if(key==KeyEvent.KEYCODE_DPAD_LEFT)return true;int i=buttons.indexOf(v);int d=key==KeyEvent.KEYCODE_DPAD_UP?-1:key==KeyEvent.KEYCODE_DPAD_DOWN?1:0;if(d==0)return false;for(int j=i+d;j>=0&&j<buttons.size();j+=d)if(buttons.get(j).getVisibility()==View.VISIBLE){buttons.get(j).requestFocus();return true;}return true;}
  /**
   * Draws a stroked icon chosen by key in a 24-by-24 unit space scaled to its bounds, so the 1.6
   * stroke width scales with it; save and restore keep the translate and scale off the caller's
   * canvas.
   */
  static final class Glyph extends Drawable {final String k;final int color;int alpha=255;final Paint p=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);Glyph(String k,int color){this.k=k;this.color=color;} public void draw(Canvas c){c.save();Rect b=getBounds();c.translate(b.left,b.top);float s=b.width()/24f;c.scale(s,b.height()/24f);p.setColor(color);p.setAlpha(alpha);p.setStyle(Paint.Style.STROKE);p.setStrokeWidth(1.6f);p.setStrokeCap(Paint.Cap.ROUND);p.setStrokeJoin(Paint.Join.ROUND);
    // refresh thickens the stroke to 2.1 on the shared Paint, which the next draw resets; the
    // settings gear walks 32 points at pi/16 steps with radius 10 when i mod 4 is 0 or 3 and 8
    // otherwise, giving eight teeth; any unmatched key draws a three-line list.
    if(k.equals("search")){c.drawCircle(10,10,7,p);c.drawLine(15,15,22,22,p);}else if(k.equals("home")){Path h=new Path();h.moveTo(3,10);h.lineTo(12,3);h.lineTo(21,10);h.lineTo(18,21);h.lineTo(14,21);h.lineTo(14,15);h.lineTo(10,15);h.lineTo(10,21);h.lineTo(6,21);h.close();c.drawPath(h,p);}
    else if(k.equals("live")){c.drawRoundRect(3,6,21,20,4,4,p);c.drawLine(7,2,12,6,p);c.drawLine(17,2,12,6,p);c.drawLine(6,23,8,20,p);c.drawLine(18,23,16,20,p);}
    else if(k.equals("movie")){c.drawRoundRect(2,5,17,20,4,4,p);c.drawCircle(9,12,4,p);Path s2=new Path();s2.moveTo(18,9);s2.lineTo(23,6);s2.lineTo(23,20);s2.lineTo(18,17);c.drawPath(s2,p);}
    else if(k.equals("series")){c.drawRoundRect(2,2,22,22,5,5,p);Path pl=new Path();pl.moveTo(10,8);pl.lineTo(16,12);pl.lineTo(10,17);pl.close();c.drawPath(pl,p);}
    else if(k.equals("refresh")){p.setStrokeWidth(2.1f);c.drawArc(3,3,21,21,-40,300,false,p);Path r=new Path();r.moveTo(16.5f,3.5f);r.lineTo(22,3.5f);r.lineTo(22,9);c.drawPath(r,p);}
    else if(k.equals("account")){c.drawCircle(12,12,10,p);c.drawCircle(12,8,3.7f,p);c.drawArc(5,12,19,25,185,170,false,p);}
    else if(k.equals("settings")){Path g=new Path();for(int i=0;i<32;i++){double a=Math.PI*i/16;float r=i%4==0||i%4==3?10:8;float x=12+r*(float)Math.cos(a),yy=12+r*(float)Math.sin(a);if(i==0)g.moveTo(x,yy);else g.lineTo(x,yy);}g.close();c.drawPath(g,p);c.drawCircle(12,12,3.5f,p);}
    else if(k.equals("exit")){Path d=new Path();d.moveTo(9,3);d.lineTo(3,3);d.lineTo(3,21);d.lineTo(9,21);c.drawPath(d,p);c.drawLine(8,12,22,12,p);c.drawLine(17,7,22,12,p);c.drawLine(17,17,22,12,p);}
    else if(k.equals("favorites")){Path h=new Path();h.moveTo(12,21);h.cubicTo(-8,8,5,-2,12,6);h.cubicTo(19,-2,32,8,12,21);c.drawPath(h,p);}
    else if(k.equals("multiscreen")){c.drawRoundRect(2,4,22,20,2,2,p);c.drawLine(12,4,12,20,p);c.drawLine(2,12,22,12,p);}
    else if(k.equals("sort")){Path f=new Path();f.moveTo(3,4);f.lineTo(21,4);f.lineTo(15,12);f.lineTo(15,20);f.lineTo(9,22);f.lineTo(9,12);f.close();c.drawPath(f,p);}
    else {for(int i=0;i<3;i++){float yy=6+i*6;c.drawCircle(3,yy,.5f,p);c.drawLine(7,yy,21,yy,p);}} c.restore();}
    /**
     * Alpha is kept and applied after the color on each draw; the color filter goes to the shared
     * Paint. Both apply to every later draw.
     */
    public void setAlpha(int i){alpha=i;} public void setColorFilter(ColorFilter f){p.setColorFilter(f);} public int getOpacity(){return PixelFormat.TRANSLUCENT;}}
}
