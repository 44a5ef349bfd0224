/*
 * Lays out the "original" skin for touch screens, or steps aside so callers keep their default
 * layout. enabled decides from the saved layout preference and the device configuration, and
 * almost every screen method returns false or does nothing when it is off. Catalog, settings and
 * settings-page screens are rebuilt through base, which clears the screen layer, builds a side
 * rail and header, and returns the content column. Home, movie, player, live, guide, series and
 * login screens instead move their existing views into touch-sized positions with frame, lp and
 * touchTree. Per-activity state sits in weak maps keyed by the activity and is cleared by destroy.
 */
package com.garlafen.ibo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/** Touch-oriented layout of the original skin for phones and tablets. */
final class MobileSkin {
    /**
     * Last scroll region created by scroll(); home reads its scrollY before rebuilding so it can
     * restore the position.
     */
    static final Map<Activity, ScrollView> scrolls = new WeakHashMap<>();
    /**
     * Last catalog token ("kind:query:favorites") shown for the activity, compared by catalog to
     * decide what state to keep.
     */
    static final Map<Activity, String> routes = new WeakHashMap<>();
    static final Map<Activity, String> categories = new WeakHashMap<>();
    /**
     * First visible grid position captured by catalog just before it rebuilds the same token.
     */
    static final Map<Activity, Integer> gridPositions = new WeakHashMap<>();
    /**
     * Grid built by the latest catalog render; catalog only saves a position when one exists.
     */
    static final Map<Activity, GridView> grids = new WeakHashMap<>();
    /**
     * Stream id of the guide channel tapped once; a second tap on the same id tunes it.
     */
    static final Map<Activity, String> guideTaps = new WeakHashMap<>();
    /**
     * Track or settings dialog opened by liveAction; liveAction dismisses any previous one, so at
     * most one is kept per activity.
     */
    static final Map<Activity, Dialog> trackDialogs = new WeakHashMap<>();

    /**
     * Precedence: the skin must be "original"; then the saved "layout" preference "tv" forces off
     * and "mobile" forces on; any other value falls to the automatic check. Example: a non-TV
     * touch phone with smallestScreenWidthDp 411 gets true, while a 800 dp tablet gets false.
     */
    static boolean enabled(Activity a) {
        Configuration config = a.getResources().getConfiguration();
        String mode = a.getSharedPreferences("atv_device", Activity.MODE_PRIVATE).getString("layout", "auto");
        if (!"original".equals(MultiSkin.selected(a))) return false;
        if (mode.equals("tv")) return false;
        if (mode.equals("mobile")) return true;
        // Automatic: touch devices that are not TVs and not large tablets.
        return "original".equals(MultiSkin.selected(a))
                && (config.uiMode & Configuration.UI_MODE_TYPE_MASK) != Configuration.UI_MODE_TYPE_TELEVISION
                && a.getPackageManager().hasSystemFeature("android.hardware.touchscreen")
                && config.smallestScreenWidthDp < 720;
    }

    /** Settings row for choosing the device type. */
    static void deviceOptions(final ZenbuSettings.Page p) {
        // Shows the current mode as the row label and hands the choice to DeviceChoice with the
        // page's screen.
        p.section("Tipo de dispositivo", "Elige la navegación de ATV Original para este equipo.");
        String mode = p.a.getSharedPreferences("atv_device", Activity.MODE_PRIVATE).getString("layout", "auto");
        // Any stored value other than "tv" or "mobile", including the default "auto", is shown as
        // "Automático".
        String label = mode.equals("tv") ? "TV" : mode.equals("mobile") ? "Móvil" : "Automático";
        p.rowPlain(p.list, "deviceLayout:choose", label, "Cambiar tipo de dispositivo",
                false, new Runnable() {
                    public void run() {
                        DeviceChoice.configure(p.screen);
                    }
                });
    }

    /**
     * Converts dp to pixels and rounds; for example 48 dp at density 2.75 gives 132 px.
     */
    static int dp(Activity a, float v) { return Math.round(v * a.getResources().getDisplayMetrics().density); }
    /**
     * Uses the measured content view width when layout has happened and falls back to the display
     * width before the first layout, when getWidth() is still 0.
     */
    static int width(Activity a) {
        View content = a.findViewById(android.R.id.content);
        return content != null && content.getWidth() > 0
                ? content.getWidth() : a.getResources().getDisplayMetrics().widthPixels;
    }
    /**
     * Same fallback as width(), for the vertical size.
     */
    static int height(Activity a) {
        View content = a.findViewById(android.R.id.content);
        return content != null && content.getHeight() > 0
                ? content.getHeight() : a.getResources().getDisplayMetrics().heightPixels;
    }

    /** Text sized by the saved interface scale. */
    static TextView label(Activity a, String text, int sp, int color) {
        // Final size is sp times the saved interface scale, replacing the size RokuSkin.text set;
        // for example 21 sp at scale 1.2 becomes 25.2 sp.
        float scale = AtvSettingsDetails.interfaceScale(a);
        TextView v = RokuSkin.text(a, text, sp, color);
        v.setTextSize(sp * scale);
        v.setIncludeFontPadding(true);
        return v;
    }

    /**
     * Wraps a Runnable as a click handler and gives the button a 48 dp minimum touch height and
     * its label as content description.
     */
    static Button action(Activity a, String text, final Runnable run) {
        Button b = RokuSkin.button(a, text, new View.OnClickListener() {
            public void onClick(View v) {
                run.run();
            }
        });
        // Buttons keep a fixed 14 sp, unlike label(), which applies the interface scale.
        b.setTextSize(14f);
        // TextView's setMinHeight and View's setMinimumHeight are separate minimums; both are set
        // so the measured height cannot fall under 48 dp.
        b.setMinHeight(dp(a, 48));
        b.setMinimumHeight(dp(a, 48));
        b.setPadding(dp(a, 12), 0, dp(a, 12), 0);
        b.setContentDescription(text);
        return b;
    }

    static LinearLayout column(Activity a) {
        LinearLayout l = new LinearLayout(a); l.setOrientation(LinearLayout.VERTICAL); return l;
    }

    static LinearLayout row(Activity a) {
        LinearLayout l = new LinearLayout(a); l.setOrientation(LinearLayout.HORIZONTAL); l.setGravity(Gravity.CENTER_VERTICAL); return l;
    }

    /**
     * Views must be removed from their current parent before addView accepts them elsewhere; this
     * is used before moving any existing view.
     */
    static void detach(View v) {
        if (v.getParent() instanceof ViewGroup) ((ViewGroup) v.getParent()).removeView(v);
    }

    /**
     * Non-negative sizes are dp; negative values pass through unchanged as MATCH_PARENT (-1) or
     * WRAP_CONTENT (-2), as in lp(a,-1,48).
     */
    static LinearLayout.LayoutParams lp(Activity a, int w, int h) {
        return new LinearLayout.LayoutParams(w >= 0 ? dp(a, w) : w, h >= 0 ? dp(a, h) : h);
    }

    /**
     * Places a view absolutely in a FrameLayout by left and top margins in dp; negative sizes pass
     * as layout constants. Translations are zeroed so an earlier animation offset does not shift
     * the new position.
     */
    static void frame(Activity a, View v, float l, float t, float w, float h) {
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(
                w < 0 ? (int) w : dp(a, w), h < 0 ? (int) h : dp(a, h));
        p.leftMargin = dp(a, l); p.topMargin = dp(a, t); v.setTranslationX(0); v.setTranslationY(0); v.setLayoutParams(p);
    }

    /**
     * The dialog is dismissed before the map entries are dropped; every per-activity map in this
     * class is cleared.
     */
    static void destroy(Activity a) {
        Dialog d = trackDialogs.remove(a);
        if (d != null) d.dismiss();
        groupAdapters.remove(a);
        guideTaps.remove(a); scrolls.remove(a); routes.remove(a); categories.remove(a);
        gridPositions.remove(a); grids.remove(a);
    }

