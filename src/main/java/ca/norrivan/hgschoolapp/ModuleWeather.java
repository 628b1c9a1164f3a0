/*
 * Shows weather in a WebView that a LoadWeather task fills. onCreateView starts one task, wires
 * the reload button to start another, and loads the busy page. refresh does the same and also
 * updates the header, while onResume only updates the header. updateHeader sets the WebView's top
 * margin from orientation and screen density.
 */
package ca.norrivan.hgschoolapp;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class ModuleWeather extends FragmentModule {
	private WebView webView;
	private View view;
	Activity activity;
	String url;
	String urlTitle;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.module_weather, container, false);
		webView = (WebView) view.findViewById(R.id.webView);
		webView.setWebViewClient(new ModuleWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		DisplayMetrics metrics = MySchoolDay.appContext.getResources().getDisplayMetrics();
		if (metrics.density > 2) {
			// Only screens denser than 2 get an explicit scale in percent, for example 300 at
			// density 3.0.
			webView.setInitialScale(Math.round(metrics.density * 100));
		}
		activity = this.getActivity();
		MySchoolDay.app.runOnUiThread(new Runnable() {
			public void run() {
		    	new LoadWeather(getActivity(), webView, getActivity()).execute();
			}
		});
		ImageView reload = (ImageView)view.findViewById(R.id.button_reload);
		reload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The reload button shows the busy page and then starts a new task directly,
				// without going through refresh.
				webView.loadData(HGACoreUtils.busyHTML(), "text/html; charset=UTF-8", null);
				new LoadWeather(getActivity(), webView, getActivity()).execute();
			}
		});
		webView.loadData(HGACoreUtils.busyHTML(), "text/html; charset=UTF-8", null);
		return view;
	}
	
	@Override
	public void onResume() {
		// Resuming only adjusts the header margin; new weather is loaded only by refresh or the
		// reload button.
		updateHeader();
		super.onResume();
	}

	@Override
	public void refresh() {
		updateHeader();
		webView.loadData(HGACoreUtils.busyHTML(), "text/html; charset=UTF-8", null);
		MySchoolDay.app.runOnUiThread(new Runnable() {
			public void run() {
		    	new LoadWeather(getActivity(), webView, getActivity()).execute();
			}
		});
	}

	@Override
	public void updateHeader() {
		super.updateHeader();
		double densityD = getResources().getDisplayMetrics().density;
		// Density is rounded to a whole factor: 2.625 gives 3, so the top margin is 150 px in
		// landscape and 210 px otherwise.
		int density = (int)Math.round(densityD);
		int orientation = getResources().getConfiguration().orientation;
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getView().findViewById(R.id.webView).getLayoutParams();
			lp.setMargins(0, 50*density, 0, 0);
			getView().findViewById(R.id.webView).setLayoutParams(lp);	
		} else {
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getView().findViewById(R.id.webView).getLayoutParams();
			lp.setMargins(0, 70*density, 0, 0);
			getView().findViewById(R.id.webView).setLayoutParams(lp);	
		}
	}
	
	private class ModuleWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true after loading the URL here keeps links inside this WebView.
			view.loadUrl(url);
			return true;
		}
	}
}
