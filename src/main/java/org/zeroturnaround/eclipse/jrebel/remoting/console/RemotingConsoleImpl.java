/*
 * Message console with three output streams: plain, red for errors and green. Each stream's
 * activate-on-write flag, which brings the console forward when text is written, is read from a
 * boolean preference in the constructor. The flag is kept current through propertyChange, since
 * the console listens to the plugin's preference store. The showOnOutput key drives both the plain
 * and the green stream, and showOnError drives only the error stream. dispose releases both colors
 * and removes the listener.
 */
package org.zeroturnaround.eclipse.jrebel.remoting.console;

import java.io.PrintStream;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.console.MessageConsoleStream;
import org.zeroturnaround.eclipse.RebelPlugin;
import org.zeroturnaround.eclipse.ui.RebelImage;

public final class RemotingConsoleImpl extends MessageConsole implements IPropertyChangeListener {

    private static final String CONSOLE_NAME = "JRebel Console";

    /**
     * Assigned with setType in the constructor, so consoles of this kind can be told apart from
     * other consoles by their type.
     */
    public static final String CONSOLE_TYPE = "JRebelRemoting";

    private final MessageConsoleStream outStream;

    private final MessageConsoleStream errorStream;

    private final MessageConsoleStream greenStream;

    /**
     * Wraps errorStream so that Throwable.printStackTrace can write straight into the console in
     * the error color.
     */
    private final PrintStream errorPrintStream;

    /**
     * Created in the constructor and owned by this console; dispose releases it together with
     * greenColor.
     */
    private final Color errorColor;

    private final Color greenColor;

    public RemotingConsoleImpl() {
        super(CONSOLE_NAME, RebelImage.JREBEL.getDescriptor(), true);
        setType(CONSOLE_TYPE);

        IPreferenceStore preferenceStore = RebelPlugin.getDefault().getPreferenceStore();

        outStream = newMessageStream();
        // The same showOnOutput key is applied to greenStream below, and propertyChange updates
        // both streams together.
        outStream.setActivateOnWrite(preferenceStore.getBoolean("jrebel.remoting.showOnOutput"));
        
        errorStream = newMessageStream();
        errorColor = new Color(Display.getDefault(), new RGB(255, 0, 0));
        errorStream.setColor(errorColor);
        errorStream.setActivateOnWrite(preferenceStore.getBoolean("jrebel.remoting.showOnError"));
        errorPrintStream = new PrintStream(errorStream);
        
        greenStream = newMessageStream();
        greenColor = new Color(Display.getDefault(), new RGB(0, 192, 0));
        greenStream.setColor(greenColor);
        greenStream.setActivateOnWrite(preferenceStore.getBoolean("jrebel.remoting.showOnOutput"));

        // Registered only after every stream exists, because propertyChange writes to all three;
        // dispose unregisters it.
        preferenceStore.addPropertyChangeListener(this);
    }

    public MessageConsoleStream getOutStream() {
        return outStream;
    }

    public MessageConsoleStream getErrorStream() {
        return errorStream;
    }
    
    public MessageConsoleStream getGreenStream() {
        return greenStream;
    }

    /**
     * Synchronized so that traces printed from different threads through the shared
     * errorPrintStream don't interleave; the flush pushes pending text to the console right away.
     */
    public synchronized void printStackTrace(Throwable e) {
        e.printStackTrace(errorPrintStream);
        errorPrintStream.flush();
    }

    @Override
    protected void dispose() {
        errorColor.dispose();
        greenColor.dispose();

        super.dispose();

        // The null check skips unregistering when no plugin instance is available.
        if (RebelPlugin.getDefault() != null) {
            RebelPlugin.getDefault().getPreferenceStore().removePropertyChangeListener(this);
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        // The new value is cast to Boolean and applied to the same streams the constructor
        // configured for that key; other properties are ignored.
        if ("jrebel.remoting.showOnOutput".equals(event.getProperty())) {
            outStream.setActivateOnWrite((Boolean) event.getNewValue());
            greenStream.setActivateOnWrite((Boolean) event.getNewValue());
        } else if ("jrebel.remoting.showOnError".equals(event.getProperty())) {
            errorStream.setActivateOnWrite((Boolean) event.getNewValue());
        }
    }

}
