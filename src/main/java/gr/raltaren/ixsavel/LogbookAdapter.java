/*
 * Supplies a list of game species for picking, one row per non-empty entry of titles, each showing
 * a picture and an HTML-formatted name. Row positions are shifted by one against titles, so
 * position p shows titles[p + 1] and the drawable named "anim" followed by p + 1, and getItemId
 * reports that same shifted number. The same numbering is shared with LogbookEditAdapter, which
 * looks up names and pictures here by a line's anim_id.
 */
package gr.raltaren.ixsavel;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

public class LogbookAdapter extends BaseAdapter {
    /**
     * Index 0 is empty so that valid species numbers start at 1, and each index doubles as the
     * suffix of the matching drawable name.
     */
    public static final String[] titles = new String[]{
            "",
            "Αγριοκούνελο <br><small>(Oryctolagus cuniculus)</small>",
            "Αγριόχοιρος <br><small>(Sus scrofa)</small>",
            "Αλεπού <br><small>(Vulpes vulpes)</small>",
            "Ζαρκάδι <br><small>(Carpeolus carpeolus)</small>",
            "Λαγός <br><small>( Lepus europaeus)</small>",
            "Λύκος <br><small>(Canis lupus)</small>",
            "Πετροκούναβο <br><small>(Martes foina)</small>",
            "Αγριοπερίστερο <br><small>(Columba livia)</small>",
            "Γερακότσιχλα <br><small>(Turdus pilaris)</small>",
            "Δενδρότσιχλα <br><small>(Turdus viscivorus)</small>",
            "Καρακάξα <br><small>(Pica pica)</small>",
            "Κάργια <br><small>(Corvus monedula)</small>",
            "Κοκκινότσιχλα <br><small>(Turdus iliacus)</small>",
            "Κότσυφας <br><small>(Turdus merula)</small>",
            "Κουρούνα <br><small>(Corvus corone)</small>",
            "Μπεκάτσα <br><small>(Scolopax rusticola)</small>",
            "Νησιωτική Πέρδικα <br><small>(Alectoris chukar)</small>",
            "Ορτύκι <br><small>(Coturnix coturnix)</small>",
            "Πεδινή Πέρδικα <br><small>(Perdix perdix)</small>",
            "Πετροπέρδικα<br><small>(Alectoris graeca)</small>",
            "Σιταρήθρα <br><small>(Alauda arvensis)</small>",
            "Τρυγόνι <br><small>(Streptopelia turtur)</small>",
            "Τσίχλα <br><small>(Turdus philomelos)</small>",
            "Φάσα <br><small>(Columba palumbus)</small>",
            "Φασιανός <br><small>(Phasianus colchicus)</small>",
            "Φασοπερίστερο <br><small>(Columba oenas)</small>",
            "Ψαρόνι <br><small>(Sturnus vulgaris)</small>",
            "Ασπρομετωπόχηνα <br><small>(Anser albifrons)</small>",
            "Καλημάνα <br><small>(Vanellus vanellus)</small>",
            "Κιρκίρι <br><small>(Anas crecca)</small>",
            "Κουφομπεκάτσινο <br><small>(Lymnocryptes minimus)</small>",
            "Κυνηγόπαπια <br><small>(Aythya ferina)</small>",
            "Μπεκατσίνι <br><small>(Gallinago gallinago)</small>",
            "Νερόκοτα <br><small>(Gallinula chloropus)</small>",
            "Πρασινοκέφαλη <br><small>(Anas platyrhynchos)</small>",
            "Σαρσέλα <br><small>(Anas querquedula)</small>",
            "Σουβλόπαπια <br><small>(Anas acuta)</small>",
            "Σταχτόχηνα <br><small>(Anser anser)</small>",
            "Σφυριχτάρι <br><small>(Anas penelope)</small>",
            "Τσικνόπαπια <br><small>(Aythya fuligula)</small>",
            "Φαλαρίδα <br><small>(Fulica atra)</small>",
            "Φλυαρόπαπια  <br><small>(Anas strepera)</small>",
            "Χουλιαρόπαπια <br><small>( Anas clypeata)</small>",
            "Χωραφόχηνα <br><small>(Anser fabalis)</small>"};

    @Override
    public int getCount() {
        // The empty entry at index 0 gets no row, so the count is one less than the array length.
        return titles.length - 1;
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    /**
     * Resolves the drawable named "anim" plus the number, looked up by name in the app package;
     * getIdentifier returns 0 when no such drawable exists.
     */
    public static int getRes(Context who, int i) {
        return who.getResources().getIdentifier("anim" + i, "drawable", who.getPackageName());
    }

    @Override
    public long getItemId(int i) {
        // Returns the species number, not the position: position 0 gives 1, matching the index
        // getView uses.
        return i + 1;
    }


    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // titles[0] is an empty placeholder, so positions are shifted by one
        i++;

        // A recycled row view is reused as is; only a missing one is inflated.
        if (view == null) {
            LayoutInflater li = LayoutInflater.from((viewGroup.getContext()));
            view = li.inflate(R.layout.item_logbook, null);
        }

        // For position 2, i is now 3, so this loads the drawable "anim3" and the next lines show
        // titles[3], keeping picture and name on the same index.
        Picasso.get().load(getRes(viewGroup.getContext(), i)).fit().into(((ImageView) view.findViewById(R.id.menu_img)));

        TextView tv = view.findViewById(R.id.menu_title);
        tv.setText(Html.fromHtml(titles[i]));

        return view;
    }
}
