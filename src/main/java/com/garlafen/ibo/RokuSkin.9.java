package com.garlafen.ibo;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.PixelCopy;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.IntConsumer;

public final class RokuSkin {
    static int RED = 0xffc21807;
    static final Handler main = new Handler(Looper.getMainLooper());
    
    static class 
    MoviePlayerScreen {
       
        final float s;
        final Activity a;
        FrameLayout root,opening,bar;
        TextView openingTitle,openingStatus,controlHint,notice;
        boolean firstFrame;
        Button[]buttons;final List<View>options=new ArrayList<>();
        int resizeChoice;int resizeGeneration;float letterboxScale=1f;
        
        String playerHeading(){
            // This falls back to displayTitle when reading series_name throws.
            if(isSeriesPlayer())try{return String.valueOf(get(a,"series_name"));}catch(Exception ignored){}return displayTitle();}

        /**
         * Series players have two extra buttons, at 3 and 4. Indices 5 to 7 are shifted down by 2
         * to reuse the movie branches (5→3, 6→4, 7→5). This order must match controlLabel.
         */
        void perform(int index){show();if(isSeriesPlayer()){if(index==3){nextEpisode();return;}if(index==4){chapters();return;}if(index>=5)index-=2;}if(index==0)toggle();else if(index==1)seek(-seekStep(a));else if(index==2)seek(seekStep(a));else if(index==3)settings(1);else if(index==4)settings(3);else resize();}
        /**
         * Past the last episode this shows a notice instead of wrapping.
         */
        void nextEpisode(){try{List<?>episodes=(List<?>)get(a,"episodeModels");int position=(Integer)get(a,"episode_position")+1;if(position>=episodes.size()){toast(a,"Este es el último capítulo de la temporada");return;}selectEpisode(position);}catch(Exception e){toast(a,"No se pudo abrir el siguiente capítulo");}}

        void selectEpisode(int position){
            // Reselecting the current episode does nothing. On a switch, firstFrame is cleared,
            // the opening overlay is shown, the bar is hidden and the frame listener is
            // reattached.
            try{List<?>episodes=(List<?>)get(a,"episodeModels");int current=(Integer)get(a,"episode_position");if(position==current)return;Method m=a.getClass().getDeclaredMethod("lambda$onCreate$0",Class.forName("com.flextv.livestore.models.EpisodeModel"),Integer.class,Boolean.class);m.setAccessible(true);m.invoke(a,episodes.get(position),position,true);firstFrame=false;openingTitle.setText(displayTitle());openingStatus.setText("Abriendo…");opening.setVisibility(View.VISIBLE);root.setBackgroundColor(Color.BLACK);bar.setVisibility(View.GONE);attachFrameListener();Log.i("ATV-Chapters","Selected episode="+position);
            }catch(Exception e){toast(a,"No se pudo abrir el capítulo");Log.w("ATV-Chapters","Episode selection",e);}}
        void chapters(){SeriesPlayback.chapters(this);}    
        
        void toggle(){
            // A null answer counts as paused, so toggling then starts playback.
            try{boolean playing=Boolean.TRUE.equals(playerCall("getPlayWhenReady",new Class<?>[0]));
                playerCall("setPlayWhenReady",new Class<?>[]{boolean.class},!playing);buttons[0].invalidate();
            }catch(Exception e){toast(a,"El reproductor aún no está listo");}
        }        
        
        void seek(long delta){
            // The target never goes below 0. It is capped at the duration only when the duration
            // is positive.
            try{long duration=duration();long p=Math.max(0,position()+delta);if(duration>0)p=Math.min(duration,p);playerCall("seekTo",new Class<?>[]{long.class},p);show();}catch(Exception ignored){}
        }        
        
        String clock(long ms){
            // Negative input shows as 0. Hours appear only from one hour up: 3725000 ms gives
            // "1:02:05", and 65000 ms gives "1:05".
            long s=Math.max(0,ms)/1000;return s>=3600?String.format(Locale.ROOT,"%d:%02d:%02d",s/3600,(s/60)%60,s%60):String.format(Locale.ROOT,"%d:%02d",s/60,s%60);
        }        
        
        void heading(LinearLayout l,String text){TextView t=textAt(text,11,-723465);t.setPadding(0,(int)(11*s),0,(int)(7*s));l.addView(t);}        
        
        Button option(String text,boolean selected,Runnable action){
            // StateListDrawable takes the first matching state, so a focused button keeps the
            // focus look even when selected.
            Button b=new TrackChoice(a);b.setText(text);b.setTextColor(-723465);b.setTypeface(type(a));b.setAllCaps(false);b.setFocusable(true);b.setOnClickListener(new View.OnClickListener(){@Override public void onClick(View v){action.run();}});b.setTextSize(TypedValue.COMPLEX_UNIT_PX,10f*s);b.setPadding((int)(6*s),0,(int)(6*s),0);StateListDrawable d=new StateListDrawable();d.addState(new int[]{android.R.attr.state_focused},shape(RED,-723465,1000*s));d.addState(new int[]{android.R.attr.state_selected},shape(-12312548,RED,1000*s));d.addState(new int[]{},shape(-14670037,-11445664,1000*s));b.setSelected(selected);b.setBackground(d);options.add(b);return b;
            }
        void choices(LinearLayout panel,String[] labels,int selected,IntConsumer apply){
            // Picking a choice applies it and marks only that button selected in its row. It then
            // reapplies the subtitle style, whatever the row controls.
            LinearLayout row=new LinearLayout(a);for(int i=0;i<labels.length;i++){int choice=i;Button b=option(labels[i],i==selected,new Runnable(){@Override public void run(){apply.accept(choice);for(int j=0;j<row.getChildCount();j++)row.getChildAt(j).setSelected(j==choice);applySubtitleStyle();}});LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,(int)(29*s),1);lp.rightMargin=(int)(3*s);row.addView(b,lp);}panel.addView(row);
            }

