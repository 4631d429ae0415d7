/*
 * Performs blocking HTTP GET requests and sends the device token to the server off the UI thread.
 * get() returns the body with a newline after every line when the status is 200. On any other
 * status, or on an IO or URL failure, it returns an empty string, so callers cannot tell an error
 * from an empty body. setToken() runs get() inside LoadData and ignores the result.
 */
package gr.raltaren.ixsavel;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

public class callHTTP {

    public static String get(String wurl) {
        String mResult = "";
        try {
            URL url = new URL(wurl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // 30-second limits on connecting and on each read.
            conn.setReadTimeout(30000);
            conn.setConnectTimeout(30000);
            conn.connect();

            int responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                mResult = "";
                String line;
                while ((line = br.readLine()) != null) {
                    mResult += line + "\n";
                }
                br.close();
            }
            conn.disconnect();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            mResult = "";
        } catch (ProtocolException e) {
            e.printStackTrace();
            mResult = "";
        } catch (MalformedURLException e) {
            mResult = "";
            e.printStackTrace();
        } catch (IOException e) {
            mResult = "";
            e.printStackTrace();
        }
        return mResult;
    }

    public static void setToken() {
        // Skips the request until all three MainActivity values are set.
        if (MainActivity.FCMToken == null || MainActivity.activkey == null || MainActivity.UAID == null) return;
        LoadData task = new LoadData();
        task.execute(new String[]{"https://app-server.example/data/set_token.php?d=" + MainActivity.UAID + "&q=" + MainActivity.activkey + "&token=" + MainActivity.FCMToken});
    }

    static class LoadData extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            // Runs on the background thread because get() blocks on the network.
            return callHTTP.get(params[0]);
        }

        @Override
        protected void onPostExecute(String data) {
        }


    }

}
