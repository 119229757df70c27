/*
 * Part of the stand-in servers (see StandInServer): the small music catalogue in
 * stubs/catalog.json and its search by the request's words. An entry matches a query when every
 * word of the query appears in its text, ignoring case.
 */
package com.quaderia.tuneflow.stubs;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class Catalog {
    final JSONArray artists;
    final JSONArray releases;
    final JSONArray videos;
    final JSONObject related;
    final JSONArray netease;

    Catalog(String json) throws Exception {
        JSONObject root = new JSONObject(json);
        artists = root.getJSONArray("artists");
        releases = root.getJSONArray("releases");
        videos = root.getJSONArray("videos");
        related = root.getJSONObject("related");
        netease = root.getJSONArray("netease");
    }

    static boolean matches(String query, String text) {
        String haystack = text.toLowerCase(Locale.ROOT);
        String[] words = query.toLowerCase(Locale.ROOT).trim().split("\\s+");
        for (String w : words) if (!haystack.contains(w)) return false;
        return words.length > 0 && !words[0].isEmpty();
    }

    private static String squash(String s) {
        return s.replaceAll("\\s+", "").toLowerCase(Locale.ROOT);
    }

    /** The artist one of whose names is the whole query, or null. */
    JSONObject artistNamed(String query) throws Exception {
        for (int i = 0; i < artists.length(); i++) {
            JSONArray names = artists.getJSONObject(i).getJSONArray("names");
            for (int n = 0; n < names.length(); n++) {
                if (squash(names.getString(n)).equals(squash(query))) return artists.getJSONObject(i);
            }
        }
        return null;
    }

    JSONObject artist(String id) throws Exception {
        for (int i = 0; i < artists.length(); i++) if (artists.getJSONObject(i).getString("id").equals(id)) return artists.getJSONObject(i);
        return null;
    }

    JSONObject release(String id) throws Exception {
        for (int i = 0; i < releases.length(); i++) if (releases.getJSONObject(i).getString("id").equals(id)) return releases.getJSONObject(i);
        return null;
    }

    JSONObject video(String id) throws Exception {
        for (int i = 0; i < videos.length(); i++) if (videos.getJSONObject(i).getString("id").equals(id)) return videos.getJSONObject(i);
        return null;
    }

    List<JSONObject> releasesMatching(String query) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; i < releases.length(); i++) {
            JSONObject r = releases.getJSONObject(i);
            if (matches(query, r.getString("title"))) found.add(r);
        }
        return found;
    }

    List<JSONObject> videosMatching(String query) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; i < videos.length(); i++) {
            JSONObject v = videos.getJSONObject(i);
            if (matches(query, v.getString("title") + " " + v.getString("channel") + " " + v.optString("words"))) found.add(v);
        }
        return found;
    }

    JSONObject neteaseSearch(String query, int limit) throws Exception {
        JSONArray songs = new JSONArray();
        for (int i = 0; i < netease.length() && songs.length() < limit; i++) {
            JSONObject s = netease.getJSONObject(i);
            if (!matches(query, s.getString("name") + " " + s.getString("artist"))) continue;
            // Each song here carries only id, name and one artist under ar; songs in the public
            // NetEase search results also carry album and duration fields.
            songs.put(new JSONObject().put("id", s.getLong("id")).put("name", s.getString("name"))
                    .put("ar", new JSONArray().put(new JSONObject().put("name", s.getString("artist")))));
        }
        return new JSONObject().put("code", 200).put("result", new JSONObject().put("songs", songs).put("songCount", songs.length()));
    }

    JSONObject neteaseLyric(long id) throws Exception {
        for (int i = 0; i < netease.length(); i++) {
            JSONObject s = netease.getJSONObject(i);
            if (s.getLong("id") == id) return new JSONObject().put("code", 200).put("lrc", new JSONObject().put("lyric", s.getString("lyric")));
        }
        return new JSONObject().put("code", 404);
    }
}
