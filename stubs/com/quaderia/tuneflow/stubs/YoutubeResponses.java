/*
 * Part of the stand-in servers (see StandInServer): builds the YouTube and YouTube Music answers
 * from the catalogue, in the shapes NativeBridge's parsers read: paged video search with
 * continuation tokens, watch-next suggestions, music search (artist card or artist row, album
 * rows for the album filter) and browse pages (artist sections, "more" grids, release tracks).
 */
package com.quaderia.tuneflow.stubs;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds JSON answers in the nested renderer shapes of YouTube and YouTube Music from the Catalog:
 * paged video search, watch-next suggestions, music and album search, and browse pages for
 * artists, their section grids and release track lists. Each public method reads catalog entries
 * and wraps them through the small static shape helpers at the end, such as row, runs,
 * musicThumbnail and tabbedSearch.
 */
final class YoutubeResponses {
    private static final int PAGE_SIZE = 5;
    private static final String MORE_PREFIX = "MPAD";
    private final Catalog catalog;

    YoutubeResponses(Catalog catalog) {
        this.catalog = catalog;
    }

    // ─── www.youtube.com ─────────────────────────────────────────────

    JSONObject videoSearch(String query, String continuation) throws Exception {
        int offset = 0;
        if (!continuation.isEmpty()) {
            // Continuation tokens here are plain text of the form ct:offset:encoded-query, and the
            // next page is rebuilt by re-running the search from that offset. YouTube's own tokens
            // are opaque strings, so a token this stub did not issue fails to parse here and
            // throws.
            String[] parts = continuation.split(":", 3);
            offset = Integer.parseInt(parts[1]);
            query = URLDecoder.decode(parts[2], StandardCharsets.UTF_8);
        }
        List<JSONObject> found = catalog.videosMatching(query);
        JSONArray items = new JSONArray();
        for (int i = offset; i < Math.min(found.size(), offset + PAGE_SIZE); i++) items.put(videoRenderer(found.get(i)));
        JSONArray contents = new JSONArray().put(new JSONObject().put("itemSectionRenderer", new JSONObject().put("contents", items)));
        if (offset + PAGE_SIZE < found.size()) {
            String token = "ct:" + (offset + PAGE_SIZE) + ":" + URLEncoder.encode(query, StandardCharsets.UTF_8);
            contents.put(new JSONObject().put("continuationItemRenderer", new JSONObject().put("continuationEndpoint",
                    new JSONObject().put("continuationCommand", new JSONObject().put("token", token)))));
        }
        if (continuation.isEmpty()) {
            return new JSONObject().put("contents", new JSONObject().put("twoColumnSearchResultsRenderer",
                    new JSONObject().put("primaryContents", new JSONObject().put("sectionListRenderer",
                            new JSONObject().put("contents", contents)))));
        }
        return new JSONObject().put("onResponseReceivedCommands", new JSONArray().put(new JSONObject()
                .put("appendContinuationItemsAction", new JSONObject().put("continuationItems", contents))));
    }

    private static JSONObject videoRenderer(JSONObject v) throws Exception {
        return new JSONObject().put("videoRenderer", new JSONObject()
                .put("videoId", v.getString("id"))
                .put("title", runs(v.getString("title")))
                .put("lengthText", new JSONObject().put("simpleText", v.getString("duration")))
                .put("ownerText", runs(v.getString("channel")))
                .put("thumbnail", thumbnails("https://i.ytimg.com/vi/" + v.getString("id") + "/hqdefault.jpg")));
    }

    /** Suggestions for a video, alternating the two item shapes the parser reads. */
    JSONObject watchNext(String videoId) throws Exception {
        JSONArray ids = catalog.related.optJSONArray(videoId);
        JSONArray results = new JSONArray();
        for (int i = 0; ids != null && i < ids.length(); i++) {
            JSONObject v = catalog.video(ids.getString(i));
            if (v == null) continue;
            if (i % 2 == 0) {
                // The view count and upload age in these rows are the same fixed strings for every
                // video, unlike YouTube, which reports each video's own figures.
                JSONArray rows = new JSONArray()
                        .put(new JSONObject().put("metadataRowViewModel", new JSONObject().put("metadataParts",
                                new JSONArray().put(new JSONObject().put("text", new JSONObject().put("content", v.getString("channel")))))))
                        .put(new JSONObject().put("metadataRowViewModel", new JSONObject().put("metadataParts",
                                new JSONArray().put(new JSONObject().put("text", new JSONObject().put("content", "조회수 12만회")))
                                        .put(new JSONObject().put("text", new JSONObject().put("content", "1년 전"))))));
                results.put(new JSONObject().put("lockupViewModel", new JSONObject()
                        .put("contentId", v.getString("id"))
                        .put("metadata", new JSONObject().put("lockupMetadataViewModel", new JSONObject()
                                .put("title", new JSONObject().put("content", v.getString("title")))
                                .put("metadataRows", rows)))));
            } else {
                results.put(new JSONObject().put("compactVideoRenderer", new JSONObject()
                        .put("videoId", v.getString("id"))
                        .put("title", new JSONObject().put("simpleText", v.getString("title")))
                        .put("shortBylineText", runs(v.getString("channel")))
                        .put("lengthText", new JSONObject().put("simpleText", v.getString("duration")))));
            }
        }
        return new JSONObject().put("contents", new JSONObject().put("twoColumnWatchNextResults", new JSONObject()
                .put("secondaryResults", new JSONObject().put("secondaryResults", new JSONObject().put("results", results)))));
    }

