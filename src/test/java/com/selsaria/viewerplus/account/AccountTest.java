package com.selsaria.viewerplus.account;

import com.selsaria.viewerplus.AppTest;
import com.selsaria.viewerplus.reader.ReaderFixture;

import org.junit.Before;

/** AppTest with the app's static singletons dropped first, as a new process has them (see ReaderFixture.freshApp). */
public abstract class AccountTest extends AppTest {

    @Before
    public void freshApp() {
        ReaderFixture.freshApp();
    }
}
