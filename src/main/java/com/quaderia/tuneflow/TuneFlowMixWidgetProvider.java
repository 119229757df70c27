/*
 * Draws a two-row widget showing the profile badge, one featured track with playback controls, and
 * up to four MIX cards, all read from static state in TuneFlowWidgetBase. updateWidget hydrates
 * that state, then chooses the featured track through a fixed fallback order. Next it binds text,
 * art and a PendingIntent for each control and card, pushes the views, and requests background
 * fetching of uncached bitmaps. Every tap is a broadcast to this provider; onReceive hydrates
 * state and forwards update and control actions to the base class. Card taps and the shuffle
 * button both use the PLAY_MIX action and differ only in their extras.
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

import java.util.List;

/**
 * TuneFlow "내 취향 MIX" 4×2 위젯.
 * 현재 재생 중인 트랙 + 취향 MIX 4곡의 앨범아트/제목을 표시.
 * MIX 카드 클릭 시 해당 MIX 재생 요청.
 */
public class TuneFlowMixWidgetProvider extends AppWidgetProvider {
    private static final String TAG = "TuneFlowMixWidget";

    /**
     * Every instance id receives the same rendering, since all of them read one shared state.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId);
        }
    }

    /**
     * Static so it can be called without a provider instance. Any exception before updateAppWidget
     * is logged, and that instance keeps its previous views.
     */
    public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        try {
            // Hydration must precede every read of the shared fields that follow.
            TuneFlowWidgetBase.ensureStateHydrated(context);
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_mix_4x2);

            // ===== 프로필 뱃지 =====
            String profileBadge = TuneFlowWidgetBase.currentProfileName != null && !TuneFlowWidgetBase.currentProfileName.isEmpty()
                ? TuneFlowWidgetBase.currentProfileName : "게스트";
            // A null or empty profile name falls back to the guest label. A name such as "X" is
            // shown as "[X]".
            views.setTextViewText(R.id.widget_mix_user_badge, "[" + profileBadge + "]");

