package com.garlafen.ibo;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.UUID;
import org.json.JSONObject;

public final class RokuSkin {
    static final Handler main = new Handler(Looper.getMainLooper());
    static int BG = 0xff08090a, PANEL = 0xff111315;
    static int RED = 0xffc21807, SOFT = 0xffb8bdc3;

    static class Login {
        final Activity activity;
        FrameLayout frame;
        TextView code, status, expiry;
        Button manualButton;
        EditText user, pass;
        float scale;
        long deadline;
        int serial = 1;
        boolean linking, manualAllowed, nativeCheckAllowed, manualMode;
        String verifier = "", linkCode = "";

        Login(Activity a){
            activity = a;
            DisplayMetrics m = a.getResources().getDisplayMetrics();
            // Layout coordinates assume a 960x540 design canvas. For example, 1920x1200 gives
            // min(2.0, 2.22) = 2.0, which keeps the aspect and avoids overflow.
            scale = Math.min(m.widthPixels / 960f, m.heightPixels / 540f);
        }

        void add(View v, float x, float y, float w, float h) {
            frame.addView(v, pos(x, y, w, h, scale));
        }

        TextView label(String s, float size, int color) {
            TextView t = text(activity, s, 16, color);
            t.setTextSize(TypedValue.COMPLEX_UNIT_PX, size * scale);
            return t;
        }

        Button btn(String s, Runnable action) {
            Button b = button(activity, s, new View.OnClickListener(){public void onClick(View v){action.run();}});
            b.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16f * scale);
            return b;
        }

        void base() {
            frame = new FrameLayout(activity);
            frame.setBackgroundColor(BG);
            add(asset(activity, "logo.png"), 820, 22, 95, 90);
        }

        void show() throws Exception {
            manualMode = false;
            manualAllowed = false;
            // base() builds a new frame, so the old button no longer belongs to any shown view.
            // Clearing it makes manualAccess add a fresh one.
            manualButton = null;
            base();
            add(label("Activa tu dispositivo", 34, 0xfff4f5f7), 65, 52, 740, 60);
            add(label("1. Proporciona el código a tu vendedor.", 19, 0xfff4f5f7), 65, 125, 820, 35);
            add(label("2. Espera el inicio de sesión y disfruta del contenido de Atv_20M.", 19, 0xfff4f5f7), 65, 165, 820, 38);
            code = label("--------", 65, 0xfff4f5f7); code.setGravity(Gravity.CENTER); code.setLetterSpacing(0.22f);
            add(code, 90, 245, 780, 95);
            status = label("Solicitando código de activación…", 16, SOFT); status.setGravity(Gravity.CENTER);
            add(status, 120, 355, 720, 30);
            expiry = label("", 15, SOFT); expiry.setGravity(Gravity.CENTER);
            add(expiry, 120, 389, 720, 28);
            add(btn("Generar nuevo código", new Runnable(){public void run(){issue();}}), 255, 437, 450, 40);
            manualAccess(null);
            MobileSkin.login(this);
            activity.setContentView(frame);
            set(activity, "status", status);
            issue();
        }

