/*
 * Renders one help page: an image looked up by drawable name, and a WebView showing HTML built
 * from the page's "title" and "body". The adapter sets obj and imgFile directly on a new fragment,
 * but a fragment recreated by the system has neither field set. In that case onCreate rebuilds
 * both from the arguments bundle, which holds the same data as strings.
 */
package gr.raltaren.ixsavel;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.squareup.picasso.Picasso;

import org.json.JSONException;
import org.json.JSONObject;

public class HelpPagerFragment extends Fragment
{
    public JSONObject obj;
    public String imgFile;

    @Override
	public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Arguments are read only when the fields were not set directly, so a freshly built page
        // keeps the objects it was handed.
        if (obj == null && getArguments() != null) {
            imgFile = getArguments().getString("imgFile");
            try { obj = new JSONObject(getArguments().getString("obj")); }
            catch(JSONException e) {e.printStackTrace(); }
        }
    }

    public int getImgRes()
    {
        // The image is looked up by name among the app's drawables; getIdentifier returns 0 when
        // no drawable has that name.
        return getResources().getIdentifier(imgFile,"drawable",getActivity().getPackageName());
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_help, container, false);
        WebView wv = v.findViewById(R.id.webview);
        wv.setBackgroundColor(Color.TRANSPARENT);
        ImageView iv = v.findViewById(R.id.imageView);
        // fit() scales the image to the ImageView's measured bounds, and Picasso loads it
        // asynchronously into the view.
        Picasso.get().load(getImgRes()).fit().into(iv);
        try
        {
            // Title and body are inserted into the HTML as they are, so body may carry markup such
            // as img tags, which the stylesheet sizes to 80% width on a dark background.
            String src = "<!DOCTYPE html><html><head><meta charset=\"utf-8\">\n" +
                    "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n" +
                    "<style>body{font-family: sans-serif;padding:10px;margin:0px;background:#292526;color:white} img{width:80%;} h3{padding-bottom:4px; border-bottom:2px solid #f80}</style></head>\n" +
                    "<body><h3>" + obj.getString("title") + "</h3>\n" +
                    "<p>" + obj.getString("body") + "</p>\n</body></html>";
            wv.loadDataWithBaseURL(null, src, "text/html", "UTF-8", null);
            // The WebView is made visible only after both fields were read; a missing key throws
            // and skips this step.
            wv.setVisibility(View.VISIBLE);
        }
        catch(JSONException e) {e.printStackTrace(); }
        return v;
    }
}
