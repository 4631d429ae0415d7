/*
 * Builds the info screen: a version and licence label, account login state, and buttons for
 * registration, contact, help, login, password change and logout. onCreateView chooses the label
 * from activity.unlocked and from a stored activation key for IAP_year. onResume refreshes the
 * account views and asks MainActivity to update its data. Login state is the "account_name" entry
 * in the default shared preferences, with "-" meaning logged out. Logout removes that entry,
 * refreshes the views and notifies the server in a background task.
 */
package gr.raltaren.ixsavel;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.util.List;

public class InfoFragment extends ParentFragment
{

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // setAccountInfo works on getView(), so it relies on the view from onCreateView already
        // existing, which is the case by onResume.
        setAccountInfo();
        ((MainActivity)getActivity()).updateData();
    }

    /**
     * Joins the names of all notification channels except ixsavel_news, each with a leading comma.
     * For example, channels A and B give ",A,B", then "A,B", then "\n[A,B]"; with no other
     * channels, the result is an empty string.
     */
    public String getChannels()
    {
        String channelNames = "";

        NotificationManager notificationManager = activity.getSystemService(NotificationManager.class);
        List<NotificationChannel> channels = notificationManager.getNotificationChannels();
        for (NotificationChannel channel : channels)
        {
            if (!channel.getId().equals("ixsavel_news"))
            {
                channelNames = channelNames + "," + channel.getName();
            }
        }

        if (channelNames.length()>0) {
            // This drops the leading comma added before the first name.
            channelNames = channelNames.substring(1);
            channelNames = "\n[" + channelNames + "]";
        }
        return channelNames;
    }

    public void setAccountInfo()
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        // A missing account_name reads as "-", the logged-out marker.
        String name = preferences.getString("account_name", "-");

        // When logged out, the login button and tooltip are shown and the account panel is hidden;
        // when logged in, the reverse applies and the name is filled in.
        if (name == "-")
        {
            //not logged in
            this.getView().findViewById(R.id.loginbutton).setVisibility(View.VISIBLE);
            this.getView().findViewById(R.id.logintooltip).setVisibility(View.VISIBLE);
            this.getView().findViewById(R.id.accountInfo).setVisibility(View.GONE);
        }
        else
        {
            //logged in
            this.getView().findViewById(R.id.loginbutton).setVisibility(View.GONE);
            this.getView().findViewById(R.id.logintooltip).setVisibility(View.GONE);

            this.getView().findViewById(R.id.accountInfo).setVisibility(View.VISIBLE);
            ((TextView) getView().findViewById(R.id.textAccountName)).setText(name);
        }
    }

    public void clearAccountInfo()
    {
        new AlertDialog.Builder(getActivity(),R.style.IxsavelAlert)
                .setTitle("Προσοχή!")
                .setMessage("Ο λογαριασμός θα  αποσυνδεθεί.")
                .setPositiveButton("ΑΠΟΣΥΝΔΕΣΗ", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        // The local account entry is removed and the views are refreshed before
                        // the server is told, so the screen does not wait for the network.
                        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.remove("account_name");
                        editor.commit();
                        setAccountInfo();
                        // The background request's response is ignored, so a failed server call
                        // leaves the local logout in place.
                        logoutTask ch = new logoutTask();
                        ch.execute();
                    }})
                .setNegativeButton("ΑΚΥΡΟ", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {}
                }).show();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v =  inflater.inflate(R.layout.fragment_info, container, false);
        String vertext = "Δωρεάν Έκδοση";

        // The unlocked label defaults to reg_year and switches to IAP_year only when an activation
        // key for that year is stored.
        if (activity.unlocked)
        {
            int yyyy = MainActivity.reg_year;

            //If IAB purchased then just show IAP info
            SharedPreferences sharedPref = activity.getPreferences(Context.MODE_PRIVATE);
            // getPreferences reads this activity's own private preference file, separate from the
            // default shared preferences that hold account_name.
            String activKey = sharedPref.getString("activKey_" + MainActivity.IAP_year, "-");
            if (!activKey.equals("-"))
            {
                yyyy = MainActivity.IAP_year;
                // With the in-app activation present, there is nothing left to register, so the
                // button is removed; otherwise it offers activation for IAP_year.
                v.findViewById(R.id.regbutton).setVisibility(View.GONE);
            }
            else
            {
                ((Button) v.findViewById(R.id.regbutton)).setText("ΕΝΕΡΓΟΠΟΙΗΣΗ " + MainActivity.IAP_year);
            }
            vertext = "Πλήρης Έκδοση έως 31/07/" + yyyy;
        }

        //Register
        v.findViewById(R.id.regbutton).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                activity.loadPage(0);
            }
        });
        //Contact
        v.findViewById(R.id.contactbutton).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@mail.example"));
                // createChooser lists the apps that handle a mailto intent; when none exists,
                // ActivityNotFoundException is caught and a short toast is shown.
                try { startActivity(Intent.createChooser(i, "Send email...")); }
                catch (android.content.ActivityNotFoundException ex) { Toast.makeText(getActivity(), "There are no email clients installed.", Toast.LENGTH_SHORT).show(); }

            }
        });
        //Help
        v.findViewById(R.id.helpbutton).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), HelpActivity.class);
                getActivity().startActivity(intent);
            }
        });
        //Login
        v.findViewById(R.id.loginbutton).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), LoginActivity.class);
                getActivity().startActivity(intent);
            }
        });
        //Change PSW
        v.findViewById(R.id.changepswbutton).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), LoginChPswActivity.class);
                getActivity().startActivity(intent);
            }
        });
        //Logout
        v.findViewById(R.id.logoutbutton).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                clearAccountInfo();
            }
        });

        //Set labels
        TextView t = v.findViewById(R.id.textView);
        // The version string is fixed text, followed on a new line by the free or full label
        // chosen above.
        t.setText("v.23.1.1\n" + vertext);

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();

        //show tooltip only if not logged in
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        String name = preferences.getString("account_name", "-");
        // The tooltip animates to full opacity and translationY 0 over one second, after a
        // half-second delay, only when logged out.
        if (name == "-") {
            TextView tooltip = getView().findViewById(R.id.logintooltip);
            tooltip.animate().alpha(1.0f).translationY(0).setDuration(1000).setStartDelay(500).start();
        }
    }

    /**
     * Sends the logout to the server off the main thread, passing name "-" together with
     * MainActivity.UAID; onPostExecute does nothing with the reply.
     */
    class logoutTask extends AsyncTask<String, Void, String>
    {
        @Override
        protected String doInBackground(String... strings)
        {
            String url = "https://api.example/data/set_account.php?name=-&uaid=" + MainActivity.UAID;
            return callHTTP.get(url);
        }
        @Override
        protected void onPostExecute(String s) { }
    }

}
