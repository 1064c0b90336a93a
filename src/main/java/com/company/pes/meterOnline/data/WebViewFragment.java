/*
 * Shows a fixed web page in an embedded WebView with JavaScript enabled, and shows the shared
 * network error when no connection is available.
 */
package com.company.pes.meterOnline.data;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.company.pes.meterOnline.R;

import lib.net.http.client.util.NetworkUtils;

public class WebViewFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View webViewFragment = inflater.inflate(R.layout.fragment_web_view, container, false);

        return webViewFragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        WebView mywebView = (WebView) view.findViewById(R.id.web_view);
        WebSettings webSettings = mywebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // The page load is issued before the connectivity check, so it is attempted even offline,
        // and the error is shown on top of it.
        mywebView.loadUrl("http://www.utility-provider.example/");

        if (!NetworkUtils.isNetworkAvailable(getContext())){
            NetworkUtils.showNetworkError(getContext());
        }

    }


}
