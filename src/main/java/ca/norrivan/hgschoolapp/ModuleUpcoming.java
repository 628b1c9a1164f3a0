package ca.norrivan.hgschoolapp;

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

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class ModuleUpcoming extends FragmentModule {
	private WebView webView;
	private View view;
	String url;
	String urlTitle;
	PCoreFlexCalendar theCalendar;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.module_upcoming, container, false);
		webView = (WebView) view.findViewById(R.id.webView);
		webView.setWebViewClient(new ModuleWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		DisplayMetrics metrics = MySchoolDay.appContext.getResources().getDisplayMetrics();
		if (metrics.density > 2) {
			webView.setInitialScale(Math.round(metrics.density * 100));
		}
		// Keeps a calendar already set on this fragment and falls back to the shared one only when
		// none is set.
		theCalendar = (theCalendar != null) ? theCalendar : PCoreFlexCalendar.sharedCalendar();
		webView.loadDataWithBaseURL(null, theCalendar.getUpcomingHtml(false, ""), "text/html", "utf-8", null);
		
		ImageView reload = (ImageView)view.findViewById(R.id.button_reload);
		reload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				refresh();
			}
		});
		return view;
	}

	@Override
	public void refresh() {
		// Skipped until onCreateView has created webView.
		if (webView != null) {
			updateHeader();
			webView.loadData(HGACoreUtils.busyHTML(), "text/html; charset=UTF-8", null);
			MySchoolDay.app.runOnUiThread(new Runnable() {
				public void run() {
					new LoadUpcoming(getActivity(),"", webView, getActivity()).execute();
				}
			});
		}
	}
	
	@Override
	public void onResume() {
		// refresh calls updateHeader again; this first call applies the margin before
		// super.onResume.
		updateHeader();
		super.onResume();
		this.refresh();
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
			if (url.indexOf("didtap://upcoming") == 0) {
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
				try {
					format.parse(url.split("/")[3]);
					// The formatter's calendar holds the day just parsed; selecting tab item id 1
					// follows the date change.
					PCoreFlexCalendar.sharedCalendar().date(format.getCalendar());
					MySchoolDay.app.moduleTabBar.setSelectedItemId(1);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				// Returns true even when parsing fails, so the didtap link is never loaded as a
				// page.
				return true;
			}
			view.loadUrl(url);
			return true;
		}
	}
}
