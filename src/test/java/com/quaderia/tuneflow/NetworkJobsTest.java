/*
 * Exercises the bridge's network-backed jobs through Harness: asynchronous and synchronous music
 * search, search snapshots per request key, playback-source resolution, related mixes, lyrics
 * lookup, and the download, ringtone and share hand-offs. Each test launches its own Harness and
 * calls the bridge directly. Asynchronous calls deliver JSON snapshots tagged with the request key
 * the test passed, and the test waits for them with await or drain before parsing. The ids and
 * track helpers read track arrays by their "id" field so assertions can check order, membership
 * and duplicates.
 */
package com.quaderia.tuneflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Sections E (network jobs of the bridge) against the stand-ins in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class NetworkJobsTest {
    /**
     * Keeps array order, so callers can compare exact sequences, count duplicates via a set, or
     * test membership; an empty array gives an empty list.
     */
    private static List<String> ids(JSONArray tracks) throws Exception {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < tracks.length(); i++) ids.add(tracks.getJSONObject(i).getString("id"));
        return ids;
    }

    /**
     * Returns the first track whose id matches, or null, so a missing id fails the calling
     * assertion with a NullPointerException rather than a value mismatch.
     */
    private static JSONObject track(JSONArray tracks, String id) throws Exception {
        for (int i = 0; i < tracks.length(); i++) if (tracks.getJSONObject(i).getString("id").equals(id)) return tracks.getJSONObject(i);
        return null;
    }

    // ─── E1 full search ──────────────────────────────────────────────

    @Test public void fullSearchForAnArtistGivesItsCatalogueThenMergesVideoResults() throws Exception {
        Harness app = Harness.launch();
        // The key "search:1" tags every snapshot of this request; the await ends once two exist:
        // first the artist catalogue, then the merged result.
        app.bridge.searchMusicAsync("아이유", "search:1");
        app.await(js -> app.countSearchResults("search:1") == 2);
        JSONObject first = app.searchResults("search:1").get(0);
        assertEquals("artist_catalog", first.getString("type"));
        assertEquals("아이유", first.getJSONObject("artist").getString("name"));
        JSONArray releases = first.getJSONArray("releases");
        assertEquals(4, releases.length());
        // Each adjacent pair is compared, so with four releases three checks prove yearInt never
        // rises down the list.
        for (int i = 1; i < releases.length(); i++) {
            assertTrue("newest first", releases.getJSONObject(i - 1).getInt("yearInt") >= releases.getJSONObject(i).getInt("yearInt"));
        }
        // albumCount is asserted apart from the release count: 2 here against 4 entries in
        // releases.
        assertEquals(2, first.getJSONObject("artist").getInt("albumCount"));
        JSONArray tracks = first.getJSONArray("tracks");
        // Palette is only behind the albums section's "more" grid.
        assertEquals("Palette", track(tracks, "iuNight0001").getString("album"));
        // strawberry moon is on LILAC without a video and on its single with one: kept once, playable.
        assertEquals(1, ids(tracks).stream().filter(id -> id.equals("iuStrawb001") || id.startsWith("catalog_MPREb_iu_lilac_2")).count());
        // A catalogue entry without a video carries has_direct_playback false.
        assertFalse(track(tracks, "catalog_MPREb_iu_lilac_3").getBoolean("has_direct_playback"));

        JSONObject merged = app.searchResults("search:1").get(1);
        // The second snapshot is marked expanded_search and must be a superset of the first
        // snapshot's tracks.
        assertTrue(merged.getBoolean("expanded_search"));
        List<String> mergedIds = ids(merged.getJSONArray("tracks"));
        assertTrue(mergedIds.containsAll(ids(tracks)));
        assertTrue(mergedIds.contains("iuLilacLive"));
        assertFalse("filtered by duration", mergedIds.contains("iuShorts001"));
        assertFalse("filtered as a playlist", mergedIds.contains("iuPlaylist1"));
        // trackCount must equal the merged length, and the set-size check that follows proves the
        // merged list has no repeated id.
        assertEquals(mergedIds.size(), merged.getJSONObject("artist").getInt("trackCount"));
        assertEquals(new HashSet<>(mergedIds).size(), mergedIds.size());
    }

    @Test public void fullSearchForAProgramTitleGivesItsAlbums() throws Exception {
        Harness app = Harness.launch();
        app.bridge.searchMusicAsync("전국노래자랑", "search:2");
        app.await(js -> app.countSearchResults("search:2") == 2);
        JSONObject result = app.searchResults("search:2").get(0);
        // A program title is flagged isProgram, its release year is read as a string, and each
        // track carries its performer as artist.
        assertTrue(result.getJSONObject("artist").getBoolean("isProgram"));
        assertEquals("2023", result.getJSONArray("releases").getJSONObject(0).getString("year"));
        JSONArray tracks = result.getJSONArray("tracks");
        assertEquals(3, tracks.length());
        assertEquals("김연자", track(tracks, "prAmorFati1").getString("artist"));
    }

    @Test public void fullSearchForAPlainQueryGivesVideosThenAllPagesMerged() throws Exception {
        Harness app = Harness.launch();
        app.bridge.searchMusicAsync("드라이브", "search:3");
        app.await(js -> app.countSearchResults("search:3") == 2);
        JSONObject first = app.searchResults("search:3").get(0);
        assertEquals("track_list", first.getString("type"));
        assertEquals("적재", track(first.getJSONArray("tracks"), "drive000001").getString("artist"));
        // Merged across all pages: 12 tracks, including the twelfth id, while the two 09x ids are
        // absent from the merged list.
        List<String> merged = ids(app.searchResults("search:3").get(1).getJSONArray("tracks"));
        assertEquals(12, merged.size());
        assertTrue(merged.contains("drive000012"));
        assertFalse(merged.contains("drive000090"));
        assertFalse(merged.contains("drive000091"));

        // A repeated query is answered once, from the cache.
        app.bridge.searchMusicAsync("드라이브", "search:4");
        // drain rather than await: a cached answer arrives in one snapshot, which must already
        // hold all 12 merged tracks.
        app.drain();
        assertEquals(12, app.searchResults("search:4").get(0).getJSONArray("tracks").length());
    }

    @Test public void anArtistIsAlsoFoundByItsEnglishNameInARow() throws Exception {
        Harness app = Harness.launch();
        // The synchronous search returns the result object as a JSON string, found here through
        // the English name.
        JSONObject result = new JSONObject(app.bridge.executeUniversalMusicSearch("Davichi"));
        assertEquals("다비치", result.getJSONObject("artist").getString("name"));
        assertEquals(1, result.getJSONObject("artist").getInt("albumCount"));
        assertEquals("ep", result.getJSONArray("releases").getJSONObject(0).getString("type"));
    }

    @Test public void anArtistWhoseReleasesGiveNoTracksGetsThePlainTrackSearch() throws Exception {
        Harness app = Harness.launch();
        // When the artist's releases yield no tracks, the result falls back to type track_list
        // with plain search hits.
        JSONObject result = new JSONObject(app.bridge.executeUniversalMusicSearch("적재"));
        assertEquals("track_list", result.getString("type"));
        assertTrue(ids(result.getJSONArray("tracks")).contains("drive000001"));
    }

    // ─── E2 suggestions ──────────────────────────────────────────────

    @Test public void suggestionsArriveOncePerPageAndANewerRequestStopsAnOlderOne() throws Exception {
        Harness app = Harness.launch();
        app.bridge.searchMusicAsync("드라이브", "suggest:1");
        // The wait ends on the snapshot carrying partial_failure; four snapshots arrive,
        // loading_more true on the first, false on the third, and 12 tracks on the fourth.
        app.await(js -> app.searchResults("suggest:1").stream().anyMatch(r -> r.has("partial_failure")));
        List<JSONObject> snapshots = app.searchResults("suggest:1");
        assertEquals(4, snapshots.size());
        assertTrue(snapshots.get(0).getBoolean("loading_more"));
        assertFalse(snapshots.get(2).getBoolean("loading_more"));
        assertEquals(12, snapshots.get(3).getJSONArray("tracks").length());

        // suggest:2 is immediately superseded by suggest:3; after suggest:3 completes, suggest:2
        // must have produced nothing.
        app.bridge.searchMusicAsync("드라이브 적재", "suggest:2");
        app.bridge.searchMusicAsync("아이유", "suggest:3");
        app.await(js -> app.searchResults("suggest:3").stream().anyMatch(r -> r.has("partial_failure")));
        assertEquals(0, app.countSearchResults("suggest:2"));

        app.bridge.searchMusicAsync("다비치", "suggest:4");
        // Cancelling, then sleeping 1500 ms of real time lets background work run out before
        // drain, so any late snapshot for suggest:4 would be counted.
        app.bridge.cancelSearchRequests();
        Thread.sleep(1500);
        app.drain();
        assertEquals(0, app.countSearchResults("suggest:4"));

        // A blank query yields a single snapshot of type empty.
        app.bridge.searchMusicAsync(" ", "suggest:5");
        app.drain();
        assertEquals("empty", app.searchResults("suggest:5").get(0).getString("type"));
    }

    // ─── E3 synchronous searches ─────────────────────────────────────

    @Test public void synchronousSearchesReturnTrackArrays() throws Exception {
        Harness app = Harness.launch();
        assertTrue(ids(new JSONArray(app.bridge.searchMusic("아이유"))).contains("iuLoveAll01"));
        assertTrue(ids(new JSONArray(app.bridge.getArtistTracks("다비치"))).contains("dv8282xxxxx"));
        // An empty artist name returns the literal "[]".
        assertEquals("[]", app.bridge.getArtistTracks(""));
        assertTrue(ids(new JSONArray(app.bridge.getAlbumTracks("Palette", "아이유"))).contains("iuPalette01"));
        assertEquals("[]", app.bridge.searchMusic("없는검색어zz"));

        // Nothing found while the network is down is not kept: the same query later finds its tracks.
        String proxyPort = System.getProperty("https.proxyPort");
        // Port 1 for the HTTPS proxy makes requests fail; the finally block restores the property
        // even if the assertion throws.
        System.setProperty("https.proxyPort", "1");
        try {
            assertEquals("[]", app.bridge.searchMusic("Davichi"));
        } finally {
            System.setProperty("https.proxyPort", proxyPort);
        }
        // The empty result from the failed call was not cached, so the same query now finds its
        // track.
        assertTrue(ids(new JSONArray(app.bridge.searchMusic("Davichi"))).contains("dv8282xxxxx"));
    }

    // ─── E4 playback source ──────────────────────────────────────────

    @Test public void playbackSourcesResolveSyncAsyncAndWithExclusions() throws Exception {
        Harness app = Harness.launch();
        // Synchronous resolution returns a video id, or an empty string when nothing matches.
        assertEquals("iuLilac0001", app.bridge.resolvePlaybackSource("라일락", "아이유"));
        assertEquals("", app.bridge.resolvePlaybackSource("없는곡zz", "아무도"));

        app.bridge.resolvePlaybackSourceAsync("라일락", "아이유", "k1");
        // The asynchronous form calls onPlaybackSourceResolved in the page with the key, the
        // chosen id and a JSON array of candidates.
        app.await(js -> js.stream().anyMatch(s -> s.contains("onPlaybackSourceResolved('k1', 'iuLilac0001', '[\"iuLilac0001\"]')")));

        // Excluding the first match makes the next candidate the answer.
        app.bridge.resolvePlaybackSourceWithExclusionsAsync("라일락", "아이유", "k2", "iuLilac0001");
        app.await(js -> js.stream().anyMatch(s -> s.contains("onPlaybackSourceResolved('k2', 'iuLilacLive', '[\"iuLilacLive\"]')")));

        // An empty exclusion string with no match gives an empty id and an empty candidate array.
        app.bridge.resolvePlaybackSourceWithExclusionsAsync("없는곡zz", "아무도", "k3", "");
        app.await(js -> js.stream().anyMatch(s -> s.contains("onPlaybackSourceResolved('k3', '', '[]')")));
    }

    @Test public void anInvalidatedSourceIsSearchedAgain() throws Exception {
        Harness app = Harness.launch();
        assertEquals("iuLilac0001", app.bridge.resolvePlaybackSource("라일락", "아이유"));
        // Reflection reaches the private resolvedSourceCache, keyed by title and artist joined
        // with a space.
        java.lang.reflect.Field f = NativeBridge.class.getDeclaredField("resolvedSourceCache");
        f.setAccessible(true);
        @SuppressWarnings("unchecked") java.util.Map<String, String> cache = (java.util.Map<String, String>) f.get(app.bridge);
        cache.put("라일락 아이유", "stale000000");
        // The planted value comes back, proving synchronous resolution answers from this cache
        // before searching.
        assertEquals("stale000000", app.bridge.resolvePlaybackSource("라일락", "아이유"));
        // Invalidation drops the entry, so the next call searches again and finds the real id.
        app.bridge.invalidateResolvedSource("라일락", "아이유");
        assertEquals("iuLilac0001", app.bridge.resolvePlaybackSource("라일락", "아이유"));
    }

    // ─── E5 related mix ──────────────────────────────────────────────

    @Test public void relatedMixReadsBothItemShapesAndTopsUpFromSearch() throws Exception {
        Harness app = Harness.launch();
        JSONArray mix = new JSONArray(app.bridge.getRelatedMix("iuNight0001", "밤편지", "아이유"));
        // Exact order of five related ids; the seed track is not among them.
        assertEquals(List.of("iuLilac0001", "iuCoin00001", "iuLoveAll01", "iuStrawb001", "iuPalette01"), ids(mix));
        // Artist and title are read from both item shapes of the related response.
        assertEquals("IU", track(mix, "iuCoin00001").getString("artist"));
        assertEquals("라일락", track(mix, "iuLilac0001").getString("title"));

        // For this seed the related list is topped up from search until it holds at least five
        // tracks.
        JSONArray topped = new JSONArray(app.bridge.getRelatedMix("iuCoin00001", "Coin", "아이유"));
        assertTrue(topped.length() >= 5);
        assertTrue(ids(topped).contains("iuLoveAll01"));
    }

    // ─── E6 lyrics ───────────────────────────────────────────────────

    @Test public void lyricsAreSyncedOnlyAndSkipInstrumentals() throws Exception {
        Harness app = Harness.launch();
        // A hit returns JSON with trackName and the synced lyric text.
        JSONObject found = new JSONObject(app.bridge.fetchNeteaseLyrics("밤편지"));
        assertEquals("밤편지", found.getString("trackName"));
        assertTrue(found.getString("lyric").contains("반딧불"));
        // Null means no usable lyrics: both for too few timed lines and for no match.
        assertNull("too few timed lines", app.bridge.fetchNeteaseLyrics("짧은 노래"));
        assertNull(app.bridge.fetchNeteaseLyrics("없는 노래"));
    }

    // ─── E7, E8, E9 downloads, ringtone, share ───────────────────────

    @Test public void downloadsAreHandedToDownloadManager() {
        Harness app = Harness.launch();
        // Both requests are queued; drain runs the posted work before the DownloadManager shadow
        // is inspected.
        app.bridge.downloadTrack("iuNight0001", "밤편지", "아이유", "");
        app.bridge.downloadRingtone("iuNight0001", "밤편지", "아이유", "", 30, 60.5, true, false);
        app.drain();
        DownloadManager dm = (DownloadManager) app.activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(2, shadowOf(dm).getRequestCount());
        // Requests are read in enqueue order: track first, ringtone second.
        String track = shadowOf(shadowOf(dm).getRequest(0)).getUri().toString();
        String ringtone = shadowOf(shadowOf(dm).getRequest(1)).getUri().toString();
        assertTrue(track.startsWith("https://media-server.example/api/download_track?v=iuNight0001&title="));
        // The ringtone URL carries start 30 as "30.0", end 60.5, and the two booleans as 1 and 0.
        assertTrue(ringtone.endsWith("&start=30.0&end=60.5&fade_in=1&fade_out=0"));

        // A blank video id is rejected with a toast before any request is made.
        app.bridge.downloadTrack(" ", "밤편지", "아이유", "");
        assertEquals("다운로드할 수 없는 곡입니다 (유효한 음원 ID 없음)", ShadowToast.getTextOfLatestToast());
    }

    @Test public void systemRingtoneIsSetOnlyWithTheWriteSettingsPermission() {
        Harness app = Harness.launch();
        Context context = RuntimeEnvironment.getApplication();
        android.app.AppOpsManager appOps = context.getSystemService(android.app.AppOpsManager.class);
        // With WRITE_SETTINGS ignored, the bridge opens the system's write-settings screen instead
        // of changing the ringtone.
        appOps.setMode(android.app.AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), context.getPackageName(),
                android.app.AppOpsManager.MODE_IGNORED);
        app.bridge.setAsSystemRingtone("iuNight0001", "밤편지", "아이유", 0, 30, true, true);
        app.drain();
        Intent asked = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, asked.getAction());

        appOps.setMode(android.app.AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), context.getPackageName(),
                android.app.AppOpsManager.MODE_ALLOWED);
        app.bridge.setAsSystemRingtone("iuNight0001", "밤편지", "아이유", 0, 30, true, true);
        app.drain();
        // Polls until the latest toast no longer ends with the progress suffix, then expects the
        // success message.
        Harness.waitFor(() -> !ShadowToast.getTextOfLatestToast().endsWith("설정 중..."));
        assertEquals("🎉 [ 밤편지 ] 휴대폰 기본 벨소리로 설정 완료되었습니다!", ShadowToast.getTextOfLatestToast());
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
        // The default ringtone now points to a media content URI.
        assertTrue(ringtone.toString().startsWith("content://media/"));
    }

    @Test public void shareOpensAChooserWithTheTrackLink() {
        Harness app = Harness.launch();
        app.bridge.shareTrack("밤편지", "아이유", "iuNight0001");
        app.drain();
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The chooser wraps the share intent in EXTRA_INTENT; its text is the tagged title and
        // artist line, a newline, then the track link.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("[TuneFlow] 밤편지 - 아이유\nhttps://youtu.be/iuNight0001", share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