    // ─── music.youtube.com ───────────────────────────────────────────

    /** Artist card (or artist row) when the query names an artist, then matching songs. */
    JSONObject musicSearch(String query) throws Exception {
        JSONArray sections = new JSONArray();
        JSONObject artist = catalog.artistNamed(query);
        String name = artist == null ? "" : artist.getJSONArray("names").getString(0);
        if (artist != null && artist.optBoolean("card")) {
            sections.put(new JSONObject().put("musicCardShelfRenderer", new JSONObject()
                    .put("title", runs(link(name, browseEndpoint(artist.getString("id"), null))))
                    .put("subtitle", runs("아티스트"))
                    .put("thumbnail", musicThumbnail(artist.getString("thumbnail")))));
        }
        JSONArray rows = new JSONArray();
        if (artist != null && !artist.optBoolean("card")) {
            // The subscriber count is one fixed string for every artist, not each artist's own
            // figure as YouTube Music gives.
            rows.put(row(new JSONArray().put(link(name, browseEndpoint(artist.getString("id"), null))),
                    new JSONArray().put(text("아티스트")).put(text(" • ")).put(text("구독자 52만명")), null)
                    .put("thumbnail", musicThumbnail(artist.getString("thumbnail"))));
        }
        for (JSONObject v : catalog.videosMatching(query)) {
            JSONObject watch = new JSONObject().put("watchEndpoint", new JSONObject().put("videoId", v.getString("id")));
            rows.put(row(new JSONArray().put(link(v.getString("title"), watch)),
                    new JSONArray().put(text("노래")).put(text(" • ")).put(text(v.getString("channel"))), null));
        }
        sections.put(new JSONObject().put("musicShelfRenderer", new JSONObject().put("contents", rows)));
        return tabbedSearch(sections);
    }

    /** Album rows for the album filter: releases whose title holds the query's words. */
    JSONObject albumSearch(String query) throws Exception {
        JSONArray rows = new JSONArray();
        for (JSONObject r : catalog.releasesMatching(query)) {
            JSONObject row = row(new JSONArray().put(text(r.getString("title"))),
                    new JSONArray().put(text(r.getString("kind"))).put(text(" • ")).put(text(r.getString("artist")))
                            .put(text(" • ")).put(text(String.valueOf(r.getInt("year")))),
                    null);
            row.getJSONObject("musicResponsiveListItemRenderer")
                    .put("navigationEndpoint", browseEndpoint(r.getString("id"), null))
                    .put("thumbnail", musicThumbnail(r.getString("cover")));
            rows.put(row);
        }
        return tabbedSearch(new JSONArray().put(new JSONObject().put("musicShelfRenderer", new JSONObject().put("contents", rows))));
    }

    /** An artist page, a "more" grid of one of its sections, or a release's track list. */
    JSONObject browse(String browseId, String params) throws Exception {
        if (browseId.startsWith(MORE_PREFIX)) {
            JSONObject artist = catalog.artist(browseId.substring(MORE_PREFIX.length()));
            if (artist == null) return null;
            JSONObject section = artist.getJSONArray("sections").getJSONObject(Integer.parseInt(params.replace("section:", "")));
            JSONArray items = releaseItems(section.getJSONArray("releases"), section.getJSONArray("releases").length());
            return singleColumn(new JSONArray().put(new JSONObject().put("gridRenderer", new JSONObject().put("items", items))));
        }
        JSONObject artist = catalog.artist(browseId);
        if (artist != null) {
            JSONArray sections = new JSONArray();
            JSONArray list = artist.getJSONArray("sections");
            for (int s = 0; s < list.length(); s++) {
                JSONObject section = list.getJSONObject(s);
                JSONObject header = new JSONObject().put("title", runs(section.getString("title")));
                boolean more = section.optBoolean("more");
                if (more) {
                    header.put("moreContentButton", new JSONObject().put("buttonRenderer", new JSONObject()
                            .put("navigationEndpoint", browseEndpoint(MORE_PREFIX + browseId, "section:" + s))));
                }
                JSONArray releases = section.getJSONArray("releases");
                sections.put(new JSONObject().put("musicCarouselShelfRenderer", new JSONObject()
                        .put("header", new JSONObject().put("musicCarouselShelfBasicHeaderRenderer", header))
                        // Behind a "more" button the page shows only the first release.
                        .put("contents", releaseItems(releases, more ? 1 : releases.length()))));
            }
            return singleColumn(sections);
        }
        JSONObject release = catalog.release(browseId);
        if (release == null) return null;
        JSONArray rows = new JSONArray();
        JSONArray tracks = release.getJSONArray("tracks");
        for (int t = 0; t < tracks.length(); t++) {
            JSONObject track = tracks.getJSONObject(t);
            JSONObject row = row(new JSONArray().put(text(track.getString("title"))),
                    new JSONArray().put(text(track.optString("artist", release.getString("artist")))), track.getString("duration"));
            if (track.has("video")) {
                row.getJSONObject("musicResponsiveListItemRenderer")
                        .put("playlistItemData", new JSONObject().put("videoId", track.getString("video")));
            }
            rows.put(row);
        }
        JSONObject secondary = new JSONObject().put("sectionListRenderer", new JSONObject().put("contents",
                new JSONArray().put(new JSONObject().put("musicShelfRenderer", new JSONObject().put("contents", rows)))));
        return new JSONObject().put("contents", new JSONObject().put("twoColumnBrowseResultsRenderer",
                new JSONObject().put("secondaryContents", secondary)));
    }

