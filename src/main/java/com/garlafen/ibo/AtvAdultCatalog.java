/*
 * Puts movie and series content from adult categories behind a PIN prompt. prepare() reads the
 * declared categories for a screen and kind and records the ids whose names are adult, and
 * lockedGroup triggers it lazily when a lookup finds nothing. select() and open() wrap their
 * action in a Runnable that runs at once when nothing is locked, or only after prompt() accepts
 * the PIN saved by AtvAdultChannels. Label checks go through a shared LRU cache.
 */
package com.garlafen.ibo;

import android.app.Activity;
import android.app.Dialog;
import android.text.InputFilter;
import android.text.InputType;
import android.util.LruCache;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

final class AtvAdultCatalog {
  /**
   * Holds locked category ids per screen and kind; weak screen keys let an entry go once its
   * screen is no longer referenced elsewhere.
   */
  private static final Map<RokuSkin.Screen, Map<String, Set<String>>> groups =
      new WeakHashMap<>();
  /**
   * Remembers AtvAdultChannels.isAdultLabel results for up to 256 label strings, evicting the
   * least recently used.
   */
  private static final LruCache<String, Boolean> labels = new LruCache<>(256);

  /**
   * Only movie and series are processed; each call rebuilds and replaces that kind's set.
   */
  static void prepare(RokuSkin.Screen screen, String kind) {
    if (!isCatalog(kind)) return;
    Set<String> locked = new HashSet<>();
    for (Map.Entry<String, String> c :
        RokuSkin.declaredCategories(screen.a, kind).entrySet()) {
      if (isAdult(c.getValue())) locked.add(c.getKey());
    }
    Map<String, Set<String>> byKind = groups.get(screen);
    if (byKind == null) {
      byKind = new HashMap<>();
      groups.put(screen, byKind);
    }
    byKind.put(kind, locked);
  }

  static void select(
      RokuSkin.Screen screen,
      String kind,
      Map.Entry<String, String> category,
      boolean mobile) {
    String id = category.getKey();
    // On mobile the chosen id is stored per activity and that activity's saved grid and grid
    // positions are dropped; otherwise focus is set to return to this category.
    Runnable draw =
        () -> {
          screen.category = id;
          if (mobile) {
            MobileSkin.categories.put(screen.a, id);
            MobileSkin.gridPositions.remove(screen.a);
            MobileSkin.grids.remove(screen.a);
          } else {
            screen.restoreFocus = "category:" + id;
            screen.firstCatalogSelection = false;
          }
          screen.drawCatalog(kind);
        };
    // Any kind other than movie or series draws at once; for those two, an adult name or a locked
    // id requires the PIN first.
    if (!isCatalog(kind)
        || !(isAdult(category.getValue())
            || lockedGroup(screen, kind, id))) draw.run();
    else prompt(screen.a, draw);
  }

  /**
   * A protected item stays visible inside the open category of its own kind, which select() sets
   * only after the PIN for locked categories.
   */
  static boolean visible(RokuSkin.Screen screen, RokuSkin.Item item) {
    return !isProtected(screen, item) || inCategory(screen, item);
  }

  static void open(RokuSkin.Screen screen, RokuSkin.Item item, boolean play) {
    Runnable open =
        () -> {
          if (play) screen.openPlaybackAuthorized(item);
          else screen.openAuthorized(item);
        };
    if (!visible(screen, item)) prompt(screen.a, open);
    else open.run();
  }

  private static boolean isCatalog(String kind) {
    return "movie".equals(kind) || "series".equals(kind);
  }

  private static boolean isProtected(
      RokuSkin.Screen screen, RokuSkin.Item item) {
    return isCatalog(item.kind)
        && (lockedGroup(screen, item.kind, item.category)
            || isAdult(item.categoryName));
  }

  private static boolean inCategory(
      RokuSkin.Screen screen, RokuSkin.Item item) {
    return item.kind.equals(screen.route)
        && item.category != null
        && !item.category.isEmpty()
        && item.category.equals(screen.category);
  }

  private static boolean lockedGroup(
      RokuSkin.Screen screen, String kind, String category) {
    Map<String, Set<String>> byKind = groups.get(screen);
    // Builds the sets on the first lookup for this screen and kind.
    if (byKind == null || !byKind.containsKey(kind)) {
      prepare(screen, kind);
      byKind = groups.get(screen);
    }
    return byKind != null && byKind.get(kind).contains(category);
  }

  /**
   * Null or empty labels are never adult and are not cached.
   */
  private static boolean isAdult(String value) {
    if (value == null || value.isEmpty()) return false;
    Boolean cached = labels.get(value);
    if (cached != null) return cached;
    boolean adult = AtvAdultChannels.isAdultLabel(value);
    labels.put(value, adult);
    return adult;
  }

  /**
   * Nothing is shown, and success never runs, when the activity is finishing or destroyed; input
   * is a numeric password of at most 4 digits.
   */
  private static void prompt(Activity a, Runnable success) {
    if (a.isFinishing() || a.isDestroyed()) return;
    Dialog dialog = new Dialog(a);
    EditText pin = new EditText(a);
    pin.setSingleLine(true);
    pin.setInputType(
        InputType.TYPE_CLASS_NUMBER
            | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
    pin.setFilters(new InputFilter[] {new InputFilter.LengthFilter(4)});
    Button ok = new Button(a);
    LinearLayout panel = AtvLiveChrome.pinPanel(dialog, pin, ok);
    Runnable submit =
        () -> {
          String saved = AtvAdultChannels.pin(a);
          // A missing saved PIN or a mismatch clears the field and shows an error while the dialog
          // stays open; a match dismisses it before running success.
          if (saved == null
              || !saved
                  .equals(
                      pin.getText().toString()))
            {
            pin.setText("");
            pin.requestFocus();
            pin.setError("PIN incorrecto");
            return;
          }
          dialog.dismiss();
          success.run();
        };
    ok.setOnClickListener(v -> submit.run());
    // The keyboard's Done action submits like the OK button; other actions are left unhandled.
    pin.setOnEditorActionListener(
        (v, action, event) -> {
          if (action != EditorInfo.IME_ACTION_DONE) return false;
          submit.run();
          return true;
        });
    dialog.setContentView(panel);
    pin.requestFocus();
    dialog.show();
    AtvLiveChrome.sizePin(dialog, panel);
  }
}
