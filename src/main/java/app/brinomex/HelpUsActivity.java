/*
 * Help screen that links the user out to a web page, three social pages and an email app. onCreate
 * makes this activity the single click listener for the contact link, the back arrow and four
 * rows. onClick dispatches on the view id: each row opens its Uri with ACTION_VIEW, the back arrow
 * behaves like the system back key, and the contact link opens an email chooser.
 */
package app.brinomex;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class HelpUsActivity extends AppCompatActivity  implements View.OnClickListener{
    LinearLayout  Truck_help_ll, facebook_help_ll, instagram_help_ll,tweter_help_ll;
    ImageView back_imv;


    public String contectUs = "http://info@vendor.example";
    private TextView contectUS_link_tv;

    /**
     * Targets for the four rows; each is parsed once when the activity is created and reused on
     * every click.
     */
    Uri GDM= Uri.parse("http://www.vendor.example");
    Uri facebook = Uri.parse("https://www.facebook.com/vendorpage");
    Uri instagram = Uri.parse("https://www.instagram.com/vendorpage/");
    Uri twitter= Uri.parse("https://twitter.com/vendorpage");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_us);
        contectUS_link_tv = findViewById(R.id.contectUS_link_tv);
        contectUS_link_tv.setOnClickListener(this);

        Truck_help_ll = findViewById(R.id.Truck_help_ll);
        facebook_help_ll = findViewById(R.id.facebook_help_ll);
        instagram_help_ll = findViewById(R.id.instagram_help_ll);
        tweter_help_ll = findViewById(R.id.tweter_help_ll);

        back_imv = findViewById(R.id.back_imv);

        back_imv.setOnClickListener(this);
        Truck_help_ll.setOnClickListener(this);
        facebook_help_ll.setOnClickListener(this);
        instagram_help_ll.setOnClickListener(this);
        tweter_help_ll.setOnClickListener(this);

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.contectUS_link_tv:
                // The mailto Uri carries an empty address, and the subject and body are empty, so
                // the email app opens with no recipient, subject or body filled in; the chooser
                // lists only apps that handle ACTION_SENDTO.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto","", null));
                 emailIntent.putExtra(Intent.EXTRA_SUBJECT, "");
                emailIntent.putExtra(Intent.EXTRA_TEXT, "");
                startActivity(Intent.createChooser(emailIntent, "Send email..."));


                break;
            case R.id.back_imv:
                onBackPressed();
                break;
            case R.id.Truck_help_ll:
                // ACTION_VIEW hands the Uri to an installed app that can open web links.
                startActivity(new Intent(Intent.ACTION_VIEW, GDM));
                break;
            case R.id.facebook_help_ll:
                startActivity(new Intent(Intent.ACTION_VIEW, facebook));
                break;
            case R.id.instagram_help_ll:
                startActivity(new Intent(Intent.ACTION_VIEW, instagram));
                break;
            case R.id.tweter_help_ll:
                startActivity(new Intent(Intent.ACTION_VIEW, twitter));
                break;


        }

    }

}
