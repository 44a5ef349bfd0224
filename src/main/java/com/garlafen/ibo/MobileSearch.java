/*
 * Draws the search page for phones. start builds a text field with "Limpiar" and "Volver" actions,
 * four filter chips, a status line and a list backed by results. Each edit updates term and the
 * screen's saved term, resets index, disables the list and calls schedule(). render() later
 * refreshes the chips, the status text and the adapter, then enables the list again. Tapping a row
 * sets index and calls openSelected.
 */
package com.garlafen.ibo;

import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Map;

/**
 * Phone layout for SearchPage. term, filter, index, results and filters are the superclass's
 * state, which this class only drives and renders.
 */
final class MobileSearch extends SearchPage {
    /**
     * These views are created in start(); render and the keyboard methods assume start has already
     * run.
     */
    EditText entry;
    TextView status;
    ListView list;
    BaseAdapter adapter;

    /**
     * The initializer runs after super(screen) returns, so a receives the activity the superclass
     * stored.
     */
    final android.app.Activity a = activity;
    MobileSearch(RokuSkin.Screen screen) { super(screen); }

    @Override void start() {
        LinearLayout page = MobileSkin.base(screen, "search", "Buscar");
        LinearLayout bar = MobileSkin.row(a);
        entry = new EditText(a);
        entry.setSingleLine(true);
        entry.setTextSize(16);
        entry.setTextColor(RokuSkin.WHITE);
        entry.setHintTextColor(RokuSkin.SOFT);
        entry.setHint("Películas, series o canales");
        // The saved term is set before the text watcher is attached, so restoring it does not
        // trigger a search through the watcher. The final schedule() in start runs that search
        // once.
        entry.setText(term);
        entry.setPadding(MobileSkin.dp(a, 14), 0, MobileSkin.dp(a, 14), 0);
        entry.setBackground(RokuSkin.shape(RokuSkin.PANEL, 0xff51545a, MobileSkin.dp(a, 24)));
        entry.setInputType(InputType.TYPE_CLASS_TEXT);
        entry.setImeOptions(EditorInfo.IME_ACTION_SEARCH | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        bar.addView(entry, new LinearLayout.LayoutParams(0, MobileSkin.dp(a, 48), 1));
        // Clearing the text fires the watcher, which empties term and schedules a search; focus
        // and the keyboard then return to the field.
        bar.addView(MobileSkin.action(a, "Limpiar", new Runnable() { @Override public void run() {
            entry.setText("");
            entry.requestFocus();
            openKeyboard();
        }}), MobileSkin.lp(a, 88, 48));
        bar.addView(MobileSkin.action(a, "Volver", new Runnable() { @Override public void run() {
            hideKeyboard();
            screen.home();
        }}), MobileSkin.lp(a, 88, 48));
        // Starting at child 1 gives an 8dp left margin to the two action buttons but not to the
        // field at index 0.
        for (int child = 1; child < bar.getChildCount(); child++) {
            ((LinearLayout.LayoutParams) bar.getChildAt(child).getLayoutParams()).leftMargin = MobileSkin.dp(a, 8);
        }
        page.addView(bar, MobileSkin.lp(a, LinearLayout.LayoutParams.MATCH_PARENT, 52));

        HorizontalScrollView scroller = new HorizontalScrollView(a);
        scroller.setHorizontalScrollBarEnabled(false);
        LinearLayout chips = MobileSkin.row(a);
        scroller.addView(chips);
        String[] labels = {"Todo", "Películas", "Series", "Canales"};
        // Chip ids 0 to 3 follow the order of labels and are stored in filters, which needs at
        // least four slots. A tap selects the filter, resets index to the first result and
        // searches again.
        for (int selected = 0; selected < 4; selected++) {
            final int id = selected;
            filters[selected] = MobileSkin.action(a, labels[selected], new Runnable() { @Override public void run() {
                filter = id;
                index = 0;
                hideKeyboard();
                schedule();
            }});
            LinearLayout.LayoutParams parameters = MobileSkin.lp(a, LinearLayout.LayoutParams.WRAP_CONTENT, 48);
            parameters.rightMargin = MobileSkin.dp(a, 8);
            chips.addView(filters[selected], parameters);
        }
        page.addView(scroller, MobileSkin.lp(a, LinearLayout.LayoutParams.MATCH_PARENT, 54));
        status = MobileSkin.label(a, "Escribe para buscar en tu catálogo", 13, RokuSkin.SOFT);
        page.addView(status, MobileSkin.lp(a, LinearLayout.LayoutParams.MATCH_PARENT, 28));

        list = new ListView(a);
        list.setDivider(null);
        list.setDividerHeight(MobileSkin.dp(a, 6));
        list.setClipToPadding(false);
        list.setPadding(0, 0, 0, MobileSkin.dp(a, 12));
        // A height of 0 with weight 1 makes the list fill whatever vertical space is left,
        // including when the keyboard resizes the window.
        page.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        adapter = new BaseAdapter() {
            @Override public int getCount() { return results.size(); }
            @Override public Object getItem(int position) { return results.get(position); }
            @Override public long getItemId(int position) { return position; }
            // Recycled rows keep their image, title and subtitle views in a tag array; the order
            // used when building the array must match the order used when reading it. The drawable
            // and tag left by the previous item are cleared before item.art is loaded, so the old
            // poster is not kept on the row.
            @Override public View getView(int position, View convert, ViewGroup parent) {
                ImageView image;
                TextView title;
                TextView subtitle;
                if (convert == null) {
                    LinearLayout row = MobileSkin.row(a);
                    row.setPadding(MobileSkin.dp(a, 8), MobileSkin.dp(a, 6), MobileSkin.dp(a, 12), MobileSkin.dp(a, 6));
                    row.setBackground(RokuSkin.shape(RokuSkin.PANEL, 0xff343940, MobileSkin.dp(a, 10)));
                    image = new RokuSkin.RoundedPoster(a, MobileSkin.dp(a, 6));
                    image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    row.addView(image, MobileSkin.lp(a, 52, 70));
                    LinearLayout text = MobileSkin.column(a);
                    text.setPadding(MobileSkin.dp(a, 12), 0, 0, 0);
                    title = MobileSkin.label(a, "", 16, RokuSkin.WHITE);
                    title.setMaxLines(2);
                    title.setEllipsize(TextUtils.TruncateAt.END);
                    subtitle = MobileSkin.label(a, "", 12, RokuSkin.SOFT);
                    text.addView(title);
                    text.addView(subtitle);
                    row.addView(text, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                    row.setTag(new Object[]{image, title, subtitle});
                    convert = row;
                } else {
                    Object[] tag = (Object[]) convert.getTag();
                    image = (ImageView) tag[0];
                    title = (TextView)tag[1];
                    subtitle = (TextView) tag[2];
                }
                RokuSkin.Item item = results.get(position);
                image.setImageDrawable(null);
                image.setTag(null);
                RokuSkin.image(image, item.art, 300);
                title.setText(item.name);
                // Shows the kind name, then " · 2019" for a year of "2019"; an empty year drops
                // the separator.
                subtitle.setText(kindName(item.kind) + (item.year.isEmpty() ? "" : " · " + item.year));
                convert.setContentDescription(kindName(item.kind) + ": " + item.name);
                return convert;
            }
        };
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() { @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            index = position;
            hideKeyboard();
            openSelected();
        }});
        entry.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
            // The list stays disabled until render runs, so a tap cannot open a position from the
            // previous results.
            @Override public void onTextChanged(CharSequence text, int start, int before, int count) {
                term = text.toString();
                screen.searchSavedTerm = term;
                index = 0;
                status.setText(term.trim().isEmpty() ? "Escribe para buscar en tu catálogo" : "Buscando…");
                list.setEnabled(false);
                schedule();
            }
            @Override public void afterTextChanged(Editable text) {}
        });
        entry.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            // The search key only hides the keyboard and schedules again; returning true consumes
            // the action.
            @Override public boolean onEditorAction(TextView view, int action, KeyEvent event) {
                if (action == EditorInfo.IME_ACTION_SEARCH) {
                    hideKeyboard();
                    schedule();
                    return true;
                }
                return false;
            }
        });
        // ADJUST_RESIZE shrinks the page above the keyboard so the list stays reachable.
        a.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        schedule();
    }

    /**
     * Highlights the active chip in red. loading is true when the activity has no catalog map or
     * any of "movie:", "series:" or "live:" is missing from it. With an empty term the status
     * shows the prompt. With no results it shows "Buscando…" while loading and "No hay resultados"
     * once loaded; otherwise it shows a count such as "12 resultados".
     */
    @Override void render() {
        for (int selected = 0; selected < filters.length; selected++) {
            boolean active = selected == filter;
            filters[selected].setSelected(active);
            filters[selected].setBackground(RokuSkin.shape(active ? RokuSkin.RED : RokuSkin.PANEL,
                    active ? RokuSkin.RED : 0xff51545a, MobileSkin.dp(a, 24)));
        }
        Map<String, ?> catalogs = RokuSkin.catalogs.get(a);
        boolean loading = false;
        for (String kind : new String[]{"movie", "series", "live"}) {
            if (catalogs == null || !catalogs.containsKey(kind + ":")) loading = true;
        }
        status.setText(term.trim().isEmpty() ? "Escribe para buscar en tu catálogo"
                : results.isEmpty() ? (loading ? "Buscando en el contenido…"
                : "No hay resultados para esta búsqueda") : results.size() + " resultados");
        adapter.notifyDataSetChanged();
        list.setEnabled(true);
    }

    @Override void openKeyboard() {
        // Focus comes first because showSoftInput acts on the given view, which should be focused.
        entry.requestFocus();
        InputMethodManager keyboard = (InputMethodManager) a.getSystemService(a.INPUT_METHOD_SERVICE);
        keyboard.showSoftInput(entry, InputMethodManager.SHOW_IMPLICIT);
    }

    void hideKeyboard() {
        InputMethodManager keyboard = (InputMethodManager) a.getSystemService(a.INPUT_METHOD_SERVICE);
        // Uses the field's window token, then clears focus so the keyboard is not reopened by
        // focus returning to the field.
        keyboard.hideSoftInputFromWindow(entry.getWindowToken(), 0);
        entry.clearFocus();
    }

    @Override boolean closeKeyboard() {
        hideKeyboard();
        return false;
    }

    /**
     * Directional moves are not handled in this layout; every direction returns false.
     */
    @Override boolean move(int direction) { return false; }
    /**
     * Hides the keyboard before the superclass cleanup, so it does not stay open after the page is
     * left.
     */
    @Override void dispose() { hideKeyboard(); super.dispose(); }
}
