/*
 * Marks live-TV categories as adult by their labels, and gates channel previews in those
 * categories behind a parental PIN. `prepare` writes the default PIN when the stored one is empty.
 * It then adds the IDs of adult-named categories to the list held in the static field
 * `xxx_live_categories` of a `Constants` class loaded by reflection, so checks against that list
 * also cover them. `protectedPreview` decides whether a stream needs the PIN. `unlockPreview`
 * records the accepted category position for each activity, and `allowPreview` admits a protected
 * stream only while that position is still the current one and its ID matches. All reads go
 * through the `RokuSkin` reflection helpers.
 */
package com.garlafen.ibo;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.List;
import java.util.WeakHashMap;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

final class AtvAdultChannels {
    /**
     * `\b` applies only to "xxx", so it must stand as a whole word, while "adult", "porn" and
     * "18+" match anywhere: "Adultos" matches and "Texxxas" does not. Matching ignores case,
     * including non-ASCII letters.
     */
    private static final Pattern ADULT = Pattern.compile("adult|\\bxxx\\b|porn|18\\+", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    private static final String DEFAULT_PIN = "8595";
    /**
     * Weak keys let a discarded activity's entry be collected. Values are category positions, not
     * category IDs.
     */
    private static final WeakHashMap<Activity, Integer> unlockedGroups = new WeakHashMap<>();
    /**
     * A null label is never adult, and `find` accepts a match anywhere in the label.
     */
    static boolean isAdultLabel(String label) {
        return label != null && ADULT.matcher(label).find();
    }

    // Parental PIN from the native settings; falls back to the default PIN
    // when unset, and returns null when the settings cannot be read.
    static String pin(Activity activity) {
        try {
            final String pin = nativeSettings(activity).getString("parent_control", DEFAULT_PIN);
            return pin == null || pin.isEmpty() ? DEFAULT_PIN : pin;
        } catch (Exception e) {
            Log.w("ATV-AdultChannels", "Cannot read parental PIN");
            return null;
        }
    }

    @SneakyThrows
    private static SharedPreferences nativeSettings(Activity activity) {
        // Reads the `settings` field of the prefs object. `@SneakyThrows` lets reflection errors
        // escape unchecked; `pin` and `prepare` catch them.
        return (SharedPreferences) RokuSkin.get(RokuSkin.prefs(activity), "settings");
    }

    /**
     * Only navigation to the `LiveActivity` route prepares categories, and it does so before the
     * route opens.
     */
    static void beforeRoute(Activity activity, String route) {
        if ("LiveActivity".equals(route)) {
            prepare(activity);
        }
    }

    static void prepare(Activity activity) {
        try {
            final Object prefs = RokuSkin.prefs(activity);
            final SharedPreferences settings = nativeSettings(activity);
            if (settings != null) {
                // The default here is "", so a missing PIN and an empty PIN are both replaced by
                // the default PIN and stored with `apply`.
                final String pin = settings.getString("parent_control", "");
                if (pin == null || pin.isEmpty()) {
                    settings.edit().putString("parent_control", DEFAULT_PIN).apply();
                }
            }
            // Shared category models are marked on every call. The activity's own `categoryModels`
            // are marked only when the activity itself is the live screen, which also starts
            // poster cache maintenance.
            markCategories(RokuSkin.call(prefs, "getSharedLiveCategoryModels"));
            if (activity.getClass().getSimpleName().equals("LiveActivity")) {
                AtvCacheMaintenance.foreground(activity);
                markCategories(RokuSkin.get(activity, "categoryModels"));
            }
        } catch (Exception e) {
            Log.w("ATV-AdultChannels", "Live category settings unavailable");
        }
    }

    @SuppressWarnings("unchecked")
    private static List<String> nativeAdultIds() throws ReflectiveOperationException {
        final Class<?> constants = Class.forName("com.flextv.livestore.apps.Constants");
        return (List<String>) constants.getField("xxx_live_categories").get(null);
    }

    /**
     * Null or non-iterable input is ignored. An ID is added only when it is non-empty, its name
     * matches the adult pattern and it is not already present, so repeated calls add no
     * duplicates.
     */
    private static void markCategories(Object categories) throws ReflectiveOperationException {
        if (!(categories instanceof Iterable<?>)) return;
        final List<String> nativeAdultIds = nativeAdultIds();
        if (nativeAdultIds == null) return;
        for (Object category : (Iterable<?>) categories) {
            final String id = RokuSkin.str(category, "getId");
            if (!id.isEmpty()
                    && isAdultLabel(RokuSkin.str(category, "getName"))
                    && !nativeAdultIds.contains(id)) {
                nativeAdultIds.add(id);
            }
        }
    }

    /**
     * A stream is protected when its category name matches the pattern or its category ID is in
     * the adult list. A reflection failure on the list leaves it unprotected.
     */
    static boolean protectedPreview(Object stream) {
        if (isAdultLabel(RokuSkin.str(stream, "getCategory_name"))) return true;
        try {
            final List<String> nativeAdultIds = nativeAdultIds();
            return nativeAdultIds != null
                    && nativeAdultIds.contains(RokuSkin.str(stream, "getCategory_id"));
        } catch (ReflectiveOperationException ex) {
            return false;
        }
    }

    /**
     * A later unlock for the same activity replaces the earlier position; only one category stays
     * unlocked per activity.
     */
    static void unlockPreview(Activity activity, int categoryPos) {
        unlockedGroups.put(activity, categoryPos);
        Log.d("ATV-AdultChannels", "Live category PIN accepted");
    }

    static void clearPreviewUnlock(Activity activity) {
        unlockedGroups.remove(activity);
    }

    /**
     * Unprotected streams always pass. A protected stream passes only when three things hold: the
     * activity has an unlock, `category_pos` still equals that position, and the ID at that index
     * of `categoryModels` equals the stream's category ID. For example, after unlocking position 3
     * and moving to position 5, this returns false until the PIN is entered again. An out-of-range
     * index throws and yields false.
     */
    static boolean allowPreview(Activity activity, Object stream) {
        if (!protectedPreview(stream)) return true;
        final Integer unlocked = unlockedGroups.get(activity);
        if (unlocked == null || !isCurrentCategory(activity, unlocked)) return false;
        try {
            final String unlockedId = RokuSkin.str(
                    ((List<?>) RokuSkin.get(activity, "categoryModels")).get(unlocked), "getId");
            return !unlockedId.isEmpty()
                    && unlockedId.equals(RokuSkin.str(stream, "getCategory_id"));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns `pre_category_pos` only when it indexes an adult category in `categoryModels`, by
     * name or by listed ID; otherwise it returns -1. With 10 categories, position 10 or -2 gives
     * -1.
     */
    static int requestedAdultCategory(Activity activity) {
        try {
            final Object requested = RokuSkin.get(activity, "pre_category_pos");
            final Object categories = RokuSkin.get(activity, "categoryModels");
            if (!(requested instanceof Integer) || !(categories instanceof List<?>)) {
                return -1;
            }
            final int position = (Integer) requested;
            final List<?> all = (List<?>) categories;
            if (position < 0 || position >= all.size()) return -1;
            final Object category = all.get(position);
            final List<String> ids = nativeAdultIds();
            return isAdultLabel(RokuSkin.str(category, "getName"))
                    || (ids != null && ids.contains(RokuSkin.str(category, "getId")))
                    ? position
                    : -1;
        } catch (Exception e) {
            return -1;
        }
    }

    static boolean isCurrentCategory(Activity activity, int position) {
        try {
            // Comparing against the boxed field gives false when the field is not an `Integer`.
            return Integer.valueOf(position).equals(RokuSkin.get(activity, "category_pos"));
        } catch (Exception e) {
            return false;
        }
    }
}
