/*
 * Supplies the help pager with one fragment per page of the currently selected topic. Both the
 * count and the page content read data.getJSONObject(selected).pages, so data and selected must be
 * set before the pager queries it; with no data, the count is 0. Each page gets its JSON object
 * plus an image name built as help<selected>_<page>; for example, topic 2, page 3 gives help2_3.
 */
package gr.raltaren.ixsavel;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HelpAdapter extends FragmentStatePagerAdapter
{
    JSONArray data;
    Integer selected;

    public HelpAdapter(FragmentManager fmanager) {
        super(fmanager);
    }

    @Override
    public int getCount() {
        try {
            return (data != null) ? data.getJSONObject(selected).getJSONArray("pages").length() : 0;
        }
        catch(JSONException e) { return 0; }
    }

    @Override
    public int getItemPosition(Object object) { return PagerAdapter.POSITION_NONE; }

    @Override
    public Fragment getItem(int page) {

        HelpPagerFragment pf = new HelpPagerFragment();
        try
        {
            JSONObject obj = data.getJSONObject(selected).getJSONArray("pages").getJSONObject(page);
            pf.obj = obj;
            pf.imgFile = "help" + selected + "_" + page;
            // Kept as arguments too, which a page restored after a restart reads back.
            Bundle args = new Bundle();
            args.putString("obj", obj.toString());
            args.putString("imgFile", pf.imgFile);
            pf.setArguments(args);
        }
        catch(JSONException e) {e.printStackTrace();}
        return pf;
    }
}
