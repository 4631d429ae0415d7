/*
 * RecyclerView form of the same eight-row menu: onBindViewHolder stores each row's position as the
 * tag of its view, and the holder, set as that view's click listener, reads the tag and passes it
 * to MainActivity.loadPage.
 */
package gr.raltaren.ixsavel;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public class MenuAdapter2 extends  RecyclerView.Adapter<MenuAdapter2.ViewHolder> {
	/**
	 * Titles and img pair by index; getItemCount uses titles, so img needs at least as many
	 * entries.
	 */
	public final static String[] titles ={ "ΡΥΘΜΙΣΕΙΣ ΚΥΝΗΓΙΟΥ",
			"ΣΗΜΕΙΑ ΕΝΔΙΑΦΕΡΟΝΤΟΣ",
			"ΣΗΜΑ ΚΙΝΔΥΝΟΥ",
			"ΗΜΕΡΟΛΟΓΙΟ ΚΥΝΗΓΟΥ",
			"ΡΥΘΜΙΣΤΙΚΗ",
			"ΝΕΑ/ΑΝΑΚΟΙΝΩΣΕΙΣ",
			"ΤΟ ΑΥΤΟΚΙΝΗΤΟ ΜΟΥ",
			"ΟΔΗΓΟΣ ΑΓΟΡΑΣ"};
	public final int[] img = {	R.drawable.button1,
			R.drawable.button2,
			R.drawable.button3,
			R.drawable.button4,
			R.drawable.button5,
			R.drawable.button6,
			R.drawable.button7,
			R.drawable.button8};

	/**
	 * Passed on to every holder so a click can call loadPage.
	 */
	public MainActivity activity;
	public MenuAdapter2(MainActivity actv){
		activity = actv;
	}

	public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		public TextView mTextView;
		public ImageView mImageView;
		public MainActivity activity;
		public ViewHolder(View v,TextView t,ImageView i,MainActivity actv) {
			super(v);
			mTextView = t;
			mImageView = i;
			activity = actv;
		}

		public void onClick(View view) {
			// The tag was set in onBindViewHolder, so the click reports the position the row was
			// last bound to.
			int i = (int) view.getTag();
			activity.loadPage(i);
		}
	}

	public MenuAdapter2.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v =  LayoutInflater.from(parent.getContext()).inflate(R.layout.item_menu, null);
		TextView	t = v.findViewById(R.id.menu_title);
		ImageView	i = v.findViewById(R.id.menu_img);
		MenuAdapter2.ViewHolder vh = new MenuAdapter2.ViewHolder(v,t,i,activity);
		// One holder per inflated view serves as its listener for every position it is later bound
		// to.
		v.setOnClickListener(vh);
		return vh;
	}

	public void onBindViewHolder(ViewHolder holder, int i) {
		holder.mImageView.setImageResource(img[i]);
		holder.mTextView.setText(titles[i]);
		holder.itemView.setTag(i);
	}

	public int getItemCount() {
		return titles.length;
	}
}
