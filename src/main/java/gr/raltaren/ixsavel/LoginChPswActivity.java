/*
 * Reuses the login layout as a password-change window for the account stored in account_name. The
 * name field is filled and locked, the reset button is hidden, and the main button sends the new
 * password with the device id to the account service. An ok reply closes the window and an error
 * reply is shown in a dialog.
 */
package gr.raltaren.ixsavel;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class LoginChPswActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // Falls back to "-" when no account has been stored, and that value is then shown in the
        // locked field.
        String name = sharedPref.getString("account_name", "-");

        setTitle("ΑΛΛΑΓΗ ΚΩΔΙΚΟΥ");

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        int width = (int) Math.round(dm.widthPixels * 0.9);
        // 90% of the screen width and 80% of its height, slightly taller than the login window.
        int height = (int) Math.round(dm.heightPixels * 0.8);

        getWindow().setLayout(width, height);

        Button btn = findViewById(R.id.loginbutton);
        btn.setText("ΑΛΛΑΓΗ");
        btn.setOnClickListener(view ->doChangePsw());

        ((EditText)findViewById(R.id.txtName)).setText(name);
        findViewById(R.id.txtName).setEnabled(false);

        Button resetBtn = findViewById(R.id.resetpswbutton);
        resetBtn.setVisibility(View.GONE);

        callHTTP.setToken();
    }

    /**
     * Only checks that the password is not empty; returns "ok" or the message to show.
     */
    public String checkValidAccount(String psw)
    {
        if (TextUtils.isEmpty(psw)) return "Παρακαλώ συμπληρώστε τον κωδικό";

            return "ok";
    }

    public void doChangePsw()
    {
        changePswTask  ch=new changePswTask();
        String psw=((EditText)findViewById(R.id.txtPsw)).getText().toString();

        MainActivity.hideKeyboard(this);

        String check=checkValidAccount(psw);
        if (check.equals("ok")) {
            ch.execute(psw);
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

    class changePswTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            String url="https://logbook-data.example/data/set_account_psw.php?";

            try {
                url+="uaid="+ MainActivity.UAID;
                // The account name is not sent: the query carries the device id and the
                // URL-encoded new password.
                url+="&psw="+ URLEncoder.encode(params[0], "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            return callHTTP.get(url);
        }

        @Override
        protected void onPostExecute(String s) {
            // Replies starting with neither ok nor error: leave the window open with no message.
            if (s.startsWith("ok")) {
                finish();
            }


            if (s.startsWith("error:")) {
                new AlertDialog.Builder(LoginChPswActivity.this,R.style.IxsavelAlert)
                        .setMessage(s.substring(6))
                        .setPositiveButton("ΟΚ", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                            }
                        })
                        .show();
            }
        }
    }
}
