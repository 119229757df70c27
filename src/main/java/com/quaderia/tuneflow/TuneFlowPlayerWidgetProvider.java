/*
 * Draws a home-screen player widget from playback state kept in static fields of
 * TuneFlowWidgetBase, and turns its button taps back into broadcasts. Both onUpdate and
 * onAppWidgetOptionsChanged call updateWidget. updateWidget loads the shared state, picks a layout
 * from the widget height, and fills in the text, icons, progress and cover. It then attaches a
 * PendingIntent to each control and pushes the views. Those control broadcasts are sent to this
 * same provider. Its onReceive passes them, and WIDGET_UPDATE intents, to TuneFlowWidgetBase.
 */
package com.quaderia.tuneflow;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;

public class TuneFlowPlayerWidgetProvider extends AppWidgetProvider {

    private static final String TAG = "TuneFlowPlayerWidget";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager,
                                          int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        updateWidget(context, appWidgetManager, appWidgetId);
    }

    /**
     * Prefers the maximum height and falls back to the minimum. A positive height under 130
     * selects the one-row layout; anything else keeps 4x2. For example, max 0 and min 110 gives
     * 110, which selects one-row. Max 180 keeps 4x2 even if min is smaller.
     */
    static int layoutFor(AppWidgetManager mgr, int appWidgetId) {
        Bundle opts = mgr.getAppWidgetOptions(appWidgetId);
        int layout = R.layout.widget_player_4x2;
        // With no options bundle there is no height to test, so the 4x2 default stands.
        if (opts == null) return layout;
        int maxHeight = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 0);
        int minHeight = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 0);
        int height = maxHeight > 0 ? maxHeight : minHeight;
        if (height > 0 && height < 130) {
            layout = R.layout.widget_player_1row;
        }
        return layout;
    }

    public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        try {
            // Runs before any static field below is read, so title, flags and progress come from
            // hydrated state.
            TuneFlowWidgetBase.ensureStateHydrated(context);
            int layout = layoutFor(appWidgetManager, appWidgetId);
            RemoteViews views = new RemoteViews(context.getPackageName(), layout);

            String displayTitle = TuneFlowWidgetBase.currentTitle;
            String displayArtist = TuneFlowWidgetBase.currentArtist;
            String displayCover = TuneFlowWidgetBase.currentCover;

            String lastTitle = TuneFlowWidgetBase.lastTitle;
            // A null or empty title, or either literal name, counts as a placeholder rather than a
            // real track.
            boolean isDummy = displayTitle == null || displayTitle.isEmpty()
                      || displayTitle.equals("TuneFlow") || displayTitle.equals("SEAYA");
            // Only while paused, a placeholder is replaced by the last remembered track, unless
            // that is a placeholder too. Artist and cover are swapped together with the title, so
            // all three describe the same track. While playing, the current values are shown as
            // they are.
            if (!TuneFlowWidgetBase.isPlaying && isDummy && lastTitle != null && !lastTitle.isEmpty()
                      && !lastTitle.equals("TuneFlow") && !lastTitle.equals("SEAYA")) {
                displayTitle = lastTitle;
                displayArtist = TuneFlowWidgetBase.lastArtist;
                displayCover = TuneFlowWidgetBase.lastCover;
            }

            views.setTextViewText(R.id.widget_player_title, displayTitle);
            views.setTextViewText(R.id.widget_player_artist, displayArtist);

            if (TuneFlowWidgetBase.isPlaying) {
                views.setImageViewResource(R.id.widget_player_btn_play_pause, R.drawable.ic_widget_pause_circle);
            } else {
                views.setImageViewResource(R.id.widget_player_btn_play_pause, R.drawable.ic_widget_play_circle);
            }

            if (TuneFlowWidgetBase.isLiked) {
                views.setImageViewResource(R.id.widget_player_btn_like, R.drawable.ic_widget_heart_filled);
            } else {
                views.setImageViewResource(R.id.widget_player_btn_like, R.drawable.ic_widget_heart_outline);
            }

            if (TuneFlowWidgetBase.isShuffle) {
                views.setImageViewResource(R.id.widget_player_btn_shuffle, R.drawable.ic_widget_shuffle_active);
            } else {
                views.setImageViewResource(R.id.widget_player_btn_shuffle, R.drawable.ic_widget_shuffle);
            }

            // Clamped to the bar's 0 to 100 range, so 130 shows as 100 and -5 as 0.
            int safeProgress = Math.max(0, Math.min(100, TuneFlowWidgetBase.progressPercent));
            views.setProgressBar(R.id.widget_player_progress, 100, safeProgress, false);

            // Looked up by displayCover, so the paused fallback shows the last track's cover. On a
            // cache miss the launcher icon is shown instead.
            Bitmap cached = TuneFlowWidgetBase.getCachedBitmap(displayCover);
            if (cached != null) {
                views.setImageViewBitmap(R.id.widget_player_album_art, cached);
            } else {
                views.setImageViewResource(R.id.widget_player_album_art, R.mipmap.ic_launcher);
            }

            Intent openIntent = new Intent(context, MainActivity.class);
            // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity instance instead of
            // stacking a new one.
            openIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent openPending = PendingIntent.getActivity(
                context, 2001, openIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.widget_player_album_art, openPending);
            // The cover and the text area share one PendingIntent, so tapping either opens the
            // app.
            views.setOnClickPendingIntent(R.id.widget_player_meta_area, openPending);

            // Control taps are explicit broadcasts to this provider, and onReceive handles them.
            // Each button has its own action and its own request code (2002 to 2006).
            Intent likeIntent = new Intent(context, TuneFlowPlayerWidgetProvider.class);
            likeIntent.setAction("com.quaderia.tuneflow.WIDGET_LIKE");
            PendingIntent likePending = PendingIntent.getBroadcast(
                context, 2002, likeIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.widget_player_btn_like, likePending);

            Intent shuffleIntent = new Intent(context, TuneFlowPlayerWidgetProvider.class);
            shuffleIntent.setAction("com.quaderia.tuneflow.WIDGET_SHUFFLE");
            PendingIntent shufflePending = PendingIntent.getBroadcast(
                context, 2003, shuffleIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.widget_player_btn_shuffle, shufflePending);

            Intent prevIntent = new Intent(context, TuneFlowPlayerWidgetProvider.class);
            prevIntent.setAction("com.quaderia.tuneflow.WIDGET_PREV");
            PendingIntent prevPending = PendingIntent.getBroadcast(
                context, 2004, prevIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.widget_player_btn_prev, prevPending);

            Intent playPauseIntent = new Intent(context, TuneFlowPlayerWidgetProvider.class);
            playPauseIntent.setAction("com.quaderia.tuneflow.WIDGET_PLAY_PAUSE");
            // The position is attached only when it is positive. FLAG_UPDATE_CURRENT replaces the
            // stored extras on every update, so a position from an earlier update does not remain
            // once it drops to zero.
            if (TuneFlowWidgetBase.lastPositionSeconds > 0f) {
                playPauseIntent.putExtra("last_position", TuneFlowWidgetBase.lastPositionSeconds);
            }
            PendingIntent playPausePending = PendingIntent.getBroadcast(
                context, 2005, playPauseIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.widget_player_btn_play_pause, playPausePending);

            Intent nextIntent = new Intent(context, TuneFlowPlayerWidgetProvider.class);
            nextIntent.setAction("com.quaderia.tuneflow.WIDGET_NEXT");
            PendingIntent nextPending = PendingIntent.getBroadcast(
                context, 2006, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.widget_player_btn_next, nextPending);

            // The views are pushed first, and only then are missing covers fetched. Until one is
            // cached, getCachedBitmap misses and the launcher icon stays.
            appWidgetManager.updateAppWidget(appWidgetId, views);
            TuneFlowWidgetBase.fetchMissingBitmapsAsync(context);
        } catch (Exception e) {
            // Any failure is logged and swallowed, so one widget's error does not break the host's
            // update loop. That widget keeps whatever views it last received.
            Log.e(TAG, "updateWidget player error", e);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class is called first so the standard widget broadcasts still reach onUpdate
        // and onAppWidgetOptionsChanged. The custom actions are checked afterwards.
        super.onReceive(context, intent);
        if (intent == null) return;
        // State is loaded before delegating, so handlers see hydrated fields even on a broadcast
        // that starts the process cold.
        TuneFlowWidgetBase.ensureStateHydrated(context);
        String action = intent.getAction();
        Log.i(TAG, "[WIDGET_PLAYER_CLICK] onReceive: " + action);

        if ("com.quaderia.tuneflow.WIDGET_UPDATE".equals(action)) {
            TuneFlowWidgetBase.processUpdateIntent(context, intent);
        } else if ("com.quaderia.tuneflow.WIDGET_PLAY_PAUSE".equals(action) ||
                   "com.quaderia.tuneflow.WIDGET_NEXT".equals(action) ||
                   "com.quaderia.tuneflow.WIDGET_PREV".equals(action) ||
                   "com.quaderia.tuneflow.WIDGET_LIKE".equals(action) ||
                   "com.quaderia.tuneflow.WIDGET_SHUFFLE".equals(action) ||
                   "com.quaderia.tuneflow.WIDGET_PLAY_MIX".equals(action) ||
                   "com.quaderia.tuneflow.WIDGET_PLAY_TRACK".equals(action)) {
            // Covers the five actions this layout wires, plus WIDGET_PLAY_MIX and
            // WIDGET_PLAY_TRACK, which the same handler accepts. Any other action is left to
            // super.
            TuneFlowWidgetBase.handleControlAction(context, action, intent);
        }
    }
}