        final java.util.Map<Button,int[]>trackButtons=new java.util.HashMap<>();
        void trackOptions(LinearLayout panel,int type){
            try{Object selector=get(a,"trackSelector");Object mapped=call(selector,"getCurrentMappedTrackInfo");if(mapped==null){panel.addView(textAt("Las pistas aparecerán al iniciar el video",10,-723465));return;}
                int renderers=(Integer)call(mapped,"getRendererCount");int count=0;
                // Types follow ExoPlayer's constants, 1 for audio and 3 for text. Only renderers
                // of the requested type are listed.
                for(int r=0;r<renderers;r++){if(((Integer)invoke(mapped,"getRendererType",new Class<?>[]{int.class},r))!=type)continue;Object groups=invoke(mapped,"getTrackGroups",new Class<?>[]{int.class},r);int length=groups.getClass().getField("length").getInt(groups);
                    // Subtitles get a "Ninguno" entry with group and track -1, which selectTrack
                    // treats as switching subtitles off.
                    if(type==3){int rr=r;Button none=option("Ninguno",false,new Runnable(){@Override public void run(){selectTrack(selector,groups,rr,-1,-1);}});none.setTag("Ninguno\t");trackButtons.put(none,new int[]{r,-1,-1});panel.addView(none,new LinearLayout.LayoutParams(-1,(int)(28*s)));}
                    for(int g=0;g<length;g++){Object group=invoke(groups,"get",new Class<?>[]{int.class},g);int tracks=group.getClass().getField("length").getInt(group);
                        // A known language code replaces any label with its Spanish name,
                        // capitalised. Without one, the format's label is kept, or "Pista n" is
                        // used, numbered across all listed tracks.
                        for(int t=0;t<tracks;t++){Object format=invoke(group,"getFormat",new Class<?>[]{int.class},t);String lang=String.valueOf(format.getClass().getField("language").get(format));String label0=String.valueOf(format.getClass().getField("label").get(format));if(label0.equals("null")||label0.isEmpty())label0=lang.equals("null")||lang.equals("und")?"Pista "+(count+1):new java.util.Locale(lang).getDisplayLanguage(new java.util.Locale("es"));if(!lang.equals("null")&&!lang.equals("und")&&!lang.isEmpty()){String spanish=new java.util.Locale(lang).getDisplayLanguage(new java.util.Locale("es"));if(!spanish.isEmpty())label0=Character.toUpperCase(spanish.charAt(0))+spanish.substring(1);}
                            // 2 = forced selection flag, 0x440 = caption | describes-music-and-sound role flags
                            final String label=type==1?label0+"\t"+(format.getClass().getField("channelCount").getInt(format)==1?"Mono":format.getClass().getField("channelCount").getInt(format)==2?"Estéreo":format.getClass().getField("channelCount").getInt(format)>2?format.getClass().getField("channelCount").getInt(format)+" canales":""):label0+((format.getClass().getField("selectionFlags").getInt(format)&2)!=0?" · Forzados":"")+((format.getClass().getField("roleFlags").getInt(format)&0x440)!=0?" · SDH":"");
                            // Subtitle tags end in a tab, as the "Ninguno" tag does.
                            int gg=g,tt=t,rr=r;String bl=type==3?label+"\t":label;Button button=option(bl,false,new Runnable(){@Override public void run(){selectTrack(selector,groups,rr,gg,tt);}});button.setTag(bl);trackButtons.put(button,new int[]{r,gg,tt});panel.addView(button,new LinearLayout.LayoutParams(-1,(int)(28*s)));count++;}}}
                // The "Ninguno" entry is not counted, so this notice can appear below it.
                if(count==0)panel.addView(textAt(type==1?"Este título no trae pistas de audio":"Este título no trae subtítulos",10,-723465));
            }catch(Exception e){panel.addView(textAt("No se pudieron consultar las pistas",10,-723465));Log.w("ATV-MoviePlayer","Track list",e);}}

