package org.zeroturnaround.eclipse.properties;

public class JRebelPropertiesPageData {
    /** Should we focus on server address */
    public final boolean focusOnUrl;
    
    /**
     * focusOnUrl is fixed at construction and cannot change.
     */
    public JRebelPropertiesPageData(boolean focusOnUrl) {
        this.focusOnUrl = focusOnUrl;
    }
}