    /**
     * Rebuild order matters: the search screen is disposed unless search is being shown, the
     * carousel stops, then the layer is cleared. The returned column's first child is the header
     * row, which home removes and catalog extends.
     */
    static LinearLayout base(final RokuSkin.Screen s, String route, String title) {
        if (!route.equals("search") && s.searchScreen != null) { s.searchScreen.dispose(); s.searchScreen = null; }
        s.stopCarousel();
        s.heroArt = null; s.route = route; MultiSkin.overlay(s); s.layer.removeAllViews(); s.layer.setBackgroundColor(RokuSkin.BG);
        s.body = new FrameLayout(s.a);
        s.nav = new FrameLayout(s.a); s.navExpanded = false;
        s.layer.addView(s.body, new FrameLayout.LayoutParams(-1, -1));
        // The nav frame stays attached but hidden and zero-sized; the side column below takes its
        // place.
        s.nav.setVisibility(View.GONE); s.layer.addView(s.nav, new FrameLayout.LayoutParams(0, 0));
        LinearLayout shell = row(s.a);
        s.body.addView(shell, new FrameLayout.LayoutParams(-1, -1));

        ScrollView sideScroll = new ScrollView(s.a); sideScroll.setVerticalScrollBarEnabled(false);
        LinearLayout side = column(s.a); side.setGravity(Gravity.CENTER_HORIZONTAL); side.setPadding(0, dp(s.a,6),0,dp(s.a,6));
        sideScroll.addView(side); shell.addView(sideScroll, lp(s.a, 60, -1));
        side.addView(RokuSkin.asset(s.a, "logo.png"), lp(s.a,44,40));
        // Three arrays read by the same index, so all must keep eight entries in the same order;
        // live and multiscreen share the tv icon.
        final String[] routes = {"home","live","movie","series","multiscreen","search","favorites","settings"};
        final String[] icons = {"home","tv","movies","series","tv","search","heart","settings"};
        final String[] labels = {"Inicio","TV en vivo","Películas","Series","Multipantalla","Buscar","Favoritos","Configuración"};
        for (int i=0;i<routes.length;i++) {
            final String r=routes[i];
            FrameLayout cell=new FrameLayout(s.a); cell.setContentDescription(labels[i]);
            cell.setFocusable(true); cell.setClickable(true);
            // The cell for the current route gets the selected fill and a red border; the others
            // use the panel color with no border color.
            cell.setBackground(RokuSkin.shape(r.equals(route)?RokuSkin.THEME_SELECTED:RokuSkin.PANEL,
                    r.equals(route)?RokuSkin.RED:0, dp(s.a,14)));
            cell.addView(RokuSkin.asset(s.a,"icon-"+icons[i]+".png"),new FrameLayout.LayoutParams(
                    dp(s.a,22),dp(s.a,22), Gravity.CENTER));
            // Each click navigates to the route captured for that cell.
            cell.setOnClickListener(new View.OnClickListener(){public void onClick(View v){s.navigate(r);}});
            LinearLayout.LayoutParams p=lp(s.a,48,48); p.bottomMargin=dp(s.a,6); side.addView(cell,p);
        }

        // Profile controls are appended to the side column after the eight route cells.
        AtvSidebarProfile.mobile(s, side);

        LinearLayout content=column(s.a); content.setPadding(dp(s.a,12),dp(s.a,6),dp(s.a,12),0);
        shell.addView(content,new LinearLayout.LayoutParams(0,-1,1));

        LinearLayout head=row(s.a); TextView h=label(s.a,title,21,RokuSkin.WHITE); h.setTypeface(RokuSkin.type(s.a),Typeface.BOLD);
        head.addView(h,new LinearLayout.LayoutParams(0,dp(s.a,48),1));
        // Dialog items map by index: 0 opens profiles, 1 refreshes content, any other opens
        // settings.
        head.addView(action(s.a,"Más", new Runnable(){public void run(){
            new AlertDialog.Builder(s.a).setTitle("ATV").setItems(new String[]{"Cambiar perfil","Actualizar contenido","Configuración"}, new DialogInterface.OnClickListener(){public void onClick(DialogInterface d,int i){
                if(i==0)s.profiles(); else if(i==1){Atv4kSkin.refreshContent(s.a);} else s.settings();}}).setNegativeButton("Cerrar",null).show();}}),lp(s.a,76,48));
        content.addView(head,lp(s.a,-1,48));
        // PortraitMobile and AtvSidebarProfile get the finished column before the entry motion
        // starts.
        PortraitMobile.base(s, content);
        AtvSidebarProfile.portrait(s, content);
        AtvNavigationMotion.enterMobile(s);
        return content;
    }


    /**
     * Only search and live are taken over here; every other route returns false so the caller's
     * own navigation runs. Live opens the native LiveActivity.
     */
    static boolean navigate(RokuSkin.Screen s, String route) {
        if (!enabled(s.a)) return false;
        if (route.equals("search")) { search(s); return true; }
        if (route.equals("live")) { s.nativeRoute("LiveActivity"); return true; }
        return false;
    }

    /**
     * A previous search screen is disposed before the new one starts, and the favorites flag is
     * cleared so search covers the full catalog.
     */
    static void search(final RokuSkin.Screen s) {
        if (s.searchScreen != null) s.searchScreen.dispose();
        s.favorites = false; MobileSearch search = new MobileSearch(s);
        s.searchScreen = search; search.start();
    }


    /**
     * Settings detail pages first let ZenbuSettings pop a level; home and profiles return false so
     * the caller handles back there; any other route returns to home with favorites cleared.
     */
    static boolean back(RokuSkin.Screen s) {
        if (!enabled(s.a)) return false;
        if (s.route.equals("settings-detail") && ZenbuSettings.back(s.a)) return true;
        if (s.route.equals("home") || s.route.equals("profiles")) return false;
        s.favorites = false;
        s.home();
        return true;
    }

    /** Adds a filling scroll region and remembers it for the activity. */
    static ScrollView scroll(RokuSkin.Screen s, LinearLayout l) {
        // Height 0 with weight 1 makes the scroll fill the column's remaining space, and
        // fillViewport stretches short content; the view is recorded so home can read its offset
        // later.
        ScrollView sv=new ScrollView(s.a); sv.setFillViewport(true); sv.setClipToPadding(false);
        l.addView(sv,new LinearLayout.LayoutParams(-1,0,1)); scrolls.put(s.a,sv); return sv;
    }

