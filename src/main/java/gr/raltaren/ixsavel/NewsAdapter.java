/*
 * Pages through posts fetched as JSON and shows them in a ListView with a footer row that either
 * offers more or shows progress. loadNextPage raises dataPage, marks loading and starts a LoadData
 * AsyncTask. The task downloads and parses one page in the background, then appends the posts to
 * the shared data array on the UI thread. The finished flag removes the footer, and loading
 * decides whether the footer shows its button or its progress bar.
 */
package gr.raltaren.ixsavel;

import android.graphics.Color;
import android.os.AsyncTask;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONException;

public class NewsAdapter extends BaseAdapter {
    public JSONArray data;
    public int dataPage;
    public boolean loading;
    public boolean finished;

    public NewsAdapter() {
        data = new JSONArray();
        dataPage = 0;
        loading = false;
        finished = false;
    }

    @Override
    public int getCount() {
        if (data == null) return 0;
        // Example: 20 loaded posts and not finished gives 21 rows, the last being the footer.
        return data.length() + (finished ? 0 : 1);
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 is a post row and type 2 is the footer, which sits past the last post.
        return (position < data.length()) ? 1:2;
    }

    public void loadNextPage() {
        // dataPage starts at 0, so the first call requests page 1.
        dataPage++;
        loading = true;
        // Redraws at once so the footer swaps its button for the progress bar before the download
        // ends.
        notifyDataSetChanged();
        LoadData task = new LoadData();
        task.execute();
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        int viewtype = getItemViewType(i);
        int layout = (viewtype == 1) ? R.layout.item_news : R.layout.item_newsmore;

        // A new row is inflated on every call; the recycled view argument is not used.
        View row = LayoutInflater.from(viewGroup.getContext()).inflate(layout, null);
        if (viewtype == 1) {
            if (i % 2 == 1) row.setBackgroundColor(Color.parseColor("#ffffff"));
            else row.setBackgroundColor(Color.parseColor("#ffffff"));
        } else {
            row.setBackgroundColor(row.getResources().getColor(R.color.colorPrimaryDark));
        }

       if (viewtype == 1) {
            try {
                // The title is rendered HTML, hence Html.fromHtml below.
                String title = data.getJSONObject(i).getJSONObject("title").getString("rendered");
                // A post without a featured image still shows its title and date.
                try {
                    // Reads the medium-size featured image URL from the embedded media; any
                    // missing key throws and is caught by the inner catch.
                    String img = data.getJSONObject(i).getJSONObject("_embedded").getJSONArray("wp:featuredmedia").
                            getJSONObject(0).getJSONObject("media_details").getJSONObject("sizes").
                            getJSONObject("medium").getString("source_url");
                    Picasso.get().load(img).into( (ImageView)row.findViewById(R.id.img) );
                } catch (JSONException e) {e.printStackTrace();}
                ((TextView)row.findViewById(R.id.title)).setText(Html.fromHtml(title));

                String pd = data.getJSONObject(i).getString("date");//format yyyy-mm-ddThh:mm:ss
                // Picks characters 8-9 (day), 5-6 (month) and 0-3 (year) of the ISO timestamp and
                // joins them as dd/mm/yyyy.
                String fdate = pd.substring(8, 8 + 2) + "/" + pd.substring(5, 5 + 2) + "/" + pd.substring(0, 0 + 4);
                ((TextView)row.findViewById(R.id.postdate)).setText(Html.fromHtml(fdate));

            } catch (JSONException e) {e.printStackTrace();}
       }
        if (viewtype == 2) {
            // While a page is loading, the footer shows only the progress bar.
            row.findViewById(R.id.moreBtn).setVisibility(loading?View.GONE:View.VISIBLE);
            row.findViewById(R.id.progressBar).setVisibility(loading?View.VISIBLE:View.GONE);
        }
        return row;
    }

    class LoadData extends AsyncTask<Void, Void, JSONArray> {
        @Override
        protected JSONArray doInBackground(Void... params) {
            // Requests 20 posts per page; onPostExecute relies on this size to detect the last
            // page.
            String result = callHTTP.get("https://outdoortv.gr/wp-json/wp/v2/posts?_embed&categories=2&per_page=20&page=" + String.valueOf(dataPage) );
            JSONArray data = null;
            // If the response does not parse as an array, data stays null and signals failure to
            // onPostExecute.
            try { data = new JSONArray(result);
            } catch (JSONException e) { e.printStackTrace(); }
            return data;
        }

        @Override
        protected void onPostExecute(JSONArray data) {
            // A failed load ends paging, and the footer disappears.
            if (data == null) {finished=true; notifyDataSetChanged(); return;}
            // A short page means there are no further pages.
            if (data.length() < 20) finished = true;
            try {
                for (int i = 0; i < data.length(); ++i) {
                    // The qualified name is needed because the parameter data shadows the
                    // adapter's field.
                    NewsAdapter.this.data.put(data.getJSONObject(i));
                }
            } catch (JSONException e) { e.printStackTrace(); }
            loading=false;
            notifyDataSetChanged();
        }
    }

}
