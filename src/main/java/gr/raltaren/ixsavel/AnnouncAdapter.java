package gr.raltaren.ixsavel;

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

        return data == null ? 0 : data.length();
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }


    @Override
    public Fragment getItem(int i) {
        AnnouncPagerFragment f = new AnnouncPagerFragment();
        try {
            JSONObject obj = data.getJSONObject(i);
            f.obj = obj;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return f;
    }
}
