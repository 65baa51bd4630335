/*
 * Shows the about page: app version, a site link, a rate link, mail links and phone links, each
 * opening an outside app through an Intent. Each click handler catches ActivityNotFoundException
 * and shows a toast when no app can take the Intent. The site and phone handlers read their target
 * from text views filled or inflated in onCreateView, so they depend on that method having run.
 */
package dli.app.wowbwow.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import dli.app.view.notify.ImageToast;
import dli.app.wowbwow.R;

public class AboutMeFragment extends Fragment {

	private View rootView;
    private TextView webUrl;
    private TextView call2;

    public static AboutMeFragment newInstance()
	{
        AboutMeFragment fg = new AboutMeFragment();
        return fg;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false inflates with the container's layout params but leaves adding the view to
        // the fragment manager.
        rootView = inflater.inflate(R.layout.activity_about_me, container, false);
        final TextView versionView = (TextView) rootView.findViewById(R.id.version);
        String version;
        try {
            // Formats the installed versionName into the menu_version string; if the package
            // lookup fails, "?" is used instead.
            version = getString(R.string.menu_version, getActivity().getPackageManager().getPackageInfo(
                    getActivity().getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            version = getString(R.string.menu_version, "?");
        }
        versionView.setText(version);

        //关于我们里面的网址栏
        this.webUrl = (TextView) rootView.findViewById(R.id.webUrl);
        // The host integer resource is an index into the hosts array; e.g. a value of 1 picks the
        // array's second entry as the displayed site address.
        int inUse = getResources().getInteger(R.integer.host);
        String host = getResources().getStringArray(R.array.hosts)[inUse];
        this.webUrl.setText(host);
        TextView web1 = (TextView) rootView.findViewById(R.id.web1);
        // Both the address text and web1 share one handler, which opens whatever text webUrl
        // currently shows.
        this.webUrl.setOnClickListener(this.web);
        web1.setOnClickListener(this.web);

        //评分
        TextView rateUs = (TextView) rootView.findViewById(R.id.rateUs);
        rateUs.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View arg0) {
                try {
                    // Opens the market URI from resources; with no app to view it, a toast is
                    // shown instead.
                    getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.market))));
                } catch (ActivityNotFoundException e) {
                    ImageToast.makeNormal(getActivity(), R.string.noApplicationCanDo);
                }
            }
        });

        //邮件联系
        TextView mail1 = (TextView) rootView.findViewById(R.id.mail1);
        TextView mail2 = (TextView) rootView.findViewById(R.id.mail2);
        // Both mail labels send the same prefilled message.
        mail1.setOnClickListener(this.sendMail);
        mail2.setOnClickListener(this.sendMail);

        //电话
        TextView call1 = (TextView) rootView.findViewById(R.id.call1);
        this.call2 = (TextView) rootView.findViewById(R.id.call2);
        // Both phone labels dial the number shown in call2, not their own text.
        call1.setOnClickListener(this.callUs);
        call2.setOnClickListener(this.callUs);

        return rootView;
    }
    //网址单击
    private View.OnClickListener web = new View.OnClickListener(){
        @Override
        public void onClick(View arg0) {
            try {
                // Parses the displayed address as the URI, so it must carry a scheme for a browser
                // to match it.
                getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl.getText().toString())));
            } catch (ActivityNotFoundException e) {
                ImageToast.makeNormal(getActivity(), R.string.noApplicationCanDo);
            }
        }
    };
    //拨打电话
    private View.OnClickListener callUs = new View.OnClickListener(){
        @Override
        public void onClick(View arg0) {
            String phoneNumber = call2.getText().toString();
            // ACTION_DIAL opens the dialer with the number filled in; the user still places the
            // call.
            Intent intentDial = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber));
            try {
                startActivity(intentDial);
            } catch (ActivityNotFoundException e) {
                ImageToast.makeNormal(getActivity(), R.string.noApplicationCanDo);
            }
        }
    };
    //发送邮件
    private View.OnClickListener sendMail = new View.OnClickListener(){
        @Override
        public void onClick(View arg0) {
            String version;
            try {
                version = getString(R.string.contact_version, getActivity()
                        .getPackageManager().getPackageInfo(
                                getActivity().getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException e) {
                version = getString(R.string.contact_version, "?");
            }
            // The body lists the app version, OS release, model with maker, and a description
            // prompt, each followed by a blank line.
            StringBuilder builder = new StringBuilder(256);
            final String BR = "\n\n";

            builder.append(version).append(BR);
            builder.append(getString(R.string.contact_sdk) + Build.VERSION.RELEASE).append(
                    BR);
            builder.append(getString(R.string.contact_device) + Build.MODEL + "("
                    + Build.MANUFACTURER + ")").append(BR);
            builder.append(getString(R.string.contact_description)).append(BR);

            // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle mail
            // addresses.
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            StringBuilder uriBuilder = new StringBuilder();
            // Builds a mailto URI with the encoded address, an empty subject and the encoded body;
            // each part is encoded so spaces and line breaks survive in the query.
            uriBuilder.append("mailto:").append(
                    Uri.encode("service@company.example"));

            uriBuilder.append("?subject=").append(
                    Uri.encode(""));
            uriBuilder.append("&body=").append(Uri.encode(builder.toString()));
            Uri uri = Uri.parse(uriBuilder.toString());
            intent.setData(uri);

            try {
                // The chooser always lets the user pick the mail app, using the contact_choose
                // title.
                startActivity(Intent.createChooser(intent,
                        getString(R.string.contact_choose)));
            } catch (ActivityNotFoundException e) {
                ImageToast.makeNormal(getActivity(), R.string.noApplicationCanDo);
            }
        }
    };
}
