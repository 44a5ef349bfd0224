/*
 * Builds and restyles the settings pages of the TV and phone interface. open() fills the parental,
 * account and about pages with label/value rows on a ZenbuSettings.Page. layout() then works on
 * the page's row views in p.list and the focus groups in p.groups, which must be kept in step. On
 * page 7 it folds prefixed option rows into pill rails or a colour palette, moves heading groups
 * and re-sorts the groups. Rows on pages 2 and 7 to 9 become rounded cards, and each grouped view
 * gets a focus zoom. The remaining helpers size catalog posters from the stored "textScale" value
 * and draw their corner brackets.
 */
package com.garlafen.ibo;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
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
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class AtvSettingsDetails {
    /**
     * Returns false for any index other than 2, 8 or 9, so the caller builds those pages itself;
     * finish() runs only after every row has been added.
     */
    static boolean open(RokuSkin.Screen screen, int index) {
        if (index != 2 && index != 8 && index != 9) return false;
        ZenbuSettings.Page page = new ZenbuSettings.Page(screen, index, index==2 ? "Control parental" : index==8 ? "Mi cuenta" : "Acerca de");
        if (index==2) MobilePanels.parental(page, screen);
        else if (index==8) account(page, screen);
        else about(page);
        page.finish();
        return true;
    }
    private static void about(ZenbuSettings.Page p) {
        detail(p,"Aplicación","ATV Android"); detail(p,"Versión",version(p));
        section(p,"Dispositivo",""); detail(p,"Modelo",model()); detail(p,"Android",androidVersion());
        section(p,"Software de terceros","");
        p.row("about:noto-license","Fuentes Noto","Leer la licencia SIL Open Font License 1.1",false,()->showFontLicense(p));
        // The weather dialog linkifies the two web addresses in its text so they can be opened.
        p.row("about:weather","Clima","Datos de MET Norway · CC BY 4.0",false,()->{TextView t=new TextView(p.a);t.setPadding(24,16,24,16);t.setAutoLinkMask(android.text.util.Linkify.WEB_URLS);t.setText("Pronóstico de MET Norway. ATV redondea la temperatura a grados enteros.\n\nhttps://api.met.no\nhttps://creativecommons.org/licenses/by/4.0/");new android.app.AlertDialog.Builder(p.a).setTitle("Datos del clima").setView(t).setPositiveButton("Cerrar",null).show();});
    }
    /**
     * Every account value is read through reflective calls, and any Throwable is rethrown
     * unchanged by sneakyThrow. Values that come back empty appear as "No disponible" through
     * detail().
     */
    private static void account(ZenbuSettings.Page p, RokuSkin.Screen s) {
        try {
        Object prefs=RokuSkin.prefs(p.a), ai=get(prefs,"getSharedPreferenceAppInfo"), lm=get(prefs,"getSharedPreferenceLoginModel");
        String user=RokuSkin.str(prefs,"getSharedPreferenceUsername"), host=Uri.parse(RokuSkin.str(prefs,"getSharedPreferenceServerUrl")).getHost();
        String status=RokuSkin.str(lm,"getStatus"); detail(p,"Cuenta",user); detail(p,"Estado",accountStatus(status)); detail(p,"Vence",RokuSkin.str(ai,"getExpiredDate")); detail(p,"Perfil",profile(s));
        // A login model that noExpiration accepts shows "Sin vencimiento"; otherwise expiry()
        // formats exp_date.
        section(p,"Tu servicio",""); detail(p,"Usuario",user); detail(p,"Proveedor",host); Object exp=get(lm,"getExp_date"); String vigencia=AtvSidebarProfile.noExpiration(lm!=null,exp)?"Sin vencimiento":expiry(exp); detail(p,"Vigencia",vigencia);
        // The connection count appears only when both numbers are present, as in "1 de 3";
        // otherwise the row falls back to "No disponible".
        String con=RokuSkin.str(lm,"getActive_cons"), max=RokuSkin.str(lm,"getMax_connections"); detail(p,"Conexiones",!TextUtils.isEmpty(con)&&!TextUtils.isEmpty(max)?con+" de "+max:null);
        section(p,"Este dispositivo",""); detail(p,"Modelo",model()); detail(p,"Versión de ATV",version(p));
        p.row("account:profile","Cambiar de perfil","",false,()->{ZenbuSettings.destroy(p.a);s.profiles();});
        } catch (Throwable t) { throw sneakyThrow(t); }
    }
    /**
     * Any exception from the reflective call becomes null, so a missing accessor only blanks the
     * rows that use it.
     */
    private static Object get(Object object,String method){try{return RokuSkin.call(object,method);}catch(Exception e){return null;}}
    /**
     * Looks up the stored "profile" id, defaulting to "principal", in the profile list and returns
     * that entry's name, or null when no entry matches.
     */
    private static String profile(RokuSkin.Screen s){String id=RokuSkin.store(s.a).getString("profile","principal"); JSONArray a=s.profileList(); for(int i=0;i<a.length();i++){JSONObject item=a.optJSONObject(i); if(item!=null&&id.equals(item.optString("id")))return item.optString("name");} return null;}
    /**
     * Known statuses are matched without regard to case, so "ACTIVE" also gives "Activa"; any
     * other status is shown unchanged.
     */
    private static String accountStatus(String status){switch(status.toLowerCase(Locale.ROOT)){case "active":return "Activa";case "disabled":return "Desactivada";case "expired":return "Vencida";case "banned":return "Suspendida";default:return status;}}
    // Numeric values below 10^11 are taken as seconds, larger ones as milliseconds.
    private static String expiry(Object exp){if(exp==null)return null; String value=exp.toString().trim(); try{long seconds=Long.parseLong(value); if(seconds<=0)return null; return new java.text.SimpleDateFormat("yyyy-MM-dd",Locale.ROOT).format(new Date(seconds<100000000000L?seconds*1000:seconds));}catch(NumberFormatException ignored){return value.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")?value:null;}}
    /**
     * Formats as "versionName (versionCode)".
     */
    private static String version(ZenbuSettings.Page p){return AtvUpdater.versionName(p.a)+" ("+AtvUpdater.versionCode(p.a)+")";}
    /**
     * Puts the maker in front only when the model does not already start with it, ignoring case.
     * With maker "abc", model "X1" gives "abc X1", while model "ABC X1" stays "ABC X1".
     */
    private static String model(){String maker=Build.MANUFACTURER,model=Build.MODEL;return!TextUtils.isEmpty(maker)&&!model.toLowerCase(Locale.ROOT).startsWith(maker.toLowerCase(Locale.ROOT))?maker+" "+model:model;}
    private static String androidVersion(){return Build.VERSION.RELEASE+" (API "+Build.VERSION.SDK_INT+")";}
    /**
     * space() turns a size into pixels, using TV units times the page scale p.s or phone units
     * times the display density. For example, phone 9 at density 2.75 gives 24.75, which rounds to
     * 25.
     */
    private static boolean mobile(ZenbuSettings.Page p){return PortraitMobile.selected(p.a);}static int space(ZenbuSettings.Page p,int tv,int mobile){boolean phone=mobile(p);return Math.round((phone?mobile:tv)*(phone?p.a.getResources().getDisplayMetrics().density:p.s));}
    /**
     * Adds one label/value row followed by a one-pixel divider. The divider uses SOFT's RGB with
     * alpha 0x26. The value column is 1.55 times the label's width on phones and 2.4 times on TV,
     * and a null or empty value reads "No disponible".
     */
    static void detail(ZenbuSettings.Page p,String label,String value){LinearLayout r=new LinearLayout(p.a);r.setGravity(Gravity.CENTER_VERTICAL);r.setMinimumHeight(space(p,29,42));r.setPadding(0,space(p,5,6),0,space(p,5,6));TextView l=p.words(label,11,RokuSkin.SOFT);l.setTypeface(l.getTypeface(),Typeface.NORMAL);l.setPadding(0,0,space(p,12,12),0);TextView v=p.words(TextUtils.isEmpty(value)?"No disponible":value,12,RokuSkin.WHITE);v.setSingleLine(false);r.addView(l,new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1));r.addView(v,new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,mobile(p)?1.55f:2.4f));p.list.addView(r);View d=new View(p.a);d.setBackgroundColor(0x26000000|(RokuSkin.SOFT&0xffffff));p.list.addView(d,new LinearLayout.LayoutParams(-1,1));}
    private static void section(ZenbuSettings.Page p, String title,String body) {
        p.section(title,body);
    }
    private static void showFontLicense(ZenbuSettings.Page p){
        // Reads the whole license asset in 4 KB chunks and decodes it as UTF-8; a failure to open
        // or read it shows a toast.
        try(java.io.InputStream in=p.a.getAssets().open("roku/Noto-LICENSE.txt");java.io.ByteArrayOutputStream out=new java.io.ByteArrayOutputStream()){
            byte[] buffer=new byte[4096]; int count; while((count=in.read(buffer))!=-1)out.write(buffer,0,count);
            new android.app.AlertDialog.Builder(p.a).setTitle("Fuentes Noto").setMessage(new String(out.toByteArray(),java.nio.charset.StandardCharsets.UTF_8)).setPositiveButton("Cerrar",null).show();
        }catch(java.io.IOException ignored){RokuSkin.toast(p.a,"La licencia no está disponible.");}
    }
    static void layout(ZenbuSettings.Page p){
        // The order matters here. Rows are first merged into rails and palettes, and their groups
        // are replaced. Whole heading sections are then moved above "Actualizaciones de ATV".
        // Last, the groups are sorted by where their first view now sits in the list, so focus
        // order follows the new layout.
        if(p.index==7){AtvApplicationOptions.populate(p);segments(p,"textScale:",false);segments(p,"interfaceColor:",true);segments(p,"interfaceSkin:",false);segments(p,"cacheSeconds:",false);segments(p,"lightMode:",false);segments(p,"startLive:",false);segments(p,"openOnBoot:",false);segments(p,"catalogRefreshDays:",false);moveGroupBefore(p,"Tamaño de la interfaz","Actualizaciones de ATV");moveGroupBefore(p,"Color de la interfaz","Actualizaciones de ATV");moveGroupBefore(p,"Skin de interfaz","Actualizaciones de ATV");moveGroupBefore(p,"Abrir al encender","Actualizaciones de ATV");moveGroupBefore(p,"Actualizar el contenido solo","Actualizaciones de ATV");moveGroupBefore(p,"Contenido guardado","Actualizaciones de ATV");java.util.Collections.sort(p.groups,(a,b)->Integer.compare(position(p,a.get(0)),position(p,b.get(0))));}
        // Only FrameLayout children are softened. Headings are TextViews, and detail rows and
        // rails are LinearLayouts, so those are left as they are.
        if(p.index==2||p.index>=7&&p.index<=9)for(int i=0;i<p.list.getChildCount();i++){View v=p.list.getChildAt(i); if(v instanceof FrameLayout)softenRow(p,(FrameLayout)v);}
        p.list.setClipChildren(false);p.list.setClipToPadding(false);
        // The right padding is never less than the left inset, so cards sit evenly inside the
        // list.
        if(p.index==2||p.index>=7&&p.index<=9){int left=space(p,12,9);p.list.setPadding(left,p.list.getPaddingTop(),Math.max(left,p.list.getPaddingRight()),p.list.getPaddingBottom());int radius=space(p,18,25);p.back.setBackground(selector(p,true,radius));if(mobile(p))p.back.setTextSize(15);}
        // zoom runs last because it checks each view's current parent to tell rail tiles from
        // full-width rows.
        zoom(p.back);for(List<View> group:p.groups)for(View v:group)zoom(v);
    }
    /**
     * A view inside a rail or palette strip is ranked by its parent's index in the list.
     */
    private static int position(ZenbuSettings.Page p,View child){View row=child.getParent()==p.list?child:(View)child.getParent();return p.list.indexOfChild(row);}
    /**
     * Moves a heading and its rows, up to the next heading, to the anchor's position. Each removal
     * at i with insertion at a lower target leaves the next row at i+1. For example, anchor 3,
     * group 6 and end 8 put rows 6 and 7 at 3 and 4, with the anchor at 5. Nothing changes if
     * either heading is missing or the group already comes first.
     */
    private static void moveGroupBefore(ZenbuSettings.Page p,String groupTitle,String anchorTitle){int group=heading(p,groupTitle),anchor=heading(p,anchorTitle);if(group<0||anchor<0||group<=anchor)return;int end=group+1;while(end<p.list.getChildCount()&&!isHeading(p.list.getChildAt(end)))end++;for(int i=group,target=anchor;i<end;i++,target++){View row=p.list.getChildAt(i);p.list.removeViewAt(i);p.list.addView(row,target);}}
    /**
     * Returns the index of the first heading with exactly this text, or -1.
     */
    private static int heading(ZenbuSettings.Page p,String title){for(int i=0;i<p.list.getChildCount();i++){View v=p.list.getChildAt(i);if(isHeading(v)&&title.contentEquals(((TextView)v).getText()))return i;}return-1;}
    /**
     * A row counts as a heading only if it is a TextView with top padding.
     */
    private static boolean isHeading(View v){return v instanceof TextView&&v.getPaddingTop()>0;}

    private static void segments(ZenbuSettings.Page p, String prefix,boolean colors){
        List<View> row=new ArrayList<>();
        // Collects the FrameLayout rows whose content description starts with the prefix, in list
        // order.
        for(int i=0;i<p.list.getChildCount();i++){View child=p.list.getChildAt(i);CharSequence description=child.getContentDescription();if(child instanceof FrameLayout&&description!=null&&description.toString().startsWith(prefix))row.add(child);}
        // A single option, or none, is left as a normal row.
        if(row.size()<2)return;
        if(colors){palette(p,row);return;}
        // The rail is inserted at the first row's index. All collected rows sit at or after that
        // index, so removing them does not shift it. Its corner radius is half its full height,
        // which makes a pill.
        int first=p.list.indexOfChild(row.get(0)),h=space(p,36,48);LinearLayout rail=new LinearLayout(p.a);int pad=space(p,4,4);rail.setClipChildren(false);rail.setClipToPadding(false);rail.setPadding(pad,pad,pad,pad);rail.setBackground(RokuSkin.shape(RokuSkin.PANEL,RokuSkin.PANEL,(h+pad*2)/2f));
        // Each item keeps only its first child, the label. Text-scale labels are cut to their
        // first word. Old groups that start with one of these rows are dropped, and the whole rail
        // becomes one group.
        for(View v:row){FrameLayout item=(FrameLayout)v;TextView label=(TextView)item.getChildAt(0);item.removeAllViews();item.setOnFocusChangeListener(null);item.setForeground(null);item.setPadding(0,0,0,0);label.setGravity(Gravity.CENTER);label.setMaxLines(2);label.setEllipsize(TextUtils.TruncateAt.END);label.setTextColor(RokuSkin.WHITE);if(prefix.equals("textScale:"))label.setText(label.getText().toString().split(" ",2)[0]);item.addView(label,new FrameLayout.LayoutParams(-1,-1));item.setBackground(selector(p,true,h/2f));p.list.removeView(item);rail.addView(item,new LinearLayout.LayoutParams(0,-1,1));}p.list.addView(rail,first,new LinearLayout.LayoutParams(-1,h+pad*2));Iterator<List<View>> groups=p.groups.iterator();while(groups.hasNext())if(row.contains(groups.next().get(0)))groups.remove();p.groups.add(row);
    }

    /**
     * Posters scale by .97 + (scale - 1) * .30, so the default .90 gives .94 and 1.2 gives 1.03.
     * Only positive sizes change, which leaves MATCH_PARENT and WRAP_CONTENT alone. At scale 1.10
     * or more, a catalog row's bottom margin is folded into its height. Poster borders, padding
     * and year stripping apply only to the "movie" and "series" routes. catalogTitle drops a
     * trailing " (yyyy)" only when those four characters begin the year. Phone posters scale by
     * scale/1.1, so 1.1 leaves them unchanged.
     */
    static float interfaceScale(Activity a){return RokuSkin.store(a).getFloat("textScale",.90f);}static void sizePoster(Activity a,ViewGroup.LayoutParams p){float s=.97f+(interfaceScale(a)-1)*.30f;if(p.width>0)p.width=Math.round(p.width*s);if(p.height>0)p.height=Math.round(p.height*s);}static void fitCatalogRow(Activity a,GridLayout.LayoutParams p){if(interfaceScale(a)<1.10f)return;p.height+=p.bottomMargin;p.bottomMargin=0;}static Drawable catalogPosterBorder(RokuSkin.Screen s,float scale){if(!isPosterCatalog(s))return null;return new CatalogCorners(scale,RokuSkin.RED);}static void spaceAroundCatalogPoster(RokuSkin.Screen s,FrameLayout poster,float scale){if(!isPosterCatalog(s))return;int margin=Math.max(3,(int)Math.ceil(scale*3f));poster.setBackground(null);poster.setPadding(margin,margin,margin,margin);}private static boolean isPosterCatalog(RokuSkin.Screen s){return"movie".equals(s.route)||"series".equals(s.route);}static String catalogTitle(RokuSkin.Screen s,String title,String year){if(!isPosterCatalog(s)||title==null||year==null||year.length()<4)return title;String suffix=" ("+year.substring(0,4)+")",clean=title.trim();return clean.length()>suffix.length()&&clean.endsWith(suffix)?clean.substring(0,clean.length()-suffix.length()):title;}static void sizeMobilePoster(Activity a,View poster){float s=interfaceScale(a)/1.1f;poster.setScaleX(s);poster.setScaleY(s);}
    /**
     * A focused tile gets a RED stroke; otherwise SOFT at alpha 0x55 is used. The corner radius is
     * 15 times the scale.
     */
    static void settingsTile(View v,float scale){float radius=15*scale;int soft=0x55000000|(RokuSkin.SOFT&0xffffff);StateListDrawable bg=new StateListDrawable();bg.addState(new int[]{android.R.attr.state_focused},RokuSkin.shape(RokuSkin.PANEL,RokuSkin.RED,radius));bg.addState(new int[0],RokuSkin.shape(RokuSkin.PANEL,soft,radius));v.setBackground(bg);v.setOnFocusChangeListener(null);zoom(v);}

    /**
     * Draws only four rounded corner brackets instead of a full frame, with a round-capped stroke
     * of at least one pixel.
     */
    private static final class CatalogCorners extends Drawable{private final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);private final float scale;private final Path outline=new Path();CatalogCorners(float scale,int color){this.scale=scale;paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(Math.max(1,scale*2));paint.setStrokeCap(Paint.Cap.ROUND);paint.setColor(color);}
    /**
     * Insetting by half the stroke keeps it inside the bounds. Bracket length is the smaller of
     * 18*scale and a quarter of the shorter side, and radius is at most half the length. At scale
     * 1, a 40x60 box gives length 10 and radius 5. In corner(), sx and sy point each bracket
     * inward.
     */
    @Override public void draw(Canvas canvas){Rect bounds=getBounds();float inset=paint.getStrokeWidth()/2f,length=Math.min(scale*18,Math.min(bounds.width(),bounds.height())/4f),radius=Math.min(scale*6,length/2f),left=bounds.left+inset,right=bounds.right-inset,top=bounds.top+inset,bottom=bounds.bottom-inset;outline.reset();corner(left,top,1,1,length,radius);corner(right,top,-1,1,length,radius);corner(left,bottom,1,-1,length,radius);corner(right,bottom,-1,-1,length,radius);canvas.drawPath(outline,paint);}private void corner(float x,float y,int sx,int sy,float length,float radius){outline.moveTo(x,y+sy*length);outline.lineTo(x,y+sy*radius);outline.quadTo(x,y,x+sx*radius,y);outline.lineTo(x+sx*length,y);}@Override public void setAlpha(int alpha){paint.setAlpha(alpha);invalidateSelf();}@Override public void setColorFilter(ColorFilter filter){paint.setColorFilter(filter);invalidateSelf();}@Override public int getOpacity(){return PixelFormat.TRANSLUCENT;}}
    /**
     * Each strip holds 6 swatches on TV and 4 on phones, or 3 when the screen is narrower than
     * 360dp. For example, 8 colours on TV make strips of 6 and 2.
     */
    private static void palette(ZenbuSettings.Page p, List<View> row){int first=p.list.indexOfChild(row.get(0));int width=p.a.getResources().getConfiguration().screenWidthDp,per=mobile(p)?(width<360?3:4):6,h=space(p,65,76),c=space(p,37,38);for(View v:row)p.list.removeView(v);Iterator<List<View>> old=p.groups.iterator();while(old.hasNext())if(row.contains(old.next().get(0)))old.remove();
        for(int start=0;start<row.size();start+=per){List<View> chunk=row.subList(start,Math.min(start+per,row.size()));LinearLayout g=new LinearLayout(p.a);g.setClipChildren(false);g.setClipToPadding(false);
            // The swatch colour comes from the THEME_IDS entry that matches the row's id, falling
            // back to RED. Only the selected item shows a dot. Strips are inserted at first++ so
            // they keep their order, and each strip becomes its own group.
            for(View v:chunk){FrameLayout item=(FrameLayout)v;TextView label=(TextView)item.getChildAt(0);String id=item.getContentDescription().toString().substring("interfaceColor:".length());int color=RokuSkin.RED;for(int i=0;i<RokuSkin.THEME_IDS.length;i++)if(id.equals(RokuSkin.THEME_IDS[i]))color=RokuSkin.THEME_ACCENTS[i];TextView dot=p.words(item.isSelected()?"●":"",11,RokuSkin.BG);dot.setGravity(Gravity.CENTER);GradientDrawable fill=new GradientDrawable();fill.setShape(GradientDrawable.OVAL);fill.setColor(color);dot.setBackground(fill);item.removeAllViews();item.setOnFocusChangeListener(null);item.setForeground(null);item.setBackground(selector(p,false,space(p,12,12)));FrameLayout.LayoutParams dotParams=new FrameLayout.LayoutParams(c,c,Gravity.TOP|Gravity.CENTER_HORIZONTAL);dotParams.topMargin=space(p,5,6);item.addView(dot,dotParams);label.setGravity(Gravity.CENTER);label.setMaxLines(2);label.setEllipsize(TextUtils.TruncateAt.END);FrameLayout.LayoutParams text=new FrameLayout.LayoutParams(-1,-1);text.topMargin=c+space(p,7,8);item.addView(label,text);g.addView(item,new LinearLayout.LayoutParams(0,-1,1));}p.list.addView(g,first++,new LinearLayout.LayoutParams(-1,h));p.groups.add(chunk);}}
    /**
     * StateListDrawable uses the first state that matches, so focused plus selected must come
     * before focused alone or selected alone. Without accent, the idle state is fully transparent
     * and the active fill is PANEL.
     */
    private static StateListDrawable selector(ZenbuSettings.Page p,boolean accent,float radius){int idle=accent?RokuSkin.PANEL:0,active=accent?RokuSkin.RED:RokuSkin.PANEL;StateListDrawable drawable=new StateListDrawable();drawable.addState(new int[]{android.R.attr.state_focused,android.R.attr.state_selected},RokuSkin.shape(active,RokuSkin.WHITE,radius));drawable.addState(new int[]{android.R.attr.state_focused},RokuSkin.shape(RokuSkin.PANEL,RokuSkin.RED,radius));drawable.addState(new int[]{android.R.attr.state_selected},RokuSkin.shape(active,RokuSkin.RED,radius));drawable.addState(new int[0],RokuSkin.shape(idle,idle,radius));return drawable;}
    /**
     * Always taking child 0 moves the children into the vertical wrapper in their original order.
     * Parental profile rows become avatar cards instead.
     */
    private static void softenRow(ZenbuSettings.Page p,FrameLayout row){LinearLayout old=new LinearLayout(p.a);old.setOrientation(LinearLayout.VERTICAL);old.setGravity(Gravity.CENTER_VERTICAL);int x=space(p,14,14),y=space(p,8,8);old.setPadding(x,y,x,y);while(row.getChildCount()>0){View child=row.getChildAt(0);row.removeViewAt(0);old.addView(child,new LinearLayout.LayoutParams(-1,LinearLayout.LayoutParams.WRAP_CONTENT));}row.setPadding(0,0,0,0);row.setOnFocusChangeListener(null);row.setForeground(null);if(p.index==2&&String.valueOf(row.getContentDescription()).startsWith("parental:profile:"))profileCard(p,row,old);else row.addView(old,new FrameLayout.LayoutParams(-1,-2));row.setMinimumHeight(space(p,34,48));row.setBackground(selector(p,true,space(p,12,14)));row.getLayoutParams().height=LinearLayout.LayoutParams.WRAP_CONTENT;}
    /**
     * The initial is the first code point, so a surrogate pair stays whole, upper-cased, or "P"
     * for an empty name. The avatar is hidden from accessibility because the name text already
     * says the same.
     */
    private static void profileCard(ZenbuSettings.Page p,FrameLayout row,LinearLayout text){String name=((TextView)text.getChildAt(0)).getText().toString().trim();String initial=name.isEmpty()?"P":name.substring(0,name.offsetByCodePoints(0,1)).toUpperCase(Locale.ROOT);TextView avatar=p.words(initial,16,RokuSkin.WHITE);avatar.setGravity(Gravity.CENTER);avatar.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);int size=space(p,34,42);avatar.setBackground(RokuSkin.shape(RokuSkin.RED,RokuSkin.RED,size/2f));LinearLayout card=new LinearLayout(p.a);card.setGravity(Gravity.CENTER_VERTICAL);int x=space(p,12,14),y=space(p,5,5);card.setPadding(x,y,x,y);card.addView(avatar,new LinearLayout.LayoutParams(size,size));card.addView(text,new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1));row.addView(card,new FrameLayout.LayoutParams(-1,-2));}
    /**
     * Tiles in a horizontal rail grow only 2% in height when focused, so neighbours do not
     * overlap; other views grow 3.5% both ways. Every focused view also rises by 2dp.
     */
    static void zoom(View v){android.animation.StateListAnimator a=new android.animation.StateListAnimator();float raise=2*v.getResources().getDisplayMetrics().density;boolean tile=v.getParent() instanceof LinearLayout&&((LinearLayout)v.getParent()).getOrientation()==LinearLayout.HORIZONTAL;a.addState(new int[]{android.R.attr.state_focused},scale(v,tile?1f:1.035f,tile?1.02f:1.035f,raise));a.addState(new int[0],scale(v,1f,1f,0));v.setStateListAnimator(a);}
    /**
     * All focus transitions last 135 ms.
     */
    private static ObjectAnimator scale(View v,float x,float y,float z){ObjectAnimator a=ObjectAnimator.ofPropertyValuesHolder(v,PropertyValuesHolder.ofFloat(View.SCALE_X,x),PropertyValuesHolder.ofFloat(View.SCALE_Y,y),PropertyValuesHolder.ofFloat(View.TRANSLATION_Z,z));a.setDuration(135);return a;}
    // Rethrows any throwable unchanged without declaring checked exceptions.
    @SuppressWarnings("unchecked") private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T { throw (T) thrown; }
}
