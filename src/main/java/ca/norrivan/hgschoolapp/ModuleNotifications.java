/*
 * Shows notifications in a WebView under a header spinner of filters. onCreateView paints the
 * cached notifications and calls refresh, which shows a busy page, runs showNotifications and
 * updates the header. showNotifications creates and executes one LoadNotifications on the UI
 * thread and hands that same instance to NotificationsDropdown. Spinner selections then reuse this
 * loader instead of creating a new one.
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

public class ModuleNotifications extends FragmentModule {
	private WebView webView;
	private View view;
	Activity activity;
	Context context;
	String newsContent;
	ArrayList<String> notificationFilters;
	String url;
	String urlTitle;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.module_dropdown_webview, container, false);
		webView = (WebView) view.findViewById(R.id.webView);
		webView.setWebViewClient(new ModuleWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		DisplayMetrics metrics = MySchoolDay.appContext.getResources().getDisplayMetrics();
		if (metrics.density > 2) {
			webView.setInitialScale(Math.round(metrics.density * 100));
		}

		this.activity = this.getActivity();

		webView.setBackgroundColor(AppSettings.sharedSettings().isDarkModeOn()
				? MySchoolDay.DARKMODE_BACKGROUND : MySchoolDay.LIGHTMODE_BACKGROUND);
		// Cached notifications give the page content before the busy page and the loader replace
		// it.
		webView.loadDataWithBaseURL("file:///android_asset", AppSettings.sharedSettings().wrapHTML(AppSettings.sharedSettings()
				.notificationsCache()), "text/html", "utf-8", null);
		refresh();
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void refresh(){
		// The busy page stays until the loader writes its own output into webView.
		webView.loadData(HGACoreUtils.busyHTML(), "text/html; charset=UTF-8", null);
		showNotifications();
		updateHeader();
	}

	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);
		refresh();
	}
	
	public void showNotifications() {
		AppSettings appSettings = AppSettings.sharedSettings();

		this.activity = this.getActivity();
		context = appSettings.context;
		// Returns quietly when detached or before onCreateView set view, since the spinner lookup
		// below needs the view.
		if (activity == null || view == null) {
			return;
		}

		// Runs through the app activity's runOnUiThread, so the loader starts and the spinner is
		// built on the UI thread.
		MySchoolDay.app.runOnUiThread(new Runnable() {
			public void run() {
				LoadNotifications loadnotifications = new LoadNotifications(activity,webView, activity);
				loadnotifications.execute();

				// Entry order fixes the positions NotificationsDropdown tests: 0, 1 and 2 are the
				// three fixed labels, and subscribed channel names follow from 3 on.
				notificationFilters = new ArrayList<>();
				notificationFilters.add(ModuleNotifications.this.getActivity().getResources().getString(R.string.str_Notifications));
				notificationFilters.add(ModuleNotifications.this.getActivity().getResources().getString(R.string.str_notifs_allpublic));
				notificationFilters.add(ModuleNotifications.this.getActivity().getResources().getString(R.string.str_notifs_nochannels));
				for (String k: MySchoolDay.app.currentSchoolProfile.subscribedChannels()) {
					notificationFilters.add(MySchoolDay.app.currentSchoolProfile.nameOfChannel(k));
				}
				Spinner moduleSpinner = (Spinner) view.findViewById(R.id.moduleSpinner);
				moduleSpinner.setVisibility(View.VISIBLE);
				moduleSpinner.setAdapter(new FragmentModule.HeaderSpinnerAdapter(notificationFilters));
				moduleSpinner.setOnItemSelectedListener(
						new NotificationsDropdown(loadnotifications));
			}
		});
	}

	class NotificationsDropdown implements AdapterView.OnItemSelectedListener {

		LoadNotifications notificationLoader;

		/**
		 * Keeps the loader created in showNotifications, so every selection acts on that single
		 * instance.
		 */
		public NotificationsDropdown(LoadNotifications parent) {
			notificationLoader = parent;
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
								   int position, long id) {
			// Each selection runs showWorking, then processNotificationJson with flags chosen by
			// position, then show, in that order.
			notificationLoader.showWorking();
			if (position == 0) {
				notificationLoader.processNotificationJson(false, true,"");
			} else if (position == 1) {
				notificationLoader.processNotificationJson(true,true,"");
			} else if (position == 2) {
				notificationLoader.processNotificationJson(false,false,"");
			} else {
				// A channel entry is mapped back to its key by display name, so this relies on
				// keyForChannelName reversing nameOfChannel.
				notificationLoader.processNotificationJson(false,false,
						MySchoolDay.app.currentSchoolProfile.keyForChannelName(parent.getItemAtPosition(position).toString()));
			}
			notificationLoader.show();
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
