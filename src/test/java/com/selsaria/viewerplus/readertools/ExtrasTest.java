package com.selsaria.viewerplus.readertools;

import static com.selsaria.viewerplus.AppHost.find;
import static com.selsaria.viewerplus.AppHost.findText;
import static com.selsaria.viewerplus.readertools.ToolsHost.child;
import static com.selsaria.viewerplus.readertools.ToolsHost.children;
import static com.selsaria.viewerplus.readertools.ToolsHost.chooseTool;
import static com.selsaria.viewerplus.readertools.ToolsHost.close;
import static com.selsaria.viewerplus.readertools.ToolsHost.doubleTap;
import static com.selsaria.viewerplus.readertools.ToolsHost.extraButton;
import static com.selsaria.viewerplus.readertools.ToolsHost.goTo;
import static com.selsaria.viewerplus.readertools.ToolsHost.hasTool;
import static com.selsaria.viewerplus.readertools.ToolsHost.open;
import static com.selsaria.viewerplus.readertools.ToolsHost.page;
import static com.selsaria.viewerplus.readertools.ToolsHost.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;

import com.selsaria.viewerplus.AppHost;
import com.selsaria.viewerplus.AppTest;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.VPWebViewActivity;
import com.selsaria.viewerplus.core.data.issue.interfaces.IIssue;
import com.selsaria.viewerplus.reader.ReaderFixture;
import com.selsaria.viewerplus.ui.extras.VPExtraInPlaceView;
import com.selsaria.viewerplus.ui.extras.audio.VPAudioPlayer;
import com.selsaria.viewerplus.ui.extras.audio.VPAudioPlayerWidget;
import com.selsaria.viewerplus.ui.extras.gallery.VPPhotoGalleryActivity;
import com.selsaria.viewerplus.ui.extras.gallery.VPPhotoGalleryView;
import com.selsaria.viewerplus.ui.extras.link.VPExtraLinkActivity;
import com.selsaria.viewerplus.ui.extras.photo360.VPPhoto360View;
import com.selsaria.viewerplus.ui.extras.video.VPVideoPlayerActivity;
import com.selsaria.viewerplus.viewer.ExtraButton;
import com.selsaria.viewerplus.viewer.PageView;
import com.selsaria.viewerplus.viewer.ReaderActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;

/** The extras on the pages of HW2401 (every type), their per-page download; the rule from extra to action. */
public class ExtrasTest extends AppTest {

    private static final long ISSUE = ReaderFixture.FREE_ISSUE_ID;