    private JSONArray releaseItems(JSONArray ids, int count) throws Exception {
        JSONArray items = new JSONArray();
        for (int i = 0; i < count; i++) {
            JSONObject r = catalog.release(ids.getString(i));
            items.put(new JSONObject().put("musicTwoRowItemRenderer", new JSONObject()
                    .put("title", runs(link(r.getString("title"), browseEndpoint(r.getString("id"), null))))
                    .put("subtitle", new JSONObject().put("runs", new JSONArray().put(text(r.getString("kind")))
                            .put(text(" • ")).put(text(String.valueOf(r.getInt("year"))))))
                    .put("thumbnailRenderer", musicThumbnail(r.getString("cover")))));
        }
        return items;
    }

    // ─── Shapes ──────────────────────────────────────────────────────

    private static JSONObject text(String text) throws Exception {
        return new JSONObject().put("text", text);
    }

    private static JSONObject link(String text, JSONObject endpoint) throws Exception {
        return text(text).put("navigationEndpoint", endpoint);
    }

    private static JSONObject runs(Object run) throws Exception {
        return new JSONObject().put("runs", new JSONArray().put(run instanceof String ? text((String) run) : run));
    }

    private static JSONObject browseEndpoint(String browseId, String params) throws Exception {
        JSONObject endpoint = new JSONObject().put("browseId", browseId);
        if (params != null) endpoint.put("params", params);
        return new JSONObject().put("browseEndpoint", endpoint);
    }

    private static JSONObject thumbnails(String url) throws Exception {
        return new JSONObject().put("thumbnails", new JSONArray().put(new JSONObject().put("url", url).put("width", 226)));
    }

    private static JSONObject musicThumbnail(String url) throws Exception {
        return new JSONObject().put("musicThumbnailRenderer", new JSONObject().put("thumbnail", thumbnails(url)));
    }

    private static JSONObject column(JSONArray runs) throws Exception {
        return new JSONObject().put("musicResponsiveListItemFlexColumnRenderer",
                new JSONObject().put("text", new JSONObject().put("runs", runs)));
    }

    private static JSONObject row(JSONArray titleRuns, JSONArray subtitleRuns, String duration) throws Exception {
        JSONObject item = new JSONObject().put("flexColumns", new JSONArray().put(column(titleRuns)).put(column(subtitleRuns)));
        if (duration != null) {
            item.put("fixedColumns", new JSONArray().put(new JSONObject().put("musicResponsiveListItemFixedColumnRenderer",
                    new JSONObject().put("text", new JSONObject().put("runs", new JSONArray().put(text(duration)))))));
        }
        return new JSONObject().put("musicResponsiveListItemRenderer", item);
    }

    private static JSONObject tabbedSearch(JSONArray sections) throws Exception {
        return new JSONObject().put("contents", new JSONObject().put("tabbedSearchResultsRenderer", new JSONObject()
                .put("tabs", new JSONArray().put(new JSONObject().put("tabRenderer", new JSONObject()
                        .put("content", new JSONObject().put("sectionListRenderer", new JSONObject().put("contents", sections))))))));
    }

    private static JSONObject singleColumn(JSONArray sections) throws Exception {
        return new JSONObject().put("contents", new JSONObject().put("singleColumnBrowseResultsRenderer", new JSONObject()
                .put("tabs", new JSONArray().put(new JSONObject().put("tabRenderer", new JSONObject()
                        .put("content", new JSONObject().put("sectionListRenderer", new JSONObject().put("contents", sections))))))));
    }
}
