/*
 * Checks that the share tool writes the page or pages on screen to one JPEG file and starts an
 * ACTION_SEND intent with that file as its stream. In portrait one page is shared and fitted into
 * a 1024 x 1024 box. An A4 page, with sides in the ratio 1 to √2, is 1024 / 1.414 ≈ 724 wide. In
 * landscape, after a swipe to the spread of pages 2 and 3, both pages sit side by side, so the
 * image is 1448 x 1024.
 */
package com.selsaria.viewerplus.reader;

import static com.selsaria.viewerplus.reader.ReaderSupport.pager;
import static com.selsaria.viewerplus.reader.ReaderSupport.shown;
import static com.selsaria.viewerplus.reader.ReaderSupport.swipe;
import static com.selsaria.viewerplus.reader.ReaderSupport.tool;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.selsaria.viewerplus.AppHost;
import com.selsaria.viewerplus.AppTest;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.viewer.ReaderActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** Sharing the page(s) shown as an image. */
public class ShareTest extends AppTest {

    @Test
    public void shareSendsThePageShownOrTheSpreadAsOneImage() throws Exception {
        ReaderActivity reader = ReaderFixture.openFreeIssue();
        // One page: rendered to fit 1024 x 1024 (A4 pages: 724 x 1024)
        tool(reader, R.string.reader_tool_share);
        Bitmap page = sharedImage("sharing_left_page.jpg");
        assertEquals(724, page.getWidth());
        assertEquals(1024, page.getHeight());

        // A landscape spread: both pages side by side in one image
        RuntimeEnvironment.setQualifiers("+land");
        // setQualifiers only changes the resources; configurationChange makes the reader lay
        // itself out again as spreads.
        AppHost.controller(reader).configurationChange();
        swipe(pager(reader), true);
        assertEquals("2,3", shown(reader));
        tool(reader, R.string.reader_tool_share);
        Bitmap spread = sharedImage("sharing_pages.jpg");
        assertEquals(2 * 724, spread.getWidth());
        assertEquals(1024, spread.getHeight());
    }

    /** Waits for the share intent the reader starts and returns the image it carries, which must be the named file. */
    private static Bitmap sharedImage(String name) throws Exception {
        // A one-element array lets the lambda hand back the intent it found.
        final Intent[] share = new Intent[1];
        assertTrue("no share intent", AppHost.runUntil(
                () -> (share[0] = AppHost.nextStarted(i -> Intent.ACTION_SEND.equals(i.getAction()))) != null, 10000));
        assertTrue(share[0].getType().startsWith("image/"));
        Uri stream = share[0].getParcelableExtra(Intent.EXTRA_STREAM);
        assertNotNull(stream);
        // The stream URI's path is read as a local file path, so its name can be checked.
        File file = new File(stream.getPath());
        assertEquals(name, file.getName());
        // decodeFile gives null for a file that holds no image it can decode, which the next
        // assertion catches.
        Bitmap image = BitmapFactory.decodeFile(file.getAbsolutePath());
        assertNotNull("the shared file is no image", image);
        return image;
    }
}
