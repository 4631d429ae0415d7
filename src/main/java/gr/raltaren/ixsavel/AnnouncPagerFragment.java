/*
 * Renders one announcement JSON object as a styled HTML page in a WebView. The object comes from
 * the public obj field when it was set before attach, or else from the "obj" argument string,
 * which onCreate parses only while the field is still null. onCreateView then builds the markup
 * from it.
 */
package gr.raltaren.ixsavel;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One announcement (fields title, body, date) as a page of AnnouncFragment's pager.
 */
public class AnnouncPagerFragment extends Fragment {
    public JSONObject obj;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A set field wins over the argument, so a page given its object directly is not reparsed;
        // a fragment the framework recreates starts with a null field and rebuilds it from the
        // retained arguments.
        if (obj == null && getArguments() != null) {
            // A malformed argument is only logged, which leaves obj null.
            try { obj = new JSONObject(getArguments().getString("obj")); }
            catch (JSONException e) { e.printStackTrace(); }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_announc_pager, container, false);
        WebView wv = v.findViewById(R.id.webview);
        wv.setBackgroundColor(Color.TRANSPARENT);
        // optString returns "" for a missing key, so an absent title, date or body gives an empty
        // element instead of an exception; field values go into the markup as they are, so a body
        // with img tags is scaled by the img rule to 80% of the width.
        String src = "<!DOCTYPE html><html><head><meta charset=\"utf-8\">\n" +
                "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n" +
                "<style>body{font-family: sans-serif;padding:10px;margin:0px;background:#292526;color:white} img{width:80%;} h3{padding-bottom:4px; border-bottom:2px solid #f80} small{color:#aaa}</style></head>\n" +
                "<body><h3>" + obj.optString("title") + "</h3>\n" +
                "<small>" + obj.optString("date") + "</small>\n" +
                "<p>" + obj.optString("body") + "</p>\n</body></html>";
        // The "UTF-8" encoding matches the page's meta charset, so non-ASCII text in the fields is
        // read correctly.
        wv.loadDataWithBaseURL(null, src, "text/html", "UTF-8", null);
        return v;
    }
}
