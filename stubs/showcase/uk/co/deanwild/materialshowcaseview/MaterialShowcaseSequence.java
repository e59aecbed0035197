// Stands in for the MaterialShowcaseView library (uk.co.deanwild.materialshowcaseview), which no
// registry here serves: only the members the app calls.
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows its items one after another, each after the configured delay. How far the user got is
 * kept under the sequence id in preferences of its own, so a finished sequence never shows again
 * and an interrupted one goes on from the item it stopped at.
 */
public class MaterialShowcaseSequence {

    private static final String PREFS_NAME = "material_showcaseview_prefs";
    private static final String STATUS_PREFIX = "status_";
    private static final int FINISHED = -1;

    public interface OnSequenceItemDismissedListener {
        void onDismiss(MaterialShowcaseView itemView, int position);
    }

    private final Activity activity;
    private final String id;
    private final SharedPreferences preferences;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<View> targets = new ArrayList<>();
    private final List<String> contents = new ArrayList<>();
    private final List<String> dismissTexts = new ArrayList<>();
    private ShowcaseConfig config = new ShowcaseConfig();
    private OnSequenceItemDismissedListener onItemDismissedListener;
    private boolean running = false;

    public MaterialShowcaseSequence(Activity activity, String id) {
        this.activity = activity;
        this.id = id;
        this.preferences = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void setConfig(ShowcaseConfig config) {
        this.config = config;
    }

    public MaterialShowcaseSequence addSequenceItem(View target, String content, String dismissText) {
        targets.add(target);
        contents.add(content);
        dismissTexts.add(dismissText);
        return this;
    }

    public void setOnItemDismissedListener(OnSequenceItemDismissedListener listener) {
        this.onItemDismissedListener = listener;
    }

    /**
     * Does nothing while the sequence is showing or once it has finished.
     */
    public void start() {
        int position = preferences.getInt(STATUS_PREFIX + id, 0);
        if (running || position == FINISHED || position >= targets.size()) {
            return;
        }
        running = true;
        showItem(position);
    }

    private void showItem(final int position) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing()) {
                    running = false;
                    return;
                }
                final MaterialShowcaseView[] itemView = new MaterialShowcaseView[1];
                itemView[0] = new MaterialShowcaseView(activity, targets.get(position), contents.get(position),
                        dismissTexts.get(position), config, new Runnable() {
                    @Override
                    public void run() {
                        itemDismissed(itemView[0], position);
                    }
                });
                itemView[0].show(activity);
            }
        }, config.getDelay());
    }

    private void itemDismissed(MaterialShowcaseView itemView, int position) {
        itemView.hide();
        int next = position + 1;
        boolean finished = next >= targets.size();
        preferences.edit().putInt(STATUS_PREFIX + id, finished ? FINISHED : next).apply();
        if (finished) {
            running = false;
        }
        if (onItemDismissedListener != null) {
            onItemDismissedListener.onDismiss(itemView, position);
        }
        if (!finished) {
            showItem(next);
        }
    }
}
