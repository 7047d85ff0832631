/*
 * Card variant whose options popup offers summary, delete and interrupt or resume entries, shown,
 * hidden, enabled and retitled by the state the parent stored in mCurrentIssueState. The menu is
 * rebuilt on each options click, so it reflects the state at that moment. Cover taps do nothing
 * here.
 */
package com.selsaria.viewerplus.application.newsstand.issue.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.issue.IssueState;

public class IssueCardViewExtendedMenu extends IssueCardView {

  /**
   * Titles for the interrupt entry: cancel while DOWNLOADING, resume when INCOMPLETE, interrupt
   * when READABLE.
   */
  private final static int BUTTON_CANCEL_RES = R.string.cancel_button;
  private final static int BUTTON_RESUME_RES = R.string.resume_button;
  private final static int BUTTON_INTERRUPT_RES = R.string.interrupt_button;

  public IssueCardViewExtendedMenu(Context context, AttributeSet attrs, int defaultStyle) {
    super(context, attrs, defaultStyle);
  }

  public IssueCardViewExtendedMenu(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public IssueCardViewExtendedMenu(Context context) {
    super(context);
  }

  @Override
  protected PopupMenu onCreateIssueOptionsMenu(View anchor) {

    PopupMenu popupMenu = new PopupMenu(getContext(), issueOptionsButton);
    popupMenu.getMenuInflater().inflate(R.menu.issue_grid_options_menu, popupMenu.getMenu());
    // find the options that depend on the issue state
    Menu menu = popupMenu.getMenu();

    MenuItem deleteMenuItem = null;
    MenuItem interruptDownloadMenuItem = null;
    // Both state-dependent entries are found by scanning for their ids; if either is missing, the
    // switch below is skipped and both keep their inflated settings.
    for (int i = 0; i < menu.size(); i++) {
      MenuItem item = menu.getItem(i);
      if (item.getItemId() == R.id.delete_issue) {
        deleteMenuItem = item;
      } else if (item.getItemId() == R.id.interrupt_download) {
        interruptDownloadMenuItem = item;
      }
    }

    // disable and hide buttons if required
    if (interruptDownloadMenuItem != null && deleteMenuItem != null) {
      // Relies on onIssueStateChanged having set mCurrentIssueState before the menu is opened.
      switch (mCurrentIssueState) {
        // Delete is shown but disabled while deleting, downloading or readable, and enabled once
        // incomplete, downloaded or needing an update; MANAGED and any unlisted state fall to
        // default and hide both entries.
        case DELETING:
          interruptDownloadMenuItem.setVisible(false);
          deleteMenuItem.setVisible(true);
          deleteMenuItem.setEnabled(false);
          break;
        case FREE:
          deleteMenuItem.setVisible(false);
          interruptDownloadMenuItem.setVisible(false);
          break;
        case PURCHASED:
          deleteMenuItem.setVisible(false);
          interruptDownloadMenuItem.setVisible(false);
          break;
        case DOWNLOADING:
          deleteMenuItem.setVisible(true);
          deleteMenuItem.setEnabled(false);
          interruptDownloadMenuItem.setVisible(true);
          interruptDownloadMenuItem.setTitle(BUTTON_CANCEL_RES);
          break;
        case INCOMPLETE:
          deleteMenuItem.setVisible(true);
          deleteMenuItem.setEnabled(true);
          interruptDownloadMenuItem.setVisible(true);
          interruptDownloadMenuItem.setTitle(BUTTON_RESUME_RES);
          break;
        case DOWNLOADED:
        case NEED_UPDATE:
          interruptDownloadMenuItem.setVisible(false);
          deleteMenuItem.setVisible(true);
          deleteMenuItem.setEnabled(true);
          break;
        case NOT_PURCHASED:
          deleteMenuItem.setVisible(false);
          interruptDownloadMenuItem.setVisible(false);
          break;
        case READABLE:
          deleteMenuItem.setVisible(true);
          deleteMenuItem.setEnabled(false);
          interruptDownloadMenuItem.setVisible(true);
          interruptDownloadMenuItem.setTitle(BUTTON_INTERRUPT_RES);
          break;
        default:
          deleteMenuItem.setVisible(false);
          interruptDownloadMenuItem.setVisible(false);
          break;
      }
    }

    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
      @Override
      public boolean onMenuItemClick(MenuItem item) {

        int itemId = item.getItemId();
        // Summary and delete consume the click.
        if (itemId == R.id.show_summary_option) {
          showSummary();
          return true;
        }
        if (itemId == R.id.delete_issue) {
          getActions().deleteIssue(IssueCardViewExtendedMenu.this, appId, getItem());
          return true;
        }
        // One menu id serves three actions chosen by state: READABLE and DOWNLOADING interrupt,
        // INCOMPLETE resumes, and any other state does nothing; this branch still returns false.
        if (itemId == R.id.interrupt_download) {

          if (mCurrentIssueState == IssueState.READABLE) {
            getActions().interruptDownload(IssueCardViewExtendedMenu.this, appId, getItem());
          } else if (mCurrentIssueState == IssueState.INCOMPLETE) {
            getActions().resumeDownload(IssueCardViewExtendedMenu.this, appId, getItem());
          } else if (mCurrentIssueState == IssueState.DOWNLOADING) {
            getActions().interruptDownload(IssueCardViewExtendedMenu.this, appId, getItem());
          }
        }
        return false;
      }
    });

    return popupMenu;
  }

  @Override
  protected void onClickCover(View anchor) {
    // cover clicks do nothing here
  }

  /**
   * Forwards to the shared actions with this card, the app id and the current item.
   */
  protected void showSummary() {
    getActions().showSummary(this, appId, getItem());
  }
}
