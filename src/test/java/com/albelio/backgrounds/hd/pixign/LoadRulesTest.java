/*
 * Robolectric tests of two rules. The first is how DataBroadCastReceiver maps a READY broadcast's
 * request code, result and page onto its callbacks. The second is what Util's category and search
 * parsers return for null, empty, mixed and malformed answers. receive sends one broadcast to a
 * recording receiver and returns the calls in order.
 */
package com.albelio.backgrounds.hd.pixign;

import android.content.Intent;

import com.albelio.backgrounds.hd.pixign.Util.MyDatabaseHelper;
import com.albelio.backgrounds.hd.pixign.Util.Util;
import com.albelio.backgrounds.hd.pixign.receiver.DataBroadCastReceiver;
import com.albelio.backgrounds.hd.pixign.service.LoaderService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

/**
 * The rules the loads rest on: how a loader result reaches the screen's callbacks, and what the
 * category parser makes of a page with nothing in it.
 */
@RunWith(RobolectricTestRunner.class)
public class LoadRulesTest {
    /**
     * A well-formed item template; the two %d fill its id and file name.
     */
    static final String ITEM = "{\"id\":%d,\"url\":\"h/files/\",\"file\":\"f%d\",\"tags\":[\"cat\"],\"likes\":1,"
            + "\"author\":null,\"license\":1}";
    /** An item the server sent without its likes, licence and author. */
    static final String BROKEN = "{\"id\":9,\"url\":\"h/files/\",\"file\":\"f9\",\"tags\":[]}";

    @Test
    public void loaderResultsReachTheirCallbacks() {
        // More pages only after a full multiple of 200.
        assertEquals(asList("ui", "category 3 2 true"), receive(1, 400, 2));
        // Request code 1 is a category load. 400 is 2×200, so more pages follow; 150 is not a
        // multiple, so none do; an empty page reports no more. updateUi is called first every
        // time.
        assertEquals(asList("ui", "category 3 2 false"), receive(1, 150, 2));
        assertEquals(asList("ui", "category 3 1 false"), receive(1, Util.CODE_EMPTY_PAGE, 1));
        // An empty first search page has no results; a later one keeps the results shown.
        assertEquals(asList("ui", "search 1 false false"), receive(2, Util.CODE_EMPTY_PAGE, 1));
        // Request code 2 is a search. Result 0 on page 2 still reports results, and 200 on page 1
        // reports both results and more.
        assertEquals(asList("ui", "search 2 true false"), receive(2, 0, 2));
        assertEquals(asList("ui", "search 1 true true"), receive(2, 200, 1));
        // The two error codes go to onNoInternet and onNoResponse after updateUi.
        assertEquals(asList("ui", "no internet"), receive(1, LoaderService.ERROR_CODE_NO_INTERNET, 0));
        assertEquals(asList("ui", "no response"), receive(2, LoaderService.ERROR_CODE_NO_RESPONSE, 1));
        // Request code 3 calls only onLikesUpdated, with no updateUi.
        assertEquals(asList("likes"), receive(3, 1, 1));
    }

    @Test
    public void categoryParserCountsItemsAndRejectsEmptyAnswers() {
        Util util = new Util();
        // null gives CODE_RESPONSE_NULL, and an object with none of the lists gives
        // CODE_EMPTY_PAGE.
        assertEquals(Util.CODE_RESPONSE_NULL, util.parseToJsonArrays(null, 3, 1));
        assertEquals(Util.CODE_EMPTY_PAGE, util.parseToJsonArrays("{}", 3, 1));
        String page = "{\"recent\":[" + String.format(ITEM, 1, 1) + "," + String.format(ITEM, 2, 2)
                + "],\"monthly\":[" + String.format(ITEM, 2, 2) + "],\"mostdownloaded\":[]}";
        // Three entries across the lists, with id 2 in both recent and monthly, give 2, not 3.
        assertEquals(2, util.parseToJsonArrays(page, 3, 1));
    }

    @Test
    public void aMalformedItemStoresNothingOfItsAnswerAndTheNextAnswerIsStored() {
        Util util = new Util();
        String good = String.format(ITEM, 1, 1);
        // One broken item fails the whole search answer with CODE_ERROR_PARSE. The next good
        // answer is parsed and stored, and the store for 65535 then holds one item.
        assertEquals(Util.CODE_ERROR_PARSE, util.parseToSearchJsonArray("[" + good + "," + BROKEN + "]", 1));
        assertEquals(1, util.parseToSearchJsonArray("[" + good + "]", 1));
        assertEquals(1, MyDatabaseHelper.getWallpapers(RuntimeEnvironment.getApplication(), 65535).size());

        // The category parser reacts to the same broken item by throwing a RuntimeException
        // instead of returning an error code. A good page after it still stores its one item under
        // category 3.
        assertThrows(RuntimeException.class, () -> util.parseToJsonArrays("{\"recent\":[" + good + "," + BROKEN
                + "],\"monthly\":[],\"mostdownloaded\":[]}", 3, 1));
        assertEquals(1, util.parseToJsonArrays("{\"recent\":[" + good + "],\"monthly\":[],\"mostdownloaded\":[]}", 3, 1));
        assertEquals(1, MyDatabaseHelper.getWallpapers(RuntimeEnvironment.getApplication(), 3).size());
    }

    private static List<String> receive(int requestCode, int result, int page) {
        final List<String> calls = new ArrayList<>();
        // Each callback appends a line naming itself and its arguments, so the assertions check
        // both which callbacks ran and in what order.
        DataBroadCastReceiver receiver = new DataBroadCastReceiver() {
            public void onCategoryDataLoaded(int catId, int p, boolean hasMore, boolean fromFirst) {
                calls.add("category " + catId + " " + p + " " + hasMore);
            }

            public void onSearchDataLoaded(int p, boolean hasResults, boolean hasMore) {
                calls.add("search " + p + " " + hasResults + " " + hasMore);
            }

            public void onNoInternet() {
                calls.add("no internet");
            }

            public void onNoResponse() {
                calls.add("no response");
            }

            public void onLikesUpdated() {
                calls.add("likes");
            }

            public void updateUi() {
                calls.add("ui");
            }
        };
        // CAT_ID is always 3, which is why category results read "category 3".
        receiver.onReceive(RuntimeEnvironment.getApplication(), new Intent(LoaderService.READY)
                .putExtra(LoaderService.REQUEST_CODE, requestCode).putExtra(LoaderService.BASE_REQUEST_CODE, result)
                .putExtra(LoaderService.PAGE, page).putExtra(LoaderService.CAT_ID, 3));
        return calls;
    }
}
