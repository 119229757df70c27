/*
 * Renders a compact one-row playback bar from playback state held in static fields of
 * TuneFlowWidgetBase, and turns taps into broadcasts back to this same provider. updateWidget
 * hydrates that shared state first. It then picks which track to show, binds text, icons and album
 * art, and attaches one PendingIntent per control. Finally it pushes the views and asks the base
 * class to fetch missing artwork in the background. Button taps return through onReceive, which
 * hydrates state again and hands update or control actions to the base class.
 */
package com.quaderia.tuneflow;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.RemoteViews;

/**
 * TuneFlow 초미니 4×1 바 위젯.
 */
public class TuneFlowMiniWidgetProvider extends AppWidgetProvider {
    private static final String TAG = "TuneFlowMiniWidget";

    /**
     * Every instance id in the batch gets an identical layout built from the same shared state,
     * and an empty array does nothing.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId);
        }
    }

    /**
     * Static, so a widget can be redrawn without a provider instance. An exception anywhere before
     * updateAppWidget is logged, and that instance is left as it was.
     */
    public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        try {
            // Hydration runs before any shared field is read below, so the render does not rely on
            // the static fields' initial values.
            TuneFlowWidgetBase.ensureStateHydrated(context);
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_mini_4x1);

            // ===== 트랙 정보 결정 =====
            String renderTitle = TuneFlowWidgetBase.currentTitle;
            String renderArtist = TuneFlowWidgetBase.currentArtist;
            String renderCover = TuneFlowWidgetBase.currentCover;

            // While paused, a current title that is null, empty, "TuneFlow" or "SEAYA" is replaced
            // by the last track, but only if lastTitle is none of those itself. Example: isPlaying
            // false, currentTitle "TuneFlow", lastTitle "Song B" shows Song B with lastArtist and
            // lastCover. If lastTitle were "SEAYA", the current values would stay.
            if (!TuneFlowWidgetBase.isPlaying
                && (renderTitle == null || renderTitle.isEmpty()
                    || renderTitle.equals("TuneFlow") || renderTitle.equals("SEAYA"))
                && TuneFlowWidgetBase.lastTitle != null && !TuneFlowWidgetBase.lastTitle.isEmpty()
                && !TuneFlowWidgetBase.lastTitle.equals("TuneFlow")
                && !TuneFlowWidgetBase.lastTitle.equals("SEAYA")) {
                renderTitle = TuneFlowWidgetBase.lastTitle;
                renderArtist = TuneFlowWidgetBase.lastArtist;
                renderCover = TuneFlowWidgetBase.lastCover;
            }

            // Title, artist and cover are switched together above, so the bar never mixes current
            // and last values.
            views.setTextViewText(R.id.widget_mini_title, renderTitle);
            views.setTextViewText(R.id.widget_mini_artist, renderArtist);

            // ===== 재생/일시정지 =====
            views.setImageViewResource(R.id.widget_mini_btn_play_pause,
                TuneFlowWidgetBase.isPlaying ? R.drawable.ic_widget_pause_circle : R.drawable.ic_widget_play_circle);

            // ===== 좋아요 상태 =====
            views.setImageViewResource(R.id.widget_mini_btn_like,
                TuneFlowWidgetBase.isLiked ? R.drawable.ic_widget_heart_filled : R.drawable.ic_widget_heart_outline);

            // ===== 앨범아트 =====
            Bitmap art = TuneFlowWidgetBase.getCachedBitmap(renderCover);
            // Artwork comes only from the cache here; on a miss the launcher icon is shown
            // instead.
            if (art != null) {
                views.setImageViewBitmap(R.id.widget_mini_album_art, art);
            } else {
                views.setImageViewResource(R.id.widget_mini_album_art, R.mipmap.ic_launcher);
            }

