/*
 * Runs the three OAuth 1.0a sign-in steps for Twitter inside a WebView. A background thread gets a
 * request token. The UI thread then opens the authorize page, and the WebView client catches the
 * callback URL before it loads. A second thread trades the verifier for the access token, which is
 * saved on the UI thread. Every network step runs off the UI thread and every view or preference
 * change on it.
 */
package org.elvivio.pure_messenger.Providers.Twitter;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import org.elvivio.pure_messenger.R;

/**
 * Twitter sign-in (OAuth 1.0a): gets a request token, shows Twitter's sign-in page in the WebView,
 * catches the callback address it ends on and trades the verifier for the user's token and
 * secret, which are saved in Application.mPrefs. Ends with RESULT_OK once they are saved, and with
 * RESULT_CANCELED when left by the finish button or back, or when the user denies the access.
 */
public class TwitterLoginActivity extends Activity implements View.OnClickListener {

	/** TAG for logcat **/
	static final private String TAG = "TwitterLoginActivity";

	private WebView mWebView;
	/** token and secret of the sign-in under way, null until the page is loaded */
	private String[] mRequestToken = null;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.twitter_login);
		setTitle(R.string.twitter_signin);
		// Canceled is set first so every way out other than a saved token reports RESULT_CANCELED.
		setResult(RESULT_CANCELED);
		// Makes sure Application.mPrefs exists before the callback writes the token into it.
		Application.getInstance(this);

		findViewById(R.id.finish_button).setOnClickListener(this);
		mWebView = (WebView) findViewById(R.id.webview);
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if(url.startsWith(TwitterApi.CALLBACK_URL)) {
					onCallback(Uri.parse(url));
					// Returning true stops the WebView from trying to load the custom-scheme
					// address.
					return true;
				}
				return false;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				Log.d(TAG, "error " + errorCode + " loading " + failingUrl + " : " + description);
				Toast.makeText(TwitterLoginActivity.this, R.string.twitter_error_loading, Toast.LENGTH_LONG).show();
			}
		});

		// network calls run off the UI thread
		new Thread() {
			public void run() {
				try {
					final String[] requestToken = TwitterApi.getRequestToken();
					runOnUiThread(new Runnable() {
						public void run() {
							// The token is stored on the UI thread before the page loads.
							// onCallback, also on the UI thread, always sees it.
							mRequestToken = requestToken;
							mWebView.loadUrl(TwitterApi.AUTHORIZE_URL + Uri.encode(requestToken[0]));
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					// On failure, only a toast is shown. The activity stays open with a blank page
					// until the user leaves it.
					showError();
				}
			}
		}.start();
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.finish_button) {
			finish();
		}
	}

	/**
	 * The sign-in page ended: with oauth_verifier when the user allowed the access, with "denied"
	 * otherwise.
	 */
	private void onCallback(Uri uri) {
		final String verifier = uri.getQueryParameter("oauth_verifier");
		final String[] requestToken = mRequestToken;
		// The callback is accepted only with a verifier, a pending request token and an
		// oauth_token that matches it. Anything else ends the activity as canceled.
		if(verifier == null || requestToken == null || !requestToken[0].equals(uri.getQueryParameter("oauth_token"))) {
			Log.d(TAG, "sign-in denied : " + uri);
			finish();
			return;
		}

		new Thread() {
			public void run() {
				try {
					// The request secret signs this exchange. The verifier travels as an oauth_
					// field in the header.
					final String[] accessToken = TwitterApi.getAccessToken(requestToken[0], requestToken[1], verifier);
					runOnUiThread(new Runnable() {
						public void run() {
							Application.mPrefs.setToken(accessToken[0]);
							Application.mPrefs.setTokenSecret(accessToken[1]);
							// The token is committed before RESULT_OK is set, so the caller can
							// read it at once.
							Application.mPrefs.commit();
							Toast.makeText(TwitterLoginActivity.this, R.string.widget_toast_twitter_registered, Toast.LENGTH_LONG).show();
							setResult(RESULT_OK);
							finish();
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					showError();
				}
			}
		}.start();
	}

	private void showError() {
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(TwitterLoginActivity.this, R.string.twitter_error_loading, Toast.LENGTH_LONG).show();
			}
		});
	}
}
