/*
 * Shows school news in a WebView under a header spinner whose entries choose which news a LoadNews
 * task renders. onCreateView sets up the WebView, paints the cached news at once, then calls
 * refresh. refresh runs showNews and updateHeader, and onViewCreated calls refresh again once the
 * view exists. showNews starts a default LoadNews task and rebuilds the spinner entries, and
 * NewsDropdown turns a chosen entry back into LoadNews arguments. Every task writes into the same
 * webView field.
 */
package ca.norrivan.hgschoolapp;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Spinner;

import java.util.ArrayList;

public class ModuleNews extends FragmentModule {
	private WebView webView;
	private View view;
	Activity activity;
	Context context;
	String newsContent;
	ArrayList<String> newsFilters;
	String url;
	String urlTitle;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.module_dropdown_webview, container, false);
		webView = (WebView) view.findViewById(R.id.webView);
		webView.setWebViewClient(new ModuleWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		// Only screens denser than 2 get an explicit scale, given in percent: density 3.0 gives
		// 300, and density 2.625 rounds to 263.
		DisplayMetrics metrics = MySchoolDay.appContext.getResources().getDisplayMetrics();
		if (metrics.density > 2) {
			webView.setInitialScale(Math.round(metrics.density * 100));
		}activity = this.getActivity();

		webView.setBackgroundColor(AppSettings.sharedSettings().isDarkModeOn()
				? MySchoolDay.DARKMODE_BACKGROUND : MySchoolDay.LIGHTMODE_BACKGROUND);
		// Cached news shows straight away, so the page is not blank while refresh loads newer
		// content; the asset base lets the wrapped HTML refer to files bundled with the app.
		webView.loadDataWithBaseURL("file:///android_asset",
				AppSettings.sharedSettings().wrapHTML(AppSettings.sharedSettings().newsCache()),
				"text/html", "utf-8", null);
		refresh();
		return view;
	}

	@Override
	public void onResume() {
		super.onResume(); 
	}
	
	@Override
	public void refresh(){
		showNews();
		updateHeader();
	}
	
	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);
		refresh();
	}

	public void showNews() {
		AppSettings appSettings = AppSettings.sharedSettings();
		activity = this.getActivity();
		context = appSettings.context;
		// Returns quietly when the fragment is detached or onCreateView has not yet set view,
		// since the spinner setup below needs both.
		if (activity == null || view == null) {
			return;
		}
		if (newsContent == null) {
			newsContent = "...";
		}
		if (newsContent.length() > 0) {
		} else {
			newsContent = appSettings.newsCache();
		}
		
		MySchoolDay.app.runOnUiThread(new Runnable() {
			public void run() {
				new LoadNews(activity,true, true,"", true, webView, activity).execute();
			}
		});

		// Entry order fixes the positions NewsDropdown tests: 0 is the general news label, 1 the
		// no-channels label, and subscribed channel names follow from 2 on.
		newsFilters = new ArrayList<>();
		newsFilters.add(context.getResources().getString(R.string.str_News));
		newsFilters.add(context.getResources().getString(R.string.str_news_no_channels));
		for (String k: MySchoolDay.app.currentSchoolProfile.subscribedChannels()) {
			newsFilters.add(MySchoolDay.app.currentSchoolProfile.nameOfChannel(k));
		}
		Spinner moduleSpinner = (Spinner) view.findViewById(R.id.moduleSpinner);
		moduleSpinner.setVisibility(View.VISIBLE);
		moduleSpinner.setAdapter(new FragmentModule.HeaderSpinnerAdapter(newsFilters));
		moduleSpinner.setOnItemSelectedListener(
				new NewsDropdown());

	}

	class NewsDropdown implements AdapterView.OnItemSelectedListener {

		LoadNotifications notificationLoader;

		@Override
		public void onNothingSelected(AdapterView<?> parent) {}

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
								   int position, long id) {
			if (position == 0) {
				new LoadNews(activity,true, true,"", true, webView, activity).execute();
			} else if (position == 1) {
				new LoadNews(activity,true, true,"", false, webView, activity).execute();
			} else {
				// A channel entry is mapped back to its key by display name, so this relies on
				// keyForChannelName reversing the names nameOfChannel produced.
				new LoadNews(activity,false, false,
						MySchoolDay.app.currentSchoolProfile.keyForChannelName(parent.getItemAtPosition(position).toString()),
						true, webView, activity).execute();
			}
		}

	}
	
	private class ModuleWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}
	}
}
