/*
 * Callback that gets the hyperlink event when its registered link is activated.
 */
package org.zeroturnaround.eclipse.ui.swt;

import org.eclipse.ui.forms.events.HyperlinkEvent;

public interface HyperLinkActivatedListener {

  void linkActivated(HyperlinkEvent event);

}
