/*
 * Opens the article text screen from the reader's rich-text tool and follows it through
 * Robolectric's ShadowWebView. The shadow's last loaded URL records both the article file loads
 * and the javascript: calls the screen makes. Because the shadow loads nothing, loaded() reports a
 * finished page by hand, and only then does the screen send its colours. The test moves through
 * the slider's strip, changes typography in the settings popup, checks that the next article
 * receives the same settings, and checks the share intent. Articles are the issue's downloaded
 * files, compared as file URIs.
 */
package com.selsaria.viewerplus.readertools;

import static com.selsaria.viewerplus.AppHost.find;
import static com.selsaria.viewerplus.AppHost.findText;
import static com.selsaria.viewerplus.readertools.ToolsHost.chooseTool;
import static com.selsaria.viewerplus.readertools.ToolsHost.click;
import static com.selsaria.viewerplus.readertools.ToolsHost.latestPopup;
import static com.selsaria.viewerplus.readertools.ToolsHost.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.selsaria.viewerplus.AppHost;
import com.selsaria.viewerplus.AppTest;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.richtext.RichTextWebView;
import com.selsaria.viewerplus.application.richtext.settings.RichTextSettingsPopup;
import com.selsaria.viewerplus.application.richtext.slider.RichTextSlider;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.hearstcommons.VPHearstRichTextActivity;
import com.selsaria.viewerplus.reader.ReaderFixture;
import com.selsaria.viewerplus.viewer.ReaderActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;

/** The article text screen opened from the reader: article, strip, typography settings, share. */
public class RichTextTest extends AppTest {

    /**
     * The free issue from ReaderFixture; article() looks up its downloaded article files.
     */
    private static final long ISSUE = ReaderFixture.FREE_ISSUE_ID;

    @Test
    public void articleIsShownMovesAlongTheStripTakesTypographyAndIsShared() throws Exception {
        ReaderActivity reader = ReaderFixture.openFreeIssue();
        chooseTool(reader, R.string.reader_tool_richtext);
        Activity text = open(reader);
        assertTrue(text instanceof VPHearstRichTextActivity);
        View window = text.getWindow().getDecorView();

        // The first article of page 1, from the issue's downloaded articles
        RichTextWebView web = find(window, RichTextWebView.class);
        ShadowWebView engine = shadowOf(web);
        // The first load is the file of article 100101, compared as a file URI.
        assertEquals(article(100101L), engine.getLastLoadedUrl());
        loaded(web);
        // Once the page reports finished, the screen sends its colours: black text on a white
        // background.
        assertEquals("javascript:setFontAndBackgroundColor('#000000', '#FFFFFF')", engine.getLastLoadedUrl());

        // The strip holds the issue's articles; a tap shows another
        ViewGroup strip = (ViewGroup) find(window, RichTextSlider.class).getChildAt(0);
        assertEquals(3, strip.getChildCount());
        assertNotNull(findText(strip, "Ferry timetable changes"));
        click(strip.getChildAt(1));
        assertEquals(article(100102L), engine.getLastLoadedUrl());

        // Typography: size, family, style and colours go to the page's script
        click(toolbarButton(window, android.R.drawable.ic_menu_preferences));
        assertTrue(latestPopup().isShowing());
        View settings = latestPopup().getContentView();
        assertTrue(settings instanceof RichTextSettingsPopup);
        click(settings.findViewById(R.id.richtext_font_size_increase));
        // A single increase step sends a font size of 110%.
        assertEquals("javascript:setFontSize('110%')", engine.getLastLoadedUrl());
        click(settings.findViewById(R.id.text_option_font_serif));
        assertEquals("javascript:setFontFamily('garamond')", engine.getLastLoadedUrl());
        click(settings.findViewById(R.id.text_option_font_uppercase));
        assertEquals("javascript:setTextTransformToUpperCase()", engine.getLastLoadedUrl());
        click(settings.findViewById(R.id.text_option_night_mode));
        // Night mode swaps the colours to white text on black.
        assertEquals("javascript:setFontAndBackgroundColor('#FFFFFF', '#000000')", engine.getLastLoadedUrl());
        latestPopup().dismiss();

        // The next article gets the same settings once loaded
        click(strip.getChildAt(2));
        assertEquals(article(100103L), engine.getLastLoadedUrl());
        // The new article keeps night mode: once it finishes loading, the white-on-black call is
        // sent again.
        loaded(web);
        assertEquals("javascript:setFontAndBackgroundColor('#FFFFFF', '#000000')", engine.getLastLoadedUrl());

        // Share: the article's first page as an image
        click(toolbarButton(window, android.R.drawable.ic_menu_share));
        // Sharing starts its activity later, so the test waits up to 5000 ms for one to appear.
        assertTrue(AppHost.runUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 5000));
        Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
        // The share carries an image stream, and its text includes the article's title.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("The fish market reopens"));
    }

    private static String article(long articleId) {
        // Fails if the downloaded article file is missing; otherwise returns its file URI string,
        // the form the web view is expected to load.
        File file = VPApplication.getInstance().getFileManager().getIssueArticleFile(ISSUE, articleId);
        assertTrue(file + " missing", file.isFile());
        return Uri.fromFile(file).toString();
    }

    /** Host: the web engine reports the page loaded (Robolectric's WebView loads nothing). */
    private static void loaded(RichTextWebView web) {
        // Calls the screen's WebViewClient with the last loaded URL, then idles the main looper so
        // that work posted from onPageFinished runs.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static ImageButton toolbarButton(View window, int icon) {
        // The first ImageButton in the window is taken as a member of the toolbar, and its parent
        // is then searched for the button whose drawable was built from the given icon id.
        ImageButton button = find(window, ImageButton.class);
        ViewGroup toolbar = (ViewGroup) button.getParent();
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (child instanceof ImageButton && shadowOf(((ImageButton) child).getDrawable()).getCreatedFromResId() == icon) {
                return (ImageButton) child;
            }
        }
        // Fails the test when no button in that parent has the icon.
        throw new AssertionError("no toolbar button");
    }
}
