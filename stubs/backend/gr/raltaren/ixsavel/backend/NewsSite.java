// Stand-in for the news site's WordPress posts API (outdoortv.gr/wp-json/wp/v2/posts): a page of posts of a
// category, newest first; a page past the last answers HTTP 400 as WordPress does. Posts come from news.txt.
// Featured images are the app's own placeholder banners, so loading them reaches no network.
package gr.raltaren.ixsavel.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class NewsSite {
    static final String HOST = "outdoortv.gr";
    public final List<JSONObject> posts = new ArrayList<>();

    NewsSite() throws Exception {
        for (String l : Backend.text("news.txt").split("\n")) {
            String[] p = l.split(" ", 3);
            if (p.length < 3) continue;
            int id = posts.size() + 1;
            // Featured images are the app's own placeholder banners, so that loading them reaches no network.
            String img = "android.resource://gr.raltaren.ixsavel/drawable/banner" + (1 + id % 5);
            JSONObject sizes = new JSONObject()
                    .put("medium", new JSONObject().put("source_url", img))
                    .put("large", new JSONObject().put("source_url", img));
            posts.add(new JSONObject()
                    .put("id", id)
                    .put("date", p[0] + "T10:00:00")
                    .put("link", "https://" + HOST + "/?p=" + id)
                    .put("categories", new JSONArray().put(Integer.parseInt(p[1])))
                    .put("title", new JSONObject().put("rendered", p[2]))
                    .put("content", new JSONObject().put("rendered", "<p>" + p[2] + ".</p><p>Το πλήρες άρθρο στο " + HOST + ".</p>"))
                    .put("_embedded", new JSONObject().put("wp:featuredmedia", new JSONArray()
                            .put(new JSONObject().put("media_details", new JSONObject().put("sizes", sizes))))));
        }
        posts.sort((a, b) -> b.optString("date").compareTo(a.optString("date")));
    }

    Object[] serve(String path, Map<String, String> q) {
        if (!path.equals("/wp-json/wp/v2/posts")) return Backend.reply(404, "{\"code\":\"rest_no_route\",\"data\":{\"status\":404}}");
        int perPage = Integer.parseInt(q.getOrDefault("per_page", "10")), page = Integer.parseInt(q.getOrDefault("page", "1"));
        String category = q.get("categories");
        JSONArray out = new JSONArray();
        int n = 0;
        for (JSONObject p : posts) {
            if (category != null && !category.equals(p.optJSONArray("categories").opt(0).toString())) continue;
            if (n >= (page - 1) * perPage && n < page * perPage) out.put(p);
            n++;
        }
        if (page > 1 && out.length() == 0)
            return Backend.reply(400, "{\"code\":\"rest_post_invalid_page_number\",\"message\":\"The page number requested is larger than the number of pages available.\",\"data\":{\"status\":400}}");
        // No X-WP-Total or X-WP-TotalPages headers come back, unlike WordPress.
        return Backend.reply(200, out.toString());
    }
}
