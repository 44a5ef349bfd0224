package com.garlafen.ibo;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class RokuSkin {
    static int RED = 0xffc21807;
    static int SOFT = 0xffb8bdc3;
    static final Handler main = new Handler(Looper.getMainLooper());

    static class LiveScreen {
        Activity a; FrameLayout root; View channels, categories; FrameLayout liveNav;
        ScrollView guideChannelScroll;
        FrameLayout fullPanel; TextView fullProgram, fullTime, fullNext, fullClock, fullName, fullNumber, fullHint; ImageView fullLogo; ProgressBar fullProgress; Button[] fullButtons; long panelUntil;
        float s; FrameLayout guidePanel; boolean guideOpen;
        TimelineGuide timelineGuide;
        boolean groupsOpen; Button previewButton; Button[] liveNavButtons=new Button[8]; int controlIndex; boolean panelNavigation; String logoUrl="";
        /**
         * While the guide is open this consumes every key, so nothing reaches the player. It
         * defers entirely to the timeline guide when one exists.
         */
        boolean guideKey(KeyEvent event){
            if(timelineGuide!=null)return timelineGuide.key(event);
            int key=event.getKeyCode();
            if(key==KeyEvent.KEYCODE_BACK){if(event.getAction()==KeyEvent.ACTION_UP)closeGuide();return true;}
            if(key==KeyEvent.KEYCODE_ENTER||key==KeyEvent.KEYCODE_DPAD_CENTER){
                if(event.getAction()==KeyEvent.ACTION_UP){View f=a.getCurrentFocus();if(f!=null&&inside(f,guidePanel))f.performClick();}
                return true;
            }
            // Key codes 19 to 22 are DPAD_UP, DPAD_DOWN, DPAD_LEFT and DPAD_RIGHT. Any other key
            // is swallowed here.
            if(key<19||key>22)return true;
            if(event.getAction()!=KeyEvent.ACTION_DOWN)return true;
            View current=a.getCurrentFocus();
            if(current==null)return true;
            Rect from=new Rect();current.getGlobalVisibleRect(from);
            View best=null;float bestScore=Float.MAX_VALUE;
            List<View> targets=new ArrayList<>();guideFocusables(guidePanel,targets);
            // Pick the nearest focusable in the pressed direction, penalising sideways offset
            for(View candidate:targets){
                if(candidate==current)continue;
                Rect to=new Rect();if(!candidate.getGlobalVisibleRect(to))continue;
                float dx=to.centerX()-from.centerX(),dy=to.centerY()-from.centerY();
                float ahead=key==KeyEvent.KEYCODE_DPAD_RIGHT?dx:key==KeyEvent.KEYCODE_DPAD_LEFT?-dx:key==KeyEvent.KEYCODE_DPAD_DOWN?dy:-dy;
                // Candidates less than 4 px ahead in the pressed direction are skipped, so items
                // level with or behind the focus are never chosen.
                if(ahead<=3f)continue;
                float across=key==KeyEvent.KEYCODE_DPAD_LEFT||key==KeyEvent.KEYCODE_DPAD_RIGHT?Math.abs(dy):Math.abs(dx);
                // Sideways offset weighs five times distance ahead. For example, 100 ahead and 10
                // across scores 150, which beats 40 ahead and 30 across at 190.
                float score=ahead+across*5f;
                if(score<bestScore){bestScore=score;best=candidate;}
            }
            // When nothing lies in the pressed direction, up and down still scroll the channel
            // column by 49 layout units. At s = 1.5 that is 73 px.
            if(best!=null){best.requestFocus();Rect bounds=new Rect();best.getDrawingRect(bounds);best.requestRectangleOnScreen(bounds,false);}
            else if(key==KeyEvent.KEYCODE_DPAD_DOWN||key==KeyEvent.KEYCODE_DPAD_UP)
                guideChannelScroll.smoothScrollBy(0,key==KeyEvent.KEYCODE_DPAD_DOWN?(int)(49f*s):-(int)(49f*s));
            return true;
        }
        /**
         * Order matters: mobile and portrait back handling and the Atv4k hook run before the guide
         * and fullscreen logic, and either can claim the key first.
         */
        boolean key(KeyEvent event){
            if(PortraitMobile.liveBack(this,event))return true;
            if(MobileSkin.enabled(a)&&event.getKeyCode()==KeyEvent.KEYCODE_BACK&&!full()){
                if(event.getAction()==KeyEvent.ACTION_UP)a.finish();
                return true;
            }
            if(Atv4kSkin.liveKey(this,event))return true;
            int key=event.getKeyCode();
            if(guideOpen)return guideKey(event);
            if(!full()){
                View current=a.getCurrentFocus();
                if(key==KeyEvent.KEYCODE_BACK){
                    if(event.getAction()==KeyEvent.ACTION_UP){
                        if(inside(current,liveNav))a.finish();
                        else if(groupsOpen){toggleGroups(false,false);expandLiveNav(true);liveNavButtons[1].requestFocus();}
                        else toggleGroups(true,true);
                    }
                    return true;
                }
                if(inside(current,liveNav)){
                    // If the focused view is not one of the nav buttons, pos stays 1.
                    int pos=1;for(int i=0;i<liveNavButtons.length;i++)if(liveNavButtons[i]==current)pos=i;
                    // Moving up or down is clamped to buttons 0 to 7, so it stops at either end
                    // instead of wrapping.
                    if(key==KeyEvent.KEYCODE_DPAD_UP||key==KeyEvent.KEYCODE_DPAD_DOWN){if(event.getAction()==KeyEvent.ACTION_DOWN)liveNavButtons[Math.max(0,Math.min(liveNavButtons.length-1,pos+(key==KeyEvent.KEYCODE_DPAD_DOWN?1:-1)))].requestFocus();return true;}
                    if(key==KeyEvent.KEYCODE_DPAD_RIGHT||key==KeyEvent.KEYCODE_BACK){if(event.getAction()==KeyEvent.ACTION_UP)enterChannels();return true;}
                    if(key==KeyEvent.KEYCODE_ENTER||key==KeyEvent.KEYCODE_DPAD_CENTER){if(event.getAction()==KeyEvent.ACTION_UP)liveNavButtons[pos].performClick();return true;}
                    if(key==KeyEvent.KEYCODE_DPAD_LEFT)return true;
                }
                if(key==KeyEvent.KEYCODE_DPAD_LEFT&&inside(current,channels)){if(event.getAction()==KeyEvent.ACTION_DOWN)toggleGroups(true,true);return true;}
                if(key==KeyEvent.KEYCODE_DPAD_RIGHT&&inside(current,categories)){if(event.getAction()==KeyEvent.ACTION_DOWN)toggleGroups(false,true);return true;}
                if(key==KeyEvent.KEYCODE_ENTER||key==KeyEvent.KEYCODE_DPAD_CENTER){
                    if(inside(current,channels)){if(event.getAction()==KeyEvent.ACTION_UP)openFocusedChannel();return true;}
                    if(current==previewButton){if(event.getAction()==KeyEvent.ACTION_UP)previewButton.performClick();return true;}
                }
                if(key==KeyEvent.KEYCODE_BACK&&inside(current,categories)){if(event.getAction()==KeyEvent.ACTION_UP){toggleGroups(false,false);expandLiveNav(true);liveNavButtons[1].requestFocus();}return true;}
                if(key==KeyEvent.KEYCODE_DPAD_RIGHT&&inside(current,channels)){if(event.getAction()==KeyEvent.ACTION_DOWN)previewButton.requestFocus();return true;}
                if((key==KeyEvent.KEYCODE_DPAD_DOWN||key==KeyEvent.KEYCODE_DPAD_LEFT)&&current==previewButton){if(event.getAction()==KeyEvent.ACTION_DOWN)channels.requestFocus();return true;}
                return false;
            }
            // In fullscreen, the first Back hides the control panel. The next Back leaves
            // fullscreen and shows the channel guide. A reflection failure is ignored, which
            // leaves the screen as it was.
            if(key==KeyEvent.KEYCODE_BACK){
                if(event.getAction()==KeyEvent.ACTION_UP){
                    if(fullPanel!=null&&fullPanel.getVisibility()==View.VISIBLE)hidePanel();
                    else try{panelNavigation=false;set(a,"is_full",false);privateCall(a,"setFull");showChannelGuide();}catch(Exception ignored){}
                }
                return true;
            }
            if(key==KeyEvent.KEYCODE_CHANNEL_UP||key==KeyEvent.KEYCODE_CHANNEL_DOWN||key==KeyEvent.KEYCODE_PAGE_UP||key==KeyEvent.KEYCODE_PAGE_DOWN){
                // Only the first press of a hold switches channel. Auto-repeat events are consumed
                // without effect.
                if(event.getAction()==KeyEvent.ACTION_DOWN&&event.getRepeatCount()==0){panelNavigation=false;playerAction(key==KeyEvent.KEYCODE_CHANNEL_UP||key==KeyEvent.KEYCODE_PAGE_UP?1:0);}
                return true;
            }
            if(key==KeyEvent.KEYCODE_DPAD_CENTER||key==KeyEvent.KEYCODE_ENTER){
                if(event.getAction()==KeyEvent.ACTION_UP){
                    // The first OK only reveals the panel and enables control navigation. Only an
                    // OK while the panel is visible in that mode triggers the selected control.
                    if(panelNavigation&&fullPanel!=null&&fullPanel.getVisibility()==View.VISIBLE)playerAction(controlIndex);
                    else{panelNavigation=true;showPanel();}
                }
                return true;
            }
            if(key==KeyEvent.KEYCODE_DPAD_UP){
                if(event.getAction()==KeyEvent.ACTION_DOWN&&event.getRepeatCount()==0)showGuide();
                return true;
            }
            if(key==KeyEvent.KEYCODE_DPAD_LEFT||key==KeyEvent.KEYCODE_DPAD_RIGHT){
                if(event.getAction()==KeyEvent.ACTION_DOWN&&event.getRepeatCount()==0){
                    // controlIndex is clamped to 0–6, matching the seven panel buttons.
                    if(panelNavigation&&fullPanel!=null&&fullPanel.getVisibility()==View.VISIBLE){controlIndex=Math.max(0,Math.min(6,controlIndex+(key==KeyEvent.KEYCODE_DPAD_LEFT?-1:1)));showPanel();}
                    else{panelNavigation=false;playerAction(key==KeyEvent.KEYCODE_DPAD_LEFT?0:1);}
                }
                return true;
            }
            if(key==KeyEvent.KEYCODE_DPAD_DOWN){
                // Unlike the other keys, repeats are not filtered here, so holding down keeps
                // re-showing the panel and extending its timeout.
                if(event.getAction()==KeyEvent.ACTION_DOWN){panelNavigation=true;showPanel();}
                return true;
            }
            return false;
        }
        /**
         * Action numbers match the panel buttons: 0 previous, 1 next, 2 guide, 3 audio, 4
         * subtitles, 5 favourite, 6 reload. An index outside 0–6 throws inside the try and ends in
         * the toast.
         */
        void playerAction(int action){
            if(MobileSkin.liveAction(this,action))return;
            if(action==2){showGuide();return;}
            if(action==3||action==4){LiveTrackWindow.show(this,action==4);return;}
            try{
                String before=str(get(a,"selectedChannel"),"getStream_id");
                // Any channel action keeps the panel up for 7 seconds from now.
                panelUntil=System.currentTimeMillis()+7000;
                if(action==0)privateCall(a,"playPreviousChannel");
                else if(action==1)privateCall(a,"playNextChannel");
                else if(action==6){Object channel=get(a,"selectedChannel");Method m=a.getClass().getDeclaredMethod("playSelectedChannel",Class.forName("com.flextv.livestore.models.EPGChannel"));m.setAccessible(true);m.invoke(a,channel);}
                else{
                    String field=action==2?"image_epg":action==3?"image_audio":action==4?"image_subtitle":"image_fav";
                    ((View)get(a,field)).performClick();
                }
                fullHint.setText(new String[]{"Canal anterior","Canal siguiente","Guía","Audio","Subtítulos","Favorito","Recargar canal"}[action]);
                // Stream ids are logged before and after, so a switch that did not change the
                // channel shows up in the log.
                if(action==0||action==1||action==6){
                    String after=str(get(a,"selectedChannel"),"getStream_id");
                    Log.i("ATV-LiveControls","action="+action+" before="+before+" after="+after);
                    if(full())showPanel();
                }
            }
            catch(Exception ignored){toast(a,"Esta opción no está disponible en este canal");}
        }
        /**
         * Coordinates and sizes are in layout units and are passed to pos together with the scale
         * s.
         */
        void panelAdd(View view,float x,float y,float w,float h){fullPanel.addView(view,pos(x,y,w,h,s));}
        void showPanel(){
            // The panel is built once on first show. Later calls only reuse these views.
            if(fullPanel==null){
                fullPanel=new FrameLayout(a);root.addView(fullPanel,new FrameLayout.LayoutParams(-1,-1));
                // The live dot fades between 20% and full opacity every 650 ms, reversing, without
                // end.
                panelAdd(txt("E N  V I V O",10,RED),42,385,290,17);TextView live=txt("●",10,RED);panelAdd(live,30,385,10,17);AlphaAnimation blink=new AlphaAnimation(.2f,1f);blink.setDuration(650);blink.setRepeatMode(Animation.REVERSE);blink.setRepeatCount(Animation.INFINITE);live.startAnimation(blink);
                View bg=new View(a);bg.setBackground(shape(0xe6080a0d,0,8*s));panelAdd(bg,20,398,920,117);
                fullLogo=new LiveLogoView(a);fullLogo.setScaleType(ImageView.ScaleType.FIT_CENTER);panelAdd(fullLogo,70,408,90,54);
                fullNumber=txt("",16,0xfff4f5f7);panelAdd(fullNumber,30,420,35,30);
                fullName=txt("",12,0xfff4f5f7);fullName.setGravity(Gravity.CENTER);fullName.setMaxLines(1);fullName.setEllipsize(TextUtils.TruncateAt.END);panelAdd(fullName,55,477,124,24);
                View divider=new View(a);divider.setBackgroundColor(0xff606369);panelAdd(divider,183,410,1,93);
                fullProgram=txt("",17,0xfff4f5f7);fullProgram.setMaxLines(1);fullProgram.setEllipsize(TextUtils.TruncateAt.END);panelAdd(fullProgram,200,410,550,28);
                fullTime=txt("",12,SOFT);fullTime.setSingleLine(true);panelAdd(fullTime,200,444,85,22);
                fullNext=txt("",12,0xfff4f5f7);fullNext.setSingleLine(true);fullNext.setEllipsize(TextUtils.TruncateAt.END);panelAdd(fullNext,200,478,350,25);
                fullClock=txt("",12,0xfff4f5f7);fullClock.setGravity(Gravity.RIGHT);panelAdd(fullClock,813,414,108,22);
                fullProgress=new ProgressBar(a,null,android.R.attr.progressBarStyleHorizontal);fullProgress.setProgressTintList(ColorStateList.valueOf(RED));fullProgress.setProgressBackgroundTintList(ColorStateList.valueOf(0xff51545a));panelAdd(fullProgress,287,447,150,3);
                String[] names={"≪","≫","▤","♪","CC","♡","↻"},desc={"Canal anterior","Canal siguiente","Guía de programación","Audio","Subtítulos","Favorito","Recargar canal"};
                fullButtons=new Button[7];
                for(int i=0;i<7;i++){
                    final int action=i;
                    // action is copied per iteration so each listener keeps its own index.
                    Button b=new PlayerControl(a,i);b.setOnClickListener(v->playerAction(action));
                    b.setPadding(0,0,0,0);b.setTextSize(0,(i==4?10:18)*s);b.setContentDescription(desc[i]);
                    StateListDrawable state=new StateListDrawable();
                    state.addState(new int[]{android.R.attr.state_focused},shape(RED,0,100*s));
                    state.addState(new int[]{},shape(0xff151d23,0xff111315,100*s));
                    b.setBackgroundColor(0);
                    // Focus keeps controlIndex in step with the focused button, so OK triggers the
                    // button the user sees highlighted. fullHint may still be null here because it
                    // is created after the buttons.
                    b.setOnFocusChangeListener((v,f)->{if(f){panelNavigation=true;controlIndex=action;if(fullHint!=null)fullHint.setText(controlName(action));v.invalidate();}});
                    // Buttons are 34 units wide on a 46-unit pitch. Button 6 sits at 846–880.
                    panelAdd(b,570+i*46,469,34,34);fullButtons[i]=b;
                }
                fullHint=txt("Canal anterior",9,SOFT);fullHint.setGravity(Gravity.RIGHT);panelAdd(fullHint,725,503,173,15);
                TextView help=txt("◀ ▶ cambia canal · OK controles · ↑ guía · Atrás oculta la barra / vuelve",9,SOFT);help.setGravity(Gravity.CENTER);panelAdd(help,250,521,650,17);
            }
            // Every show restarts the 7-second deadline.
            fullPanel.setVisibility(View.VISIBLE);fullPanel.bringToFront();panelUntil=System.currentTimeMillis()+7000;
            if(panelNavigation)fullButtons[controlIndex].requestFocus();
            fullHint.setText(controlName(controlIndex));
            updatePanel();
            MobileSkin.liveControls(this);
            LiveMobileHud.showNativeRequest(this);
        }
        void updatePanel(){
            try{
                ((View)get(a,"ly_control")).setVisibility(View.GONE);
                Object channel=get(a,"selectedChannel");
                if(channel!=null){
                    fullName.setText(str(channel,"getName"));fullNumber.setText(str(channel,"getNum"));
                    // The logo is reloaded only when its URL changes.
                    String url=str(channel,"getStream_icon");if(!url.equals(logoUrl)){logoUrl=url;image(fullLogo,url,240);}
                }
                LiveEpg.Event now=channel==null?null:currentEpg(str(channel,"getStream_id"));
                fullProgram.setText(now==null?"Programación no disponible":now.title);
                fullTime.setText(now==null?"":now.start);
                fullNext.setText(now==null?"":now.end+"     "+LiveEpg.nextTitle(LiveEpg.get(a,str(channel,"getStream_id"),()->refreshEpg()),now));
                fullClock.setText(new SimpleDateFormat(clockPattern(a),new Locale("es","MX")).format(new Date()));
                fullProgress.setMax(1000);
                // Progress is in thousandths of the programme. For example, 15 minutes into a
                // 60-minute slot gives 900000*1000/3600000 = 250. A zero or negative duration
                // gives 0.
                fullProgress.setProgress(now==null||now.ends<=now.begins?0:(int)Math.max(0,Math.min(1000,(System.currentTimeMillis()-now.begins)*1000/(now.ends-now.begins))));
                // The panel hides on the first update after the deadline, not at the deadline
                // itself.
                if(System.currentTimeMillis()>panelUntil)hidePanel();
            }catch(Exception ignored){}
        }
        String controlName(int i){return new String[]{"Canal anterior","Canal siguiente","Guía de programación","Audio","Subtítulos","Favorito","Recargar canal"}[i];}
        /**
         * Any failure, including a missing or non-TextView field, yields an empty string.
         */
        String textField(String id){try{return ((TextView)get(a,id)).getText().toString();}catch(Exception e){return "";}}
        void openSearchSelection(){
            String wanted=a.getIntent().getStringExtra("atv_search_stream");
            if(wanted==null||wanted.isEmpty())return;
            // The extra is removed so the same request is not replayed if this runs again on the
            // same intent.
            a.getIntent().removeExtra("atv_search_stream");
            // Retry a few times while the channel list loads; on the first miss, open the channel's category
            main.postDelayed(new Runnable(){int tries;public void run(){
                // Stops once the activity is going away, so no retry touches a finished screen.
                if(a.isFinishing()||a.isDestroyed())return;
                try{
                    Object channel=null;
                    Object channels=get(a,"epgChannels");int index=0;
                    if(channels instanceof Iterable)for(Object current:(Iterable<?>)channels){if(wanted.equals(str(current,"getStream_id"))){channel=current;break;}index++;}
                    // The category is opened only on the first miss. Each miss increments tries,
                    // so the search runs at most 4 times, 250 ms apart, before giving up.
                    if(channel==null&&tries++==0){
                        Object live=invoke(realm(),"getLiveChannelsByKey",new Class<?>[]{String.class,boolean.class},"",true);
                        String category=null;
                        if(live instanceof Iterable)for(Object current:(Iterable<?>)live)if(wanted.equals(str(current,"getStream_id"))){category=str(current,"getCategory_id");break;}
                        if(category!=null){
                            Object categories=get(a,"categoryModels");
                            // The category is selected through the activity's own category-click
                            // handler, passing its position and true.
                            if(categories instanceof java.util.List)for(int i=0;i<((java.util.List<?>)categories).size();i++){Object current=((java.util.List<?>)categories).get(i);if(category.equals(str(current,"getId"))){Method m=a.getClass().getDeclaredMethod("lambda$onCreate$0",Class.forName("com.flextv.livestore.models.CategoryModel"),Integer.class,Boolean.class);m.setAccessible(true);m.invoke(a,current,i,true);break;}}
                        }
                    }
                    if(channel!=null){
                        if(!allowedItem(a,new Item(channel,"live")))toast(a,"Este canal no está disponible en este perfil");
                        else{set(a,"channel_pos",index);Method m=a.getClass().getDeclaredMethod("playSelectedChannel",Class.forName("com.flextv.livestore.models.EPGChannel"));m.setAccessible(true);m.invoke(a,channel);}
                    }
                    else if(tries<4)main.postDelayed(this,250);
                    else toast(a,"El canal no está disponible en la lista actual");
                }catch(Exception e){toast(a,"No se pudo abrir el canal seleccionado");}
            }},250);
        }
    }
}
