/*
 * Shows news pages in a ViewPager. Once the view exists, a background task fetches the news JSON
 * array from the server and stores the raw response in the activity's preferences when it parses;
 * otherwise it keeps the last stored copy or the bundled welcome text. The resulting array is then
 * given to a new AnnouncAdapter on the child fragment manager.
 */
package gr.raltaren.ixsavel;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.viewpager.widget.ViewPager;

import org.json.JSONArray;
import org.json.JSONException;

public class AnnouncFragment extends ParentFragment {
    public WebView wv;
    public AnnouncAdapter adapter;

    public AnnouncFragment() {
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_announc, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        LoadData task = new LoadData();
        // A fresh request runs each time the view is created, so returning to this fragment
        // reloads the news.
        task.execute();

    }

    public void onDestroy() {
        // The WebView is only freed when one was assigned to wv.
        if (wv != null)
            wv.destroy();
        super.onDestroy();
    }

    class LoadData extends AsyncTask<Void, Void, JSONArray> {
        // Taken when the task is made, as the fragment may be detached before the request returns.
        private final Activity activity = getActivity();

        @Override
        protected JSONArray doInBackground(Void... params) {

            String result = callHTTP.get("https://app-server.example/news.php?q=" + MainActivity.activkey);
            JSONArray data = null;
            try {
                SharedPreferences sharedPref =  activity.getPreferences(Context.MODE_PRIVATE);
                // fall back to the stored news if the response cannot be parsed
                data = new JSONArray(sharedPref.getString("news_json",MainActivity.LoadText(R.raw.welcome,activity)));
                // If this parse throws, data keeps the stored or bundled array from the line above
                // and the new response is not saved.
                data = new JSONArray(result);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putString("news_json", result);
                editor.commit();
            } catch (JSONException e) {
            }
            return data;
        }

        @Override
        protected void onPostExecute(JSONArray data) {
            // The fragment may have lost its view while the request ran, and in that case nothing
            // is updated.
            if (getView() == null) return;
            getView().findViewById(R.id.loader).setVisibility(View.INVISIBLE);

            ViewPager pager = getView().findViewById(R.id.announc_pager);
            // The pages are nested fragments, so the child fragment manager holds them; a null
            // array gives an empty pager.
            adapter = new AnnouncAdapter(getChildFragmentManager());
            adapter.data = data;
            pager.setAdapter(adapter);
        }
    }



}
