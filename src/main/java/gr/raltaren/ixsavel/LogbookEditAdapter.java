/*
 * Shows one day's logbook as an editable list: a date header row, one row per species line with
 * its count, and, unless readonly, a final "new species" row. loadData fills the adapter with its
 * own copies of the lines, so counts changed here do not touch the caller's list until it reads
 * data back. Holding the plus or minus button on a line calls stepCount, which changes the count
 * and reschedules itself on a Handler with a shrinking delay. touchedView and touchedTimer are
 * shared by both buttons of every row, so only one button repeats at a time.
 */
package gr.raltaren.ixsavel;

import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class LogbookEditAdapter extends BaseAdapter {

    /**
     * Lines in display order; row i, for i from 1, shows data[i - 1].
     */
    public ArrayList<logbook_data.logbookLine> data;
    public String hdate;
    public boolean readonly = false;

    /**
     * The button currently held, or null; each scheduled repeat checks it before stepping.
     */
    public View touchedView = null;
    /**
     * Delay in milliseconds before the next repeat, reset to 1000 on each press.
     */
    public long touchedTimer=1000;

    /**
     * Builds new line objects so edits to counts stay in the returned list; lines with count 0 or
     * below are dropped, so an input of counts 3, 0, 2 yields two lines.
     */
    public static ArrayList<logbook_data.logbookLine> copyData(ArrayList<logbook_data.logbookLine> in) {
        ArrayList<logbook_data.logbookLine> ret = new ArrayList<>();
        for (logbook_data.logbookLine line:in) {
            if (line.count>0) {
                logbook_data.logbookLine x = new logbook_data.logbookLine();
                x.count = line.count;
                x.anim_id = line.anim_id;
                ret.add(x);
            }
        }
        return ret;
    }

    /**
     * data must be set through here before any row past the header is drawn, since getView and
     * stepCount read data without a null check.
     */
    public void loadData(ArrayList<logbook_data.logbookLine> in) {
        data = copyData(in);
        notifyDataSetChanged();
    }

    /**
     * Appends without calling notifyDataSetChanged, so the new row shows only after the list is
     * next notified.
     */
    public void addKind(int which, int count) {
        logbook_data.logbookLine l = new logbook_data.logbookLine();
        l.anim_id = which;
        l.count = count;
        data.add(l);
    }

    @Override
    public int getCount() {
        // One row for the date header, plus one for the "new species" row when editing is allowed,
        // plus one per line: three lines and not readonly give 5 rows.
        int ret =1;
        if (!readonly) {
            ret++;
        }

        if (data!=null) ret += data.size();
        return ret;
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        // Header and trailing rows have no species and report -1; line rows report the species
        // number used to index LogbookAdapter.titles.
        if ((i>0)&&(i<=data.size())) {
            return data.get(i - 1).anim_id;
        }
        else {
            return -1;
        }
    }

    @Override
    public View getView(final  int i, View view, ViewGroup viewGroup) {
        if (view == null) {
            LayoutInflater li = LayoutInflater.from((viewGroup.getContext()));
            view = li.inflate(R.layout.item_atlantas_row, null);
        }
        if (i  == 0) {
            // date
            String title = "<big>"+hdate+"</big>";
            TextView tv = view.findViewById(R.id.title);
            tv.setText(Html.fromHtml(title));
            tv.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            view.findViewById(R.id.img).setVisibility(View.GONE);
            view.findViewById(R.id.plusminus).setVisibility(View.GONE);
        } else if (i  >= data.size()+1) {
            String title = "<big>Νέο Είδος</big>";
            TextView tv = view.findViewById(R.id.title);
            tv.setText(Html.fromHtml(title));
            tv.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
            ((ImageView)view.findViewById(R.id.img)).setImageResource(R.drawable.ic_control_point_white_24dp);
            view.findViewById(R.id.img).setVisibility(View.VISIBLE);
            view.findViewById(R.id.plusminus).setVisibility(View.GONE);
            ((ImageView)view.findViewById(R.id.img)).setScaleType(ImageView.ScaleType.FIT_CENTER);
        } else {
            logbook_data.logbookLine line = data.get(i-1);
            // anim_id indexes LogbookAdapter.titles directly, so it must lie between 1 and the
            // last index of that array.
            String title = LogbookAdapter.titles[line.anim_id];
            // A negative count is clamped to 0 in the data itself before it is shown.
            if (line.count<0) line.count = 0;
            TextView tv = view.findViewById(R.id.title);
            tv.setText(Html.fromHtml(title));
            tv.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
            ((ImageView) view.findViewById(R.id.img)).setImageResource(LogbookAdapter.getRes(viewGroup.getContext(), line.anim_id));
            ((ImageView)view.findViewById(R.id.img)).setScaleType(ImageView.ScaleType.CENTER_CROP);
            ((TextView) view.findViewById(R.id.plusminus_txt)).setText(String.valueOf(line.count));
            view.findViewById(R.id.img).setVisibility(View.VISIBLE);
            view.findViewById(R.id.plusminus).setVisibility(View.VISIBLE);
            // Readonly hides both buttons, so no touch listener can fire and counts stay fixed.
            view.findViewById(R.id.plusButton).setVisibility((readonly?View.GONE:View.VISIBLE));
            view.findViewById(R.id.minusButton).setVisibility((readonly?View.GONE:View.VISIBLE));
            // The tag holds the index into data, which stepCount reads back to step the right line.
            view.findViewById(R.id.plusButton).setTag(i-1);
            view.findViewById(R.id.minusButton).setTag(i-1);
            view.findViewById(R.id.plusButton).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(final View v, MotionEvent motionEvent) {
                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // Each new press restarts the repeat from its slowest delay and claims
                            // touchedView, which also stops a repeat still running for another
                            // button.
                            touchedTimer = 1000;
                            touchedView = v;
                            // The first step happens at once on press; later steps come from
                            // stepCount rescheduling itself.
                            stepCount(v, 1);
                            return true;
                        case MotionEvent.ACTION_UP:
                            // Clearing touchedView makes the next scheduled stepCount do nothing,
                            // which ends the repeat.
                            touchedView = null;
                            return true;
                        case MotionEvent.ACTION_CANCEL:
                            touchedView = null;
                            return true;
                    }
                    return true;
                }
            });
            view.findViewById(R.id.minusButton).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(final View v, MotionEvent motionEvent) {
                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            touchedTimer = 1000;
                            touchedView = v;
                            stepCount(v, -1);
                            return true;
                        case MotionEvent.ACTION_UP:
                            touchedView = null;
                            return true;
                        case MotionEvent.ACTION_CANCEL:
                            touchedView = null;
                            return true;
                    }
                    return true;
                }
            });
        }
        return view;
    }

    // Steps the count while the button is held, repeating faster each time (count kept within 0..99)
    public void stepCount(final View v,final Integer step) {
        // At 0 a minus step and at 99 a plus step return before rescheduling, so holding the
        // button stops at the limit.
        if ((data.get((int)v.getTag()).count<=0)&&(step==-1)) return;
        if ((data.get((int)v.getTag()).count>=99)&&(step==1)) return;
            // A repeat scheduled before the button was released or another button pressed finds a
            // different touchedView and does nothing, ending that chain.
            if (v==touchedView) {
            data.get((int)v.getTag()).count+=step;
            notifyDataSetChanged();
            if (touchedTimer>100) {
                // The delay shrinks by a fifth while above 100 ms and is reduced before the first
                // repost, so holding gives 800, 640, 512, 410, 328, 262, 210, 168, 134, 107, then
                // 86 ms from then on.
                touchedTimer = Math.round((touchedTimer * 0.8));
            }
            // The Handler posts onto the calling thread's looper, which is the UI thread when
            // called from the touch listener.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    stepCount(v, step);
                }
            }, (touchedTimer >1000? 1000 :touchedTimer ));
        }
    }
}
