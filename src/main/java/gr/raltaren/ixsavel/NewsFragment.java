/*
 * Shows the paged news list and, on tap, the full article in a WebView stacked in the same layout.
 * The list's click handler opens a post row in showArticle. On the footer row it asks the adapter
 * for the next page. state records which of the two is showing. backPressed uses it to close an
 * open article before reporting the press as handled. Opening and closing an article also switches
 * the activity's back button through switchBackButton.
 */
package gr.raltaren.ixsavel;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsFragment extends ParentFragment {

    public NewsAdapter adapter;
    /**
     * 0 while the list is showing, 1 while an article is open.
     */
    private int state = 0; //0 menu 1 single news
    /**
     * Title and link of the article last shown, set in showArticle.
     */
    private String gTitle,gUrl;

    public NewsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_news, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ListView listview = view.findViewById(R.id.listview);
        // The adapter is kept in a field because showArticle reads its data.
        listview.setAdapter( adapter = new NewsAdapter() );
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Footer taps are ignored while a page is loading or after the last page, so no
                // duplicate requests start.
                if (adapter.getItemViewType(i) == 1) showArticle(i); else {
                    if (!adapter.finished && !adapter.loading) adapter.loadNextPage();
                }
            }
        });
        // Starts loading page 1 as soon as the view exists.
        adapter.loadNextPage();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void showArticle(int id) {
        WebView wv = getView().findViewById(R.id.webview);
        try {
            // The clicked position indexes data directly, because post rows come before the
            // footer.
            JSONObject article =  adapter.data.getJSONObject(id);
            String title = article.getJSONObject("title").getString("rendered");
            String body = article.getJSONObject("content").getString("rendered");
            // Unlike the list row, this uses the large image size; a missing key throws, the rest
            // of this try is skipped, and the lines after the catch still run.
            String imgurl = article.getJSONObject("_embedded").getJSONArray("wp:featuredmedia").getJSONObject(0)
                    .getJSONObject("media_details").getJSONObject("sizes").getJSONObject("large").getString("source_url");
            String pd = article.getString("date");//format yyyy-mm-ddThh:mm:ss
            // Reorders the ISO timestamp into dd/mm/yyyy, as NewsAdapter does.
            String fdate = pd.substring(8,8+2)+"/"+pd.substring(5,5+2)+"/"+pd.substring(0,0+4);
            String img = "<img src='" + imgurl + "'>";
            // An inline image given as a data URI, shown beside the date.
            String svgtime = "<img class=\"align-middle\" style=\"height:12px;width:18px \" src=\"data:image/svg+xml;base64,PHN2ZyB4bWxucz0iaHR0cDovL3d3dy53My5vcmcvMjAwMC9zdmciIHdpZHRoPSIyNCIgaGVpZ2h0PSIyNCIgdmlld0JveD0iMCAwIDI0IDI0Ij48cGF0aCBkPSJNMTIgMmM1LjUxNCAwIDEwIDQuNDg2IDEwIDEwcy00LjQ4NiAxMC0xMCAxMC0xMC00LjQ4Ni0xMC0xMCA0LjQ4Ni0xMCAxMC0xMHptMC0yYy02LjYyNyAwLTEyIDUuMzczLTEyIDEyczUuMzczIDEyIDEyIDEyIDEyLTUuMzczIDEyLTEyLTUuMzczLTEyLTEyLTEyem01Ljg0OCAxMi40NTljLjIwMi4wMzguMjAyLjMzMy4wMDEuMzcyLTEuOTA3LjM2MS02LjA0NSAxLjExMS02LjU0NyAxLjExMS0uNzE5IDAtMS4zMDEtLjU4Mi0xLjMwMS0xLjMwMSAwLS41MTIuNzctNS40NDcgMS4xMjUtNy40NDUuMDM0LS4xOTIuMzEyLS4xODEuMzQzLjAxNGwuOTg1IDYuMjM4IDUuMzk0IDEuMDExeiIvPjwvc3ZnPg==\">";
            String modDate = "<span class='align-middle' style='font-size:0.9em'>"+fdate+"</span>";
            String src = "<!DOCTYPE html><html><head><meta charset=\"utf-8\">\n" +
                    "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n" +
                    "<style>body{font-family: sans-serif;padding:30px;margin:0px;text-align:left;} img{width:100%;}</style></head>\n" +
                    "<body>"+img+svgtime+modDate+"<br><br>\n<h3>"+title+"</h3>\n<p>"+body+"</p>\n</body></html>";
            // The page is built in memory, so no base URL is given.
            wv.loadDataWithBaseURL(null, src, "text/html", "UTF-8", null);
            gTitle=title; gUrl=article.getString("link");
        } catch (JSONException e) { e.printStackTrace(); }
        wv.setVisibility(View.VISIBLE);
        state=1;
        ((MainActivity)getActivity()).switchBackButton(true);
    }

    public void hideArticle() {
        WebView wv = getView().findViewById(R.id.webview);
        // Loading an empty page clears the previous article before the view is hidden.
        wv.loadDataWithBaseURL(null, "", "text/html", "UTF-8", null);
        wv.setVisibility(View.GONE);
        state=0;
        ((MainActivity)getActivity()).switchBackButton(false);
    }

    public boolean backPressed() {
        // Returns true only when it closed an open article, i.e. it handled the press.
        if (state==0) return false;
        if (state==1) {hideArticle(); return true;}
        return false;
    }
}