        void selectTrack(Object selector,Object groups,int renderer,int group,int track){
            // A negative group disables both the track type and the renderer. Otherwise both are
            // re-enabled and the overrides are replaced by one for the chosen track. The
            // parameters are also stored on the activity, and the notice clears after 1.8 s.
            try{Object builder=call(selector,"buildUponParameters");int type=(Integer)invoke(call(selector,"getCurrentMappedTrackInfo"),"getRendererType",new Class<?>[]{int.class},renderer);invoke(builder,"setTrackTypeDisabled",new Class<?>[]{int.class,boolean.class},type,group<0);invoke(builder,"setRendererDisabled",new Class<?>[]{int.class,boolean.class},renderer,group<0);invoke(builder,"clearSelectionOverrides",new Class<?>[]{int.class},renderer);if(group>=0){Class<?>groupClass=Class.forName("com.google.android.exoplayer2.trackselection.DefaultTrackSelector$SelectionOverride");Object override=groupClass.getConstructor(int.class,int[].class).newInstance(group,new int[]{track});Class<?>trackGroups=Class.forName("com.google.android.exoplayer2.source.TrackGroupArray");invoke(builder,"setSelectionOverride",new Class<?>[]{int.class,trackGroups,groupClass},renderer,groups,override);}Object parameters=call(builder,"build");invoke(selector,"setParameters",new Class<?>[]{Class.forName("com.google.android.exoplayer2.trackselection.TrackSelectionParameters")},parameters);set(a,"trackSelectionParameters",parameters);Log.i("ATV-MoviePlayer","Track renderer="+renderer+" group="+group+" track="+track);collapseDropdowns();if(trackDisclosure!=null)trackDisclosure.requestFocus();notice.setText(group<0?"Subtítulos desactivados":"Pista seleccionada");main.postDelayed(new Runnable(){@Override public void run(){notice.setText("");}},1800);
            }catch(Exception e){toast(a,"No se pudo cambiar la pista");Log.e("ATV-MoviePlayer","Track selection",e);}
        }

