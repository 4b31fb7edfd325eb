/*
 * Image hyperlink that runs a caller-supplied action when activated; popups use it as their close
 * button.
 */
package org.zeroturnaround.eclipse.notifications;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

/**
 * Actually it is representing a link.
 * 
 * @see ImageHyperlink
 *  
 */
public final class SimpleIconButton extends ImageHyperlink {
    
    /**
     * The action runs on each activation; clicks are not guarded or counted.
     */
    public SimpleIconButton(Composite parent, Image image, final Runnable action) {
        super(parent, SWT.NONE);
        
        setImage(image);
        addHyperlinkListener(new HyperlinkAdapter(){
          public void linkActivated( HyperlinkEvent event ) {
            action.run();
          }
        });
    }
}
