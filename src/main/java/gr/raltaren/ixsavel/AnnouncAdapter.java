/*
 * Feeds a ViewPager one AnnouncPagerFragment per element of a JSON array. Each page gets its
 * object both directly and as a string argument, and a null array shows no pages.
 */
package gr.raltaren.ixsavel;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnnouncAdapter extends FragmentStatePagerAdapter {
    public JSONArray data;

    public AnnouncAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {

        // A null data field, as before it is assigned, gives an empty pager.
        return data == null ? 0 : data.length();
    }

    @Override
    public int getItemPosition(Object object) {
        // Reporting every page as gone makes the pager rebuild all pages whenever the data
        // changes.
        return POSITION_NONE;
    }


    @Override
    public Fragment getItem(int i) {
        AnnouncPagerFragment f = new AnnouncPagerFragment();
        try {
            JSONObject obj = data.getJSONObject(i);
            f.obj = obj;
            // Kept as an argument too, which a page restored after a restart reads back.
            Bundle args = new Bundle();
            args.putString("obj", obj.toString());
            f.setArguments(args);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return f;
    }
}