        final List<LinearLayout>dropdownBodies=new ArrayList<>();
        final Map<LinearLayout,Button>dropdownHeaders=new HashMap<>();
        Button trackDisclosure;
        /**
         * Both label arrays must stay in step with perform's index mapping. The size label is
         * always last, and resize relies on that.
         */
        String controlLabel(int i){String[]sizes={"Ajustar","Llenar","Zoom"};String size="Tamaño · "+sizes[resizeChoice];return(isSeriesPlayer()?new String[]{"Pausar / reproducir","Retroceder "+(seekStep(a)/1000)+" s","Avanzar "+(seekStep(a)/1000)+" s","Siguiente episodio","Capítulos","Audio","Subtítulos",size}:new String[]{"Pausar / reproducir","Retroceder "+(seekStep(a)/1000)+" s","Avanzar "+(seekStep(a)/1000)+" s","Audio","Subtítulos",size})[i];}        
        
        void resize(){
            // This cycles fit, fill, zoom and back to fit. The size label shows as both hint and
            // notice, and the notice clears after 1.8 s.
            resizeChoice=(resizeChoice+1)%3;applyVideoSize();controlHint.setText(controlLabel(buttons.length-1));notice.setText(controlLabel(buttons.length-1));main.postDelayed(new Runnable(){@Override public void run(){notice.setText("");}},1800);
        }
        
        
        void applyVideoSize(){
            try{View playerView=(View)get(a,"playerView");View surfaceFrame=a.findViewById(id(a,"video_surface_frame"));
                // The surface frame is made to fill the player, so size changes come only from the
                // player view's mode and the scale factors set below.
                if(surfaceFrame!=null){invoke(surfaceFrame,"setAspectRatio",new Class<?>[]{float.class},0f);invoke(surfaceFrame,"setResizeMode",new Class<?>[]{int.class},3);ViewGroup.LayoutParams lp=surfaceFrame.getLayoutParams();lp.width=ViewGroup.LayoutParams.MATCH_PARENT;lp.height=ViewGroup.LayoutParams.MATCH_PARENT;surfaceFrame.setLayoutParams(lp);}
                // resize modes: fit, fill, zoom
                invoke(playerView,"setResizeMode",new Class<?>[]{int.class},new int[]{0,3,4}[resizeChoice]);
                // Zoom stretches both axes by at least 1.18, or by the letterbox scale if larger.
                // Fill stretches only the height.
                Object video=call(playerView,"getVideoSurfaceView");if(video instanceof View){View view=(View)video;float horizontal=resizeChoice==2?Math.max(1.18f,letterboxScale):1f;
                    // Fit still bumps the generation, so a pixel copy already running for fill or
                    // zoom is ignored when it lands. Fill and zoom start from the last estimate,
                    // then measureLetterbox refines it from a 192x108 copy of the surface. It
                    // scans up to 40 rows from each edge. Bars of at least 3 rows each, differing
                    // by at most 5 and totalling at most 42, give letterboxScale =
                    // 108/(108-top-bottom). For example, 12 and 12 give 108/84, about 1.29. Any
                    // other pattern resets it to 1. The result is dropped if the copy failed, the
                    // choice or generation changed, or the activity is finishing.
                    view.setScaleX(horizontal);view.setScaleY(resizeChoice==1?letterboxScale:horizontal);if(resizeChoice!=0)measureLetterbox(view,resizeChoice,++resizeGeneration);else resizeGeneration++;}
                playerView.requestLayout();playerView.invalidate();final int chosen=resizeChoice;
                // This is logged 200 ms later, after the layout requested above.
                main.postDelayed(new Runnable(){@Override public void run(){
                try{View video=(View)call(playerView,"getVideoSurfaceView");Log.i("ATV-VideoSize","choice="+chosen+" mode="+call(playerView,"getResizeMode")+" viewport="+playerView.getWidth()+"x"+playerView.getHeight()+" surface="+video.getWidth()+"x"+video.getHeight()+" scale="+video.getScaleX()+","+video.getScaleY());}catch(Exception ignored){}}},200);
            }catch(Exception e){toast(a,"No se pudo cambiar el tamaño");Log.e("ATV-VideoSize","Resize",e);}
        }
        /*samples the surface and counts near-black rows at top and bottom to estimate letterbox bars*/
        void measureLetterbox(final View video,final int choice,final int generation){if(Build.VERSION.SDK_INT<24||!(video instanceof SurfaceView))return;final Bitmap bitmap=Bitmap.createBitmap(192,108,Bitmap.Config.ARGB_8888);try{PixelCopy.request((SurfaceView)video,bitmap,new PixelCopy.OnPixelCopyFinishedListener(){@Override public void onPixelCopyFinished(int result){try{if(result!=PixelCopy.SUCCESS||generation!=resizeGeneration||choice!=resizeChoice||a.isFinishing())return;int top=0,bottom=0;for(int y=0;y<40&&darkRow(bitmap,y);y++)top++;for(int y=107;y>67&&darkRow(bitmap,y);y--)bottom++;letterboxScale=top>=3&&bottom>=3&&Math.abs(top-bottom)<=5&&top+bottom<=42?108f/(108-top-bottom):1f;float scale=choice==2?Math.max(1.18f,letterboxScale):1f;video.setScaleX(scale);video.setScaleY(choice==1?letterboxScale:scale);Log.i("ATV-VideoSize","content bars="+top+","+bottom+" choice="+choice+" appliedScale="+video.getScaleX()+","+video.getScaleY());}finally{bitmap.recycle();}}},main);}catch(Exception ignored){bitmap.recycle();}}
        /**
         * A row counts as dark when at least 148 of the 154 sampled columns (19 to 172) have every
         * channel below 22.
         */
        boolean darkRow(Bitmap bitmap,int y){int dark=0;for(int x=19;x<173;x++){int color=bitmap.getPixel(x,y);if(Color.red(color)<22&&Color.green(color)<22&&Color.blue(color)<22)dark++;}return dark>=148;}
	