        void manual() {
            if(!manualAllowed){ toast(activity,"El acceso manual no está autorizado para este dispositivo"); return; }
            // Incrementing serial abandons any activation poll in flight once the manual form
            // replaces the code screen.
            manualMode = true; serial++; linking = false;
            base();
            add(label("Inicia sesión con tu usuario de Atv_20M", 30, 0xfff4f5f7), 65, 45, 750, 60);
            add(label("Acceso alternativo con la cuenta de tu proveedor.", 17, SOFT), 65, 113, 790, 35);
            add(label("Usuario", 17, 0xfff4f5f7), 65, 166, 650, 25);
            add(label("Contraseña", 17, 0xfff4f5f7), 65, 266, 650, 25);
            user = new EditText(activity); user.setSingleLine(true); user.setTextColor(0xfff4f5f7); user.setTypeface(type(activity)); user.setTextSize(TypedValue.COMPLEX_UNIT_PX, 22f * scale); user.setBackground(focus());
            add(user, 65, 197, 650, 53);
            pass = new EditText(activity); pass.setSingleLine(true); pass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD); pass.setTextColor(0xfff4f5f7); pass.setTypeface(type(activity)); pass.setTextSize(TypedValue.COMPLEX_UNIT_PX, 22f * scale); pass.setBackground(focus());
            add(pass, 65, 298, 650, 53);
            status = label("", 15, SOFT); add(status, 65, 363, 770, 35);
            Button enter = btn("Entrar", new Runnable(){public void run(){enterManual();}});
            add(enter, 65, 420, 250, 45);
            add(btn("Volver a activación", new Runnable(){public void run(){try{show();}catch(Exception e){toast(activity,"No se pudo abrir la activación.");}}}), 340, 420, 375, 45);
            // Failures while registering the manual fields are ignored so that the form still
            // shows.
            try {
                set(activity,"username",user); set(activity,"password",pass); set(activity,"userConnect",enter); set(activity,"status",status);
            } catch(Exception ignored) {}
            MobileSkin.login(this);
            activity.setContentView(frame); user.requestFocus();
        }

        void enterManual() {
            if(linking || !manualAllowed) return;
            // manual_allowed is checked again with the current code and verifier before loginUser
            // runs, because the earlier poll result may be out of date.
            linking = true; final int token = serial; status.setText("Comprobando permiso de acceso…");
            new Thread(new Runnable(){public void run(){
                JSONObject result = null;
                try{result=postLink(activity,new JSONObject().put("op","poll").put("code",linkCode).put("verifier",verifier));}catch(Exception ignored){}
                final boolean allowed = result!=null&&result.optBoolean("manual_allowed",false);
                main.post(new Runnable(){public void run(){
                    // linking is reset ahead of the serial check, as in issue(), so a result from
                    // a screen that has since changed cannot leave the flag stuck.
                    linking=false; if(token!=serial||activity.isFinishing()) return;
                    manualAllowed=allowed;
                    if(!allowed){status.setText("Tu proveedor ocultó el acceso por usuario. Vuelve a la activación por código.");return;}
                    try{nativeCheckAllowed=true; privateCall(activity,"loginUser");}catch(Exception e){status.setText("No se pudo validar la cuenta.");}
                }});
            }}, "ATV-Manual-Policy").start();
        }

        void manualAccess(JSONObject response) {
            manualAllowed = response!=null&&response.optBoolean("manual_allowed",false);
            // The button is added only once per frame; later calls only switch its visibility.
            if(manualButton==null){manualButton=btn("Entrar con usuario y contraseña", new Runnable(){public void run(){manual();}});add(manualButton,255,485,450,36);}
            manualButton.setVisibility(manualAllowed?View.VISIBLE:View.GONE);
        }

        void issue() {
            if(linking || activity.isFinishing()) return;
            // ++serial invalidates every pending tick, poll and link callback from the previous
            // code. Manual access stays hidden until this code's own response re-enables it.
            manualAllowed=false; if(manualButton!=null)manualButton.setVisibility(View.GONE); linking = true; final int token = ++serial;
            code.setText("--------"); expiry.setText(""); status.setText("Solicitando código de activación…");
            new Thread(new Runnable(){public void run(){
                // This is 64 hex characters from two UUIDs. Only its hash goes out with "issue";
                // the raw value is sent later as the poll verifier, and it is stored only once a
                // valid code arrives.
                final String secret = UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "");
                JSONObject result = null;
                try {
                    String id = String.valueOf(get(activity,"deviceId"));
                    result = postLink(activity, new JSONObject()
                        .put("op","issue")
                        .put("device", hash("android-atv20m:" + id))
                        .put("challenge", hash(secret))
                        .put("model", "Atv_20M · " + Build.MODEL));
                } catch(Exception ignored) {}
                final JSONObject response = result;
                main.post(new Runnable(){public void run(){
                    // linking is cleared before the token check so that a stale or cancelled
                    // request still unblocks the next issue() or enterManual().
                    linking = false; if(token != serial || activity.isFinishing()) return;
                    String next = response == null ? "" : response.optString("code");
                    // The code must be exactly eight ASCII letters or digits. A missing response
                    // or an empty or malformed code keeps the dashed placeholder and leaves
                    // verifier and linkCode unchanged.
                    if(!next.matches("[A-Za-z0-9]{8}")) {
                        code.setText("--------");
                        status.setText(androidActivationConfigured(activity) ? "No se pudo obtener un código. Genera uno nuevo." : "Activación Android pendiente de configurar en el panel.");
                        return;
                    }
                    // The deadline uses elapsedRealtime so wall-clock changes cannot shorten or
                    // extend the 15 minutes (900000 ms).
                    verifier = secret; linkCode = next; code.setText(next); manualAccess(response); deadline = SystemClock.elapsedRealtime() + 15L * 60L * 1000L;
                    status.setText("Esperando activación…"); tick(token); poll(token);
                }});
            }}, "ATV-Link-Issue").start();
        }

        void tick(final int token) {
            if(token != serial || activity.isFinishing()) return;
            // This floors to whole seconds and never goes negative. For example, 754 s left shows
            // as "12:34".
            long seconds = Math.max(0, (deadline - SystemClock.elapsedRealtime()) / 1000L);
            expiry.setText("Tu código expira en 15 minutos · " + String.format(Locale.ROOT, "%02d:%02d", seconds / 60L, seconds % 60L));
            if(seconds == 0L) {
                status.setText("El código ha vencido. Genera uno nuevo.");
                // Bumping serial on expiry makes the pending poll chain drop out at its next token
                // check.
                serial++;
                return;
            }
            main.postDelayed(new Runnable(){public void run(){tick(token);}}, 1000L);
        }

        void poll(final int token) {
            // Polling stops on a stale token or a passed deadline. Otherwise it repeats every 5 s
            // until a terminal status arrives.
            if(token != serial || activity.isFinishing() || SystemClock.elapsedRealtime() >= deadline) return;
            new Thread(new Runnable(){public void run(){
                JSONObject poll = null;
                try {
                    poll = postLink(activity, new JSONObject().put("op", "poll").put("code", linkCode).put("verifier", verifier));
                } catch(Exception ignored) {}
                final JSONObject response = poll;
                main.post(new Runnable(){public void run(){
                    if(token != serial || activity.isFinishing()) return;
                    // Every poll response re-applies manual_allowed, so the manual-login button
                    // can appear or disappear while the user waits.
                    if(response!=null)manualAccess(response);
                    if(response != null && "success".equals(response.optString("status"))) linkAccount(response, token);
                    else if(response != null && ("trial_used".equals(response.optString("status")) || "update_required".equals(response.optString("status")))) {
                        status.setText("trial_used".equals(response.optString("status")) ? "Demo ya utilizado. Contacta a tu vendedor." : "El panel solicita actualizar la aplicación.");
                        // trial_used and update_required are final, so serial is bumped to end
                        // both the poll loop and the countdown.
                        serial++;
                    } else main.postDelayed(new Runnable(){public void run(){poll(token);}}, 5000L);
                }});
            }}, "ATV-Link-Poll").start();
        }

        void linkAccount(final JSONObject response, final int token) {
            status.setText("Validando activación…");
            new Thread(new Runnable(){public void run(){
                boolean saved = false;
                try {
                    // Trailing slashes are stripped so appended paths never contain "//". Only
                    // http and https URLs pass the next check.
                    String server = response.getString("server").replaceAll("/+$","");
                    String username = response.getString("name"), password = response.getString("passw");
                    URL url = new URL(server); if(!url.getProtocol().matches("https?")) throw new IOException();
                    String query = "username=" + URLEncoder.encode(username,"UTF-8") + "&password=" + URLEncoder.encode(password,"UTF-8");
                    JSONObject auth = new JSONObject(read(server + "/player_api.php?" + query)).getJSONObject("user_info");
                    long expiry = auth.optLong("exp_date");
                    // exp_date is in seconds, and 0 or a missing value means no expiry. For
                    // example, 1700000000 is compared as 1700000000000 ms.
                    if(auth.optInt("auth") != 1 || !"Active".equalsIgnoreCase(auth.optString("status")) || (expiry > 0L && expiry * 1000L <= System.currentTimeMillis())) throw new IOException();
                    Class<?> panel = Class.forName("com.garlafen.ibo.PanelManual");
                    Method post = panel.getDeclaredMethod("post", String.class, String.class, boolean.class);
                    post.setAccessible(true);
                    JSONObject value = new JSONObject().put("mac", String.valueOf(get(activity, "mac"))).put("url", server + "/get.php?" + query + "&type=m3u_plus&output=ts");
                    // PanelManual.post returns a JSON string, and only status "ok" counts as
                    // saved. Any exception leaves saved false and shows the failure text.
                    saved = "ok".equals(new JSONObject((String) post.invoke(null, "submit_url", value.toString(), false)).optString("status"));
                    if(!saved) throw new IOException();
                } catch(Exception e) { Log.w("ATV-Skin", "Account linking failed"); }
                final boolean accepted = saved;
                main.post(new Runnable(){public void run(){
                    if(token != serial || activity.isFinishing()) return;
                    if(accepted) {
                        // serial++ stops the countdown and polling once linking succeeds, before
                        // check(true) is invoked.
                        nativeCheckAllowed=true; status.setText("Cuenta vinculada. Preparando acceso…"); serial++;
                        try { Method check = activity.getClass().getDeclaredMethod("check", boolean.class); check.setAccessible(true); check.invoke(activity, true); }
                        catch(Exception e) { toast(activity, "Cierra y vuelve a abrir para consultar tu activación."); }
                    } else { status.setText("No se pudo vincular. Contacta a tu vendedor."); serial++; }
                }});
            }}, "ATV-Link-Account").start();
        }
    }

    static class PlayerControl extends Button {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        final int icon;
        PlayerControl(Context c, int i){super(c); icon=i; setText(""); setFocusable(true);
            setElevation(0); setStateListAnimator(null); }
        @Override protected void onDraw(Canvas c){
            // Icons are drawn in a 32-unit square centred on the view. A 48 px button gives s =
            // 1.5, and the circle of radius 13 spans 39 px.
            super.onDraw(c); c.save(); float s=Math.min(getWidth(),getHeight())/32f; c.translate(getWidth()/2f,getHeight()/2f); c.scale(s,s);
            p.setStyle(Paint.Style.FILL); p.setColor(isFocused() ? RED : PANEL); c.drawCircle(0,0,13,p);
            if(!isFocused()){p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(1f); p.setColor(0xff39424a); c.drawCircle(0,0,13,p);}
            // Corner brackets marking the focused control.
            if(isFocused()){p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(1f); p.setColor(RED); Path focus=new Path(); focus.moveTo(-16,-10); focus.lineTo(-16,-16); focus.lineTo(-10,-16); focus.moveTo(16,10); focus.lineTo(16,16); focus.lineTo(10,16); c.drawPath(focus,p);}
            p.setColor(0xfff4f5f7); p.setStrokeWidth(1.5f); p.setStrokeJoin(Paint.Join.ROUND); p.setStrokeCap(Paint.Cap.ROUND); p.setStyle(Paint.Style.STROKE);
            // Icons 0 and 1 are two filled triangles pointing in opposite directions. Indexes
            // above 5 fall through to the circular-arrow glyph.
            if(icon<2){p.setStyle(Paint.Style.FILL);Path arrows=new Path();for(int i=0;i<2;i++){float x=i*6-6;if(icon==0){arrows.moveTo(x-3,0);x+=2;}else{arrows.moveTo(x+6,0);x+=1;}arrows.lineTo(x,-4);arrows.lineTo(x,4);arrows.close();}c.drawPath(arrows,p);}
            else if(icon==2){c.drawRect(-7,-6,7,6,p);c.drawRect(-5,-4,5,4,p);for(int y=-2;y<=2;y+=2)c.drawLine(-3,y,3,y,p);}
            else if(icon==3){Path sp=new Path();sp.moveTo(-7,-2);sp.lineTo(-4,-2);sp.lineTo(0,-6);sp.lineTo(0,6);sp.lineTo(-4,2);sp.lineTo(-7,2);sp.close();p.setStyle(Paint.Style.FILL);c.drawPath(sp,p);p.setStyle(Paint.Style.STROKE);c.drawArc(0,-4,6,4,-65,130,false,p);c.drawArc(-1,-7,11,7,-60,120,false,p);}
            else if(icon==4){c.drawRoundRect(-7,-5,7,5,1,1,p);p.setTextSize(7);p.setTypeface(Typeface.DEFAULT_BOLD);p.setTextAlign(Paint.Align.CENTER);p.setStyle(Paint.Style.FILL);c.drawText("CC",0,2.5f,p);}
            else if(icon==5){Path h=new Path();h.moveTo(0,6);h.cubicTo(-3,3,-8,0,-6,-4);h.cubicTo(-4,-7,-1,-5,0,-3);h.cubicTo(2,-6,5,-7,7,-4);h.cubicTo(9,0,3,4,0,6);c.drawPath(h,p);}
            else{c.drawArc(-6,-6,6,6,-40,300,false,p);Path ar=new Path();ar.moveTo(6,-7);ar.lineTo(6,-1);ar.lineTo(1,-2);p.setStyle(Paint.Style.FILL);ar.close();c.drawPath(ar,p);}
            c.restore();
        }
    }

    /** Red rounded outline drawn over a wider light rim. */
    static class PosterCorners extends Drawable {
        final float u; final Paint p=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
        PosterCorners(float unit){u=unit;}
        /**
         * Both strokes are centred on an inset of 2.5u, so the 5u light rim's outer edge meets the
         * bounds. For example, u = 2 gives a 5 px inset, a 10 px rim and a 4 px red line.
         */
        @Override public void draw(Canvas c){ Rect r=getBounds(); float mid=u*2.5f, r2=u*8f;
            p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(u*5f); p.setColor(0xfff4f5f7); c.drawRoundRect(r.left+mid,r.top+mid,r.right-mid,r.bottom-mid,r2,r2,p);
            p.setStrokeWidth(u*2f); p.setColor(RED); c.drawRoundRect(r.left+mid,r.top+mid,r.right-mid,r.bottom-mid,r2,r2,p); }
        @Override public int getOpacity(){return PixelFormat.TRANSLUCENT;} @Override public void setAlpha(int a){p.setAlpha(a);} @Override public void setColorFilter(ColorFilter f){p.setColorFilter(f);} }


    static class RoundedPoster extends ImageView {
        final float radius;
        final Path clip = new Path();
        RoundedPoster(Context context, float radius) {
            super(context);
            this.radius = radius;
        }

        @Override protected void onDraw(Canvas canvas) {
            Drawable drawable = getDrawable();
            if(drawable == null) { super.onDraw(canvas); return; }
            // The clip follows the image as scaled by the image matrix, not the view bounds, so
            // letterboxed posters get rounded corners on the picture itself. max(1, …) covers
            // drawables reporting -1 intrinsic size.
            RectF bounds = new RectF(0, 0, Math.max(1, drawable.getIntrinsicWidth()), Math.max(1, drawable.getIntrinsicHeight()));
            getImageMatrix().mapRect(bounds);
            // The image matrix maps into the padded content area, so padding is added to match
            // where super.onDraw paints.
            bounds.offset(getPaddingLeft(), getPaddingTop());
            clip.reset();
            clip.addRoundRect(bounds, radius, radius, Path.Direction.CW);
            int save = canvas.save();
            canvas.clipPath(clip);
            super.onDraw(canvas);
            canvas.restoreToCount(save);
        }
    }
}
