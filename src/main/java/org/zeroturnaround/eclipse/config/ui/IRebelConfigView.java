/*
 * Contract for a configuration view that exposes its Eclipse view site, switches to its advanced
 * or activation page, and hands out its preference, overview-page and JRebel configuration
 * objects.
 */
package org.zeroturnaround.eclipse.config.ui;

import org.eclipse.ui.IViewSite;
import org.zeroturnaround.eclipse.config.components.PreferenceConfiguration;
import org.zeroturnaround.eclipse.jrebel.config.JRebelConfiguration;

public interface IRebelConfigView {

    IViewSite getViewSite();

    void openPageAdvanced();
    
    void openPageActivation();

    PreferenceConfiguration getPrefsConfig();

    OverviewPage getOverviewPage();
    
    JRebelConfiguration getConfiguration();

}
