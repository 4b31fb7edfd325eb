/*
 * Image hyperlink that opens its URL with the system's default program when activated and frees
 * its image when the link is disposed.
 */
package org.zeroturnaround.eclipse.notifications;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

/**
 * A simple implementation of Hyperlink which launches a URL
 * when it is clicked.
 */
public final class SimpleImageLink extends ImageHyperlink {

    /**
     * The link takes ownership of the image, since dispose frees it; sharing one image between
     * links would free it for all of them.
     */
    public SimpleImageLink(Composite parent, Image image, final String url) {
        super( parent, SWT.NONE );

        setImage(image);
        addHyperlinkListener( new HyperlinkAdapter(){
            public void linkActivated( HyperlinkEvent event ) {
                Program.launch(url);
            }
        } );
    }

    /** Also dispose image */
    @Override
    public void dispose() {
        super.dispose();
        // The check skips freeing an image that was already disposed elsewhere.
        if ( !getImage().isDisposed() ) {
            getImage().dispose();
        }
    }
}
