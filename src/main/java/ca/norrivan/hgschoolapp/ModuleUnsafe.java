/*
 * Opens the page at url in a WebView and asks once per page title for an acknowledgement. onResume
 * calls checkAgreement, which returns true when the flag for urlTitle is stored and otherwise
 * shows a notice dialog and returns false. agreed runs either from onResume when already
 * acknowledged, or from the dialog's OK button.
 */
package ca.norrivan.hgschoolapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class ModuleUnsafe extends FragmentModule {
	private WebView webView;
	private View view;
	String url;
	String urlTitle;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.module_website, container, false);
		webView = (WebView) view.findViewById(R.id.webView);
		DisplayMetrics metrics = MySchoolDay.appContext.getResources().getDisplayMetrics();
		if (metrics.density > 2) {
			webView.setInitialScale(Math.round(metrics.density * 100));
		}
		webView.setWebViewClient(new ModuleWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(url);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (checkAgreement()) {
			agreed();
		}
	}

	public boolean checkAgreement() {
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
		// The key is built from urlTitle, so each title is asked separately; a null title gives
		// the key "TAB_AGREED_null".
		if (settings.getBoolean("TAB_AGREED_" + urlTitle, false)) {
			return true;
		}
		WebView wv = new WebView(this.getActivity());
		wv.loadDataWithBaseURL(null, "<h2>" + getString(R.string.str_notice) + "</h2><p>" +
				getString(R.string.str_externaltabnotice1) +
				"</p> <p><span style='color: #2255cc;text-align:center;'><strong>" +
				urlTitle + "</strong></span></p><p>" +
				getString(R.string.str_externaltabnotice2) + "</p>",
				"text/html", "utf-8", null);

		// The dialog cannot be cancelled, so only OK closes it; commit writes the flag before
		// agreed runs, so later resumes find it set.
		new AlertDialog.Builder(getActivity()).setTitle(urlTitle)
				.setView(wv).setCancelable(false).setNeutralButton(
				getString(R.string.str_ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						dialog.dismiss();
						settings.edit().putBoolean("TAB_AGREED_" + urlTitle, true).commit();
						agreed();
					}
				}).show();

		return false;
	}

	public void agreed() {}

	@Override
	public void refresh() {}

	private class ModuleWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true after loading the URL here keeps links inside this WebView.
			view.loadUrl(url);
			return true;
		}
	}
}
