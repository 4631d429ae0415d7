/*
 * Walks the news page: the first page of articles with a load-more row, loading the next page,
 * opening an article in the web view, and going back to the list. MainActivity.isBack marks that
 * back should close the article rather than leave the page.
 */
package gr.raltaren.ixsavel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

public class NewsTest extends AppTest {

    void tapRow(ListView list, int i) {
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        run(500);
    }

    @Test
    public void pagesArticleAndBack() {
        start();
        tapMenu(9);
        NewsFragment news = page();
        ListView list = activity.findViewById(R.id.listview);
        // The first page gives 21 rows, the last being the load-more row. Tapping that row raises
        // the count to 22 and sets finished.
        assertEquals(21, list.getAdapter().getCount());
        assertEquals("Απολογισμός της πρώτης εβδομάδας",
                ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.title)).getText().toString());
        // With _embedded removed, the row still shows the rendered title.
        news.adapter.data.optJSONObject(1).remove("_embedded");
        assertEquals(news.adapter.data.optJSONObject(1).optJSONObject("title").optString("rendered"),
                ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.title)).getText().toString());
        View more = list.getAdapter().getView(20, null, list);
        assertEquals(View.VISIBLE, more.findViewById(R.id.moreBtn).getVisibility());
        tapRow(list, 20);
        assertEquals(22, list.getAdapter().getCount());
        assertTrue(news.adapter.finished);

        tapRow(list, 21);
        WebView wv = activity.findViewById(R.id.webview);
        assertEquals(View.VISIBLE, wv.getVisibility());
        // The article is loaded as HTML with its rendered title in an h3.
        assertTrue(shadowOf(wv).getLastLoadDataWithBaseURL().data.contains("<h3>" + news.adapter.data.optJSONObject(21).optJSONObject("title").optString("rendered") + "</h3>"));
        assertTrue(MainActivity.isBack);
        // Back hides the web view, clears isBack and keeps the same fragment in place.
        activity.onBackPressed();
        assertEquals(View.GONE, wv.getVisibility());
        assertFalse(MainActivity.isBack);
        assertSame(news, page());
    }
}
