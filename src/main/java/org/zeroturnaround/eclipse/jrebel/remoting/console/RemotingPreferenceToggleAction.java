/*
 * Base for check-box actions that mirror one boolean preference in the plugin's preference store.
 * The constructor reads the current value and starts listening. run writes the check state back to
 * the store. propertyChange updates the check mark when the value changes elsewhere. Owners must
 * call dispose to stop listening.
 */
package org.zeroturnaround.eclipse.jrebel.remoting.console;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.ui.services.IDisposable;
import org.zeroturnaround.eclipse.RebelPlugin;

public abstract class RemotingPreferenceToggleAction
        extends Action
        implements IPropertyChangeListener, IDisposable {

    protected final String preference;

    public RemotingPreferenceToggleAction(String toolTip, String preference) {
        super(toolTip, Action.AS_CHECK_BOX);

        this.preference = preference;

        getPreferenceStore().addPropertyChangeListener(this);
        // The initial check state comes from the stored value; for an unset key getBoolean returns
        // the store's default.
        super.setChecked(getPreferenceStore().getBoolean(preference));
    }

    @Override
    public final void setChecked(boolean checked) {
        super.setChecked(checked);
    }

    @Override
    public void dispose() {
        getPreferenceStore().removePropertyChangeListener(this);
    }

    @Override
    public void run() {
        IPreferenceStore preferenceStore = getPreferenceStore();
        // The listener is removed while writing so this action's own change doesn't loop back
        // through propertyChange; for a check-box action JFace has already toggled isChecked
        // before run is called.
        preferenceStore.removePropertyChangeListener(this);
        preferenceStore.setValue(preference, isChecked());
        preferenceStore.addPropertyChangeListener(this);
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        if (preference.equals(event.getProperty())) {
            super.setChecked((Boolean) event.getNewValue());
        }
    }

    protected final IPreferenceStore getPreferenceStore() {
        return RebelPlugin.getDefault().getPreferenceStore();
    }

}
