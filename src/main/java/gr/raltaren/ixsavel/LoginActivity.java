/*
 * Shows a dialog-sized login window where the user enters an e-mail and password, checks them
 * locally and submits them to the account service in a background task. A successful reply stores
 * the e-mail as account_name, clears DataUpdater.loaded and closes the activity. An error reply is
 * shown in a dialog; a warn reply asks for confirmation and, if accepted, repeats the login with
 * the ins flag set to 1. The reset button sends only the e-mail to a password-reset request and
 * shows the reply as a toast.
 */
package gr.raltaren.ixsavel;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class LoginActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        // The window takes 90% of the screen width and 75% of its height, e.g. 1080×1920 pixels
        // gives 972×1440.
        int width = (int) Math.round(dm.widthPixels * 0.9);
        int height = (int) Math.round(dm.heightPixels * 0.75);

        getWindow().setLayout(width, height);

        Button btn = findViewById(R.id.loginbutton);
        setTitle("ΣΥΝΔΕΣΗ ΧΡΗΣΤΗ");
        // A login started from the button sends ins as "0"; only confirming the warn dialog
        // resends with "1".
        btn.setOnClickListener(view ->doLogin("0"));

        Button resetBtn = findViewById(R.id.resetpswbutton);
        resetBtn.setOnClickListener(view ->doResetPsw());

        callHTTP.setToken();
    }

    /**
     * Returns "ok" when both fields are filled and the name matches Android's e-mail pattern,
     * otherwise the message to show; callers test for "ok".
     */
    public String checkValidAccount(String user_name,String psw)
    {
        if (TextUtils.isEmpty(user_name)) return "Παρακαλώ συμπληρώστε το e-Mail";
        if (TextUtils.isEmpty(psw)) return "Παρακαλώ συμπληρώστε τον κωδικό";

        boolean validEmail = android.util.Patterns.EMAIL_ADDRESS.matcher(user_name).matches();
        if (validEmail)
            return "ok";
        else
            return "Λάθος λογαριασμός e-Mail";
    }

    public void doResetPsw()
    {
        String user_name=((EditText)findViewById(R.id.txtName)).getText().toString();

        String res="ok";
        if (TextUtils.isEmpty(user_name))
            res= "Παρακαλώ συμπληρώστε το e-Mail";
        else {
            boolean validEmail = android.util.Patterns.EMAIL_ADDRESS.matcher(user_name).matches();
            if (!validEmail)
                res= "Λάθος λογαριασμός e-Mail";
        }

        // The reset request runs only for a well-formed address; otherwise the message is shown as
        // a toast and nothing is sent.
        if (res=="ok") {
            resetPswTask ch=new resetPswTask();
            MainActivity.hideKeyboard(this);
            ch.execute(user_name);
        } else {
            Toast.makeText(this, res, Toast.LENGTH_LONG).show();
        }
    }




    public void doLogin(String ins)
    {
        loginTask  ch=new loginTask();
        String user_name=((EditText)findViewById(R.id.txtName)).getText().toString();
        String psw=((EditText)findViewById(R.id.txtPsw)).getText().toString();

        MainActivity.hideKeyboard(this);

        String check=checkValidAccount(user_name,psw);
        if (check.equals("ok")) {
            ch.execute(user_name, psw,ins);
        } else {
            new AlertDialog.Builder(this,R.style.IxsavelAlert)
                    .setMessage(check)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    })
                    .show();
        }
    }

    /**
     * Runs after the server accepted the login; commit writes the name synchronously before the
     * activity finishes.
     */
    public void setAccountName()
    {
        String user_name=((EditText)findViewById(R.id.txtName)).getText().toString();

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("account_name", user_name);
        editor.commit();
        DataUpdater.loaded=false;

        finish();
    }

    class resetPswTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            String url="https://logbook-data.example/data/reset_psw.php?";

            try {
                // The e-mail is URL-encoded so characters such as + survive in the query string;
                // the device id is appended as it is.
                url+="e="+ URLEncoder.encode(params[0], "utf-8");
                url+="&u="+ MainActivity.UAID;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // The server's reply text is shown to the user unchanged in onPostExecute.
            return callHTTP.get(url);
        }

        @Override
        protected void onPostExecute(String s) {
            Toast.makeText(LoginActivity.this, s, Toast.LENGTH_LONG).show();
        }
    }

    class loginTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            String url="https://logbook-data.example/data/set_account.php?";

            try {
                // Name, password and ins flag are URL-encoded before being placed in the query.
                url+="name="+ URLEncoder.encode(params[0], "utf-8");
                url+="&psw="+ URLEncoder.encode(params[1], "utf-8");
                url+="&ins="+ URLEncoder.encode(params[2], "utf-8");
                url+="&uaid="+ MainActivity.UAID;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            return callHTTP.get(url);
        }

        @Override
        protected void onPostExecute(String s) {
            // Replies are told apart by prefix: ok stores the account, error: shows the text after
            // its six-character prefix, and warn: shows the text after its five-character prefix
            // with a yes/no choice. Any other reply produces no visible result.
            if (s.startsWith("ok")) {
                setAccountName();
            }

            if (s.startsWith("error:")) {
                new AlertDialog.Builder(LoginActivity.this,R.style.IxsavelAlert)
                        .setMessage(s.substring(6))
                        .setPositiveButton("ΟΚ", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                            }
                        })
                        .show();
            }
            if (s.startsWith("warn:")) {
                new AlertDialog.Builder(LoginActivity.this,R.style.IxsavelAlert)
                        .setMessage(s.substring(5))
                        .setPositiveButton("Ναι", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Confirming reads both fields again and resends them with ins set
                                // to "1".
                                doLogin("1");
                            }
                        })
                        .setNegativeButton("Όχι", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                            }
                        })
                        .show();
            }

        }
    }
}
