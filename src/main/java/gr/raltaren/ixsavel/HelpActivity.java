/*
 * Shows help content in a window sized to 90% of the screen, with pages swiped in a ViewPager and
 * mirrored by a SeekBar. The help text comes from a raw JSON resource: an array of topics, from
 * which the "title" and "pages" of the selected topic are read. An intent extra "HELP_ID" opens
 * one topic directly and keeps the checkbox visible. Without that extra (-1), topic 0 is shown,
 * the checkbox is hidden, and an options menu lets the user switch topics or reset the
 * display_help_ flags. When the activity stops with the box checked, it writes "ok" to
 * display_help_<selected>.
 */
package gr.raltaren.ixsavel;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import org.json.JSONArray;
import org.json.JSONException;

public class HelpActivity extends AppCompatActivity
{
    /**
     * -1 means no topic was requested; this value decides both whether the checkbox is hidden and
     * whether the options menu is inflated.
     */
    public int helpPageID;
    public HelpAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        //Define the placement window size
        final DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Each side is 90% of the display, rounded; for example, a 1080x1920 display gives a
        // 972x1728 window.
        int width = (int)Math.round(dm.widthPixels*0.9);
        int height = (int)Math.round(dm.heightPixels*0.9);
        getWindow().setLayout(width,height);

        //Close button handler
        Button btn = findViewById(R.id.closeBtn);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HelpActivity.this.finish();
            }
        });

        //Render HelpPager
        final ViewPager pager = findViewById(R.id.help_pager);
        adapter = new HelpAdapter(getSupportFragmentManager());
        final SeekBar sb = findViewById(R.id.seekBar);
        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The SeekBar drives the pager here, and onPageSelected below drives the SeekBar,
                // so swiping and dragging stay in step.
                pager.setCurrentItem(progress,true);
            }
            public void onStartTrackingTouch(SeekBar seekBar) {}
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        //load help data from file
        String json = MainActivity.LoadText(R.raw.help, this);

        //get selected help page from intent, otherwise use default
        helpPageID = getIntent().getIntExtra("HELP_ID",-1);
        if (helpPageID == -1) {
            CheckBox cb = findViewById(R.id.checkBox);
            cb.setVisibility(View.GONE);
        }
        // Without a requested topic, the adapter falls back to the first topic in the array.
        adapter.selected = (helpPageID == -1) ? 0 : helpPageID;
        try
        {
            adapter.data = new JSONArray(json);
            // Progress runs from 0 to max and maps directly to page indices, so max is the page
            // count minus one; for example, 4 pages give a max of 3.
            sb.setMax(adapter.data.getJSONObject(adapter.selected).getJSONArray("pages").length()-1);
            setTitle(adapter.data.getJSONObject(adapter.selected).getString("title"));
        }
        catch(JSONException e) {}

        // The adapter is attached only after its data is parsed, because getCount returns 0 while
        // data is null.
        pager.setAdapter(adapter);

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) { }
            @Override
            public void onPageSelected(int i) { sb.setProgress(i); }
            @Override
            public void onPageScrollStateChanged(int i) { }
        });
    }

    //Render help menu in case HELP is called from menu bar
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The topic menu is offered only when help was opened without a specific topic.
        if (helpPageID == -1) getMenuInflater().inflate(R.menu.help_menu, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.help_menu_clear)
        {
            //clear onRun help flags
            SharedPreferences sharedPref = this.getSharedPreferences("gr.raltaren.ixsavel", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            // Topics 0 to 4 are reset from "ok" (written in onStop) back to "-", and a long toast
            // confirms the reset.
            for(int i=0; i<5; i++) editor.putString("display_help_" + i, "-");
            editor.commit();
            Toast.makeText(this,"Ενεργοποιήθηκε η αυτόματη εμφάνιση βοήθειας κατά την πλοήγηση στις λειτουργίες της εφαρμογής.",Toast.LENGTH_LONG).show();
        }
        else
        {
            // Menu items map to topic indices 0 to 4; the title shown comes from the menu item
            // rather than from the JSON.
            if (item.getItemId() == R.id.help_menu0) adapter.selected = 0;
            if (item.getItemId() == R.id.help_menu1) adapter.selected = 1;
            if (item.getItemId() == R.id.help_menu2) adapter.selected = 2;
            if (item.getItemId() == R.id.help_menu3) adapter.selected = 3;
            if (item.getItemId() == R.id.help_menu4) adapter.selected = 4;
            setTitle(item.getTitle());
            ViewPager pager = findViewById(R.id.help_pager);
            // Re-attaching the adapter makes the pager drop its current pages and request new ones
            // for the newly selected topic.
            pager.setAdapter(adapter);
            SeekBar sb = findViewById(R.id.seekBar);
            // The range is recomputed from the new topic's page count, and the bar is rewound to
            // the first page.
            sb.setMax(adapter.getCount() - 1);
            sb.setProgress(0);
        }
        return super.onOptionsItemSelected(item);
    }

    //check-box handler for onRun help
    @Override
    protected void onStop()
    {
        super.onStop();
        CheckBox cb = findViewById(R.id.checkBox);
        // Only the topic currently held in adapter.selected is marked, and only when the box is
        // checked at stop time.
        if (cb.isChecked())
        {
            SharedPreferences sharedPref = this.getSharedPreferences("gr.raltaren.ixsavel", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("display_help_" + adapter.selected, "ok");
            editor.commit();
        }
    }
}
