/*
 * Steps through the children of a ViewFlipper one page at a time. showPage keeps the header, the
 * previous button and the next/done button in step with the displayed child. The state is shared
 * between the flipper's displayed child and the has-read flag of PrefsHasReadInfoPanel, which
 * showPage sets and commits the first time the last page is shown. onClick takes the current page
 * from the flipper rather than from a field. The back key warns while the flag is still false.
 */
package org.elvivio.pure_messenger;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import org.elvivio.pure_messenger.Prefs.PrefsHasReadInfoPanel;

/**
 * The paged help of layout info, one page at a time with previous / next. Reaching the last page
 * marks the help as read, so the configuration screen stops opening it by itself.
 */
public class HelpActivity extends Activity implements View.OnClickListener {

	public static final String TAG = "HelpActivity";
	private static final boolean LOGD = true;

	/**
	 * Titles of the pages of view_flipper, in the order of the layout.
	 */
	private static final int[] PAGE_TITLES = { R.string.info_main_title, R.string.info_inserting_title, R.string.info_tap_title, R.string.info_update_title,
			R.string.info_scrollable_title, R.string.info_sizes_title, R.string.info_email_title, R.string.info_task_killer_title, R.string.info_sdcard_title,
			R.string.info_problems_title, R.string.info_advert_title, R.string.info_credits_title };

	private TextView mHeader;
	private ViewFlipper mFlipper;
	private Button mBtnPrevious;
	private Button mBtnNext;
	private PrefsHasReadInfoPanel mPrefs;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		setTitle(R.string.title_info);
		setContentView(R.layout.info);

		mHeader = (TextView) findViewById(R.id.info_header);
		mFlipper = (ViewFlipper) findViewById(R.id.view_flipper);
		mBtnPrevious = (Button) findViewById(R.id.info_previous);
		mBtnNext = (Button) findViewById(R.id.info_next);
		mBtnPrevious.setOnClickListener(this);
		mBtnNext.setOnClickListener(this);

		// these two pages hold links
		TextView advert = (TextView) findViewById(R.id.info_advert_html);
		advert.setText(Html.fromHtml(getString(R.string.info_advert)));
		advert.setMovementMethod(LinkMovementMethod.getInstance());
		TextView credits = (TextView) findViewById(R.id.info_credits);
		credits.setText(Html.fromHtml(getString(R.string.info_credits)));
		credits.setMovementMethod(LinkMovementMethod.getInstance());

		// Created before showPage(0), since showPage reads the flag and may write it.
		mPrefs = new PrefsHasReadInfoPanel(this);
		if (!mPrefs.getHasReadInfoPanel()) {
			Toast.makeText(this, R.string.info_first_warning, Toast.LENGTH_LONG).show();
		}

		// Page 0 disables the previous button. If the flipper had a single child, page 0 would
		// also be the last page and mark the help as read at once.
		showPage(0);
	}

	private boolean isLastPage(int page) {
		// Uses the flipper's child count, not PAGE_TITLES.length. The layout's child count and the
		// array's length must stay equal, or indexing PAGE_TITLES in showPage throws.
		return page == mFlipper.getChildCount() - 1;
	}

	private void showPage(int page) {
		mFlipper.setDisplayedChild(page);
		mHeader.setText(PAGE_TITLES[page]);
		mBtnPrevious.setEnabled(page > 0);
		mBtnNext.setText(isLastPage(page) ? R.string.info_done : R.string.common_next);

		// The flag is written only once, the first time the last page is shown, and commit is
		// called right after setting it.
		if (isLastPage(page) && !mPrefs.getHasReadInfoPanel()) {
			if (LOGD) Log.d(TAG, "help read to its last page");
			mPrefs.setHasReadInfoPanel(true);
			mPrefs.commit();
		}
	}

	public void onClick(View v) {
		int page = mFlipper.getDisplayedChild();

		// page > 0 repeats the guard the disabled button already gives.
		if (v.getId() == R.id.info_previous && page > 0) {
			showPage(page - 1);
		} else if (v.getId() == R.id.info_next) {
			// On the last page the next button reads done and closes the activity instead of
			// advancing.
			if (isLastPage(page)) {
				finish();
			} else {
				showPage(page + 1);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// leaving before the last page: the help will open again with the next configuration
		if (keyCode == KeyEvent.KEYCODE_BACK && !mPrefs.getHasReadInfoPanel()) {
			Toast.makeText(this, R.string.info_back_warning, Toast.LENGTH_LONG).show();
		}
		// The key is always passed on, so back still closes the activity after the warning.
		return super.onKeyDown(keyCode, event);
	}
}
