/*
 * Supplies the eight main menu rows to a ListView, pairing titles[i] with img[i] by position, so
 * both arrays must keep the same length and order.
 */
package gr.raltaren.ixsavel;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class MenuAdapter extends BaseAdapter {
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
	 * The row count comes from titles, so img needs at least as many entries.
	 */
	public int getCount() {
		return titles.length;
	}

	public Object getItem(int i) {
		return null;
	}

	public long getItemId(int i) {
		return i;
	}

	@SuppressLint("ViewHolder")
	public View getView(int i, View view, ViewGroup viewGroup) {
		// A recycled row is reused as is, and item_menu is inflated only when none is passed in.
		if (view == null) view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_menu, null);
		ImageView icon = view.findViewById(R.id.menu_img);
		icon.setImageResource(img[i]);
		TextView title = view.findViewById(R.id.menu_title);
		title.setText(titles[i]);
		return view;
	}
}
