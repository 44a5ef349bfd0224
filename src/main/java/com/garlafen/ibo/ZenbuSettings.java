/*
 * Builds the detail screens of the settings area as scrollable lists of selectable rows, stores
 * each choice in the preference store from RokuSkin.store, and moves remote-control focus among
 * them. show picks a screen by index and fills a new Page, and each Page registers itself in pages
 * for its activity so that back and move reach the page on screen. Choosing an option writes the
 * preference and calls refresh, which rebuilds the whole page through show. The new Page finds the
 * old one with the same index, keeps its scroll position and focuses the view whose content
 * description matches the old focus. On the playback, subtitle and guide screens, each section's
 * options fold into a dropdown.
 */
package com.garlafen.ibo;

import android.app.Activity;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class ZenbuSettings{
    /**
     * Holds the current Page for each activity. The keys are weak, so an activity nothing else
     * references can drop out of the map.
     */
    static final Map<Activity,Page> pages=new WeakHashMap<>();
    /**
     * Holds the category tab (live, movie or series) chosen on the library screen. It is static,
     * so the choice survives rebuilds of that page.
     */
    static String libraryKind="movie";
    /**
     * Returns true when index names a screen built here (1, 3 to 7, or 10) and false otherwise, so
     * the caller can handle other indexes itself.
     */
    static boolean show(RokuSkin.Screen screen,int index){
        if(index==1){
            Page page=new Page(screen,1,"Perfiles");
            page.section("¿Quién ve qué?","Cada perfil conserva sus favoritos y preferencias.");
            JSONArray profiles=screen.profileList();
            for(int i=0;i<profiles.length();i++){
                JSONObject p=profiles.optJSONObject(i);
                // A profile row is marked selected when its id equals the stored "profile" value,
                // which falls back to "principal" when nothing is stored.
                if(p!=null)page.row("profile:"+p.optString("id"),p.optString("name"),p.optBoolean("child",false)?"Perfil infantil":"",p.optString("id").equals(RokuSkin.store(screen.a).getString("profile","principal")),()->page.screen.editProfile(p));
            }
            page.row("profile:add","Añadir perfil","Hasta cuatro perfiles",false,()->page.screen.editProfile(null));
            page.row("profile:change","Cambiar de perfil","",false,()->page.screen.profiles());
            AtvProfilePin.addAction(page,screen); page.finish(); return true;
        }
        if(index==10){
            Page p=new Page(screen,10,"Activar un dispositivo");
            p.section("Código del dispositivo","Es el código que aparece en la pantalla del dispositivo que quieres activar.");
            EditText code=new EditText(screen.a);
            code.setHint("Código"); code.setTextColor(RokuSkin.WHITE); code.setHintTextColor(RokuSkin.SOFT);
            code.setSingleLine(true); code.setTextSize(TypedValue.COMPLEX_UNIT_PX,12*p.scale); code.setPadding((int)(18*p.scale),0,(int)(18*p.scale),0);
            code.setBackground(RokuSkin.shape(RokuSkin.PANEL,0xff39424a,16*p.scale));
            p.list.addView(code,new LinearLayout.LayoutParams(-1,(int)(36*p.scale)));
            p.section("Activación de otros dispositivos no disponible","Tu proveedor debe habilitar este servicio para tu cuenta.");
            p.finish(); return true;
        }
        if(index>=3&&index<=7){
            // The title comes from the array by index minus 3, so index 3 gives "Reproducción" and
            // index 7 gives "Aplicación". The same offset picks the builder on the next line.
            Page page=new Page(screen,index,new String[]{"Reproducción","Subtítulos","Guía","Biblioteca","Aplicación"}[index-3]);
            if(index==3)playback(page);else if(index==4)subtitles(page);else if(index==5)guide(page);else if(index==6)library(page,libraryKind);else application(page);
            page.finish(); return true;
        }
        return false;
    }
    static boolean back(Activity activity){
        Page page=pages.get(activity); if(page==null)return false;
        // Back first closes an open dropdown and stays on the page. Only when none is open does it
        // drop the page and return to the settings list. It returns false only when this activity
        // has no page.
        if(page.collapseDropdown())return true; pages.remove(activity); page.screen.settings(); return true;
    }
    static boolean move(Activity activity,int key){Page page=pages.get(activity);return page!=null&&page.move(key);}
    static void destroy(Activity activity){pages.remove(activity);}
    /**
     * The fallback passed with each option is the value treated as chosen when nothing is stored.
     * Here it is "hls" for liveFormat and 10 for seekSeconds.
     */
    static void playback(Page p){
        p.section("Formato de TV en vivo","El formato preferido se conserva por cuenta.");
        p.string("liveFormat","ts","TS","Arranque directo del canal","hls");p.string("liveFormat","hls","HLS (M3U8)","Reproducción por segmentos","hls");
        p.section("Buffer","Cuánto video se prepara por delante. Se aplica al abrir un video o canal.");
        p.string("bufferMode","fast","Rápido","Menos retraso, menos margen ante cortes","normal");p.string("bufferMode","normal","Normal","Equilibrio entre carga y estabilidad","normal");p.string("bufferMode","long","Largo","Más margen si la conexión tiene cortes","normal");
        p.section("Saltos del reproductor","Avance y retroceso con las flechas y la barra.");
        for(int s:new int[]{5,10,30,60})p.integer("seekSeconds",s,s+" segundos","",10);
        p.section("Retomar películas","Al abrir una película que ya comenzaste.");p.bool("resumePlayback",true,"Sí, retomar","Continuar desde la posición guardada",true);p.bool("resumePlayback",false,"No, empezar de cero","Se sigue guardando por dónde vas",true);
        p.section("Idioma preferido del audio","Cuando el título trae varias pistas.");p.string("audioLanguage","","El del archivo","Conserva la pista predeterminada","");p.string("audioLanguage","es","Español","","");p.string("audioLanguage","en","Inglés","","");p.string("audioLanguage","pt","Portugués","","");
        p.section("Fondos de las fichas","");p.bool("backdrops",true,"Mostrar fondos","Imágenes panorámicas de películas y series",true);p.bool("backdrops",false,"Ocultar fondos","Fondo uniforme",true);
    }
    static void subtitles(Page p){
        p.section("Tamaño de las letras","");for(int i=0;i<4;i++)p.integer("captionSize",i,new String[]{"Pequeñas","Normales","Grandes","Enormes"}[i],"",1);
        p.section("Fondo de las letras","");p.integer("captionBackground",0,"Sombra","Un borde oscuro alrededor de la letra",0);p.integer("captionBackground",1,"Caja","Una banda negra detrás del texto",0);p.integer("captionBackground",2,"Limpio","Solo la letra",0);
        p.section("Idioma preferido","");p.string("captionLanguage","","El del archivo","","");p.string("captionLanguage","es","Español","","");p.string("captionLanguage","en","Inglés","","");p.string("captionLanguage","pt","Portugués","","");
        p.section("Color","");for(int i=0;i<4;i++)p.integer("captionColor",i,new String[]{"Blanco","Amarillo","Lima","Cian"}[i],"",0);
        p.section("Altura","");for(int i=0;i<4;i++)p.integer("captionHeight",i,new String[]{"Bajo","Normal","Alto","Muy alto"}[i],"",1);
        // The label follows the sign of the delay: -500 reads "Adelantar 500 ms", 1000 reads
        // "Retrasar 1000 ms", and 0 reads "Sin ajuste".
        p.section("Sincronía","Ajuste inicial del tiempo de los subtítulos.");for(int d:new int[]{-2000,-1000,-500,0,500,1000,2000})p.integer("captionDelayMs",d,d==0?"Sin ajuste":(d>0?"Retrasar ":"Adelantar ")+Math.abs(d)+" ms","",0);
    }
    static void guide(Page p){
        p.section("Formato de hora","");p.bool("clock24",false,"12 horas","Ejemplo: 8:30 p. m.",false);p.bool("clock24",true,"24 horas","Ejemplo: 20:30",false);
        // The plural "s" is added for every value but 1, giving "1 hora", "2 horas" and "3 horas".
        p.section("Franja de programación","");for(int h:new int[]{1,2,3})p.integer("guideHours",h,h+" hora"+(h==1?"":"s"),"",1);
    }
    static void application(Page p){
        // The update check is added with rowPlain rather than row. It has no key:value preference
        // to compare, so it is never shown as selected.
        p.section("Actualizaciones de ATV","Consulta las versiones publicadas por tu proveedor.");p.rowPlain(p.list,"app-update:check","Buscar actualizaciones","Versión instalada: "+AtvUpdater.versionName(p.activity),false,()->AtvUpdater.check(p.activity,true));
        MobileSkin.deviceOptions(p);MultiSkin.settings(p);
        // THEME_IDS and THEME_NAMES are read at the same index, so the two arrays must stay the
        // same length and in the same order.
        p.section("Color de la interfaz","Nuestros colores se aplican a menús, foco y controles.");for(int i=0;i<RokuSkin.THEME_IDS.length;i++)p.string("interfaceColor",RokuSkin.THEME_IDS[i],RokuSkin.THEME_NAMES[i],"","red");
        // Text scale is a float and has no typed helper, so the row writes it directly. Selection
        // uses a 0.01 tolerance instead of exact equality, and an unset value counts as 0.9, which
        // is Compacto.
        p.section("Tamaño de la interfaz","Tamaño del texto y de las carátulas");for(float size:new float[]{.9f,1f,1.1f})p.row("textScale:"+size,size==.9f?"Compacto":size==1f?"Normal":"Grande","",Math.abs(RokuSkin.store(p.activity).getFloat("textScale",.9f)-size)<.01f,()->{RokuSkin.store(p.activity).edit().putFloat("textScale",size).apply();p.refresh();});
        // The label divides by 3600: 21600 shows "6 horas", 43200 shows "12 horas" and 86400 shows
        // "24 horas".
        p.section("Caché del catálogo","");for(int seconds:new int[]{21600,43200,86400})p.integer("cacheSeconds",seconds,seconds/3600+" horas","",43200);
        p.section("Modo ligero","");p.bool("lightMode",true,"Activado","Reduce las animaciones",true);p.bool("lightMode",false,"Desactivado","Muestra las transiciones de la interfaz",true);
        p.section("Al abrir la aplicación","");p.bool("startLive",false,"Inicio","Carrusel y biblioteca",false);p.bool("startLive",true,"TV en vivo","Abrir la televisión después de elegir perfil",false);
    }
    static void library(Page p,String kind){
        p.section("Categorías","Pulsa una categoría para mostrarla u ocultarla. Usa las flechas para cambiar el orden.");
        LinearLayout tabs=new LinearLayout(p.activity);String[] kinds={"live","movie","series"},labels={"TV en vivo","Películas","Series"};List<View>views=new ArrayList<>();
        // The loop index cannot be captured by the lambda, so each tab copies its kind into
        // kindChoice. Clicking a tab sets libraryKind and rebuilds screen 6. The three tabs form
        // one focus group, so left and right move between them.
        for(int i=0;i<3;i++){String kindChoice=kinds[i];Button b=p.button(labels[i],kind.equals(kinds[i]),()->{libraryKind=kindChoice;show(p.screen,6);});b.setContentDescription("library-tab:"+kinds[i]);LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams((int)(100*p.scale),(int)(36*p.scale));lp.rightMargin=(int)(8*p.scale);tabs.addView(b,lp);views.add(b);}p.list.addView(tabs);p.groups.add(views);
        // Hidden categories are kept per profile under "hidden-<profile>" as "kind:id" entries.
        // The stored set is copied into a new HashSet before any toggle edits it and writes it
        // back.
        LinkedHashMap<String,String> names=RokuSkin.declaredCategories(p.activity,kind);List<String> order=new ArrayList<>(names.keySet());String profile=RokuSkin.store(p.activity).getString("profile","principal");String hiddenKey="hidden-"+profile;Set<String> hidden=new HashSet<>(RokuSkin.store(p.activity).getStringSet(hiddenKey,new HashSet<>()));
        for(int i=0;i<order.size();i++){String id=order.get(i);LinearLayout row=new LinearLayout(p.activity);row.setPadding(0,(int)(7*p.scale),0,0);List<View>rowFocus=new ArrayList<>();
            // Set.add returns false when the entry is already there, so one click hides a visible
            // category and a second click removes the entry and shows it again.
            String suffix=hidden.contains(kind+":"+id)?"Oculta":"Se ve";Button toggle=p.button(names.get(id)+"    "+suffix,false,()->{String key=kind+":"+id;if(!hidden.add(key))hidden.remove(key);RokuSkin.store(p.activity).edit().putStringSet(hiddenKey,hidden).apply();p.refresh();});toggle.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);toggle.setContentDescription("category-visible:"+kind+":"+id);row.addView(toggle,new LinearLayout.LayoutParams((int)(428*p.scale),(int)(45*p.scale)));rowFocus.add(toggle);
            // current and delta are copies the lambda can capture. A move swaps two ids in order,
            // saves the whole order as a JSON array under "category-order-<profile>-<kind>", and
            // turns categoryAlphabetical off. The ▲ on the first row and the ▼ on the last row are
            // disabled. The toggle and both arrows form one focus group.
            for(int direction:new int[]{-1,1}){int current=i,delta=direction;String arrow=direction<0?"▲":"▼";Button move=p.button(arrow,false,()->{int target=current+delta;if(target>=0&&target<order.size()){Collections.swap(order,current,target);JSONArray array=new JSONArray();for(String value:order)array.put(value);RokuSkin.store(p.activity).edit().putString("category-order-"+profile+"-"+kind,array.toString()).putBoolean("categoryAlphabetical",false).apply();p.refresh();}});move.setContentDescription("category-move:"+kind+":"+id+":"+direction);move.setEnabled(current+direction>=0&&current+direction<order.size());LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams((int)(37*p.scale),(int)(39*p.scale));lp.leftMargin=(int)(8*p.scale);lp.topMargin=(int)(3*p.scale);row.addView(move,lp);rowFocus.add(move);}p.list.addView(row);p.groups.add(rowFocus);}
        if(order.isEmpty())p.section("No hay categorías disponibles","Abre el catálogo y vuelve a esta pantalla.");
    }
    static class Page{
        /**
         * A Drop pairs a header button with a hidden column of option rows. expanded shows or
         * hides the options and rewrites the header as the label plus an up or down arrow.
         */
        class Drop{Button header;LinearLayout options;String key,label="";void expanded(boolean open){options.setVisibility(open?View.VISIBLE:View.GONE);header.setText(label+"    "+(open?"▴":"▾"));}}
        /**
         * activity and a hold the same activity, and scale and s hold the same screen scale.
         */
        final RokuSkin.Screen screen; final Activity activity, a; final float scale, s;
        Drop activeDrop;
        final int index; final String title; final ScrollView scroll; final LinearLayout list; Button back;
        /**
         * groups lists the focusable views row by row in the order move walks them. restore holds
         * the content description to focus after a rebuild.
         */
        final List<List<View>>groups=new ArrayList<>();String restore="";
        /**
         * optionParents maps each option key inside a dropdown to the key of its header. A rebuild
         * starts with dropdowns closed, so focus goes back to the header.
         */
        final List<Drop>dropdowns=new ArrayList<>();final Map<String,String>optionParents=new HashMap<>();
        int savedScroll;
        Page(RokuSkin.Screen screen,int index,String title){
            this.screen=screen; this.activity=this.a=screen.a; this.scale=this.s=screen.s; this.index=index; this.title=title;
            Page previous=pages.get(activity);
            // A previous page with the same index means this is a rebuild after refresh or a tab
            // switch, so the scroll position and focused view are carried over. Opening a
            // different screen starts at the top.
            if(previous!=null&&previous.index==index){savedScroll=previous.scroll.getScrollY();View current=activity.getCurrentFocus();
                if(current!=null&&current.getContentDescription()!=null)restore=current.getContentDescription().toString();
                if(previous.optionParents.containsKey(restore))restore=previous.optionParents.get(restore);}
            // The page is stored in pages before its views are built, so show and refresh calls
            // made from its actions reach this page.
            screen.route="settings-detail";screen.base("settings",false);pages.put(activity,this);
            TextView kicker=words("CONFIGURACIÓN",8,RokuSkin.SOFT);kicker.setLetterSpacing(.16f);screen.add(screen.body,kicker,82,21,700,16);screen.add(screen.body,words(title,18,RokuSkin.WHITE),82,39,700,28);
            scroll=new ScrollView(activity);scroll.setVerticalScrollBarEnabled(false);scroll.setClipToPadding(false);screen.add(screen.body,scroll,82,80,540,395);
            list=new LinearLayout(activity);list.setOrientation(LinearLayout.VERTICAL);list.setPadding(0,(int)(8*scale),(int)(12*scale),(int)(10*scale));scroll.addView(list);
            back=button("Volver",false,()->{pages.remove(activity);screen.settings();});back.setContentDescription("settings-back");screen.add(screen.body,back,82,488,160,32);
        }
        /**
         * Only screens 3, 4 and 5 (playback, subtitles, guide) use dropdowns. On every other
         * screen row falls through to plain rows.
         */
        boolean dropdownPage(){return index==3||index==4||index==5;}
        /**
         * The text size in pixels is the given size times the screen scale times the interface
         * scale.
         */
        TextView words(String value,int size,int color){TextView v=RokuSkin.text(activity,value,size,color);v.setTextSize(TypedValue.COMPLEX_UNIT_PX,size*scale*AtvSettingsDetails.interfaceScale(activity));v.setIncludeFontPadding(false);return v;}
        /**
         * StateListDrawable uses the first state that matches, so a button that is both focused
         * and selected shows the focused look.
         */
        Button button(String value,boolean selected,Runnable action){Button b=RokuSkin.button(activity,value,v->action.run());b.setTextSize(TypedValue.COMPLEX_UNIT_PX,scale*11);b.setSelected(selected);RokuSkin.touchFocus(b);StateListDrawable state=new StateListDrawable();state.addState(new int[]{android.R.attr.state_focused},RokuSkin.shape(RokuSkin.THEME_SELECTED,RokuSkin.RED,scale*10));state.addState(new int[]{android.R.attr.state_selected},RokuSkin.shape(RokuSkin.RED,RokuSkin.RED,scale*10));state.addState(new int[]{},RokuSkin.shape(RokuSkin.PANEL,0xff2a2d30,scale*10));b.setBackground(state);return b;}
        /**
         * Clearing activeDrop makes the next row after a section start a new dropdown, so each
         * section gets its own. An empty subtitle adds no help line.
         */
        void section(String value,String subtitle){activeDrop=null;TextView title=words(value,12,RokuSkin.WHITE);title.setPadding(0,(int)(17*scale),0,(int)(8*scale));list.addView(title);if(!subtitle.isEmpty()){TextView help=words(subtitle,10,RokuSkin.SOFT);help.setPadding(0,0,0,(int)(10*scale));list.addView(help);}}
        /**
         * A selected row gets the red background, a white subtitle and a check mark. A row is 65
         * scaled units tall with a subtitle and 51 without one. Each row becomes its own
         * single-view focus group.
         */
        void rowPlain(LinearLayout parent,String key,String value,String subtitle,boolean selected,Runnable action){FrameLayout row=new FrameLayout(activity);row.setContentDescription(key);row.setFocusable(true);RokuSkin.touchFocus(row);row.setClickable(true);row.setSelected(selected);StateListDrawable state=new StateListDrawable();state.addState(new int[]{android.R.attr.state_selected},RokuSkin.shape(RokuSkin.RED,0xff484c50,scale*10));state.addState(new int[]{},RokuSkin.shape(RokuSkin.PANEL,0xff2a2d30,scale*10));row.setBackground(state);row.setOnFocusChangeListener((v,f)->row.setForeground(f?new RokuSkin.PosterCorners(scale):null));TextView label=words(value,12,RokuSkin.WHITE);row.addView(label,RokuSkin.pos(14,subtitle.isEmpty()?15:10,455,23,scale));if(!subtitle.isEmpty()){TextView help=words(subtitle,10,selected?RokuSkin.WHITE:RokuSkin.SOFT);help.setMaxLines(2);row.addView(help,RokuSkin.pos(14,30,455,28,scale));}
            if(selected){TextView check=words("✓",16,RokuSkin.WHITE);check.setGravity(Gravity.CENTER_VERTICAL|Gravity.RIGHT);row.addView(check,RokuSkin.pos(473,10,30,30,scale));}row.setOnClickListener(v->action.run());LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,(int)((subtitle.isEmpty()?51:65)*scale));lp.bottomMargin=(int)(8*scale);parent.addView(row,lp);groups.add(Collections.singletonList(row));}
        void row(String key,String value,String subtitle,boolean selected,Runnable action){if(!dropdownPage()){rowPlain(list,key,value,subtitle,selected,action);return;}
            // The dropdown key is the text before the first colon of the row key, so
            // "captionDelayMs:-2000" gives "settings-dropdown:captionDelayMs".
            if(activeDrop==null){Drop drop=new Drop();drop.key="settings-dropdown:"+key.substring(0,key.indexOf(':'));drop.options=new LinearLayout(activity);drop.options.setOrientation(LinearLayout.VERTICAL);drop.options.setPadding((int)(10*scale),(int)(5*scale),0,(int)(3*scale));
                // A click closes every dropdown and then opens this one only if it was closed, so
                // at most one is open at a time.
                drop.header=button("Elegir…    ▾",false,()->{boolean open=drop.options.getVisibility()!=View.VISIBLE;for(Drop d:dropdowns)d.expanded(false);drop.expanded(open);Log.i("ATV-Settings",drop.key+" expanded="+open);});drop.header.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);drop.header.setPadding((int)(16*scale),0,(int)(16*scale),0);drop.header.setSingleLine(true);drop.header.setEllipsize(TextUtils.TruncateAt.END);drop.header.setTextSize(TypedValue.COMPLEX_UNIT_PX,13*scale);drop.header.setContentDescription(drop.key);LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,(int)(44*scale));lp.bottomMargin=(int)(6*scale);list.addView(drop.header,lp);groups.add(Collections.singletonList(drop.header));list.addView(drop.options,new LinearLayout.LayoutParams(-1,-2));drop.options.setVisibility(View.GONE);dropdowns.add(drop);activeDrop=drop;}
            // The first option sets the header label, and a later selected option replaces it. The
            // header therefore names the stored choice, or the first option if none matches.
            if(activeDrop.label.isEmpty()||selected){activeDrop.label=value;activeDrop.expanded(false);}
            optionParents.put(key,activeDrop.key);rowPlain(activeDrop.options,key,value,subtitle,selected,action);}
        /**
         * This closes the first open dropdown it finds and moves focus to that dropdown's header.
         */
        boolean collapseDropdown(){for(Drop drop:dropdowns)if(drop.options.getVisibility()==View.VISIBLE){drop.expanded(false);screen.contentFocus(drop.header);return true;}return false;}
        /**
         * The row is selected when the stored value, or the fallback when nothing is stored,
         * equals this option's value. The click saves the value and rebuilds the page. integer and
         * bool below work the same way.
         */
        void string(String key,String value,String title,String subtitle,String fallback){row(key+":"+value,title,subtitle,value.equals(RokuSkin.store(activity).getString(key,fallback)),()->{RokuSkin.store(activity).edit().putString(key,value).apply();refresh();});}
        void integer(String key,int value,String title,String subtitle,int fallback){row(key+":"+value,title,subtitle,value==RokuSkin.store(activity).getInt(key,fallback),()->{RokuSkin.store(activity).edit().putInt(key,value).apply();refresh();});}
        void bool(String key,boolean value,String title,String subtitle,boolean fallback){row(key+":"+value,title,subtitle,value==RokuSkin.store(activity).getBoolean(key,fallback),()->{RokuSkin.store(activity).edit().putBoolean(key,value).apply();refresh();});}
        /**
         * Focus is chosen in a posted task so it runs after the current build returns. The first
         * shown, enabled view is the default, and a shown view whose content description equals
         * restore takes its place.
         */
        void refresh(){RokuSkin.applyTheme(activity);show(screen,index);} void finish(){AtvSettingsDetails.layout(this);MobileSkin.settingPage(this);RokuSkin.main.post(()->{View initial=null;for(List<View>group:groups)for(View option:group){if(option.isShown()){if(initial==null&&option.isEnabled())initial=option;if(restore.equals(option.getContentDescription()))initial=option;}}if(initial!=null)screen.contentFocus(initial);scroll.scrollTo(0,savedScroll);});}
        /**
         * Only shown views count, and groups with none are skipped. Up and down change the group,
         * while left and right change the position inside a group. Moving vertically keeps the
         * position, clamped to the next group's size, so from a ▼ onto a single row lands on that
         * row. Up from the top group is consumed without moving, and down past the last group
         * focuses back. Left from the first item returns false so the key is handled elsewhere. A
         * disabled target leaves focus where it is.
         */
        boolean move(int key){List<List<View>>visible=new ArrayList<>();for(List<View>group:groups){List<View>items=new ArrayList<>();for(View v:group)if(v.isShown())items.add(v);if(!items.isEmpty())visible.add(items);}View current=activity.getCurrentFocus();for(int group=0;group<visible.size();group++){int item=visible.get(group).indexOf(current);if(item<0)continue;int source=group,target=item;if(key==KeyEvent.KEYCODE_DPAD_UP||key==KeyEvent.KEYCODE_DPAD_DOWN)source+=key==KeyEvent.KEYCODE_DPAD_UP?-1:1;else target+=key==KeyEvent.KEYCODE_DPAD_LEFT?-1:1;if(source<0)return true;if(source>=visible.size()){screen.contentFocus(back);return true;}if(target<0)return false;List<View>nextGroup=visible.get(source);View next=nextGroup.get(Math.min(target,nextGroup.size()-1));if(next.isEnabled())screen.contentFocus(next);return true;}
            // Up from back focuses the first view of the last shown group. Any other key with no
            // group holding the focus returns false.
            if(current==back&&key==KeyEvent.KEYCODE_DPAD_UP&&!visible.isEmpty()){List<View>last=visible.get(visible.size()-1);screen.contentFocus(last.get(0));return true;}
            return false;}
    }
}