            // ===== 앱 열기 공통 PendingIntent =====
            Intent openApp = new Intent(context, MainActivity.class);
            // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity instead of stacking another.
            openApp.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent openAppPi = PendingIntent.getActivity(
                context, 3001, openApp, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // This one PendingIntent is reused below for the featured art and metadata area, so
            // all three spots open the app.
            views.setOnClickPendingIntent(R.id.widget_mix_header_brand, openAppPi);

            // ===== 한 번에 셔플 버튼 =====
            Intent shuffleAll = new Intent(context, TuneFlowMixWidgetProvider.class);
            shuffleAll.setAction("com.quaderia.tuneflow.WIDGET_PLAY_MIX");
            // An index of -1 together with is_shuffle marks the shuffle-all request; card taps
            // send indexes 0 to 3 with a mix_id instead.
            shuffleAll.putExtra("mix_index", -1);
            shuffleAll.putExtra("is_shuffle", true);
            views.setOnClickPendingIntent(R.id.widget_mix_btn_shuffle_all,
                PendingIntent.getBroadcast(context, 3002, shuffleAll, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

            // ===== 현재 재생 트랙 결정 =====
            String renderTitle;
            String renderArtist;
            String renderCover;
            String renderTrackId;
            String statusText;
            boolean showPlayIcon;

            // The featured track is chosen in this order. First, a playing current track whose
            // title is real, meaning not null, empty, "TuneFlow" or "NORI". Next, a last track
            // whose title is non-empty and not "TuneFlow". Then a real current track while not
            // playing. Otherwise, branding text is shown. Example: isPlaying false, lastTitle null
            // and currentTitle "Song A" lands in the third branch, with status "마지막으로 들은 곡" and a
            // play icon.
            if (TuneFlowWidgetBase.isPlaying
                && TuneFlowWidgetBase.currentTitle != null && !TuneFlowWidgetBase.currentTitle.isEmpty()
                && !TuneFlowWidgetBase.currentTitle.equals("TuneFlow") && !TuneFlowWidgetBase.currentTitle.equals("NORI")) {
                renderTitle = TuneFlowWidgetBase.currentTitle;
                renderArtist = TuneFlowWidgetBase.currentArtist;
                renderCover = TuneFlowWidgetBase.currentCover;
                renderTrackId = TuneFlowWidgetBase.currentTrackId;
                statusText = "지금 재생 중";
                showPlayIcon = false;
            } else if (TuneFlowWidgetBase.lastTitle != null && !TuneFlowWidgetBase.lastTitle.isEmpty()
                       && !TuneFlowWidgetBase.lastTitle.equals("TuneFlow")) {
                renderTitle = TuneFlowWidgetBase.lastTitle;
                renderArtist = TuneFlowWidgetBase.lastArtist;
                renderCover = TuneFlowWidgetBase.lastCover;
                renderTrackId = TuneFlowWidgetBase.lastTrackId;
                statusText = "마지막으로 들은 곡";
                showPlayIcon = true;
            } else if (TuneFlowWidgetBase.currentTitle != null && !TuneFlowWidgetBase.currentTitle.isEmpty()
                       && !TuneFlowWidgetBase.currentTitle.equals("TuneFlow") && !TuneFlowWidgetBase.currentTitle.equals("NORI")) {
                renderTitle = TuneFlowWidgetBase.currentTitle;
                renderArtist = TuneFlowWidgetBase.currentArtist;
                renderCover = TuneFlowWidgetBase.currentCover;
                renderTrackId = TuneFlowWidgetBase.currentTrackId;
                statusText = "마지막으로 들은 곡";
                showPlayIcon = true;
            } else {
                // The empty cover and empty track id in this fallback mean no artwork hit and no
                // track extras on the play button below.
                renderTitle = "TuneFlow";
                renderArtist = "내 취향을 듣다, 나만의 음악 공간";
                renderCover = "";
                renderTrackId = "";
                statusText = "터치하여 음악 재생";
                showPlayIcon = true;
            }

            // The status tag tells the user which branch above was taken.
            views.setTextViewText(R.id.widget_mix_title, renderTitle);
            views.setTextViewText(R.id.widget_mix_artist, renderArtist);
            views.setTextViewText(R.id.widget_mix_status_tag, statusText);

            // ===== 현재 트랙 앨범아트 =====
            Bitmap art = TuneFlowWidgetBase.getCachedBitmap(renderCover);
            // A cache miss shows the launcher icon; fetching is left to the async call at the end.
            if (art != null) {
                views.setImageViewBitmap(R.id.widget_mix_album_art, art);
            } else {
                views.setImageViewResource(R.id.widget_mix_album_art, R.mipmap.ic_launcher);
            }
            // showPlayIcon is false only in the playing branch, so only a playing track shows
            // pause.
            views.setImageViewResource(R.id.widget_mix_btn_play_pause,
                showPlayIcon ? R.drawable.ic_widget_play_circle : R.drawable.ic_widget_pause_circle);
            views.setImageViewResource(R.id.widget_mix_btn_like,
                TuneFlowWidgetBase.isLiked ? R.drawable.ic_widget_heart_filled : R.drawable.ic_widget_heart_outline);

            // ===== 현재 트랙 클릭 → 앱 열기 =====
            views.setOnClickPendingIntent(R.id.widget_mix_album_art, openAppPi);
            views.setOnClickPendingIntent(R.id.widget_mix_meta_area, openAppPi);

            // ===== 컨트롤 버튼 =====
            // 좋아요
            Intent likeIntent = new Intent(context, TuneFlowMixWidgetProvider.class);
            // Each control targets this provider explicitly, so taps arrive in onReceive below.
            likeIntent.setAction("com.quaderia.tuneflow.WIDGET_LIKE");
            views.setOnClickPendingIntent(R.id.widget_mix_btn_like,
                PendingIntent.getBroadcast(context, 3003, likeIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

            // 이전
            Intent prevIntent = new Intent(context, TuneFlowMixWidgetProvider.class);
            prevIntent.setAction("com.quaderia.tuneflow.WIDGET_PREV");
            views.setOnClickPendingIntent(R.id.widget_mix_btn_prev,
                PendingIntent.getBroadcast(context, 3004, prevIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

            // 재생/일시정지
            Intent playPauseIntent = new Intent(context, TuneFlowMixWidgetProvider.class);
            playPauseIntent.setAction("com.quaderia.tuneflow.WIDGET_PLAY_PAUSE");
            // Track identity is attached only when the chosen branch has a track id, so a tap
            // while paused can name the shown track. The branding fallback sends no track extras.
            if (!renderTrackId.isEmpty()) {
                playPauseIntent.putExtra("track_id", renderTrackId);
                playPauseIntent.putExtra("track_title", renderTitle);
                playPauseIntent.putExtra("track_artist", renderArtist);
            }
            // The position is frozen when the views are built and is attached only if positive.
            // For example, 0 adds nothing, while 42.5 adds last_position 42.5.
            if (TuneFlowWidgetBase.lastPositionSeconds > 0f) {
                playPauseIntent.putExtra("last_position", TuneFlowWidgetBase.lastPositionSeconds);
            }
            // Request codes 3001–3006 are fixed per control, and FLAG_UPDATE_CURRENT refreshes
            // each PendingIntent's extras on every rebuild.
            views.setOnClickPendingIntent(R.id.widget_mix_btn_play_pause,
                PendingIntent.getBroadcast(context, 3005, playPauseIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

            // 다음
            Intent nextIntent = new Intent(context, TuneFlowMixWidgetProvider.class);
            nextIntent.setAction("com.quaderia.tuneflow.WIDGET_NEXT");
            views.setOnClickPendingIntent(R.id.widget_mix_btn_next,
                PendingIntent.getBroadcast(context, 3006, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

            // ===== MIX 4곡 카드 바인딩 =====
            int[] cardIds = {
                R.id.widget_mix_card_1, R.id.widget_mix_card_2,
                R.id.widget_mix_card_3, R.id.widget_mix_card_4
            };
            // The card, thumbnail and title arrays are matched by index, so position i of each
            // refers to the same card slot.
            int[] thumbIds = {
                R.id.widget_mix_thumb_1, R.id.widget_mix_thumb_2,
                R.id.widget_mix_thumb_3, R.id.widget_mix_thumb_4
            };
            int[] titleIds = {
                R.id.widget_mix_title_1, R.id.widget_mix_title_2,
                R.id.widget_mix_title_3, R.id.widget_mix_title_4
            };

            // Only the first four cards are used. Slots beyond cards.size() are left untouched, so
            // they show whatever the layout defines.
            List<TuneFlowWidgetBase.MixCard> cards = TuneFlowWidgetBase.mixCards;
            for (int i = 0; i < 4; i++) {
                if (i < cards.size()) {
                    TuneFlowWidgetBase.MixCard card = cards.get(i);
                    views.setTextViewText(titleIds[i], card.title);

                    // A null or empty cover skips the cache lookup and goes straight to the
                    // launcher icon.
                    Bitmap thumb = card.cover != null && !card.cover.isEmpty()
                        ? TuneFlowWidgetBase.getCachedBitmap(card.cover)
                        : null;
                    if (thumb != null) {
                        views.setImageViewBitmap(thumbIds[i], thumb);
                    } else {
                        views.setImageViewResource(thumbIds[i], R.mipmap.ic_launcher);
                    }

                    // MIX 카드 클릭 → 재생 요청
                    Intent mixIntent = new Intent(context, TuneFlowMixWidgetProvider.class);
                    mixIntent.setAction("com.quaderia.tuneflow.WIDGET_PLAY_MIX");
                    // PendingIntent identity ignores extras, so the distinct request codes 3010 +
                    // i keep each card's mix_index and mix_id. Without them, FLAG_UPDATE_CURRENT
                    // would overwrite every card with the last card's extras.
                    mixIntent.putExtra("mix_index", i);
                    mixIntent.putExtra("mix_id", card.id);
                    views.setOnClickPendingIntent(cardIds[i],
                        PendingIntent.getBroadcast(context, 3010 + i, mixIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                }
            }

            // Views are applied first so the widget shows at once with cached art.
            // fetchMissingBitmapsAsync is then called for anything not yet loaded.
            appWidgetManager.updateAppWidget(appWidgetId, views);

            // ===== 비동기 비트맵 로드 =====
            TuneFlowWidgetBase.fetchMissingBitmapsAsync(context);

        } catch (Exception e) {
            Log.e(TAG, "updateWidget mix error", e);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // super.onReceive runs first so standard widget broadcasts still reach onUpdate.
        super.onReceive(context, intent);
        if (intent == null) return;

        // Hydration repeats here because a tap can arrive in a process where updateWidget has not
        // run.
        TuneFlowWidgetBase.ensureStateHydrated(context);

        String action = intent.getAction();
        Log.i(TAG, "[WIDGET_MIX_CLICK] onReceive: " + action);

        // WIDGET_UPDATE intents are passed to processUpdateIntent, and the seven control actions
        // to handleControlAction, together with the tap intent and its extras. Any other action
        // gets only the super call.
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
