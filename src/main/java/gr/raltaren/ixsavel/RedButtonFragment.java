/*
 * Screen for sending a prepared text message to chosen contacts, with the device's last known
 * location appended when one is available. The message box and the contact list are both restored
 * from and saved to the activity's private preferences, and RedButtonAdapter manages the list.
 * Tapping the add row opens the phone contact picker, and onActivityResult adds the chosen number.
 * Tapping a contact toggles whether it receives the message. The button hands the enabled numbers
 * and the message to the device's messaging app.
 */
package gr.raltaren.ixsavel;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;

public class RedButtonFragment extends ParentFragment {

    private FusedLocationProviderClient mFusedLocationClient;
    public Location currentLocation;
    public RedButtonAdapter adapter;
    public ListView listview;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment

        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        View v = inflater.inflate(R.layout.fragment_red_button, container, false);

        ImageButton btn = v.findViewById(R.id.imageButton);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity.hideKeyboard(activity);
                activity.switchBackButton(true);
                sendSMS();
            }
        });

        final EditText edittext = v.findViewById(R.id.input_msg);

        String txt = activity.getPreferences(Context.MODE_PRIVATE).getString("redbutton_msg", "");
        // Empty stored text leaves the layout's own default in place.
        if (!txt.equals("")) edittext.setText(txt);

        edittext.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Saved on every edit so the message survives leaving the screen.
                SharedPreferences sharedPref = activity.getPreferences(Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putString("redbutton_msg", editable.toString());
                editor.commit();
            }
        });

        listview = v.findViewById(R.id.listview);
        adapter = new RedButtonAdapter();
        // Must load before setAdapter so getCount and getView see the stored contacts.
        adapter.loadPersons(activity);
        listview.setAdapter(adapter);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                // Matches the adapter's add row, which sits just past the last contact.
                if (i >= adapter.data.size()) {

                    if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                        // Returns without opening the picker, so once permission is granted the
                        // user must tap again.
                        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_CONTACTS}, MainActivity.PERM_READ_CONTACTS);
                        return;
                    }

                    Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                    // Limiting the picker to phone entries makes the result a phone data row,
                    // which carries the number columns read in onActivityResult.
                    contactPickerIntent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
                    // 301 identifies this request in onActivityResult.
                    startActivityForResult(contactPickerIntent, 301);

                } else {
                    adapter.togglePerson(i);
                }
            }
        });

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((MainActivity) getActivity()).displayHelp(2);
    }

    public boolean backPressed() {
        return false; // Not handling this
    }

    @Override
    public void fragmentLoadCompleted() {
        super.fragmentLoadCompleted();

        // The location is looked up once the fragment has loaded; both location permissions must
        // already be granted, and none are requested here.
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(activity);

        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mFusedLocationClient.getLastLocation().addOnSuccessListener(activity, new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location location) {
                    // The last location can be null when none is cached, and then any earlier
                    // value is kept.
                    if (location != null) {
                        currentLocation = location;
                    }
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 301 && resultCode == Activity.RESULT_OK) {

            Uri contactUri = data.getData();
            Cursor contactCursor = activity.getContentResolver().query(contactUri, null, null, null, null);

            // Each returned row with a number is added and saved, and a row without one shows a
            // toast instead.
            if (contactCursor.getCount() > 0) {
                while (contactCursor.moveToNext()) {

                    String name = contactCursor.getString(contactCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                    String hasNumber = contactCursor.getString(contactCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER));
                    // HAS_PHONE_NUMBER is read as text and parsed before the comparison.
                    if (Integer.parseInt(hasNumber) > 0) {
                        String phone = contactCursor.getString(contactCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA1));
                        adapter.addPerson(name, phone);
                        adapter.savePersons(activity);
                        adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(activity, "Δεν βρέθηκε καταχωρημένος αριθμός τηλεφώνου στην επαφή.", Toast.LENGTH_LONG).show();
                    }
                }
            }
            contactCursor.close();
        }
    }

    public void sendSMS() {
        // Read through the activity's view hierarchy, so the fragment's layout must be attached.
        String msg = String.valueOf(((EditText) activity.findViewById(R.id.input_msg)).getText());
        String sendto = "smsto:";
        // Enabled numbers A and B give "smsto:A;B;", with a trailing separator.
        for (int i=0; i<adapter.data.size(); i++) {
            if (adapter.data.get(i).enabled) {
                sendto += adapter.data.get(i).phone + ";";
            }
        }
        // Without a location, the message is sent exactly as typed.
        if (currentLocation != null) {
            String ll = currentLocation.getLatitude() + "," + currentLocation.getLongitude();
            msg += " http://maps.google.com/?q=" + ll;
        }
        // SENDTO opens a messaging app with recipients and body filled in, and the user still
        // sends it from there.
        Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(sendto));
        smsIntent.putExtra("sms_body", msg);
        startActivity(smsIntent);
    }
}
