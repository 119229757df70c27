package com.quaderia.tuneflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkJobsTest {
    @Test public void fullSearchForAnArtistDeliversTheCatalogueThenTheMergedResult() throws Exception {
        Harness app = Harness.launch();
        app.bridge.searchMusicAsync("IU", "search:1");
        app.await(js -> app.countSearchResults("search:1") == 2);
        List<JSONObject> results = app.searchResults("search:1");
        System.out.println(results.get(0).toString(1));
        System.out.println(results.get(1).toString(1));
    }
}
