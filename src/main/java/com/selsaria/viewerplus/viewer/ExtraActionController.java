/*
 * Turns a tapped extra into its action: an activity, an external app, a page broadcast, an audio
 * track in the reader, or a popup. Most public open methods first call isExtraDownloaded, which
 * may show a download dialog and stop the action. They then take the first ExtraData from the
 * issue manager's parseExtra and build a local path or a remote URL from the current issue id.
 * Remote video and audio first pass through checkConnection, which runs the launch callback either
 * at once or from a dialog button. Audio playback, audio stopping and the extras download only act
 * when the context is a ReaderActivity. The group popups list the child extras of a group and send
 * each tap back into the matching open method.
 */
package com.selsaria.viewerplus.viewer;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.VPWebViewActivity;
import com.selsaria.viewerplus.core.data.files.IFileManager;
import com.selsaria.viewerplus.core.data.issue.interfaces.IIssueManager;
import com.selsaria.viewerplus.core.data.receivers.ExtraPageLinkReceiver;
import com.selsaria.viewerplus.core.data.receivers.GotoPageReceiver;
import com.selsaria.viewerplus.core.data.receivers.GotoPageSetReceiver;
import com.selsaria.viewerplus.core.data.receivers.StartLinkPageReceiver;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.extras.ExtraData;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IExtra;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;
import com.selsaria.viewerplus.core.tracker.VPTrackerInterface2;
import com.selsaria.viewerplus.core.utils.VPAlertsUtils;
import com.selsaria.viewerplus.core.utils.VPStringUtilities;
import com.selsaria.viewerplus.core.utils.VPToastUtils;
import com.selsaria.viewerplus.core.utils.VPUtilities;
import com.selsaria.viewerplus.ui.extras.gallery.VPPhotoGalleryActivity;
import com.selsaria.viewerplus.ui.extras.link.VPExtraLinkActivity;
import com.selsaria.viewerplus.ui.extras.video.VPVideoPlayerActivity;

import java.io.File;
import java.util.ArrayList;

/**
 * Controlla il menu degli extra e i listener relativi alle azioni associate
 * alle voci del menu.
 */
public class ExtraActionController {


  /**
   * Popup width in dp for both in-depth popups; it is converted to pixels with dpToPx before it is
   * passed to the PopupWindow.
   */
  protected static final int POPUP_FIXED_WIDTH_DP = 200;
  /**
   * Text size in dp shared by the in-depth popups and every group row; it is converted to pixels
   * and set with COMPLEX_UNIT_PX, so the TextView does not scale it a second time.
   */
  protected static final int POPUP_ITEM_TEXT_SIZE_DP = 15;
  /**
   * Padding in dp used for the vertical padding of the in-depth popups and for all four sides of
   * each group row.
   */
  protected static final int POPUP_ITEM_PADDING_DEFAULT_DP = 7;
  /**
   * Horizontal padding in dp of the in-depth popups, larger than their vertical padding.
   */
  protected static final int POPUP_ITEM_PADDING_LARGE_DP = 12;
  /**
   * Gap in dp between a group row's type icon and its label.
   */
  protected static final int POPUP_ITEM_DRAWABLE_PADDING_DP = 6;


  /**
   * Apre un gallery extra.
   */
  public void openExtraGallery(Context context, IExtra extra) {
    // When the page's extras still have to be downloaded, isExtraDownloaded has already shown the
    // download dialog and returns false, so nothing opens and the user has to tap the extra again
    // after the download.
    if (!isExtraDownloaded(context, extra)) return;

    XRLog.d("openExtraGallery");

    // The reader's audio is stopped before a full-screen activity takes over.
    stopAudioPlaying(context);

    // Only the page and area ids go to the gallery activity; no file path or URL is built here.
    Intent intent = new Intent(context, VPPhotoGalleryActivity.class);
    intent.putExtra("pageId", extra.getPageId());
    intent.putExtra("areaId", extra.getAreaId());
    context.startActivity(intent);
  }


