/*
 * Opens the URL from the sUrl extra in an embedded WebView, and makes Back step through the page
 * history before it leaves the screen.
 */
package biz.syriro.foodcourtcc;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

// Shows the web page named by the extra sUrl (help pages, the licence shop).
public class HelpCenter extends AppCompatActivity {
	private WebView hlpWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help_center);
		String rUrl = getIntent().getStringExtra("sUrl");
		hlpWebView = (WebView) findViewById(R.id.hlpWebView);
		// A plain WebViewClient keeps link navigation inside this view instead of handing it to
		// another app.
		hlpWebView.setWebViewClient(new WebViewClient());
		hlpWebView.loadUrl(rUrl);
	}

	@Override
	public void onBackPressed() {
		if (hlpWebView.canGoBack()) {
			hlpWebView.goBack();
		} else {
			finish();
		}
	}
}
