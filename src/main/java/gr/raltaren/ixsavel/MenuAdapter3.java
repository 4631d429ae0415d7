/*
 * Shows a fixed menu of eleven entries in a RecyclerView and sends a tapped entry's index to the
 * activity's page loader. onBindViewHolder gives each row a height that is a share of the screen,
 * and hides or dims rows based on the activity's unlocked flag and the static
 * MainActivity.turtledovekey. It stores the row index in the view's tag and sets its opacity. The
 * ViewHolder's click handler later reads both, so binding must run before a click can load the
 * right page.
 */
package gr.raltaren.ixsavel;

import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public class MenuAdapter3 extends RecyclerView.Adapter<MenuAdapter3.ViewHolder> {
    public MainActivity activity;
    /**
     * Row captions by position; the embedded \n splits a caption over two lines.
     */
    public static final String[] titles = {
            "ΕΝΕΡΓΟΠΟΙΗΣΗ",
            "ΡΥΘΜΙΣΕΙΣ\nΚΥΝΗΓΙΟΥ",
            "ΚΑΡΠΩΣΗ\nΤΡΥΓΟΝΙΟΥ",
            "ΜΗΤΡΩΟ\nΚΥΝ.ΣΚΥΛΩΝ",
            "ΣΗΜΕΙΑ\nΕΝΔΙΑΦΕΡΟΝΤΟΣ",
            "ΣΗΜΑ ΚΙΝΔΥΝΟΥ",
            "ΗΜΕΡΟΛΟΓΙΟ\nΚΥΝΗΓΟΥ",
            "ΑΝΑΚΟΙΝΩΣΕΙΣ",
            "ΡΥΘΜΙΣΤΙΚΗ",
            "ΚΑΘΗΜΕΡΙΝΕΣ\nΕΙΔΗΣΕΙΣ",
            "ΠΛΗΡΟΦΟΡΙΕΣ"
    };
    /**
     * Background drawable for each position; the resource names do not follow position order
     * (button10 sits at index 3).
     */
    public final int[] img = {
            R.drawable.button0,
            R.drawable.button1,
            R.drawable.button2,
            R.drawable.button10,
            R.drawable.button3,
            R.drawable.button4,
            R.drawable.button5,
            R.drawable.button6,
            R.drawable.button7,
            R.drawable.button8,
            R.drawable.button9,
    };
    /**
     * Small icon drawn on each row, indexed by the same position as titles and img.
     */
    public final int[] imgIcons = {
            R.drawable.menu_icon1,
            R.drawable.menu_icon3,
            R.drawable.menu_icon1,
            R.drawable.menu_icon10,
            R.drawable.menu_icon2,
            R.drawable.menu_icon4,
            R.drawable.menu_icon5,
            R.drawable.menu_icon7,
            R.drawable.menu_icon8,
            R.drawable.menu_icon6,
            R.drawable.menu_icon9,
    };
    /**
     * Entries marked true are drawn at full opacity, and so stay clickable, even while
     * activity.unlocked is false.
     */
    public final boolean[] free = {
            true,
            false,
            true,
            true,
            true,
            false,
            false,
            true,
            true,
            true,
            true,
            true,
    };

    public MenuAdapter3(MainActivity actv) {
        this.activity = actv;
    }

    @Override
    public MenuAdapter3.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every view type maps to the same layout; getItemViewType returns 0, so only index 0 is
        // used.
        int[] resources = {R.layout.item_menu3,R.layout.item_menu3,R.layout.item_menu3};
        int resource=resources[viewType];

        View v = LayoutInflater.from(parent.getContext())
                .inflate(resource, null);
        ViewHolder vh=new ViewHolder(v, activity);
        // The whole row is the click target, and the holder handles the click.
        v.setOnClickListener(vh);
        return vh;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public void onBindViewHolder(MenuAdapter3.ViewHolder holder, int position) {
        // getItemId returns the position unchanged, so i equals position and indexes every array
        // directly.
        int i = (int) getItemId(position);

        // The screen is divided among 11 rows, or 10 once unlocked, because the first entry is
        // then hidden.
        float rows = 11f;
        if (activity.unlocked) rows = 10f;
        boolean isHidden = false;
        // Entry 0 is hidden once unlocked; entries 2 and 3 are hidden when the key is "-", and
        // entry 3 is also hidden for keys starting with "R".
        if (activity.unlocked && position == 0) isHidden=true;
        if (MainActivity.turtledovekey.equals("-") && position == 2) isHidden=true;
        if (MainActivity.turtledovekey.equals("-") && position == 3) isHidden=true;
        if (MainActivity.turtledovekey.startsWith("R") && position == 3) isHidden=true;

        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Worked example: heightPixels 1920 gives 1728 after the 0.9 factor, and 1728 / 11 rounds
        // to 157.
        int itemHeight = (int) Math.round(dm.heightPixels*0.9);
        itemHeight = Math.round(itemHeight / rows);
        // At a scaledDensity of 2 the floor is 140 px, so the 157 px row from the example above is
        // kept.
        int minHeight= Math.round(70f*dm.scaledDensity);
        if (itemHeight<minHeight) itemHeight=minHeight;
        // A hidden row gets zero height as well as GONE, so it leaves no gap in the list.
        if (isHidden) itemHeight=0;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemHeight);
        holder.itemView.setLayoutParams(params);
        ((ImageView)holder.itemView.findViewById(R.id.menu_img)).setImageResource(img[i]);
        ((TextView)holder.itemView.findViewById(R.id.menu_title)).setText(titles[i]);
        ((ImageView)holder.itemView.findViewById(R.id.menu_icon)).setImageResource(imgIcons[i]);

        holder.itemView.setVisibility(isHidden?View.GONE:View.VISIBLE);
        // onClick reads this tag back as the page index passed to loadPage.
        holder.itemView.setTag(Integer.valueOf(i));
        // The opacity doubles as the lock flag, since onClick only acts when alpha is exactly 1.
        holder.itemView.setAlpha((free[i] || activity.unlocked)?1f:0.3f);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        // The item count comes from titles; the other arrays are read at the same indices.
        return titles.length;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public MainActivity activity;

        public ViewHolder(View v, MainActivity actv) {
            super(v);
            activity=actv;
        }

        @Override
        public void onClick(View view) {
            // dimmed (locked) entries are not clickable
            if (view.getAlpha()==1f) activity.loadPage((Integer)view.getTag());
        }
    }
}