  /**
   * Apre un link extra: i link mailto vengono passati a un intent di sistema,
   * gli altri vengono aperti all'interno dell'app.
   */
  public void openExtraLink(Context context, IExtra extra) {
    if (!isExtraDownloaded(context, extra)) return;

    XRLog.d("openExtraLink");

    // Only remote links need a network, so embedded links skip the check. A remote link with no
    // connection only shows a toast.
    if (!extra.isEmbedded() && !VPUtilities.isConnectionAvailable()) {
      VPToastUtils.showToast(R.string.connection_not_available);
    } else {
      IIssueManager issueManager = VPApplication.getInstance().getIssueManager();

      // A parsed extra with no items gives null here, and the tap then does nothing.
      ExtraData extraData = issueManager.parseExtra(extra).getFirstItem();
      if (extraData != null) {
        String uri = extraData.getBaseUri();
        // Only the base URI is used here and the file name is not appended. A URI that begins with
        // mailto: goes to an ACTION_SENDTO chooser titled Email. Every other URI, for example an
        // http page, opens inside VPExtraLinkActivity.
        if (uri.startsWith("mailto:")) {
          Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(uri));
          context.startActivity(Intent.createChooser(intent, "Email"));
        } else {
          // The current issue's catalog id is passed along with the area and page ids, so the link
          // activity receives the full location of the extra.
          long issueId = issueManager.getIssue().getCatalogItem().getId();
          Intent intent = new Intent(context, VPExtraLinkActivity.class);
          intent.putExtra("issueId", issueId);
          intent.putExtra("areaId", extra.getAreaId());
          intent.putExtra("pageId", extra.getPageId());
          intent.putExtra("url", uri);
          intent.putExtra("label", extra.getTitle());
          context.startActivity(intent);
        }
      }
    }
  }


  /**
   * Apre un video extra. Per i video non incorporati viene prima controllata
   * la connessione.
   */
  public void openExtraVideo(final Context context, final IExtra extra) {
    if (!isExtraDownloaded(context, extra)) return;

    XRLog.d("openExtraVideo");

    // Embedded videos play from local storage, so they start without any network check.
    if (extra.isEmbedded()) {
      launchExtraVideo(context, extra);
    } else {
      // checkConnection calls this listener directly when Wi-Fi is on, or later from the neutral
      // button of the mobile-data dialog. In every other case the video never starts.
      checkConnection(context, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          launchExtraVideo(context, extra);
        }
      });
    }
  }


  /**
   * Lancia il video player.
   */
  private void launchExtraVideo(Context context, final IExtra extra) {
    IIssueManager issueManager = VPApplication.getInstance().getIssueManager();
    IFileManager fileManager = VPApplication.getInstance().getFileManager();

    // A null first item ends the launch before the audio is stopped, so nothing changes for the
    // user.
    ExtraData extraData = issueManager.parseExtra(extra).getFirstItem();
    if (extraData == null) return;
    long issueId = issueManager.getIssue().getCatalogItem().getId();

    String url = null;
    if (extra.isEmbedded()) {
      File videoFile =
          fileManager.getIssueExtrasFile(issueId, extraData.getFileName());
      url = videoFile.getAbsolutePath();
    } else {
      url = extraData.getBaseUri() + extraData.getFileName();
    }

    // The reader's audio is stopped before the player activity takes over the screen.
    stopAudioPlaying(context);

    if (url != null) {
      Intent intent = new Intent(context, VPVideoPlayerActivity.class);
      intent.putExtra("VIDEO_URI", url);
      intent.putExtra("issueId", issueId);
      intent.putExtra("pageId", extra.getPageId());
      intent.putExtra("areaId", extra.getAreaId());
      context.startActivity(intent);
    }
  }


  /**
   * Apre un extra HTML contenuto in un path asset, locale oppure esterno.
   */
  public void openExtraHtml(Context context, final IExtra extra) {
    // The download check runs before any parsing, so a page whose extras are not yet downloaded
    // shows the dialog and opens nothing.
    if (!isExtraDownloaded(context, extra)) return;

    XRLog.d("extraHtmlAction");

    IIssueManager issueManager = VPApplication.getInstance().getIssueManager();
    IFileManager fileManager = VPApplication.getInstance().getFileManager();

    ExtraData extraData = issueManager.parseExtra(extra).getFirstItem();
    if (extraData == null) return;

    XRLog.d("isEmbedded: %b | isAsset: %b | baseUri: %s | "
        + "fileName: %s | filePath: %s | indexFile: %s", extra.isEmbedded(), //
        extraData.isAsset(), extraData.getBaseUri(), extraData.getFileName(), //
        extraData.getFilePath(), extraData.getIndexFile());

    // The catalog item supplies the issue id for file lookups and is also the item passed to the
    // tracker after the launch.
    ICatalogItem catalogItem = issueManager.getIssue().getCatalogItem();
    long issueId = catalogItem.getId();

    String uri = null;

    if (extraData.isAsset()) {
      uri = "file://";
      File file = fileManager.getIssueExtrasFile(issueId, extraData.getFileName());
      uri += file.getAbsolutePath();
      if (!uri.endsWith("index.html")) {
        // The slash is added only when it is missing, so a path ".../quiz/" does not become
        // ".../quiz//index.html".
        if (!uri.endsWith("/")) {
          uri += "/";
        }

        // init index file
        if (extraData.getIndexFile() != null && extraData.getIndexFile().length() > 0) {
          uri += extraData.getIndexFile();
        } else {
          uri += "index.html";
        }
      }
    } else {
      if (extra.isEmbedded()) {
        uri = "file://";
        File file = fileManager.getIssueExtrasFile(issueId, extraData.getFileName());
        uri += file.getAbsolutePath();
      } else {
        uri = extraData.getBaseUri() + extraData.getFileName();
      }
    }

    XRLog.d("URI: " + uri.toString());

    // The web view activity gets the built URL and the extra title as its label. Unlike the
    // interactive tests, no fitContent flag is set here.
    Intent intent = new Intent(context, VPWebViewActivity.class);
    intent.putExtra("url", uri);
    intent.putExtra("label", extra.getTitle());

    context.startActivity(intent);

    // Among the actions here, only the HTML extra sends a tracking event. It is a PUNCTUAL content
    // view sent right after the activity is started.
    if (catalogItem != null) {
      VPTrackerInterface2 tracker2 = VPApplication.getInstance().getVPTracker2();
      tracker2.trackExtraContentView(catalogItem, extra, VPTrackerInterface2.EventState.PUNCTUAL);
    }
  }


  /**
   * Riproduce un audio extra tramite la ReaderActivity. Per gli audio non
   * incorporati viene prima controllata la connessione.
   */
  public void openExtraAudio(final Context context, final IExtra extra) {
    if (!isExtraDownloaded(context, extra)) return;

    XRLog.d("openExtraAudio");

    // Audio plays inside the reader, so any other context makes the tap do nothing, with no
    // message.
    if (context instanceof ReaderActivity) {
      if (extra.isEmbedded()) {
        launchExtraAudio(context, extra);
      } else {
        // Same gate as for remote videos: playback starts only on Wi-Fi or after the user confirms
        // from the mobile-data dialog.
        checkConnection(context, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            launchExtraAudio(context, extra);
          }
        });
      }
    }
  }


  /**
   * Lancia l'audio player.
   */
  private void launchExtraAudio(Context context, final IExtra extra) {
    // The cast holds because launchExtraAudio is only reached from openExtraAudio after its
    // ReaderActivity check.
    ReaderActivity activity = (ReaderActivity) context;

    IIssueManager issueManager = VPApplication.getInstance().getIssueManager();
    IFileManager fileManager = VPApplication.getInstance().getFileManager();

    ExtraData extraData = issueManager.parseExtra(extra).getFirstItem();
    if (extraData == null) return;
    long issueId = issueManager.getIssue().getCatalogItem().getId();

    String uri = null;
    // The embedded case passes a bare absolute path and the remote case passes base URI plus file
    // name. Both go to playAudioResource unchanged.
    if (extra.isEmbedded()) {
      File audioFile = fileManager.getIssueExtrasFile(issueId, extraData.getFileName());
      uri = audioFile.getAbsolutePath();
    } else {
      uri = extraData.getBaseUri() + extraData.getFileName();
    }

    XRLog.d("URI: " + uri);

    // Any audio already playing is stopped before the new resource is handed to the reader.
    stopAudioPlaying(context);

    if (uri != null) {
      activity.playAudioResource(uri, extra);
    }
  }


  /**
   * Apre un link relativo alla stessa rivista.
   */
  public void openExtraPageLink(Context context, IExtra extra) {
    if (!isExtraDownloaded(context, extra)) return;

    XRLog.d("openExtraPageLink");

    // The page-link target is stored in the file name field and read as an integer. A non-numeric
    // value makes Integer.parseInt throw NumberFormatException.
    ExtraData extraData = VPApplication.getInstance().getIssueManager().parseExtra(extra).getFirstItem();
    if (extraData != null) {
      Integer pageId = Integer.parseInt(extraData.getFileName());
      Long issueId = VPApplication.getInstance().getIssueManager().getIssue().getCatalogItem().getId();
      // This is the position of the page that holds the link (extra.getPageId()), not the position
      // of the target page.
      Integer linkedPagePosition = VPApplication.getInstance().getIssueManager().getIssue().getPageForId(issueId, extra.getPageId()).getPosition();

      // Three broadcasts go out in this order: the starting page position, then the jump using the
      // number parsed from the file name, then a plain notice that a page link was used.
      StartLinkPageReceiver.sendBroadcast(context, null, null, null, linkedPagePosition);
      GotoPageReceiver.sendBroadcast(context, null, null, null, pageId.intValue());
      ExtraPageLinkReceiver.sendBroadcast(context);
    }
  }


  /**
   * Apre un allegato interno alla rivista con un'app esterna.
   */
  public void openExtraAttachment(Context context, IExtra extra) {
    if (!isExtraDownloaded(context, extra)) return;

    XRLog.d("openExtraAttachment");

    IIssueManager issueManager = VPApplication.getInstance().getIssueManager();

    ExtraData extraData = issueManager.parseExtra(extra).getFirstItem();
    IFileManager fileManager = VPApplication.getInstance().getFileManager();

    // The resolved path or URL is kept only for the debug log at the end.
    String final_file_name = "";

    if (extraData != null) {
      XRLog.d("isEmbedded: %b | isAsset: %b | baseUri: %s | "
              + "fileName: %s | filePath: %s | indexFile: %s",
          extra.isEmbedded(), extraData.isAsset(), extraData.getBaseUri(), extraData.getFileName(),
          extraData.getFilePath(), extraData.getIndexFile());

      long issue_id = issueManager.getIssue().getCatalogItem().getId();

      Intent open_file = new Intent(Intent.ACTION_VIEW);

      if (extra.isEmbedded()) {
        File file = fileManager.getIssueExtrasFile(issue_id, extraData.getFileName());
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        String ext = MimeTypeMap.getFileExtensionFromUrl(file.getName());
        String type = mime.getMimeTypeFromExtension(ext);
        if (type == null) type = "*/*";

        // The authority is the package name plus ".provider". FileProvider.getUriForFile throws
        // IllegalArgumentException unless a provider with that authority is declared and its paths
        // include this file.
        Uri fileUri = FileProvider.getUriForFile(
            context, context.getApplicationContext().getPackageName() + ".provider", file);
        open_file.setDataAndType(fileUri, type);
        final_file_name = file.getAbsolutePath();

      } else {
        // A remote attachment is passed as a parsed URI with no MIME type, so the system picks a
        // handler from the URI alone.
        final_file_name = extraData.getBaseUri() + extraData.getFileName();
        open_file.setData(Uri.parse(final_file_name));
      }

      // When no installed app can handle the intent, the user gets an alert with the file name put
      // into the extra_type_error_msg format.
      try {
        context.startActivity(open_file);
      } catch (ActivityNotFoundException e) {
        VPAlertsUtils.showAlert(context,
            String.format(
                context.getResources().getString(R.string.extra_type_error_msg),
                extraData.getFileName()));
      }

      XRLog.d("url: " + final_file_name);
    }
  }


  /**
   * Apre un test interattivo senza indicare una posizione.
   */
  public void openExtraInteractiveTest(Context context, View anchorView, IExtra extra) {
    // Forwards to the positioned overload with Float.MIN_VALUE for both coordinates.
    openExtraInteractiveTest(context, anchorView, extra, Float.MIN_VALUE, Float.MIN_VALUE);
  }


  /**
   * Apre in un'activity una webview per visualizzare il test interattivo
   * previsto nell'extra.
   */
  public void openExtraInteractiveTest(Context context, View anchorView, IExtra extra, float x, float y) {
    if (!isExtraDownloaded(context, extra)) return;

    XRLog.d("openExtraInteractiveTest");

    IIssueManager issueManager = VPApplication.getInstance().getIssueManager();
    IFileManager fileManager = VPApplication.getInstance().getFileManager();

    ExtraData extraData = issueManager.parseExtra(extra).getFirstItem();
    if (extraData != null) {
      String url = "file://";
      long issueId = issueManager.getIssue().getCatalogItem().getId();
      File dir = fileManager.getIssueExtrasFile(issueId, extraData.getFilePath());
      url += dir.getAbsolutePath();
      url = url + "/" + extraData.getFileName();

      Intent intent = new Intent(context, VPWebViewActivity.class);
      intent.putExtra("url", url);
      intent.putExtra("label", extra.getTitle());
      // fitContent asks the web view activity to fit the test page to the screen; the HTML extras
      // do not send this flag.
      intent.putExtra("fitContent", true);
      context.startActivity(intent);
    }
  }


  /**
   * Mostra il testo di approfondimento in un popup alla posizione indicata.
   * Il popup viene chiuso se la configurazione (ad es. l'orientamento) cambia.
   */
  public void openExtraIndepth(Context context, View anchorView, IExtra extra, float x, float y) {
    XRLog.d("openExtraIndepth(Context context, View ancorView, IExtra extra, float x, float y)");

    // The first log line comes before the download check, so it is written even when the popup is
    // not shown.
    if (!isExtraDownloaded(context, extra)) return;

    XRLog.d("openExtraIndepth");

    IIssueManager issueManager = VPApplication.getInstance().getIssueManager();
    ExtraData extraData = issueManager.parseExtra(extra).getFirstItem();
    if (extraData != null) {
      String text = extraData.getText();
      XRLog.d("In depth popup text: " + text);

      // The popup is built with the application context, while the TextView uses the given context
      // so it follows that context's theme.
      final PopupWindow popup = new PopupWindow(context.getApplicationContext());
      // The anonymous TextView closes its popup when the configuration changes, for example on
      // rotation. The popup is declared final so that the override can capture it.
      TextView textView = new TextView(context) {

        @Override
        protected void onConfigurationChanged(Configuration newConfig) {
          if (popup.isShowing()) {
            popup.dismiss();
          }
          super.onConfigurationChanged(newConfig);
        }
      };

      textView.setGravity(Gravity.CENTER_VERTICAL);
      textView.setBackgroundResource(R.color.white);
      // The text size is turned into pixels first and applied as COMPLEX_UNIT_PX, so it is not
      // scaled a second time.
      textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, VPUtilities.dpToPx(context, POPUP_ITEM_TEXT_SIZE_DP));

      textView.setText(text);

      // The horizontal padding (12 dp) is larger than the vertical padding (7 dp), which gives the
      // text more room at its sides than above and below it.
      int paddingHorizontal = VPUtilities.dpToPx(context, POPUP_ITEM_PADDING_LARGE_DP);
      int paddingVertical = VPUtilities.dpToPx(context, POPUP_ITEM_PADDING_DEFAULT_DP);
      textView.setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical);

      popup.setContentView(textView);
      // TODO: Compute text content to figure out the real textView width and height, then
      // TODO: pass them to the setWidth/setHeight methods
      popup.setWidth(VPUtilities.dpToPx(context, POPUP_FIXED_WIDTH_DP));
      popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
      // Making the popup touchable outside and focusable lets it receive key events and lets a
      // touch outside it close it.
      popup.setOutsideTouchable(true);
      popup.setFocusable(true);
      // The anchor view only supplies the window; x and y are cast to int pixels, so a tap at
      // 120.7 becomes 120.
      popup.showAtLocation(anchorView, 0, (int) x, (int) y);
    }
  }


  /**
   * See {@link #openExtraIndepth(Context, View, IExtra, float, float)}
   */
  public void openExtraIndepth(Context context, View anchorView, IExtra extra) {
    XRLog.d("openExtraIndepth(Context context, View anchorView, IExtra extra)");

    if (!isExtraDownloaded(context, extra)) return;

    XRLog.d("openExtraIndepth");

    // Returns early on a null first item, while the positioned overload wraps its work in an if
    // block instead; the visible effect is the same.
    ExtraData extraData = VPApplication.getInstance().getIssueManager().parseExtra(extra).getFirstItem();
    if (extraData == null) return;
    String text = extraData.getText();
    XRLog.d("In depth popup text: " + text);

    final PopupWindow popup = new PopupWindow(context.getApplicationContext());
    TextView textView = new TextView(context) {

      @Override
      protected void onConfigurationChanged(Configuration newConfig) {
        if (popup.isShowing()) {
          popup.dismiss();
        }
        super.onConfigurationChanged(newConfig);
      }
    };

    textView.setGravity(Gravity.CENTER_VERTICAL);
    textView.setBackgroundResource(R.color.white);
    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, VPUtilities.dpToPx(context, POPUP_ITEM_TEXT_SIZE_DP));

    textView.setText(text);

    int paddingHorizontal = VPUtilities.dpToPx(context, POPUP_ITEM_PADDING_LARGE_DP);
    int paddingVertical = VPUtilities.dpToPx(context, POPUP_ITEM_PADDING_DEFAULT_DP);
    textView.setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical);

    popup.setContentView(textView);
    // TODO: Compute text content to figure out real textView width and height, then pass
    // TODO: them to the setWidth/setHeight methods
    popup.setWidth(VPUtilities.dpToPx(context, POPUP_FIXED_WIDTH_DP));
    popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
    popup.setOutsideTouchable(true);
    popup.setFocusable(true);
    // With no tap coordinates, the popup's top-left corner is placed at the anchor view's position
    // on screen, read with getLocationOnScreen and applied with START|TOP gravity.
    final int anchorPos[] = new int[2];
    anchorView.getLocationOnScreen(anchorPos);
    popup.showAtLocation(anchorView, Gravity.START | Gravity.TOP, anchorPos[0], anchorPos[1]);
  }


  /**
   * Apre un page set.
   */
  public void openExtraPageSetLink(Context context, IExtra extra) {
    XRLog.d("openExtraPageSetLink");

    if (!isExtraDownloaded(context, extra)) return;

    ExtraData extraData = VPApplication.getInstance().getIssueManager().parseExtra(extra).getFirstItem();
    if (extraData != null) {
      // The page set id is stored in the file name field. Long.parseLong throws
      // NumberFormatException on any non-numeric value.
      long ps = Long.parseLong(extraData.getFileName());
      // Send broadcast to show a page set
      GotoPageSetReceiver.sendBroadcast(context, null, null, ps);
    }
  }


  /**
   * Apre un popup indicando gli extras raggruppati dall'extra selezionato.
   */
  public void openExtraGroup(final Context context, final View anchorView, //
                             IExtra extra, final float x, final float y) {
    // Unlike the single-extra actions, the group does not check downloads. Each child runs its own
    // isExtraDownloaded check when it is tapped.
    XRLog.d("openExtraGroup (final Context context, "
        + "final View anchorView, IExtra extra, final float x, final float y)");

    IIssueManager issueManager = VPApplication.getInstance().getIssueManager();

    // The group's parsed items are its children, and each item's id is then used as an area id to
    // fetch the full extra.
    ArrayList<ExtraData> extraItems = issueManager.parseExtra(extra).getItems();

    LinearLayout linearLayout = new LinearLayout(context);
    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

    // The rows are stacked vertically, and SHOW_DIVIDER_MIDDLE draws the light divider only
    // between rows, not above the first row or below the last.
    linearLayout.setLayoutParams(layoutParams);
    linearLayout.setOrientation(LinearLayout.VERTICAL);
    linearLayout.setBackgroundResource(R.color.white);
    linearLayout.setDividerDrawable(context.getResources().getDrawable(
        R.drawable.divider_vertical_grey_very_light));
    linearLayout.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);

    // populate balloon with items
    final PopupWindow popup = new PopupWindow(context.getApplicationContext());
    Long issueId = VPApplication.getInstance().getIssueManager().getIssue().getCatalogItem().getId();

    // Each child becomes one row. An empty item list still shows a popup, only with no rows.
    for (ExtraData ei : extraItems) {
      final long extraItemId = ei.getId();
      XRLog.d("add extra item " + extraItemId);

      TextView textView = new TextView(context) {

        @Override
        protected void onConfigurationChanged(Configuration newConfig) {
          if (popup.isShowing()) {
            popup.dismiss();
          }
          super.onConfigurationChanged(newConfig);
        }
      };

      textView.setGravity(Gravity.CENTER_VERTICAL);
      textView.setBackgroundResource(R.drawable.popup_item_selector);
      textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, VPUtilities.dpToPx(context, POPUP_ITEM_TEXT_SIZE_DP));

      // The child extra is looked up on the group's own page by using its item id as the area id.
      final IExtra extraRef = VPApplication.getInstance().getIssueManager() //
          .getIssue().getExtraForPageIdAndAreaId(issueId, extra.getPageId(), extraItemId);

      final String TYPE = extraRef.getExtraType();
      String title = extraRef.getTitle();
      // If no branch sets an icon, the value stays 0, and setCompoundDrawablesWithIntrinsicBounds
      // then draws no icon for that row.
      int resource = 0;

      if (TYPE.equals("gallery")) {
        resource = R.drawable.icon_extra_small_gallery;
        // When checkString(title, 1) fails, the row shows the type's localized label. The same
        // rule is repeated in every branch below.
        if (VPStringUtilities.checkString(title, 1))
          textView.setText(title);
        else
          textView.setText(context.getResources().getString(R.string.extra_type_gallery));

      } else if (TYPE.equals("audio")) {
        resource = R.drawable.icon_extra_small_audio;
        if (VPStringUtilities.checkString(title, 1))
          textView.setText(title);
        else
          textView.setText(context.getResources().getString(R.string.extra_type_audio));

      } else if (TYPE.equals("html")) {
        resource = R.drawable.icon_extra_small_info;
        if (VPStringUtilities.checkString(title, 1))
          textView.setText(title);
        else
          textView.setText(context.getResources().getString(R.string.extra_type_html));

      } else if (TYPE.equals("link")) {
        resource = R.drawable.icon_extra_small_link;
        if (VPStringUtilities.checkString(title, 1))
          textView.setText(title);
        else
          textView.setText(context.getResources().getString(R.string.extra_type_link));

      } else if (TYPE.equals("photo360")) {
        resource = R.drawable.icon_extra_small_photo360;
        if (VPStringUtilities.checkString(title, 1))
          textView.setText(title);
        else
          textView.setText(context.getResources().getString(R.string.extra_type_photo360));

      } else if (TYPE.equalsIgnoreCase("video")) {
        resource = R.drawable.icon_extra_small_video;

        if (VPStringUtilities.checkString(title, 1))
          textView.setText(title);
        else
          textView.setText(context.getResources().getString(R.string.extra_type_video));

      } else if (TYPE.equalsIgnoreCase("pageLink")) {
        resource = R.drawable.icon_extra_small_internal_link;
        if (VPStringUtilities.checkString(title, 1))
          textView.setText(title);
        else
          textView.setText(context.getResources().getString(R.string.extra_type_page_link));

      } else if (TYPE.equalsIgnoreCase("fileAttachment")) {
        resource = R.drawable.icon_extra_small_download;
        if (VPStringUtilities.checkString(title, 1))
          textView.setText(title);
        else
          textView.setText(context.getResources().getString(R.string.extra_type_attachment));

      } else if (TYPE.equalsIgnoreCase("digitest")) {
        resource = R.drawable.icon_extra_small_esercizio;
        if (VPStringUtilities.checkString(title, 1))
          textView.setText(title);
        else
          textView.setText(context.getResources().getString(R.string.extra_type_interactive_test));

      } else if (TYPE.equalsIgnoreCase("indepthPopup")) {
        resource = R.drawable.icon_extra_small_testoaggiuntivo;
        if (VPStringUtilities.checkString(title, 1))
          textView.setText(title);
        else
          textView.setText(context.getResources().getString(R.string.extra_type_indepth_popup));

      } else {
        // An unknown type still gets a row, with the label "Extra" and no icon.
        textView.setText("Extra");
        XRLog.w("Unhandled extra type!");
      }

      textView.setCompoundDrawablesWithIntrinsicBounds(resource, 0, 0, 0);
      int drawablePadding = VPUtilities.dpToPx(context, POPUP_ITEM_DRAWABLE_PADDING_DP);
      textView.setCompoundDrawablePadding(drawablePadding);

      // The popup is aliased as itemWindow so the click listener can dismiss it.
      final PopupWindow itemWindow = popup;

      textView.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          XRLog.d("extra item " + extraItemId);

          // The group popup is closed before the chosen action runs, so it does not stay under the
          // new activity or popup.
          if (itemWindow.isShowing()) {
            itemWindow.dismiss();
          }

          // The click handler compares the type with exact string matches, each leading to the
          // matching open method. It reuses the group's anchor and tap coordinates for the test
          // and in-depth popup. Any other type only logs a warning.
          if (TYPE.equals("link")) {
            openExtraLink(context, extraRef);
          } else if (TYPE.equals("gallery")) {
            openExtraGallery(context, extraRef);
          } else if (TYPE.equals("audio")) {
            openExtraAudio(context, extraRef);
          } else if (TYPE.equals("video")) {
            openExtraVideo(context, extraRef);
          } else if (TYPE.equals("html")) {
            openExtraHtml(context, extraRef);
          } else if (TYPE.equals("pageLink")) {
            openExtraPageLink(context, extraRef);
          } else if (TYPE.equals("fileAttachment")) {
            openExtraAttachment(context, extraRef);
          } else if (TYPE.equals("digitest")) {
            openExtraInteractiveTest(context, anchorView, extraRef, x, y);
          } else if (TYPE.equals("indepthPopup")) {
            openExtraIndepth(context, anchorView, extraRef, x, y);
          } else {
            XRLog.w("Unsupported extra type into EXTRA GROUP");
          }
        }
      });

      textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
          LinearLayout.LayoutParams.WRAP_CONTENT));

      // All four sides get the same default padding, so every row is the same height for a single
      // line of text.
      int paddingFattorDefault = VPUtilities.dpToPx(context, POPUP_ITEM_PADDING_DEFAULT_DP);
      textView.setPadding(paddingFattorDefault, paddingFattorDefault, paddingFattorDefault, paddingFattorDefault);

      linearLayout.addView(textView);
    }

    popup.setContentView(linearLayout);
    // TODO: Improve extra group width and height: compute the resulting width and
    // TODO: height from the views inserted in the contentView
    popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
    popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
    popup.setOutsideTouchable(true);
    popup.setFocusable(true);
    // The group shows at the tap coordinates, cast to int pixels, in the anchor view's window.
    popup.showAtLocation(anchorView, 0, (int) x, (int) y);
  }


  /**
   * See {@link #openExtraGroup(Context, View, IExtra, float, float)}
   */
  public void openExtraGroup(final Context context, final View anchorView, IExtra extra) {
    XRLog.d("openExtraGroup (final Context context, final View anchorView, IExtra extra)");

    IIssueManager issueManager = VPApplication.getInstance().getIssueManager();

    // Same construction as the positioned overload, but the popup is finally shown as a drop-down
    // under the anchor view instead of at given coordinates.
    ArrayList<ExtraData> extraItems = issueManager.parseExtra(extra).getItems();

    LinearLayout linearLayout = new LinearLayout(context);
    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

    linearLayout.setLayoutParams(layoutParams);
    linearLayout.setOrientation(LinearLayout.VERTICAL);
    linearLayout.setBackgroundResource(R.color.white);
    linearLayout.setDividerDrawable(context.getResources().getDrawable(
        R.drawable.divider_vertical_grey_very_light));
    linearLayout.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);

    // populate balloon with items

    final PopupWindow popup = new PopupWindow(context.getApplicationContext());
    // The issue id is read once before the loop and reused for every child lookup.
    Long issueId = VPApplication.getInstance().getIssueManager().getIssue().getCatalogItem().getId();
    for (ExtraData ei : extraItems) {
      final long extraItemId = ei.getId();

      TextView textView = new TextView(context) {

        @Override
        protected void onConfigurationChanged(Configuration newConfig) {
          if (popup.isShowing()) {
            popup.dismiss();
          }
          super.onConfigurationChanged(newConfig);
        }
      };

      textView.setGravity(Gravity.CENTER_VERTICAL);
      textView.setBackgroundResource(R.drawable.popup_item_selector);
      textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, VPUtilities.dpToPx(context, POPUP_ITEM_TEXT_SIZE_DP));

      final IExtra extraRef = VPApplication.getInstance().getIssueManager() //
          .getIssue().getExtraForPageIdAndAreaId(issueId, extra.getPageId(), extraItemId);

      // The type string decides both the row's icon and label and the action run on click. Here
      // HTML rows use the link icon.
      final String TYPE = extraRef.getExtraType().toString();
      String title = extraRef.getTitle();
      int resource = 0;

      if (TYPE.equals("gallery")) {
        resource = R.drawable.icon_extra_small_gallery;
        if (VPStringUtilities.checkString(title, 1))
          textView.setText(title);
        else
          textView.setText(context.getResources().getString(R.string.extra_type_gallery));

      } else if (TYPE.equals("audio")) {
        resource = R.drawable.icon_extra_small_audio;
        if (VPStringUtilities.checkString(title, 1))
          textView.setText(title);
        else
          textView.setText(context.getResources().getString(R.string.extra_type_audio));

      } else if (TYPE.equals("html")) {
        resource = R.drawable.icon_extra_small_link;
        if (VPStringUtilities.checkString(title, 1))
          textView.setText(title);
        else
          textView.setText(context.getResources().getString(R.string.extra_type_html));

      } else if (TYPE.equals("link")) {
        resource = R.drawable.icon_extra_small_link;
        if (VPStringUtilities.checkString(title, 1))
          textView.setText(title);
        else
          textView.setText(context.getResources().getString(R.string.extra_type_link));

      } else if (TYPE.equals("photo360")) {
        resource = R.drawable.icon_extra_small_photo360;
        if (VPStringUtilities.checkString(title, 1))
          textView.setText(title);
        else
          textView.setText(context.getResources().getString(R.string.extra_type_photo360));

      } else if (TYPE.equalsIgnoreCase("video")) {
        resource = R.drawable.icon_extra_small_video;

        if (VPStringUtilities.checkString(title, 1))
          textView.setText(title);
        else
          textView.setText(context.getResources().getString(R.string.extra_type_video));

      } else if (TYPE.equalsIgnoreCase("pageLink")) {
        resource = R.drawable.icon_extra_small_internal_link;
        if (VPStringUtilities.checkString(title, 1))
          textView.setText(title);
        else
          textView.setText(context.getResources().getString(R.string.extra_type_page_link));

      } else if (TYPE.equalsIgnoreCase("fileAttachment")) {
        resource = R.drawable.icon_extra_small_download;
        if (VPStringUtilities.checkString(title, 1))
          textView.setText(title);
        else
          textView.setText(context.getResources().getString(R.string.extra_type_attachment));

      } else if (TYPE.equalsIgnoreCase("digitest")) {
        resource = R.drawable.icon_extra_small_esercizio;
        if (VPStringUtilities.checkString(title, 1))
          textView.setText(title);
        else
          textView.setText(context.getResources().getString(R.string.extra_type_interactive_test));

      } else if (TYPE.equalsIgnoreCase("indepthPopup")) {
        resource = R.drawable.icon_extra_small_testoaggiuntivo;
        if (VPStringUtilities.checkString(title, 1))
          textView.setText(title);
        else
          textView.setText(context.getResources().getString(R.string.extra_type_indepth_popup));

      } else {
        textView.setText("Extra");
        XRLog.w("Unhandled extra type!");
      }

      textView.setCompoundDrawablesWithIntrinsicBounds(resource, 0, 0, 0);
      int drawablePadding = VPUtilities.dpToPx(context, POPUP_ITEM_DRAWABLE_PADDING_DP);
      textView.setCompoundDrawablePadding(drawablePadding);

      textView.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          // The group popup is dismissed before the chosen action runs, as in the positioned
          // overload.
          if (popup.isShowing()) {
            popup.dismiss();
          }

          if (TYPE.equals("link")) {
            openExtraLink(context, extraRef);
          } else if (TYPE.equals("gallery")) {
            openExtraGallery(context, extraRef);
          } else if (TYPE.equals("audio")) {
            openExtraAudio(context, extraRef);
          } else if (TYPE.equals("video")) {
            openExtraVideo(context, extraRef);
          } else if (TYPE.equals("html")) {
            openExtraHtml(context, extraRef);
          } else if (TYPE.equals("pageLink")) {
            openExtraPageLink(context, extraRef);
          } else if (TYPE.equals("fileAttachment")) {
            openExtraAttachment(context, extraRef);
          } else if (TYPE.equals("digitest")) {
            // With no coordinates in this overload, the test and in-depth popup use their
            // overloads without coordinates.
            openExtraInteractiveTest(context, anchorView, extraRef);
          } else if (TYPE.equals("indepthPopup")) {
            openExtraIndepth(context, anchorView, extraRef);
          } else {
            XRLog.w("Unsupported extra type into EXTRA GROUP");
          }
        }
      });

      // These rows get RelativeLayout params. The positioned overload gives its rows LinearLayout
      // params.
      textView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
          RelativeLayout.LayoutParams.WRAP_CONTENT));

      int paddingFattorDefault = VPUtilities.dpToPx(context, POPUP_ITEM_PADDING_DEFAULT_DP);
      textView.setPadding(paddingFattorDefault, paddingFattorDefault, paddingFattorDefault, paddingFattorDefault);

      linearLayout.addView(textView);
    }

    popup.setContentView(linearLayout);
    popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
    popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
    popup.setOutsideTouchable(true);
    popup.setFocusable(true);
    // showAsDropDown places the popup just below the anchor view.
    popup.showAsDropDown(anchorView);
  }


  /**
   * Controlla se la connessione internet è disponibile. L'utente viene
   * informato nel caso in cui questa non è disponibile.
   */
  private void checkConnection(final Context context, final DialogInterface.OnClickListener listener) {
    // There are three cases. With mobile data on and Wi-Fi off, a dialog offers Settings, continue
    // or cancel. With neither network on, the mobile connection dialog is shown instead. With
    // Wi-Fi on, the listener runs at once.
    ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    boolean isWifiConn = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null && //
        connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting();

    if (connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null && //
        connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnectedOrConnecting() && //
        !isWifiConn) {

      // Only the neutral button runs the caller's listener. Settings and cancel close the dialog
      // without starting the extra.
      AlertDialog.Builder builder = new AlertDialog.Builder(context);

      // ----------- SETTING ----------
      builder.setPositiveButton(context.getResources().getString(R.string.settings_label),
          new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
              dialog.dismiss();
              // Opens the system settings screen. The extra does not start, so the user has to tap
              // it again after changing the network.
              context.startActivity(new Intent(Settings.ACTION_SETTINGS));
            }
          });

      // ----------- CONTINUE ----------
      builder.setNeutralButton(context.getResources().getString(android.R.string.yes), listener);

      // ----------- CANCEL ----------
      builder.setNegativeButton(context.getResources().getString(android.R.string.cancel),
          new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {
              dialog.dismiss();
            }
          });

      // A cancelable dialog can also be closed with back or an outside tap, and in that case the
      // listener never runs.
      builder.setCancelable(true);
      builder.setMessage(context.getResources().getString(R.string.dialog_no_wifi_connection));
      builder.show();

    } else if (!isWifiConn) {
      // No network at all: the listener is not called, so the video or audio does not start.
      VPUtilities.showMobileConnectionDialog(context);
    } else {
      // The listener is called directly with a null dialog and button 0, so listeners here must
      // not use those arguments.
      listener.onClick(null, 0);
    }
  }


  /**
   * Controlla che gli extra della pagina dell'extra corrente siano già stati
   * scaricati. In caso contrario chiede all'utente se avviarne il download,
   * delegato a {@link #actionExtraDownload(Context)}.
   */
  protected boolean isExtraDownloaded(final Context context, IExtra extra) {
    // When downloading extras per page is turned off in the configuration, this check always
    // passes.
    if (!VPApplication.getInstance().getVPConfiguration().isExtraPageDownloadEnabled()) {
      // extras page download option disabled: extras are always available
      return true;
    }
    // The page is found from the extra's page id. Downloaded extras are keyed by page position, so
    // a page counts as downloaded only when its position is a key in that map.
    Long issueId = VPApplication.getInstance().getIssueManager().getIssue().getCatalogItem().getId();
    IPage page = VPApplication.getInstance().getIssueManager().getIssue().getPageForId(issueId, extra.getPageId());
    // The dialog appears only when the page has downloadable extras and its position is missing
    // from the downloaded map. A page with no downloadable extras passes at once.
    if (VPApplication.getInstance().getIssueManager().getIssue().containsDownloadableExtras(issueId, page) &&
        !VPApplication.getInstance().getIssueManager().getIssue().getDownloadedExtrasFiles(issueId).containsKey(page.getPosition()) //
        ) {
      // extras of the page must be downloaded first, ask for the download
      AlertDialog.Builder builder = new AlertDialog.Builder(context);

      // ----------- DOWNLOAD ----------
      builder.setPositiveButton(context.getResources().getString(//
              R.string.dialog_extras_page_download_btn_positive),
          new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
              // The dialog is dismissed before the download starts.
              dialog.dismiss();
              // The reader downloads the extras of the pages it shows.
              actionExtraDownload(context);
            }
          });

      // ----------- CANCEL ----------
      builder.setNegativeButton(context.getResources().getString(//
              R.string.dialog_extras_page_download_btn_negative),
          new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {
              dialog.dismiss();
            }
          });

      builder.setCancelable(true);
      builder.setMessage(context.getResources().getString(//
          R.string.dialog_extras_page_download_requested));
      builder.show();
      // show() does not block, so false is returned while the dialog is still open and the caller
      // stops. Choosing download does not resume the action; the user has to tap the extra again.
      return false;
    } else {
      // extras page already downloaded
      return true;
    }
  }


  /**
   * Avvia il download degli extra delle pagine mostrate dal reader.
   */
  public void actionExtraDownload(Context context) {
    // The download runs only in a ReaderActivity, for the pages it is showing. In any other
    // context, choosing download in the dialog has no effect.
    if (context instanceof ReaderActivity) {
      ((ReaderActivity) context).downloadExtrasForCurrentPages();
    }
  }


  /**
   * Ferma l'audio del reader.
   */
  protected void stopAudioPlaying(Context context) {
    // Other contexts have no reader audio, so for them this does nothing.
    if (context instanceof ReaderActivity) {
      ((ReaderActivity) context).stopAudio();
    }
  }
}