            // ===== 클릭 핸들러 =====
            Intent openApp = new Intent(context, MainActivity.class);
            // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward rather than
            // stacking another copy.
            openApp.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent openAppPi = PendingIntent.getActivity(
                context, 1001, openApp, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // The art and the metadata area share one PendingIntent, so tapping either opens the
            // app.
            views.setOnClickPendingIntent(R.id.widget_mini_album_art, openAppPi);
            views.setOnClickPendingIntent(R.id.widget_mini_meta_area, openAppPi);

            // 좋아요
            Intent likeIntent = new Intent(context, TuneFlowMiniWidgetProvider.class);
            // Each control targets this provider explicitly, so the tap comes back through
            // onReceive below.
            likeIntent.setAction("com.quaderia.tuneflow.WIDGET_LIKE");
            views.setOnClickPendingIntent(R.id.widget_mini_btn_like,
                PendingIntent.getBroadcast(context, 1002, likeIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

            // 이전 트랙
            Intent prevIntent = new Intent(context, TuneFlowMiniWidgetProvider.class);
            prevIntent.setAction("com.quaderia.tuneflow.WIDGET_PREV");
            views.setOnClickPendingIntent(R.id.widget_mini_btn_prev,
                PendingIntent.getBroadcast(context, 1003, prevIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

            // 재생/일시정지
            Intent pauseIntent = new Intent(context, TuneFlowMiniWidgetProvider.class);
            pauseIntent.setAction("com.quaderia.tuneflow.WIDGET_PLAY_PAUSE");
            // The position is read when the views are built, not when the button is tapped, and is
            // attached only if positive. For example, 0 adds no extra, while 42.5 adds
            // last_position 42.5.
            if (TuneFlowWidgetBase.lastPositionSeconds > 0f) {
                pauseIntent.putExtra("last_position", TuneFlowWidgetBase.lastPositionSeconds);
            }
            views.setOnClickPendingIntent(R.id.widget_mini_btn_play_pause,
                PendingIntent.getBroadcast(context, 1004, pauseIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

            // 다음 트랙
            Intent nextIntent = new Intent(context, TuneFlowMiniWidgetProvider.class);
            nextIntent.setAction("com.quaderia.tuneflow.WIDGET_NEXT");
            views.setOnClickPendingIntent(R.id.widget_mini_btn_next,
                PendingIntent.getBroadcast(context, 1005, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

            // Views are pushed before the async fetch, so the bar appears at once with whatever
            // art is already cached.
            appWidgetManager.updateAppWidget(appWidgetId, views);
            TuneFlowWidgetBase.fetchMissingBitmapsAsync(context);

        } catch (Exception e) {
            Log.e(TAG, "updateWidget mini error", e);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // super.onReceive runs first so standard widget broadcasts still reach onUpdate.
        super.onReceive(context, intent);
        if (intent == null) return;

        // State is hydrated again because a click broadcast can arrive without updateWidget having
        // run in this process.
        TuneFlowWidgetBase.ensureStateHydrated(context);

        String action = intent.getAction();
        Log.i(TAG, "[WIDGET_MINI_CLICK] onReceive: " + action);

        // WIDGET_UPDATE intents go to processUpdateIntent. All seven control actions go to
        // handleControlAction, including shuffle, mix and track actions that this bar never sends
        // itself. Any other action gets only the super call.
        if ("com.quaderia.tuneflow.WIDGET_UPDATE".equals(action)) {
            TuneFlowWidgetBase.processUpdateIntent(context, intent);
        } else if ("com.quaderia.tuneflow.WIDGET_PLAY_PAUSE".equals(action)
                || "com.quaderia.tuneflow.WIDGET_NEXT".equals(action)
                || "com.quaderia.tuneflow.WIDGET_PREV".equals(action)
                || "com.quaderia.tuneflow.WIDGET_LIKE".equals(action)
                || "com.quaderia.tuneflow.WIDGET_SHUFFLE".equals(action)
                || "com.quaderia.tuneflow.WIDGET_PLAY_MIX".equals(action)
                || "com.quaderia.tuneflow.WIDGET_PLAY_TRACK".equals(action)) {
            TuneFlowWidgetBase.handleControlAction(context, action, intent);
        }
    }
}
