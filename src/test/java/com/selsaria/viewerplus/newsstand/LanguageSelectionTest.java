package com.selsaria.viewerplus.newsstand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.selsaria.viewerplus.AppHost;
import com.selsaria.viewerplus.AppTest;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.settings.VPUserPreference;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/** Job 14: the content language chosen from the tray filters the catalog the newsstand shows. */
public class LanguageSelectionTest extends AppTest {

    @Test
    public void theChosenLanguageFiltersTheCatalog() throws Exception {
        Activity newsstand = Screens.launchNewsstand();
        assertEquals(Arrays.asList("TP2402", "HW24P1", "HW2402", "TP2401", "HW2401"), Screens.covers(newsstand));

        Screens.tapTray(newsstand, "Language");
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(newsstand);
        Activity languages = Screens.open(Screens.lastStarted());
        ListView list = languages.findViewById(R.id.languages_list);
        assertEquals(2, list.getCount());
        assertEquals(VPUserPreference.VPLanguage.ENGLISH, list.getItemAtPosition(0));
        assertEquals(VPUserPreference.VPLanguage.ITALIAN, list.getItemAtPosition(1));

        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        assertTrue(languages.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(languages).getResultCode());
        // The system pauses the screen that finishes; that is when the choice is kept.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(languages);
        assertEquals(VPUserPreference.VPLanguage.ITALIAN, VPUserPreference.getContentsLanguage(newsstand));
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(newsstand);

        // The newsstand shows the Italian issue after its next refresh.
        assertTrue(shadowOf(newsstand).clickMenuItem(R.id.action_refresh_newsstand));
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(AppHost.runUntil(() -> !wait.isShowing(), 15000));
        assertEquals(Arrays.asList("HW24IT"), Screens.covers(newsstand));
    }
}
