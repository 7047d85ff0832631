package com.selsaria.viewerplus;

import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.user.AbstractVPUserManager;
import com.selsaria.viewerplus.core.user.VPHearstUserManager;

/**
 * Application of this build: its hearstcommons screens work with the VPHearstUserManager.
 */
public class HEMCApplication extends VPApplication {

    /**
     * Supplies the user manager of this build, built on the inherited static context.
     */
    @Override
    protected AbstractVPUserManager initUserManager() {
        return new VPHearstUserManager(staticContext);
    }
}
