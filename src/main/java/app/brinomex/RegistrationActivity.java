/*
 * Registers the user's email with a server, then moves on to the main screen. A tap on the
 * register view checks connectivity, gathers the install date, version code, device name and
 * model, and validates the email. Only after that does loadContent run a background GET that
 * carries all of them as query parameters. parsJsonObject stores the response's status and message
 * in fields, and the message is shown in a dialog. Only a SUCCESS status makes dismissing that
 * dialog open MainActivity and close this screen.
 */
package app.brinomex;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationActivity extends AppCompatActivity {

    EditText email_et;
    TextView register_tv;

    ProgressDialog progressDialog ;
    String empatt = "^[a-zA-Z0-9_.]+@[a-zA-Z]+\\.[a-zA-Z]+$";
    String status,message,verCode,email;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);
        progressDialog = new ProgressDialog(RegistrationActivity.this);

        register_tv = findViewById(R.id.reg_tv) ;
        email_et = findViewById(R.id.email_id) ;
        register_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // With no connected network, nothing is validated or sent; only the
                // connect-to-internet dialog appears.
                if(isNetworkAvailable())
                {

                    String installDate=getInstallDate();
                    String VersionCode =getVersionCode();
                    String device_name=getDeviceName();
                    String Model_number =getModelNumber();
                    email = email_et.getText().toString().trim();
                    Log.i("installDate = ",String.valueOf(installDate));
                    Log.i("verCode = ",String.valueOf(VersionCode));
                    Log.i("device name = ",device_name);
                    Log.i("modelNumber = ",Model_number);
                    Log.i("email = ",email);

                    // A failed check leaves the user here with the error shown on the field, and
                    // no request is made.
                    if (!isMatch(email,empatt))
                    {
                        email_et.requestFocus();
                        email_et.setError("Invalid Email ID");
                    }

                    else
                    {
                        loadContent(installDate,VersionCode,device_name,Model_number,email);
                    }
                }
                    else
                    {
                        ShowDialog(getString(R.string.Please_Connect_to_Internet_Connection));
                    }


            }
        });

    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // A network that exists but is not yet connected counts as unavailable.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @SuppressLint("StaticFieldLeak")
    private void loadContent(final String installDate, final String verCode, final String brand, final String model_number, final String email) {

        // The request runs on a worker thread because GET blocks; onPreExecute and onPostExecute
        // run on the UI thread and show and close the spinner around it.
        new AsyncTask<String, Void, String>()
        {
            protected void onPreExecute()
            {
                super.onPreExecute();
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage("Please wait");
                progressDialog.show();

            }

            @Override
            protected String doInBackground(String... urls) {
                String JsonResponse ="";
                OkHttpClient client = new OkHttpClient();
                try {
                    // Values are joined into the query string as they stand; brand here holds the
                    // result of getDeviceName, and model_number holds the result of
                    // getModelNumber.
                    JsonResponse = GET(client,Config.baseUrl+"/wp-json/api/user/add-new?app_version="+verCode+"&app_install_date="+installDate+"&phone_brand="+brand+"&phone_model="+model_number+"&phone_os=Android&email="+email);
                    Log.d("Response",JsonResponse);
                } catch (IOException e) {
                    // A failed request leaves JsonResponse empty, which parsJsonObject turns into
                    // an empty status and message.
                    e.printStackTrace();
                }
                return JsonResponse;
            }

            @RequiresApi(api = Build.VERSION_CODES.KITKAT)
            @Override
            protected void onPostExecute(String JsonResponse)
            {
                super.onPostExecute(JsonResponse);
                parsJsonObject(JsonResponse);
                Log.i("status = ",status);
                // The dialog's title is the server message, which is empty when the response could
                // not be parsed.
                AlertDialog dialog = ShowDialog(message);
                // Only a registered email goes on, once the message has been read.
                if("SUCCESS".equals(status)) {
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            startActivity(new Intent(RegistrationActivity.this,MainActivity.class));
                            finish();
                        }
                    });
                }
            }

        }.execute();

    }

    public void parsJsonObject(String JsonResponse)
    {
        // Dismissing here closes the spinner on every outcome, since onPostExecute always calls
        // this method first.
        progressDialog.dismiss();
        JSONObject json = null;
        try {
            json = new JSONObject(JsonResponse);
        } catch (JSONException e) {
            e.printStackTrace();
            // an unreadable or empty response yields empty status and message
            json = new JSONObject();
        }
        // optString falls back to an empty string for a missing key, so status and message are
        // never null for the logging and the SUCCESS check that follow.
        status = json.optString("status");
        message = json.optString("message");
        System.out.println("message = "+message+" , serviceCallStatus = "+status);

    }

    public static String GET(OkHttpClient client, String newurl) throws IOException
    {
        Request request = new Request.Builder()
                .url(newurl)
                .build();

        // execute blocks until the response arrives and does not throw on an HTTP error code, so
        // an error page's body is returned like any other and then parsed as JSON.
        Response response = client.newCall(request).execute();
        return response.body().string();

    }

    public  AlertDialog ShowDialog(String mgs)
    {
        // The message goes in the title; the OK listener is empty because pressing the button
        // already dismisses the dialog, which also fires any dismiss listener the caller attaches.
        AlertDialog.Builder builder = new AlertDialog.Builder(RegistrationActivity.this);
        builder.setTitle(mgs);
        builder.setNegativeButton(R.string.Ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        return builder.show();
    }

    public String getInstallDate()
    {
        PackageManager packageManager = this.getPackageManager();
        try
        {
            PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
            // firstInstallTime is in milliseconds since the epoch; the value sent is Date.toString
            // in the device's default time zone.
            Date installDate = new Date(packageInfo.firstInstallTime);


            System.out.println("getInstallDate == "+installDate.toString());
            return installDate.toString();
        } catch (PackageManager.NameNotFoundException e)
        {

            // If the package lookup fails, the epoch itself is reported as the install date.
            return new Date(0).toString();
        }


    }

    public String getVersionCode()
    {
        try
        {
            PackageInfo pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            // The result is also kept in the verCode field; on failure that field keeps its
            // previous value, null before the first success, and that value is returned.
            verCode = String.valueOf(pInfo.versionCode);

        } catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        return verCode;
    }

    public String getModelNumber() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;

        // The manufacturer prefix is compared without regard to case so it is not repeated: with
        // manufacturer "xyz", model "Xyz 5" stays "Xyz 5", while model "M5" becomes "Xyz M5".
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase()))
        {
            return capitalize(model);
        } else
        {
            return capitalize(manufacturer) + " " + model;
        }
    }

    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String brand = Build.BRAND;

        // Same rule as getModelNumber, applied to the brand: manufacturer "xyz" with brand
        // "xyzone" gives "Xyzone", and with brand "abc" gives "Xyz abc".
        if (brand.toLowerCase().startsWith(manufacturer.toLowerCase()))
        {
            return capitalize(brand);
        } else
        {
            return capitalize(manufacturer) + " " + brand;
        }
    }


    private String capitalize(String str)
    {
        // Null or empty input gives an empty string; otherwise only the first character is
        // upper-cased and the rest is left as is, so "xyz" becomes "Xyz".
        if (str == null || str.length() == 0)
        {
            return "";
        }
        char first = str.charAt(0);
        if (Character.isUpperCase(first)) {
            return str;
        } else {
            return Character.toUpperCase(first) + str.substring(1);
        }
    }

    boolean isMatch(String s, String pattern) {
        // The pattern is compiled on every call, and matches requires the whole string, not just
        // part of it, to fit.
        Pattern addrs = Pattern.compile(pattern);
        Matcher m = addrs.matcher(s);
        return m.matches();
    }
}