        LinearLayout dropdown(LinearLayout panel,String name){
            // Opening a body closes the others first, so at most one dropdown is open. Focus moves
            // to its first child if that child is focusable.
            final LinearLayout body=new LinearLayout(a);body.setOrientation(LinearLayout.VERTICAL);body.setVisibility(View.GONE);Button header=option(name+"  ▾",false,new Runnable(){@Override public void run(){boolean opening=body.getVisibility()!=View.VISIBLE;collapseDropdowns();if(opening){body.setVisibility(View.VISIBLE);headerState(body,true);if(body.getChildCount()>0&&body.getChildAt(0).isFocusable())body.getChildAt(0).requestFocus();}resizeSettingsPanel();}});header.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);LinearLayout.LayoutParams hp=new LinearLayout.LayoutParams(-1,(int)(35*s));hp.bottomMargin=(int)(5*s);panel.addView(header,hp);panel.addView(body,new LinearLayout.LayoutParams(-1,-2));dropdownBodies.add(body);dropdownHeaders.put(body,header);return body;
            }
        /**
         * The trailing arrow is stripped before the new one is added, so repeated calls never
         * stack arrows.
         */
        void headerState(LinearLayout body,boolean open){Button h=dropdownHeaders.get(body);if(h!=null){String text=h.getText().toString().replaceAll("[▾▴]$","").trim();h.setText(text+"  "+(open?"▴":"▾"));}}
    }
}
