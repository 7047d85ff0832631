/*
 * Runs a title-less dialog screen where the user names a bookmark for a page or article passed in
 * the launching Intent. A text watcher keeps a flag tracking whether the text starts with a space.
 * The save button checks that flag and non-empty text, saves a bookmark on the current issue, and
 * for pages also broadcasts the bookmarked status, shows a toast and records a tracking event
 * before closing. The back button just closes the screen.
 */
package com.selsaria.viewerplus.viewer;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.activity.VPBaseActivity;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.receivers.BookmarkPageStatusReceiver;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.BookmarkWrapper;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.BookmarkType;
import com.selsaria.viewerplus.core.utils.VPToastUtils;
import com.selsaria.viewerplus.graphic.ImageTextButton;
import com.selsaria.viewerplus.graphic.TypefacedEditText;
import com.selsaria.viewerplus.graphic.VPDialogView;

public class AddBookmarkTitleActivity extends VPBaseActivity {

	private ImageTextButton backBtn, saveBtn;
	private TypefacedEditText et;
	private VPDialogView titleDialog;
	private boolean isFirstCharacterEmpty;
	private BookmarkType type;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestWindowFeature must run before setContentView, otherwise Android throws an
		// exception.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_bookmark_title);

		Intent intent = getIntent();
		final String appId = intent.getStringExtra("appId");
		// Missing extras default to 0 for issueId and -1 for the page and article ids, which the
		// save handler treats as absent because it requires ids above 0.
		final long issueId = intent.getLongExtra("issueId", 0);
		final long pageId = intent.getLongExtra("pageId", -1);
		final long articleId = intent.getLongExtra("articleId", -1);
		intent.getStringExtra("bookmarkType");

		this.et = (TypefacedEditText) this.findViewById(R.id.title_edittext);
		this.et.setHint(R.string.dialog_bookmark_hint_edittext);
		this.et.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				String string = s.toString();

				// Check if the first character typed is an empty space
				isFirstCharacterEmpty = true;
				if (string.length() > 0) {
					if (string.startsWith(" ")) {
						isFirstCharacterEmpty = false;
					}
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void afterTextChanged(Editable s) {
			}
		});

		saveBtn = (ImageTextButton) this.findViewById(R.id.dialog_save_btn);
		saveBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {

				String string = et.getText().toString();

				if ((string.length() > 0) && isFirstCharacterEmpty) {
					BookmarkWrapper bookmark = null;
					// The page id wins when both ids are positive; if neither is, no bookmark is
					// built, type stays unset, and the screen still finishes.
					if (pageId > 0) {
						bookmark = new BookmarkWrapper(appId, issueId, pageId,
								BookmarkType.PAGE, string);
						type = BookmarkType.PAGE;
					} else if (articleId > 0) {
						bookmark = new BookmarkWrapper(appId, issueId,
								articleId, BookmarkType.ARTICLE, string);
						type = BookmarkType.ARTICLE;
					}

					if (bookmark != null) {
						VPApplication
								.getInstance()
								.getIssueManager()
								.getIssue()
								.saveBookmark(bookmark);
					}

					// Only page bookmarks get the status broadcast, confirmation toast and
					// tracking event; article bookmarks are saved without any feedback.
					if (BookmarkType.PAGE.equals(type)) {
						BookmarkPageStatusReceiver.sendBroadcast(
								AddBookmarkTitleActivity.this, true, pageId);
						VPToastUtils.showToast(getString(R.string.bookmark_added_msg));
						
						VPApplication.getInstance().getVPTracker2().trackPageBookmark(VPApplication.getInstance().getIssueManager().getIssue().getCatalogItem(), VPApplication.getInstance().getIssueManager().getIssue().getPageForId(issueId, pageId), true);
						
					}

					finish();
				} else {
					VPToastUtils.showToastWithDuration(
							R.string.dialog_boomark_title_required,
							Toast.LENGTH_SHORT);
				}
			}
		});

		this.backBtn = (ImageTextButton) findViewById(R.id.dialog_back_btn);
		backBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				finish();
			}
		});

		titleDialog = (VPDialogView) this.findViewById(R.id.dialog_add_title);
		// A no-op listener makes the dialog view clickable, so taps on it are consumed rather than
		// reaching the views beneath it.
		titleDialog.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Consume the click
			}
		});

	}

}