    /** Host: Robolectric's media player plays what it is told the media is. */
    @Before
    public void mediaPlayer() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
    }

    @Test
    public void everyExtraOpensItsScreenOrShowsInPlace() throws Exception {
        ReaderActivity reader = ReaderFixture.openFreeIssue();
        PageView page = page(reader);

        // Link: the page in the app's browser
        tap(extraButton(page, "link"));
        Activity screen = open(reader);
        assertTrue(screen instanceof VPExtraLinkActivity);
        assertEquals("http://localhost:8089/about.html", shadowOf(find(screen.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl());
        close(reader, screen);

        // Gallery in place; a double tap opens it full screen
        VPPhotoGalleryView gallery = child(page, VPPhotoGalleryView.class);
        assertNotNull(gallery);
        doubleTap(gallery);
        screen = open(reader);
        assertTrue(screen instanceof VPPhotoGalleryActivity);
        assertNotNull(findText(screen.getWindow().getDecorView(), "First light on the mole"));
        close(reader, screen);

        // Page link: to page 2, and back to where the link was
        tap(extraButton(page, "pageLink"));
        assertEquals(2, page(reader).getPage().getPosition());
        chooseTool(reader, R.string.reader_tool_link_back);
        assertEquals(1, page(reader).getPage().getPosition());
        assertFalse(hasTool(reader, R.string.reader_tool_link_back));

        // Page set: its pages only, back returns to the issue
        tap(extraButton(page(reader), "pageSetLink"));
        assertEquals("Market 1", page(reader).getPage().getLabel());
        assertFalse(reader.goToPosition(2));
        reader.onBackPressed();
        assertEquals(1, page(reader).getPage().getPosition());
        assertFalse(reader.isFinishing());

        // Page 2's video and audio come with the page's own extras, downloaded when first asked for
        goTo(reader, 2);
        tap(extraButton(page(reader), "audio"));
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue("page 2's extras not downloaded",
                AppHost.runUntil(() -> issue().getDownloadedExtrasFiles(ISSUE).containsKey(2) && extraButton(page(reader), "audio") != null, 10000));
        assertTrue(VPApplication.getInstance().getFileManager().getIssueExtrasFile(ISSUE, "foghorn.wav").isFile());

        // Audio plays in the reader's footer
        tap(extraButton(page(reader), "audio"));
        VPAudioPlayerWidget player = find(reader.getWindow().getDecorView(), VPAudioPlayerWidget.class);
        assertNotNull("no footer player", player);
        assertTrue(player.isShown());
        assertTrue(AppHost.runUntil(() -> player.getCurrentState() == VPAudioPlayer.AudioPlayerState.PLAYING, 2000));
        // Above the footer banner, with a height of its own: its play/pause control takes a tap
        tap(player.findViewById(R.id.play_pause_button));
        assertEquals(VPAudioPlayer.AudioPlayerState.PAUSE, player.getCurrentState());
        // A preparation that fails gives the play button back in place of the spinning progress bar
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, -1));
        tap(extraButton(page(reader), "audio"));
        assertTrue(player.findViewById(R.id.player_progress_bar).isShown());
        MediaPlayer media = ReflectionHelpers.getField(ReflectionHelpers.getField(player, "audioPlayer"), "audioPlayer");
        shadowOf(media).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertTrue(player.findViewById(R.id.play_pause_button).isShown());
        assertFalse(player.findViewById(R.id.player_progress_bar).isShown());
        mediaPlayer();

        // Video plays full screen; the footer audio stops
        tap(extraButton(page(reader), "video"));
        assertFalse(player.isShown());
        screen = open(reader);
        assertTrue(screen instanceof VPVideoPlayerActivity);
        assertEquals(VPApplication.getInstance().getFileManager().getIssueExtrasFile(ISSUE, "ferry.mp4").getAbsolutePath(),
                screen.getIntent().getStringExtra("VIDEO_URI"));
        close(reader, screen);

        // Page 3: the HTML extra's folder in the app's browser, the 360 photo in place
        goTo(reader, 3);
        tap(extraButton(page(reader), "html"));
        screen = open(reader);
        assertEquals(VPWebViewActivity.class, screen.getClass());
        File index = new File(VPApplication.getInstance().getFileManager().getIssueExtrasFile(ISSUE, "tides"), "index.html");
        assertTrue(index.isFile());
        assertEquals("file://" + index.getAbsolutePath(), shadowOf(find(screen.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl());
        close(reader, screen);
        VPPhoto360View photo = child(page(reader), VPPhoto360View.class);
        assertNotNull(photo);
        String shown = shadowOf((WebView) ReflectionHelpers.getField(photo, "mWebView")).getLastLoadDataWithBaseURL().data;
        assertTrue(shown.contains(VPApplication.getInstance().getFileManager().getIssueExtrasFile(ISSUE, "quay360.png").getAbsolutePath()));
    }

    /**
     * The extra's view mode and page decide what a tap does: a gallery as a button opens the gallery screen (in place it
     * shows on the page); an extra of a page whose own extras are missing waits for them (declining starts nothing, the
     * next tap asks again); the Extras tool hides and shows every extra, buttons and in-place views alike.
     */
    @Test
    public void extraViewModeAndPageDecideTheAction() throws Exception {
        ReaderFixture.fetchCatalog();
        Activity host = AppHost.startActivity(new Intent(RuntimeEnvironment.getApplication(), Activity.class));
        ReaderActivity reader = ReaderFixture.readIssue(host, ReaderFixture.downloadIssue(host, ReaderFixture.FREE_ISSUE_CODE));
        goTo(reader, 2);
        tap(extraButton(page(reader), "video"));
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertFalse(issue().getDownloadedExtrasFiles(ISSUE).containsKey(2));
        tap(extraButton(page(reader), "video"));
        answer(DialogInterface.BUTTON_NEGATIVE);

        goTo(reader, 1);
        assertEquals(4, extras(page(reader)));
        chooseTool(reader, R.string.reader_tool_extras);
        assertEquals(0, extras(page(reader)));
        chooseTool(reader, R.string.reader_tool_extras);
        assertEquals(4, extras(page(reader)));
        assertNotNull(child(page(reader), VPPhotoGalleryView.class));

        ReaderFixture.back(reader, host);
        reader = ReaderFixture.readIssue(host, ReaderFixture.downloadIssue(host, "TP2401"));
        goTo(reader, 2);
        assertNull(child(page(reader), VPPhotoGalleryView.class));
        tap(extraButton(page(reader), "gallery"));
        Activity gallery = open(reader);
        assertTrue(gallery instanceof VPPhotoGalleryActivity);
        assertNotNull(findText(gallery.getWindow().getDecorView(), "The ridge hut"));
    }

    private static IIssue issue() {
        return VPApplication.getInstance().getIssueManager().getIssue();
    }

    private static int extras(PageView page) {
        List<ExtraButton> buttons = children(page, ExtraButton.class);
        return buttons.size() + children(page, VPExtraInPlaceView.class).size();
    }

    /** The "download this page's extras?" question is shown; the user answers it. */
    private static void answer(int button) throws Exception {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        ((AlertDialog) dialog).getButton(button).performClick();
        AppHost.runUntil(() -> false, 100);
        assertFalse(dialog.isShowing());
    }
}