    static boolean home(final RokuSkin.Screen s) {
        // The scroll offset is kept only when home is rebuilt from home (the › hero button, for
        // example); arriving from another route starts at 0. It is read before base replaces the
        // views.
        if(!enabled(s.a))return false; final ScrollView old=scrolls.get(s.a);
        final int position=s.route.equals("home")&&old!=null?old.getScrollY():0;
        final LinearLayout content=base(s,"home","Inicio");
        // The header row at index 0 is removed, so home shows no title bar; the hero supplies its
        // own "Más" button.
        content.removeViewAt(0); final ScrollView sv=scroll(s,content); LinearLayout c=column(s.a); sv.addView(c);
        List<RokuSkin.Item> movies=RokuSkin.items(s.a,"movie",""); List<RokuSkin.Item> series=RokuSkin.items(s.a,"series","");
        // Featured items are filtered by allowedItem; when none remain, the latest movies stand in
        // as hero candidates.
        List<RokuSkin.Item> feat=new ArrayList<>(); for(RokuSkin.Item i:s.featured) if(RokuSkin.allowedItem(s.a,i)) feat.add(i); if(feat.isEmpty())feat.addAll(s.latestMovies(movies));
        // heroIndex wraps with modulo, so heroIndex 7 with 3 candidates shows item 1; the › button
        // increments it and rebuilds home.
        if(!feat.isEmpty()){RokuSkin.Item h=feat.get(s.heroIndex%feat.size());
            FrameLayout hero=new FrameLayout(s.a); c.addView(hero,lp(s.a,-1,258));
            ImageView art=new ImageView(s.a); art.setScaleType(ImageView.ScaleType.CENTER_CROP);
            RokuSkin.image(art,h.backdrop.isEmpty()?h.art:h.backdrop,1280); hero.addView(art,new FrameLayout.LayoutParams(-1,-1));
            // Left-to-right shade darkens the side where the hero text sits; the second gradient
            // fades the bottom into the background color.
            View shade=new View(s.a); shade.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,new int[]{0xf008090a,0xbb08090a,0x0008090a}));
            hero.addView(shade,new FrameLayout.LayoutParams(-1,-1));
            View bottom=new View(s.a); bottom.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,new int[]{0x0008090a,0xbb08090a,RokuSkin.BG}));
            hero.addView(bottom,new FrameLayout.LayoutParams(-1,dp(s.a,54),Gravity.BOTTOM));
            TextView badge=label(s.a,"LO MÁS VISTO",10,RokuSkin.RED); hero.addView(badge); frame(s.a,badge,12,4,240,20);
            // Hero text width in dp: content width minus 108 dp, divided back by density. For 1080
            // px at density 3 that is (1080-324)/3 = 252 dp.
            float heroWidth=(width(s.a)-dp(s.a,108))/s.a.getResources().getDisplayMetrics().density;
            TextView t=label(s.a,h.name,22,RokuSkin.WHITE); t.setMaxLines(2); t.setEllipsize(TextUtils.TruncateAt.END);
            hero.addView(t); frame(s.a,t,12,28,heroWidth-100,54);
            TextView meta=label(s.a,h.year+(h.rating.isEmpty()?"":"    ★ "+RokuSkin.ratingLabel(h.rating)),13,RokuSkin.WHITE); hero.addView(meta); frame(s.a,meta,12,84,heroWidth-100,22);
            final TextView plot=label(s.a,h.plot.isEmpty()?(h.infoLoaded?"Sin sinopsis disponible":"Cargando sinopsis…"):Html.fromHtml(h.plot).toString(),13,RokuSkin.WHITE); plot.setMaxLines(2); plot.setEllipsize(TextUtils.TruncateAt.END); hero.addView(plot); frame(s.a,plot,12,112,heroWidth*.82f,38);
            final TextView people=label(s.a,"Dirección: "+(h.director.isEmpty()?"No disponible":h.director)+"\nReparto: "+(h.cast.isEmpty()?"No disponible":h.cast),11,RokuSkin.SOFT); people.setMaxLines(2); people.setEllipsize(TextUtils.TruncateAt.END); hero.addView(people); frame(s.a,people,12,158,heroWidth*.88f,34);
            Button watch=action(s.a,"Ver ahora", new Runnable(){public void run(){s.openPlayback(h);}}); hero.addView(watch); frame(s.a,watch,12,204,116,48);
            Button info=action(s.a,"Información", new Runnable(){public void run(){s.open(h);}}); hero.addView(info); frame(s.a,info,136,204,128,48);
            Button next=action(s.a,"›", new Runnable(){public void run(){s.heroIndex++;s.home();}}); hero.addView(next); frame(s.a,next,272,204,48,48);
            Button more=action(s.a,"Más", new Runnable(){public void run(){new AlertDialog.Builder(s.a).setItems(new String[]{"Cambiar perfil","Actualizar contenido","Configuración"}, new DialogInterface.OnClickListener(){public void onClick(DialogInterface d,int i){if(i==0)s.profiles(); else if(i==1){Atv4kSkin.refreshContent(s.a);} else s.settings();}}).show();}}); hero.addView(more);
            FrameLayout.LayoutParams mp=new FrameLayout.LayoutParams(dp(s.a,72),dp(s.a,48),Gravity.TOP|Gravity.RIGHT); mp.rightMargin=dp(s.a,12); mp.topMargin=dp(s.a,4); more.setLayoutParams(mp);
            // These widths are replaced below: each text becomes match-parent with a right margin,
            // 100 dp for title and meta so they clear the top-right "Más" button, and 24 dp for
            // plot and people.
            TextView[] heroText={t,meta,plot,people};
            for(TextView text:heroText){
                FrameLayout.LayoutParams p=(FrameLayout.LayoutParams)text.getLayoutParams();
                p.width=-1;
                p.rightMargin=dp(s.a,text==t||text==meta?100:24);
                text.setLayoutParams(p);
            }
            // When details are missing, movieBackdrop runs on the image executor and a main-thread
            // post updates plot and people. The update is skipped if the plot view is no longer
            // attached, because home may have been rebuilt in the meantime.
            if(!h.infoLoaded)RokuSkin.images.execute(new Runnable(){public void run(){RokuSkin.movieBackdrop(s.a,h);RokuSkin.main.post(new Runnable(){public void run(){if(plot.isAttachedToWindow()){plot.setText(h.plot.isEmpty()?"Sin sinopsis disponible":Html.fromHtml(h.plot));people.setText("Dirección: "+(h.director.isEmpty()?"No disponible":h.director)+"\nReparto: "+(h.cast.isEmpty()?"No disponible":h.cast));}}});}});
        }
        else { TextView empty=label(s.a,"Cargando contenido…",18,RokuSkin.SOFT); empty.setPadding(0,dp(s.a,24),0,dp(s.a,24)); c.addView(empty); }
        // Shelves appear in this order with caps of 20, 10, 10 and 20 cards; the two top-ten
        // shelves are ranked, and empty lists add nothing.
        shelf(s,c,"Continuar viendo",s.recent(movies),20,false); shelf(s,c,"Top 10 · Películas",s.topTen(movies),10,true); shelf(s,c,"Top 10 · Series",s.topTen(series),10,true); shelf(s,c,"Añadido recientemente",s.latestMovies(movies),20,false);
        // The scroll restore is posted so it runs after layout; before the content is measured,
        // scrollTo would be clamped to 0.
        PortraitMobile.home(s,c); sv.post(new Runnable(){public void run(){sv.scrollTo(0,position);}}); return true;
    }

    /**
     * Adds nothing for an empty list; otherwise a title and a horizontal row of at most max
     * posters, each opening its item.
     */
    static void shelf(final RokuSkin.Screen s,LinearLayout c,String title,List<RokuSkin.Item> list,int max,boolean ranked){
        if(list.isEmpty())return; TextView t=label(s.a,title,18,RokuSkin.WHITE); t.setPadding(0,dp(s.a,14),0,dp(s.a,8)); c.addView(t);
        HorizontalScrollView scroller=new HorizontalScrollView(s.a); scroller.setHorizontalScrollBarEnabled(false); LinearLayout row=row(s.a); scroller.addView(row); c.addView(scroller);
        int n=0; for(final RokuSkin.Item item:list){if(n>=max)break;n++; LinearLayout card=poster(s.a,item,112,0); card.setOnClickListener(new View.OnClickListener(){public void onClick(View v){s.open(item);}});
            // Ranked cards are shifted right to leave room for the rank glyph: 48 dp for rank 1,
            // 142 dp for the two-digit 10, 80 dp otherwise. The glyph spans shift+112 dp behind
            // the card, and the slot is shift+120 dp plus an 8 dp gap; rank 5 gives a 200 dp slot
            // with the card at x=80.
            if(ranked){int shift=n==10?142:(n==1?48:80); FrameLayout fl=new FrameLayout(s.a); Rank rank=new Rank(s.a,n); fl.addView(rank); frame(s.a,rank,0,3,shift+112,166); fl.addView(card); frame(s.a,card,shift,0,112,206); LinearLayout.LayoutParams p=lp(s.a,shift+120,206); p.rightMargin=dp(s.a,8); row.addView(fl,p);}else{LinearLayout.LayoutParams p=lp(s.a,120,206); p.rightMargin=dp(s.a,8); row.addView(card,p);}}
    }

    /**
     * A padded, rounded card whose image takes the height left above a fixed 40 dp title; a
     * positive rank prefixes the title with "n. ".
     */
    static LinearLayout poster(Activity a,RokuSkin.Item item,int width,int rank){
        LinearLayout card=column(a); card.setClickable(true); card.setFocusable(true);
        card.setContentDescription(item.name); card.setPadding(dp(a,3),dp(a,3),dp(a,3),dp(a,3));
        card.setBackground(RokuSkin.shape(RokuSkin.PANEL,0xff343940,dp(a,10)));
        RokuSkin.RoundedPoster image=new RokuSkin.RoundedPoster(a,dp(a,8));
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setBackgroundColor(RokuSkin.PANEL); RokuSkin.image(image,item.art,500);
        LinearLayout.LayoutParams imageParams=new LinearLayout.LayoutParams(-1,0,1);
        AtvSettingsDetails.sizeMobilePoster(a,image); card.addView(image,imageParams);
        // A fixed two-line label keeps all cards in a row at the same height
        // and left/top-aligned, even when one title fits on a single line.
        TextView text=label(a,(rank>0?rank+". ":"")+item.name,13,RokuSkin.WHITE); text.setMaxLines(2);
        text.setEllipsize(TextUtils.TruncateAt.END);
        card.addView(text,new LinearLayout.LayoutParams(-1,dp(a,40)));
        return card;
    }

    /**
     * The grid scroll position survives only when the same kind, query and favorites state is
     * shown again while a grid exists; the chosen category survives while that state stays. Any
     * other token clears both.
     */
    static boolean catalog(final RokuSkin.Screen s,final String kind){
        // Example: showing "movie::false" again while a grid exists saves the grid's first visible
        // position; switching to "series::false" drops both the category and the position; the
        // same token without a grid keeps the category but drops the position.
        if(!enabled(s.a)) return false;
        final String token=kind+":"+s.query+":"+s.favorites;
        GridView reusable=grids.get(s.a);
        if(reusable!=null&&token.equals(routes.get(s.a))) gridPositions.put(s.a,reusable.getFirstVisiblePosition());
        else { if(!token.equals(routes.get(s.a))) categories.remove(s.a); gridPositions.remove(s.a); }
        routes.put(s.a,token);
        // The awaiting-data flag is true when there is no cached catalog map for the activity or
        // no entry for "kind:query"; it picks "Cargando contenido…" over the empty-selection
        // message.
        LinearLayout c=base(s,kind,s.favorites?"Favoritos":kind.equals("movie")?"Películas":kind.equals("series")?"Series":"Canales"); UpdateChrome.addMobileButton(s,kind,c); s.catalogAwaitingData=!RokuSkin.catalogs.containsKey(s.a)||!RokuSkin.catalogs.get(s.a).containsKey(kind+":"+s.query);
        LinkedHashMap<String,String> categories=new LinkedHashMap<>(); categories.put("", "Todos"); if(!s.favorites)categories.putAll(RokuSkin.declaredCategories(s.a,kind)); Set<String> favorites=s.favorites(); List<RokuSkin.Item> items=new ArrayList<>(); Map<String,Integer> counts=new HashMap<>();
        // In favorites mode only items whose "kind:id" is in the favorites set are kept;
        // per-category counts are built from the same kept items.
        for(RokuSkin.Item item:s.orderedCatalog(kind)) if(!s.favorites||favorites.contains(item.kind+":"+item.id)) { items.add(item); if(!item.category.isEmpty()){categories.put(item.category,item.categoryName.isEmpty()?item.category:item.categoryName);counts.put(item.category,(counts.containsKey(item.category)?counts.get(item.category):0)+1);} }
        String selected=MobileSkin.categories.containsKey(s.a)?MobileSkin.categories.get(s.a):"";
        HorizontalScrollView scroller=new HorizontalScrollView(s.a); scroller.setHorizontalScrollBarEnabled(false); scroller.setContentDescription("Categorías: desliza a izquierda o derecha");
        LinearLayout strip=row(s.a); scroller.addView(strip); c.addView(scroller,lp(s.a,-1,54));
        for(final Map.Entry<String,String> entry:categories.entrySet()){
            int count=entry.getKey().isEmpty()?items.size():(counts.containsKey(entry.getKey())?counts.get(entry.getKey()):0);
            Button button=action(s.a,entry.getValue()+"   "+count, new Runnable(){public void run(){AtvAdultCatalog.select(s,kind,entry,true);}});
            boolean on=entry.getKey().equals(selected); button.setSelected(on); button.setSingleLine(true); button.setTextSize(13); button.setBackground(RokuSkin.shape(on?RokuSkin.RED:RokuSkin.PANEL,on?RokuSkin.RED:0xff51545a,dp(s.a,24))); LinearLayout.LayoutParams p=lp(s.a,-2,48); p.rightMargin=dp(s.a,8); strip.addView(button,p);
            // After layout, the selected chip is scrolled into view with a 12 dp inset, clamped at
            // 0.
            if(on)button.post(new Runnable(){public void run(){scroller.scrollTo(Math.max(0,button.getLeft()-dp(s.a,12)),0);}});
        }
        // Child 0 of the content column is base's header row; the search, sort and, in favorites,
        // type buttons are inserted at indexes 1 to 3, right after the title.
        LinearLayout toolbar=(LinearLayout)c.getChildAt(0); toolbar.addView(action(s.a,"Buscar", new Runnable(){public void run(){search(s);}}),1,lp(s.a,86,48));
        toolbar.addView(action(s.a,"Ordenar", new Runnable(){public void run(){s.sortDialog(kind);}}),2,lp(s.a,92,48));
        // The type picker maps its index to movie, series or live and re-enters the catalog with
        // favorites on and an empty query.
        if(s.favorites) { toolbar.addView(action(s.a,"Tipo ▾", new Runnable(){public void run(){new AlertDialog.Builder(s.a).setItems(new String[]{"Películas","Series","Canales"}, new DialogInterface.OnClickListener(){public void onClick(DialogInterface d,int i){s.favorites=true; s.catalog(new String[]{"movie","series","live"}[i],"");}}).show();}}),3,lp(s.a,84,48)); }
        // An item is shown only if it matches the selected category (empty selects all) and
        // AtvAdultCatalog allows it.
        List<RokuSkin.Item> visible=new ArrayList<>(); for(RokuSkin.Item item:items) if((selected.isEmpty()||selected.equals(item.category))&&AtvAdultCatalog.visible(s,item)) visible.add(item);
        TextView info=label(s.a,visible.size()+" títulos"+(s.query.isEmpty()?"":" · "+s.query),12,RokuSkin.SOFT); c.addView(info,lp(s.a,-1,24));
        // The empty state still returns true, because the screen has been handled.
        if(visible.isEmpty()){ c.addView(label(s.a,s.catalogAwaitingData?"Cargando contenido…":"No hay contenido en esta selección.",17,RokuSkin.SOFT)); return true; }

        // available = width - 84 dp; columns = (available + 10 dp) / 130 dp, held to 2..7.
        // Example: 1080 px at density 3 gives available 828 and (828+30)/390 = 2 columns; 1600 px
        // at density 2 gives 1432 and (1432+20)/260 = 5.
        GridView grid=new GridView(s.a); grids.put(s.a,grid); int available=Math.max(1,width(s.a)-dp(s.a,84)); int columns=Math.max(2,Math.min(7,(available+dp(s.a,10))/dp(s.a,130)));
        // Column width shares available space minus the gaps, with a 90 dp floor; in the phone
        // example (828-30)/2 = 399 px.
        int itemWidth=Math.max(dp(s.a,90),(available-dp(s.a,10)*(columns-1))/columns);
        grid.setNumColumns(columns); grid.setHorizontalSpacing(dp(s.a,10)); grid.setVerticalSpacing(dp(s.a,12)); grid.setClipToPadding(false); grid.setPadding(0,0,0,dp(s.a,12));
        // Each cell builds a new poster and ignores the recycled view. Height is the column width
        // times 1.5 for a 2:3 poster plus the 40 dp title; 399 px at density 3 gives 599 + 120 =
        // 719 px.
        grid.setAdapter(new BaseAdapter(){public int getCount(){return visible.size();} public Object getItem(int i){return visible.get(i);} public long getItemId(int i){return i;} public View getView(int i,View recycled,ViewGroup parent){final RokuSkin.Item item=visible.get(i); LinearLayout card=poster(s.a,item,120,0); card.setLayoutParams(new AbsListView.LayoutParams(-1,Math.round(itemWidth*1.5f)+dp(s.a,40))); card.setOnClickListener(new View.OnClickListener(){public void onClick(View v){s.open(item);}}); return card;}});
        // Restoring with setSelection brings the saved first visible item back to the top of the
        // grid.
        c.addView(grid,new LinearLayout.LayoutParams(-1,0,1)); Integer restored=gridPositions.get(s.a); if(restored!=null)grid.setSelection(restored); return true;
    }

    static boolean profiles(final RokuSkin.Screen s){
        // Profiles skip base, so this screen has no side rail or header; the layer is cleared and
        // rebuilt directly.
        if(!enabled(s.a))return false; s.route="profiles"; MultiSkin.overlay(s); s.stopCarousel(); s.layer.removeAllViews(); LinearLayout c=column(s.a); c.setGravity(Gravity.CENTER); c.setPadding(dp(s.a,20),dp(s.a,12),dp(s.a,20),dp(s.a,12));
        s.layer.addView(c,new FrameLayout.LayoutParams(-1,-1)); TextView t=label(s.a,"¿Quién está viendo?",25,RokuSkin.WHITE); t.setGravity(Gravity.CENTER); c.addView(t,lp(s.a,-1,50));
        HorizontalScrollView scroller=new HorizontalScrollView(s.a); scroller.setHorizontalScrollBarEnabled(false); scroller.setFillViewport(true); LinearLayout row=row(s.a); row.setGravity(Gravity.CENTER); scroller.addView(row); c.addView(scroller,lp(s.a,-1,170));
        JSONArray profiles=s.profileList(); for(int i=0;i<profiles.length();i++){final JSONObject p=profiles.optJSONObject(i); if(p==null)continue;
            // Null entries are skipped. Avatar assets use a three-digit, zero-padded number with a
            // floor of 1, so avatar 7 loads "avatar-007.png" and a missing or 0 value loads
            // "avatar-001.png".
            LinearLayout card=column(s.a); card.setGravity(Gravity.CENTER); card.setClickable(true); ImageView avatar=RokuSkin.asset(s.a,String.format(Locale.ROOT,"avatar-%03d.png",Math.max(1,p.optInt("avatar",1)))); avatar.setBackground(RokuSkin.shape(RokuSkin.PANEL,RokuSkin.RED,dp(s.a,100))); avatar.setClipToOutline(true); card.addView(avatar,lp(s.a,88,88)); TextView name=label(s.a,p.optString("name"),16,RokuSkin.WHITE); name.setGravity(Gravity.CENTER); card.addView(name); card.setOnClickListener(new View.OnClickListener(){public void onClick(View v){s.selectProfile(p);}}); row.addView(card,lp(s.a,132,150));}
        // Passing null to editProfile opens the editor for a new profile.
        row.addView(action(s.a,"+\nAñadir perfil", new Runnable(){public void run(){s.editProfile(null);}}),lp(s.a,112,112));
        LinearLayout actions=row(s.a); actions.setGravity(Gravity.CENTER); actions.addView(action(s.a,"Editar perfiles", new Runnable(){public void run(){ProfileEditor.chooseProfile(s);}}),lp(s.a,160,48)); actions.addView(action(s.a,"Cerrar sesión", new Runnable(){public void run(){logout(s);}}),lp(s.a,160,48)); c.addView(actions);
        // StartupScreens is told home is ready once the profile picker is built.
        StartupScreens.homeReady(s.a); return true;
    }

    /**
     * names and actions are read by the same index and both hold 11 entries; the action codes are
     * not in display order ("Mi cuenta" sends 8, "Acerca de" sends 9).
     */
    static boolean settings(final RokuSkin.Screen s){if(!enabled(s.a))return false; ScrollView sv=scroll(s,base(s,"settings","Configuración")); LinearLayout c=column(s.a); sv.addView(c); String[] names={"Actualizar contenido","Perfiles","Control parental","Mi cuenta","Activar un dispositivo","Reproducción","Subtítulos","Guía","Biblioteca","Aplicación","Acerca de"}; int[] actions={0,1,2,8,10,3,4,5,6,7,9}; for(int i=0;i<names.length;i++){final int a=actions[i]; Button b=action(s.a,names[i]+"  ›", new Runnable(){public void run(){s.settingsAction(a);}}); AtvSettingsDetails.zoom(b); b.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT); LinearLayout.LayoutParams p=lp(s.a,-1,52); p.bottomMargin=dp(s.a,8); c.addView(b,p);} return true;}
    static void settingPage(ZenbuSettings.Page page){
        // The settings page's own scroll and back button are moved into base's content column, so
        // they must be detached first; touchTree then enlarges the page's rows.
        if(!enabled(page.a))return; LinearLayout content=base(page.screen,"settings-detail",page.title);
        detach(page.scroll); detach(page.back); content.addView(page.scroll,new LinearLayout.LayoutParams(-1,0,1)); content.addView(page.back,lp(page.a,140,48)); page.scroll.setPadding(0,0,0,dp(page.a,8)); touchTree(page.a,page.list);
    }
    /**
     * Walks every descendant. getTextSize is in pixels, so dividing by scaledDensity gives sp, and
     * anything under 14 sp is raised to 14. Buttons, edit fields and clickable views get a 48 dp
     * minimum, and fixed heights under 48 dp are raised; match and wrap heights are left as they
     * are.
     */
    static void touchTree(Activity a,View v){if(v instanceof TextView){TextView t=(TextView)v;if(t.getTextSize()/a.getResources().getDisplayMetrics().scaledDensity<14)t.setTextSize(14);} if(v instanceof Button||v instanceof EditText||v.isClickable()){v.setMinimumHeight(dp(a,48)); ViewGroup.LayoutParams p=v.getLayoutParams(); if(p!=null&&p.height>0&&p.height<dp(a,48)){p.height=dp(a,48); v.setLayoutParams(p);}} if(v instanceof ViewGroup){ViewGroup g=(ViewGroup)v; for(int i=0;i<g.getChildCount();i++)touchTree(a,g.getChildAt(i));}}

    static void movie(RokuSkin.MovieScreen s){
        // MobileExperience gets the first chance to lay out the movie screen; this layout only
        // runs when it declines and the mobile mode is on.
        if(MobileExperience.movie(s))return;
        if(!enabled(s.a))return; Activity a=s.a; int w=width(a);float dp=a.getResources().getDisplayMetrics().density,wd=w/dp,hd=height(a)/dp;
        // The root is cleared and the artwork is re-added first so it draws behind the shade and
        // the text column.
        s.root.removeAllViews(); s.root.addView(s.art,new FrameLayout.LayoutParams(-1,-1));
        View shade=new View(a);shade.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,new int[]{0xf008090a,0xdd08090a,0x6608090a}));s.root.addView(shade,new FrameLayout.LayoutParams(-1,-1));

        LinearLayout c=column(a);c.setPadding(dp(a,18),dp(a,10),dp(a,18),dp(a,10));s.root.addView(c,new FrameLayout.LayoutParams(-1,-1));
        LinearLayout actions=row(a);
        for(Button b:new Button[]{s.watch,s.restart,s.favorite,s.returnButton}){
            detach(b);b.setTextSize(14);
            // Widths in dp: favorite 48, return 92, watch 152, restart 148, each followed by an 8
            // dp gap.
            LinearLayout.LayoutParams p=lp(a,b==s.favorite?48:(b==s.returnButton?92:(b==s.watch?152:148)),48);p.rightMargin=dp(a,8);actions.addView(b,p);
        }
        actions.setPadding(0,dp(a,12),0,dp(a,12));
        ScrollView content=new ScrollView(a);c.addView(content,new LinearLayout.LayoutParams(-1,0,1));
        // Keep the metadata and its action row in one scroll surface so the
        // title, synopsis and playback controls remain selectable together.
        LinearLayout copy=column(a);content.addView(copy);
        for(TextView v:new TextView[]{s.title,s.genre,s.meta,s.plot,s.director,s.cast}){
            // The plot gets up to 4 lines and every other text, the title included, gets 3.
            detach(v);v.setTextSize(v==s.title?25:14);v.setMaxLines(v==s.title||v!=s.plot?3:4);v.setEllipsize(TextUtils.TruncateAt.END);v.setPadding(0,dp(a,6),0,dp(a,6));copy.addView(v,new LinearLayout.LayoutParams(-1,-2));
        }
        // The related shelf is detached now and re-added after the action row and heading, so the
        // buttons sit between the metadata and the shelf.
        detach(s.shelf);copy.addView(actions,new LinearLayout.LayoutParams(-1,-2));
        TextView related=label(a,"También te puede interesar",17,RokuSkin.WHITE);copy.addView(related);copy.addView(s.shelf,lp(a,-1,150));
    }

    static void player(RokuSkin.MoviePlayerScreen s){
        if(MobileExperience.player(s))return;
        // All positions below are in dp derived from the current content size.
        if(!enabled(s.a))return; Activity a=s.a;float dp=a.getResources().getDisplayMetrics().density,w=width(a)/dp,h=height(a)/dp;
        // The control bar takes the bottom 190 dp, with its top clamped to 0 on very short
        // screens.
        frame(a,s.root,0,0,w,h); frame(a,s.bar,0,Math.max(0,h-190),w,190); frame(a,s.name,16,8,w-32,30);s.name.setTextSize(19);
        if(s.episodeLine!=null){frame(a,s.episodeLine,16,36,w-32,20);s.episodeLine.setTextSize(12);}
        frame(a,s.elapsed,16,60,60,28); frame(a,s.remaining,w-88,60,72,28); frame(a,s.progress,76,48,w-164,48);
        // Button size is the smaller of 52 dp and an even share of the width minus margins and 8
        // dp gaps; for w=360 and 6 buttons, (360-32-40)/6 = 48 dp, and each sits at x = 16 + i·56.
        float b=Math.min(52,(w-32-8*(s.buttons.length-1))/s.buttons.length);
        for(int i=0;i<s.buttons.length;i++) frame(a,s.buttons[i],16+i*(b+8),102,b,52);
        frame(a,s.controlHint,16,158,w-32,26);s.controlHint.setTextSize(13);frame(a,s.notice,16,6,w-32,30);
        // A tap on the player root hides the bar when it is visible and otherwise calls show().
        frame(a,s.opening,0,0,w,h);frame(a,s.openingStatus,20,h/2f+28,w-40,30);s.openingStatus.setTextSize(14);s.root.setClickable(true);s.root.setOnClickListener(new View.OnClickListener(){public void onClick(View v){if(s.bar.getVisibility()==View.VISIBLE)s.bar.setVisibility(View.GONE);else s.show();}});
        frame(a,s.openingTitle,20,h/2f-48,w-40,76); s.openingTitle.setTextSize(26);
        // Plain texts in the bar other than name, times, hint and episode line are hidden; Buttons
        // are excluded because Button extends TextView.
        for(int i=0;i<s.bar.getChildCount();i++){View v=s.bar.getChildAt(i);if(v instanceof TextView&&!(v instanceof Button)&&v!=s.name&&v!=s.elapsed&&v!=s.remaining&&v!=s.controlHint&&v!=s.episodeLine)v.setVisibility(View.GONE);} touchTree(a,s.bar);
    }

    static boolean liveLayout(final RokuSkin.LiveScreen s){ if(!enabled(s.a))return false; Activity a=s.a;float dp=a.getResources().getDisplayMetrics().density,w=width(a)/dp,h=height(a)/dp;
        // In fullscreen the preview button reopens the panel; otherwise it sets the "is_full"
        // field and calls the private setFull by reflection, with a toast if that fails.
        s.previewButton.setOnClickListener(new View.OnClickListener(){public void onClick(View v){if(s.full()){s.showPanel();return;}try{s.explicitFull=true;RokuSkin.set(s.a,"is_full",true);RokuSkin.privateCall(s.a,"setFull");}catch(Exception e){RokuSkin.toast(s.a,"No se pudo abrir pantalla completa.");}}});
        ensureCategories(s);
        // In fullscreen the stage fills the screen and the controls are laid out by liveControls;
        // the split layout below is skipped.
        if(s.full()){ frame(a,s.stage,0,0,w,h);s.previewButton.setVisibility(View.VISIBLE);s.previewHint.setVisibility(View.GONE);PortraitMobile.live(s);liveControls(s);return true;}

        // Every root child outside the kept set is hidden; views carrying a tag, which includes
        // those this class adds, stay visible.
        for(int i=0;i<s.root.getChildCount();i++){View v=s.root.getChildAt(i); boolean keep=v==s.categories||v==s.channels||v==s.categoryHeading||v==s.stage||v==s.name||v==s.program||v==s.time||v==s.description||v==s.fullPanel||v==s.guidePanel||v.getTag()!=null; if(!keep)v.setVisibility(View.GONE);}
        s.liveNav.setVisibility(View.GONE); s.categoryDivider.setVisibility(View.GONE); s.guide.setVisibility(View.GONE); s.group.setVisibility(View.GONE); s.date.setVisibility(View.GONE);
        // Category column cw = min(170, 25% of w) when open, else 0; channel list lw = min(238,
        // 36% of w); the video starts 12 dp after both, is at least 140 wide, and its height is
        // min(53% of h, 16:9 of its width). For w=800, h=360, closed: lw=238, vx=250, videoW=538,
        // videoH=190.8.
        float cw=s.groupsOpen?Math.min(170f,w*.25f):0;
        float lw=Math.min(238f,w*.36f);float vw=cw+lw,vx=vw+12,videoW=Math.max(140,w-vx-12),videoH=Math.min(h*.53f,videoW*9f/16f);
        // The 1 dp floor keeps widths positive when the column is closed, since frame passes
        // negative sizes through as layout constants.
        frame(a,s.categoryHeading,8,8,Math.max(1,cw-16),40);frame(a,s.categories,8,52,Math.max(1,cw-16),h-60);
        s.categoryHeading.setVisibility(s.groupsOpen?View.VISIBLE:View.GONE);s.categories.setVisibility(s.groupsOpen?View.VISIBLE:View.GONE);
        frame(a,s.channels,cw+8,56,lw-8,h-64); frame(a,s.stage,vx,8,videoW,videoH);
        // The name starts 64 dp right of the video edge, leaving room for the 56 dp preview logo
        // placed at the same row.
        frame(a,s.name,vx+64,videoH+16,videoW-64,40);s.name.setTextSize(18);s.name.setSingleLine(true);s.name.setEllipsize(TextUtils.TruncateAt.END);previewLogo(s,vx,videoH+16);
        frame(a,s.program,vx,videoH+60,videoW,32); s.program.setTextSize(14); frame(a,s.time,vx,videoH+92,videoW,24); s.time.setTextSize(12);
        frame(a,s.description,vx,videoH+120,videoW,Math.max(30,h-videoH-128)); s.description.setTextSize(13);s.previewHint.setText("Toca para pantalla completa");s.previewHint.setTextSize(11);
        // The stage is raised so the video draws above the other root children.
        s.stage.bringToFront();
        // The tagged toggle and "Inicio" buttons are created once and reused on later calls; the
        // toggle flips groupsOpen and reruns this layout, and "Inicio" finishes the activity.
        View grouped=s.root.findViewWithTag("mobile-live-category");if(grouped==null){grouped=action(a,"Categorías ▾",new Runnable(){public void run(){s.groupsOpen=!s.groupsOpen;liveLayout(s);}});grouped.setTag("mobile-live-category");s.root.addView(grouped);Button back=action(a,"Inicio",new Runnable(){public void run(){s.a.finish();}});back.setTag("mobile-live-back");s.root.addView(back);} 
        // "Inicio" is right-aligned to the end of the list columns at vw-70.
        frame(a,grouped,cw+8,4,lw-82,48);frame(a,s.root.findViewWithTag("mobile-live-back"),vw-70,4,70,48);
        PortraitMobile.live(s); return true;
    }

    /**
     * Reloads the category adapter, refreshes the preview logo, and restyles rows of the channel
     * and original category views; the replacement category list is skipped because its adapter
     * styles its own rows. Focused rows get the selected fill and red border.
     */
    static boolean liveRows(final RokuSkin.LiveScreen s) { if(!enabled(s.a))return false; GroupAdapter adapter=groupAdapters.get(s.a);if(adapter!=null)adapter.reload(); refreshPreviewLogo(s); View[] lists={s.channels,s.categories}; for(View list:lists){if(!(list instanceof ViewGroup)||"mobile-category-list".equals(list.getTag()))continue;ViewGroup g=(ViewGroup)list; for(int i=0;i<g.getChildCount();i++){View row=g.getChildAt(i);touchTree(s.a,row);row.setAlpha(1f);TextView label=row.findViewById(RokuSkin.id(s.a,"txt_name"));if(label!=null){label.setTextSize(14);label.setTextColor(RokuSkin.WHITE);label.setSingleLine(false);label.setMaxLines(2);}row.setBackground(RokuSkin.shape(row.hasFocus()?RokuSkin.THEME_SELECTED:RokuSkin.PANEL,row.hasFocus()?RokuSkin.RED:0,dp(s.a,8)));}}PortraitMobile.rows(s); return true; }

    /**
     * Category adapters per activity, reloaded by liveRows.
     */
    static final Map<Activity, GroupAdapter> groupAdapters = new WeakHashMap<>();
    /** Category list backed by the live activity's category models. */
    static final class GroupAdapter extends BaseAdapter
    {
        /**
         * Live screen whose activity supplies the category models and current category name by
         * reflection.
         */
        final RokuSkin.LiveScreen live;
        /**
         * Own copy of the activity's category models, refilled only when the signature changes.
         */
        final List<Object> values = new ArrayList<>();
        // Count plus first and last names; the list is only rebuilt when this changes.
        String signature="";
        /**
         * Index drawn with the selected style; set by reload from the category name and by list
         * clicks.
         */
        int selected;

        /**
         * Loads the categories at construction so the first render has rows.
         */
        GroupAdapter(RokuSkin.LiveScreen live) { this.live = live; reload(); }

        /**
         * Example signature: 12 categories from "All" to "Sports" give "12:All:Sports"; an empty
         * list gives "0:". A source that is not a List, or any exception, leaves the current rows
         * untouched.
         */
        void reload() {
            try {
                Object source = RokuSkin.get(live.a, "categoryModels");
                if(!(source instanceof List))return;
                List<?> current=(List<?>)source;
                String next=current.size()+":"+(current.isEmpty()?"":RokuSkin.str(current.get(0),"getName")+":"+RokuSkin.str(current.get(current.size()-1),"getName"));
                if(next.equals(signature))return;signature=next;values.clear();values.addAll(current);
                // selected becomes the last index whose name equals the activity's category name;
                // if none matches, the previous index stays.
                String name=String.valueOf(RokuSkin.get(live.a,"categoryName")); for(int i=0;i<values.size();i++) if(name.equals(RokuSkin.str(values.get(i),"getName"))) selected=i; notifyDataSetChanged();
            } catch(Exception ignored) {}
        }
        public int getCount() { return values.size(); }
        public Object getItem(int i) { return values.get(i); }
        public long getItemId(int i) { return i; }
        public View getView(int i, View reuse, ViewGroup parent) {
            // A recycled TextView is reused, so every property is reset below to avoid carrying
            // over another row's style.
            TextView t=reuse instanceof TextView?(TextView)reuse:label(live.a,"",14,RokuSkin.WHITE);
            t.setText(RokuSkin.str(values.get(i),"getName")); t.setTextSize(14); t.setSingleLine(false); t.setMaxLines(Integer.MAX_VALUE); t.setEllipsize(null); t.setGravity(Gravity.CENTER_VERTICAL); t.setPadding(dp(live.a,10),dp(live.a,10),dp(live.a,10),dp(live.a,10)); t.setMinHeight(dp(live.a,56));
            t.setLayoutParams(new AbsListView.LayoutParams(-1,-2)); t.setBackground(RokuSkin.shape(i==selected?RokuSkin.THEME_SELECTED:RokuSkin.PANEL,i==selected?RokuSkin.RED:0xff343940,dp(live.a,10))); t.setContentDescription(RokuSkin.str(values.get(i),"getName")); return t;
        }
    }

    static void ensureCategories(final RokuSkin.LiveScreen s)
    {
        // The tag on the replacement list makes this run once per live screen.
        if(!enabled(s.a)||"mobile-category-list".equals(s.categories.getTag()))
            return;
        // The original category view is detached and hidden, and a ListView backed by a new
        // GroupAdapter takes its place; reassigning s.categories lets later layout calls position
        // the new list.
        detach(s.categories);s.categories.setVisibility(View.GONE);ListView list=new ListView(s.a);list.setId(View.generateViewId());list.setTag("mobile-category-list");list.setDivider(new ColorDrawable(0));list.setDividerHeight(dp(s.a,6));list.setPadding(0,0,0,dp(s.a,8));list.setVerticalScrollBarEnabled(true);final GroupAdapter adapter=new GroupAdapter(s);groupAdapters.put(s.a,adapter);list.setAdapter(adapter);
        // Clicks outside the adapter's range are ignored. Otherwise the activity's own
        // category-selection method is called by reflection with the model, the position and TRUE,
        // and the row is marked selected only after that call succeeds; failures show a toast.
        list.setOnItemClickListener(new AdapterView.OnItemClickListener(){public void onItemClick(AdapterView<?> parent,View view,int position,long id){if(position<0||position>=adapter.values.size())return;try{Object group=adapter.values.get(position);Method select=s.a.getClass().getDeclaredMethod("lambda$onCreate$0",Class.forName("com.flextv.livestore.models.CategoryModel"),Integer.class,Boolean.class);select.setAccessible(true);select.invoke(s.a,group,position,Boolean.TRUE);adapter.selected=position;adapter.notifyDataSetChanged();}catch(Exception e){RokuSkin.toast(s.a,"No se pudo abrir esta categoría.");}}});
        s.categories=list;s.root.addView(list);((TextView)s.categoryHeading).setTextSize(14);
    }
    static boolean liveAction(final RokuSkin.LiveScreen s, int position)
    {
        // Only positions 3 and 4 are handled here; others return false so the caller's default
        // action runs.
        if(!enabled(s.a)||(position!=3&&position!=4))
            return false;
        Dialog old=trackDialogs.remove(s.a);if(old!=null)old.dismiss();final Dialog dialog=new Dialog(s.a);dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A standalone player screen supplies the settings panel inside a dialog; a tap on its
        // root dismisses the dialog.
        final RokuSkin.MoviePlayerScreen panel=new RokuSkin.MoviePlayerScreen(s.a);panel.root=new FrameLayout(s.a);panel.bar=new FrameLayout(s.a);panel.notice=label(s.a,"",12,RokuSkin.WHITE);panel.root.setClickable(true);panel.root.setOnClickListener(new View.OnClickListener(){public void onClick(View v){dialog.dismiss();}});
        // Position 4 opens settings tab 3 and position 3 opens tab 1; the panel is clickable so
        // taps inside it do not reach the dismissing root.
        dialog.setContentView(panel.root);panel.settings(position==4?3:1);panel.panel.setClickable(true);if(s.fullPanel!=null)s.fullPanel.setVisibility(View.GONE);trackDialogs.put(s.a,dialog);
        // On dismiss the dialog entry is cleared, settingsOpen is reset, and the live panel is
        // shown again unless the activity is finishing or destroyed.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){public void onDismiss(DialogInterface d){trackDialogs.remove(s.a);panel.settingsOpen=false;if(!s.a.isFinishing()&&!s.a.isDestroyed())s.showPanel();}});dialog.show();
        // Full-size transparent window with a light dim and immersive flags so system bars stay
        // hidden while the panel is open.
        Window w=dialog.getWindow();if(w!=null){w.setBackgroundDrawable(new ColorDrawable(0));w.setLayout(-1,-1);w.setDimAmount(.25f);w.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);}
        // Resizing is posted so it runs after the dialog has been laid out and its size is known.
        panel.root.post(new Runnable(){public void run(){panel.resizeSettingsPanel();}});return true;
    }
    /**
     * Runs only while the guide is open; sizes come from the root when measured, else the content
     * size. The channel column is min(240, 34% of w) wide.
     */
    static void guideLayout(final RokuSkin.LiveScreen s){if(!enabled(s.a)||s.guidePanel==null||!s.guideOpen)return;Activity a=s.a;float dp=a.getResources().getDisplayMetrics().density,w=(s.root.getWidth()>0?s.root.getWidth():width(a))/dp,h=(s.root.getHeight()>0?s.root.getHeight():height(a))/dp;float left=Math.min(240f,w*.34f);
        // Each horizontal strip in the guide becomes a 52 dp row, and its items get wrap width, 48
        // dp height and 8 dp gaps.
        touchTree(a,s.guidePanel);s.guidePanel.setLayoutParams(new FrameLayout.LayoutParams(-1,-1));for(int i=0;i<s.guidePanel.getChildCount();i++){View v=s.guidePanel.getChildAt(i);if(v instanceof HorizontalScrollView){frame(a,v,16,52,w-32,52);ViewGroup row=(ViewGroup)((HorizontalScrollView)v).getChildAt(0);for(int j=0;j<row.getChildCount();j++){View item=row.getChildAt(j);if(item instanceof Button){((Button)item).setTextSize(14);((Button)item).setSingleLine(true);}LinearLayout.LayoutParams p=lp(a,-2,48);p.rightMargin=dp(a,8);item.setLayoutParams(p);}}
            else if(v instanceof TextView&&!(v instanceof Button)){TextView t=(TextView)v;if(t.getText().toString().equals("GUÍA")){frame(a,t,16,8,w-130,36);t.setTextSize(18);}else{frame(a,t,16,h-32,w-32,26);t.setText("Toca un canal para consultar · Tócalo otra vez para verlo · Atrás cierra");t.setTextSize(12);}}}
        // Channel list and details sit side by side below the strip, both ending 44 dp above the
        // bottom.
        frame(a,s.guideChannelScroll,16,112,left,h-156);frame(a,s.guideDetailScroll,30+left,112,w-left-46,h-156);
        // Each channel row is 56 dp tall with its logo at the left and its name filling the rest
        // of the column.
        if(s.guideChannelScroll.getChildCount()>0){ViewGroup list=(ViewGroup)s.guideChannelScroll.getChildAt(0);for(int i=0;i<list.getChildCount();i++){View item=list.getChildAt(i);LinearLayout.LayoutParams p=lp(a,-1,56);p.bottomMargin=dp(a,6);item.setLayoutParams(p);if(item instanceof ViewGroup)for(int j=0;j<((ViewGroup)item).getChildCount();j++){View v=((ViewGroup)item).getChildAt(j);if(v instanceof ImageView)frame(a,v,8,10,40,32);else if(v instanceof TextView){frame(a,v,56,0,left-64,56);((TextView)v).setTextSize(14);((TextView)v).setGravity(Gravity.CENTER_VERTICAL);}}
            // Two-tap rule: the first tap on a channel stores its stream id, focuses the row and
            // loads its events; a second tap on the same id clears it and tunes. Tapping A, then
            // B, then B tunes B; indexes beyond guideChannels are ignored.
            item.setFocusableInTouchMode(true);final int index=i;item.setOnClickListener(new View.OnClickListener(){public void onClick(View v){if(index>=s.guideChannels.size())return;Object channel=s.guideChannels.get(index);String id=RokuSkin.str(channel,"getStream_id");if(id.equals(guideTaps.get(s.a))){guideTaps.remove(s.a);s.tuneFromGuide(channel,index);}else{guideTaps.put(s.a,id);v.requestFocus();s.requestGuideEvents(channel,index);}}});}}
        // The first detail text, when present, is enlarged as the detail heading.
        touchTree(a,s.guideDetails);if(s.guideDetails.getChildCount()>0&&s.guideDetails.getChildAt(0) instanceof TextView)((TextView)s.guideDetails.getChildAt(0)).setTextSize(18);
        // The tagged close button is created once and kept at the top-right corner.
        View close=s.guidePanel.findViewWithTag("mobile-guide-close");if(close==null){close=action(a,"Cerrar",new Runnable(){public void run(){s.closeGuide();}});close.setTag("mobile-guide-close");s.guidePanel.addView(close);}frame(a,close,w-108,4,92,48);}

    static void previewLogo(RokuSkin.LiveScreen live,float x,float y){
        // The tagged logo group is looked up so repeated layouts reuse one instance.
        FrameLayout logo=live.root.findViewWithTag("mobile-live-preview-brand");
        // Built once: a tv icon with a "|" divider to its right, 56 by 40 dp in all.
        if(logo==null){logo=new FrameLayout(live.a);logo.setTag("mobile-live-preview-brand");ImageView tv=RokuSkin.asset(live.a,"icon-tv.png");logo.addView(tv);frame(live.a,tv,0,2,36,36);TextView slash=label(live.a,"|",20,RokuSkin.SOFT);slash.setGravity(Gravity.CENTER);logo.addView(slash);frame(live.a,slash,42,0,12,40);live.root.addView(logo);}
        // The group is moved to the given dp position, then its icon is refreshed.
        frame(live.a,logo,x,y,56,40);refreshPreviewLogo(live);
    }
    /**
     * Loads the selected channel's stream icon when the url is non-empty and differs from the
     * icon's tag; reflection errors leave the current icon.
     */
    static void refreshPreviewLogo(RokuSkin.LiveScreen live){View v=live.root.findViewWithTag("mobile-live-preview-brand");if(!(v instanceof FrameLayout))return;ImageView tv=(ImageView)((FrameLayout)v).getChildAt(0);try{String url=RokuSkin.str(RokuSkin.get(live.a,"selectedChannel"),"getStream_icon");if(!url.isEmpty()&&!url.equals(tv.getTag()))RokuSkin.image(tv,url,160);}catch(Exception ignored){}}
    /** Outlined rank number drawn behind a ranked poster. */
    static class Rank extends View {
        final Path original;
        final RectF bounds = new RectF();
        final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
        /**
         * The glyph path comes from RankGlyphs and its bounds are computed once; the view is
         * hidden from accessibility, since the card already names the item.
         */
        Rank(Activity a,int rank){super(a);original=RankGlyphs.get(rank);original.computeBounds(bounds,true);setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);}
        /**
         * The original path is copied on each draw so the transform never accumulates. It is moved
         * to the origin, scaled to the view height minus 4 dp, inset by 2 dp, filled with the
         * background color, then outlined in gray. A 498 px view at density 3 with bounds height
         * 100 gives scale (498-12)/100 = 4.86.
         */
        @Override protected void onDraw(Canvas c){super.onDraw(c);if(bounds.height()<=0)return;Path glyph=new Path(original);float scale=(getHeight()-dp((Activity)getContext(),4))/bounds.height();Matrix m=new Matrix();m.setTranslate(-bounds.left,-bounds.top);m.postScale(scale,scale);m.postTranslate(dp((Activity)getContext(),2),dp((Activity)getContext(),2));glyph.transform(m);paint.setColor(RokuSkin.BG);paint.setStyle(Paint.Style.FILL);c.drawPath(glyph,paint);paint.setColor(0xff686868);paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(dp((Activity)getContext(),1.2f));paint.setStrokeJoin(Paint.Join.ROUND);c.drawPath(glyph,paint);}
    }

    /**
     * After confirmation, the stored login model is cleared by a reflective call with null, the
     * session is marked not ready and profile choice is reset. The login activity then starts in a
     * new, cleared task with manual and forced login extras. Any failure shows a toast.
     */
    static void logout(final RokuSkin.Screen s){new AlertDialog.Builder(s.a).setTitle("Cerrar sesión").setMessage("¿Quieres salir de esta cuenta en este dispositivo?").setPositiveButton("Cerrar sesión", new DialogInterface.OnClickListener(){public void onClick(DialogInterface d,int w){try{RokuSkin.invoke(RokuSkin.prefs(s.a),"setSharedPreferenceLoginModel",new Class[]{Class.forName("com.flextv.livestore.models.LoginModel")},new Object[]{null});
            s.a.getSharedPreferences("atv_session",Activity.MODE_PRIVATE).edit().putBoolean("ready",false).apply();
            RokuSkin.profileChosen=false;Intent i=new Intent();i.setClassName(s.a,"com.garlafen.ibo.MacLoginActivity");
            i.putExtra("manual_login",true);i.putExtra("force_login",true);i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);s.a.startActivity(i);}catch(Exception e){RokuSkin.toast(s.a,"No se pudo cerrar la sesión.");}}}).setNegativeButton("Cancelar",null).show();}

    /** Re-lays out the series detail screen for touch. */
    static void series(ZenbuSeries.Detail detail){
        if(!enabled(detail.a)) return;
        Activity a=detail.a;
        // A null hero tag means this detail is not yet converted; the "mobile" tag set below makes
        // later calls skip straight to season and episode sizing.
        if(detail.hero.getTag()==null){
            // The extra button is the last Button child other than watch and favorite, or null if
            // there is none.
            Button more=null; for(int i=0;i<detail.hero.getChildCount();i++){View v=detail.hero.getChildAt(i);if(v instanceof Button&&v!=detail.watch&&v!=detail.favorite)more=(Button)v;}
            detail.hero.removeAllViews(); detail.hero.setTag("mobile"); detail.hero.setLayoutParams(new LinearLayout.LayoutParams(-1,-2));
            // The backdrop fills the hero with a dark overlay on top, and the text column is laid
            // over both.
            detail.hero.addView(detail.backdrop,new FrameLayout.LayoutParams(-1,-1)); View shadow=new View(a); shadow.setBackgroundColor(0xd008090a); detail.hero.addView(shadow,new FrameLayout.LayoutParams(-1,-1));
            LinearLayout body=column(a); body.setPadding(dp(a,16),dp(a,12),dp(a,16),dp(a,12)); detail.hero.addView(body,new FrameLayout.LayoutParams(-1,-2));
            // Widths: watch 152, favorite 48, the extra button 92 dp; a null extra button is
            // skipped.
            LinearLayout actions=row(a); for(Button b:new Button[]{detail.watch,detail.favorite,more}) if(b!=null){detach(b);b.setTextSize(14);LinearLayout.LayoutParams p=lp(a,b==detail.favorite?48:(b==detail.watch?152:92),48);p.rightMargin=dp(a,8);actions.addView(b,p);} actions.setPadding(0,dp(a,12),0,dp(a,10));
            for(TextView v:new TextView[]{detail.title,detail.genre,detail.meta,detail.plot,detail.people}){detach(v);v.setTextSize(v==detail.title?24:14);v.setMaxLines(v==detail.plot?4:3);v.setEllipsize(TextUtils.TruncateAt.END);v.setPadding(0,dp(a,6),0,dp(a,6));body.addView(v,new LinearLayout.LayoutParams(-1,-2));}
            body.addView(actions); detail.scroll.setLayoutParams(new FrameLayout.LayoutParams(-1,-1)); detail.status.setPadding(dp(a,16),dp(a,12),dp(a,16),dp(a,12)); detail.status.setTextSize(14);
        }
        // Every season button is set to 144 by 48 dp on each call, so buttons rebuilt since the
        // last call are resized too.
        for(Button b:detail.seasonButtons){b.setTextSize(14);ViewGroup.LayoutParams p=b.getLayoutParams();p.width=dp(a,144);p.height=dp(a,48);b.setLayoutParams(p);}
        // Each episode row is converted once and tagged "mobile". Its image goes into a 120 by 76
        // dp slot at the left and its texts stack on the right; children that are neither images
        // nor texts are not re-added. Each row is 100 dp tall with 12 dp side margins.
        for(int i=0;i<detail.episodes.getChildCount();i++){View row=detail.episodes.getChildAt(i); if(row instanceof FrameLayout){FrameLayout f=(FrameLayout)row; if("mobile".equals(f.getTag()))continue; f.setTag("mobile"); List<View> children=new ArrayList<>(); for(int j=0;j<f.getChildCount();j++)children.add(f.getChildAt(j)); f.removeAllViews(); LinearLayout card=row(a); card.setPadding(dp(a,8),dp(a,8),dp(a,8),dp(a,8));f.addView(card,new FrameLayout.LayoutParams(-1,-1)); LinearLayout copy=column(a); for(View v:children){detach(v); if(v instanceof ImageView){LinearLayout.LayoutParams ip=lp(a,120,76);ip.rightMargin=dp(a,12);card.addView(v,ip);} else if(v instanceof TextView){((TextView)v).setTextSize(14);copy.addView(v,new LinearLayout.LayoutParams(-1,-2));}} card.addView(copy,new LinearLayout.LayoutParams(0,-2,1)); LinearLayout.LayoutParams p=lp(a,-1,100);p.setMargins(dp(a,12),dp(a,8),dp(a,12),0);f.setLayoutParams(p);} }
        // MobileExperience adjusts the series screen after this layout.
        MobileExperience.series(detail);
    }

    static void login(RokuSkin.Login s){
        // ActivationPortrait gets the first chance to render; this layout only runs when it
        // declines and the mobile mode is on.
        if(ActivationPortrait.render(s))return;
        if(!enabled(s.a))return; Activity a=s.a; List<View> children=new ArrayList<>(); for(int i=0;i<s.frame.getChildCount();i++)children.add(s.frame.getChildAt(i));
        // Children are sorted by top margin so the new column keeps their old top-to-bottom order;
        // each must carry FrameLayout layout params for the cast.
        Collections.sort(children,new Comparator<View>(){public int compare(View x,View y){return Integer.compare(((FrameLayout.LayoutParams)x.getLayoutParams()).topMargin,((FrameLayout.LayoutParams)y.getLayoutParams()).topMargin);}});
        s.frame.removeAllViews(); ScrollView scroll=new ScrollView(a); scroll.setFillViewport(true); LinearLayout c=column(a); c.setPadding(dp(a,24),dp(a,16),dp(a,24),dp(a,20)); scroll.addView(c); s.frame.addView(scroll,new FrameLayout.LayoutParams(-1,-1));
        // The code text is 36 sp, edit fields 18 and other texts 16; buttons and edit fields get
        // 52 dp height, and non-editable texts wrap to 8 lines without ellipsis.
        for(View v:children){detach(v);LinearLayout.LayoutParams p; if(v instanceof ImageView)p=lp(a,84,50); else{if(v instanceof TextView){((TextView)v).setTextSize(v==s.code?36:(v instanceof EditText?18:16));((TextView)v).setSingleLine(v instanceof EditText);if(!(v instanceof EditText)){((TextView)v).setMaxLines(8);((TextView)v).setEllipsize(null);}}p=lp(a,-1,v instanceof Button||v instanceof EditText?52:-2);p.bottomMargin=dp(a,10);} c.addView(v,p);}
        // Resize mode shrinks the window for the keyboard so the scroll column can bring focused
        // fields into view.
        a.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    /**
     * Controls are anchored to the bottom. For h=360: logo and name at y=180, program at 220, time
     * at 248, buttons at 278, hint at 332.
     */
    static void liveControls(final RokuSkin.LiveScreen s){ if(!enabled(s.a)||s.fullPanel==null)return; Activity a=s.a;float dp=a.getResources().getDisplayMetrics().density,w=width(a)/dp,h=height(a)/dp;s.fullPanel.setLayoutParams(new FrameLayout.LayoutParams(-1,-1));
        // Children that are not managed controls and carry no tag are hidden.
        for(int i=0;i<s.fullPanel.getChildCount();i++){View v=s.fullPanel.getChildAt(i);boolean managed=v==s.fullLogo||v==s.fullName||v==s.fullProgram||v==s.fullTime||v==s.fullClock||v==s.fullHint||v==s.fullProgress;for(Button b:s.fullButtons)managed=managed||v==b;if(!managed&&v.getTag()==null)v.setVisibility(View.GONE);}
        s.fullPanel.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,new int[]{0,0,0xee000000}));
        // When the channel logo has no drawable, the tv asset's drawable is shown.
        frame(a,s.fullLogo,16,h-180,36,36);s.fullLogo.setVisibility(View.VISIBLE);if(s.fullLogo.getDrawable()==null)s.fullLogo.setImageDrawable(RokuSkin.asset(a,"icon-tv.png").getDrawable());
        View separator=s.fullPanel.findViewWithTag("mobile-live-channel-divider");
        // The tagged divider is created once and reused on later layouts.
        if(separator==null){TextView bar=label(a,"|",20,RokuSkin.SOFT);separator=bar;bar.setGravity(Gravity.CENTER);bar.setTag("mobile-live-channel-divider");s.fullPanel.addView(bar);} 
        frame(a,separator,58,h-180,12,36);
        frame(a,s.fullName,78,h-180,w-202,36);s.fullName.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);s.fullName.setTextSize(18);
        frame(a,s.fullProgram,16,h-140,w-32,28);s.fullProgram.setTextSize(14);frame(a,s.fullTime,16,h-112,150,22);s.fullTime.setTextSize(12);frame(a,s.fullClock,w-120,h-174,104,32);s.fullClock.setTextSize(14);frame(a,s.fullProgress,176,h-103,w-192,4);
        // Full-screen buttons are 48 dp squares spaced 56 dp apart from x=16.
        for(int i=0;i<s.fullButtons.length;i++)frame(a,s.fullButtons[i],16+i*56,h-82,48,48);
        frame(a,s.fullHint,16,h-28,w-32,24);s.fullHint.setTextSize(13);
        View back=s.fullPanel.findViewWithTag("mobile-live-full-back");
        // The tagged "Volver" button clears "is_full" and calls setFull to leave fullscreen;
        // errors are ignored.
        if(back==null){back=action(a,"Volver", new Runnable(){public void run(){try{RokuSkin.set(s.a,"is_full",false);RokuSkin.privateCall(s.a,"setFull");}catch(Exception ignored){}}});back.setTag("mobile-live-full-back");s.fullPanel.addView(back);}
        frame(a,back,16,8,92,48);
    }

    /**
     * Sizes come from the display height: the logo is a square half the height, starting 15% down,
     * and the loading text starts 70% down. For 2400 px: a 1200 px logo at 360 and text at 1680.
     */
    static void startup(Activity a,ImageView logo,TextView loading){if(!enabled(a))return;float h=a.getResources().getDisplayMetrics().heightPixels;int size=Math.round(h*.5f);FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(size,size,Gravity.TOP|Gravity.CENTER_HORIZONTAL);lp.topMargin=Math.round(h*.15f);logo.setLayoutParams(lp);FrameLayout.LayoutParams tp=new FrameLayout.LayoutParams(-1,dp(a,34),Gravity.TOP|Gravity.CENTER_HORIZONTAL);tp.topMargin=Math.round(h*.7f);loading.setLayoutParams(tp);loading.setGravity(Gravity.CENTER);loading.setTextSize(15);}

    /**
     * Panel width is min(360, w-32) dp. The content is measured at exactly pw-28 dp wide with
     * unlimited height, and the panel height is min(h-24, content height + 54), centered. Example:
     * w=400, h=300 and 320 dp of content give pw=360 and ph=min(276, 374)=276.
     */
    static boolean settingsPanel(RokuSkin.MoviePlayerScreen s){if(!enabled(s.a)||s.panel==null||s.settingsContent==null)return false;Activity a=s.a;float dp=a.getResources().getDisplayMetrics().density,w=(s.root.getWidth()>0?s.root.getWidth():width(a))/dp,h=(s.root.getHeight()>0?s.root.getHeight():height(a))/dp;float pw=Math.min(360,w-32);touchTree(a,s.settingsContent);s.settingsContent.measure(View.MeasureSpec.makeMeasureSpec(dp(a,pw-28),View.MeasureSpec.EXACTLY),View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED));float ph=Math.min(h-24,s.settingsContent.getMeasuredHeight()/dp+54);frame(a,s.panel,(w-pw)/2,(h-ph)/2,pw,ph);frame(a,s.settingsScroll,14,12,pw-28,ph-48);frame(a,s.settingsHelp,14,ph-30,pw-28,24);s.settingsHelp.setText("Toca para desplegar · Atrás vuelve");s.settingsHelp.setTextSize(12);return true;}
    /**
     * True only when the mobile mode is on and the activity's simple class name is one of the two
     * mobile player names.
     */
    static boolean adaptedPlayer(Activity a){if(!enabled(a))return false;String n=a.getClass().getSimpleName();return n.equals("MovieMobilePlayer")||n.equals("SeriesMobilePlayer");}
}
