/*
 * Base class for a popup: it builds a borderless, non-focusing shell with a title row (optional
 * icon, bold title, close button) above content supplied by a subclass. The shell is painted with
 * a vertical gradient and a rounded border and clipped to rounded corners. The popup stores itself
 * in the shell's data so NotificationManager can find it from the shell. Every SWT resource
 * allocated through disposeLater is released together by dispose. Subclasses supply the title,
 * content and identity test, and may adjust the icon, size, display times and sortingWeight, which
 * sets the stacking order.
 */
package org.zeroturnaround.eclipse.notifications;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.resource.ColorRegistry;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.Region;
import org.eclipse.swt.graphics.Resource;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.services.IDisposable;
import org.zeroturnaround.eclipse.RebelPlugin;
import org.zeroturnaround.jrebel.client.logger.Log;

public abstract class PopupNotification implements IDisposable, Comparable<PopupNotification> {

    private static final Log log = Log.getInstance(PopupNotification.class);

    /**
     * Fixed width given to computeSize; the height defaults to SWT.DEFAULT so the content decides
     * it.
     */
    private static final int     DEFAULT_SHELL_WIDTH                = 350;

    private static final RGB     TITLE_FOREGROUND_RGB               = new RGB( 40, 73, 97 );
    private static final RGB     BACKGROUND_TOP_GRADIENT_RGB        = new RGB( 226,239,249 );
    private static final RGB     BACKGROUND_BOTTOM_GRADIENT_RGB     = new RGB( 177,211,243 );
    private static final RGB     SHELL_BORDER_RGB                   = new RGB( 40, 73, 97 );

    /**
     * Resources released by dispose; filled through disposeLater.
     */
    private final List<Resource> disposables                        = new ArrayList<Resource>();

    private Shell                shell;

    /**
     * Field initializers run per instance, so each popup owns its colours and frees them in
     * dispose; the text colour reuses the title colour object, which is registered once.
     */
    private Color                colourTitleForeground              = disposeLater(
            new Color(Display.getCurrent(),
                    TITLE_FOREGROUND_RGB));
    private Color                colourTextForeground               = colourTitleForeground;

    private Color                colourTopBackgroundGradient        = disposeLater(
            new Color(Display.getCurrent(),
                    BACKGROUND_TOP_GRADIENT_RGB));
    private Color                colourBottomBackgroundGradient     = disposeLater(
            new Color(Display.getCurrent(),
                    BACKGROUND_BOTTOM_GRADIENT_RGB));
    private Color                colourBorder                       = disposeLater(
            new Color(Display.getCurrent(),
                    SHELL_BORDER_RGB));

    protected Composite          inner;
    protected Composite          titleArea;


    /**
     * Defaults are 30 s in total, the last 8 s dimmed. NotificationManager treats 0 as no
     * automatic close, and under 13 s it uses a shorter timeline that ignores the dimmed time.
     */
    protected int displayTimeInMillis = 30 * 1000;
    protected int displayDimmedTimeInMillis = 8 * 1000;

    /**
     * Less number means that the notification will be displayed over others with bigger numbers.
     */
    protected int sortingWeight = 0;

    public abstract String getTitle();

    public ImageDescriptor getTitleIcon() {
        return null;
    }

    /**
     * Returns its argument unchanged so a constructor call can be wrapped inline; null passes
     * through without being recorded.
     */
    protected <T extends Resource> T disposeLater( T res ) {
        if ( res != null ) {
            disposables.add(res);
        }
        return res;
    }

    public int getDisplayTimeInMillis() {
        return displayTimeInMillis;
    }
    public int getDisplayDimmedTimeInMillis() {
        return displayDimmedTimeInMillis;
    }
    public int getShellWidth() {
        return DEFAULT_SHELL_WIDTH;
    }
    public int getShellHeight() {
        return SWT.DEFAULT;
    }

    public abstract Control createContentArea(Composite parent);

    /**
     * fillGradientRectangle runs from foreground to background, so a vertical fill goes from the
     * light top colour to the darker bottom one.
     */
    protected void setBackgroundGradient( GC gc ) {
        gc.setBackground(colourBottomBackgroundGradient);
        gc.setForeground(colourTopBackgroundGradient);
    }

    /**
     * A colour kept in the JFace colour registry under this class's name and the given name,
     * created once and shared by every popup instead of allocated on each paint.
     */
    protected static Color registryColor( String name, int red, int green, int blue ) {
        ColorRegistry registry = JFaceResources.getColorRegistry();
        String key = PopupNotification.class.getName() + "." + name;
        if ( !registry.hasValueFor(key) ) {
            registry.put(key, new RGB(red, green, blue));
        }
        return registry.get(key);
    }

    /**
     * Parents the popup to the active workbench window when one can be reached; any failure leaves
     * parent null and gives a top-level, always-on-top shell on the default display.
     */
    public Shell createShell() {
        Shell parent = null;
        try {
            parent = RebelPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow().getShell();
            log.trace("got parent shell: " + parent);
        } catch (Exception e) {
            // ignore
        }

        if (parent != null) {
            shell = new Shell(parent, SWT.NO_FOCUS | SWT.NO_TRIM);
        } else {
            shell = new Shell(Display.getDefault(), SWT.NO_FOCUS | SWT.NO_TRIM | SWT.ON_TOP);
        }
        // Lets findFromShell recover this popup from the shell.
        shell.setData(this);
        shell.setLayout(new FillLayout());
        shell.setForeground(colourTextForeground);
        // Lets child controls show the shell's background image instead of their own colour.
        shell.setBackgroundMode( SWT.INHERIT_DEFAULT );

        inner = new Composite(shell, SWT.NONE);
        inheritColorsFromParent(inner);

        GridLayout gl = new GridLayout(1, false);
        gl.marginLeft = 5;
        gl.marginTop = 0;
        gl.marginRight = 5;
        gl.marginBottom = 0;
        gl.verticalSpacing = 0; // reduce
        inner.setLayout(gl);

        createTitleArea(inner);

        // Repaints the background to match the client area on each resize; the width is raised to
        // at least 1 because an Image cannot have zero width.
        shell.addListener(SWT.Resize, new Listener() {
            public void handleEvent(Event e) {
                log.trace("dialog shell resized " + e);
                try {
                    Rectangle rect = shell.getClientArea();
                    Image bgImage = disposeLater(new Image(Display.getDefault(), Math.max(1,rect.width), rect.height));
                    GC gc = new GC(bgImage);
                    setBackgroundGradient( gc );
                    gc.fillGradientRectangle(rect.x,rect.y,rect.width,rect.height,true);
                    gc.setAntialias(SWT.ON);
                    gc.setLineWidth(1);
                    gc.setForeground(colourBorder);
                    int f = 1;
                    gc.drawRoundRectangle(rect.x+f-f,rect.y+f-f,rect.width-f,rect.height-f, 7*2, 7*2);
                    gc.dispose();
                    shell.setBackgroundImage(bgImage);
                } catch ( Exception err ) {
                    log.error(err);
                }
            }
        });

        // Built after the title area, so the single-column grid places it below the title and lets
        // it take the remaining space.
        Control contentArea = createContentArea(inner);
        setFontStyle(contentArea, false);
        GridData gd = new GridData( SWT.FILL, SWT.FILL, true, true );
        contentArea.setLayoutData(gd);
        // The width is fixed; the height follows the content unless getShellHeight fixes it.
        shell.setSize(shell.computeSize(getShellWidth(), getShellHeight()));
        // The clip region is cut from the size just set, so it must follow setSize.
        addRoundedCorners(shell);

        return shell;
    }

    /**
     * Recurses into composites and restyles only leaf controls. For bold, it derives a new Font
     * from the current one and disposes it along with the control; with bold false, fonts stay as
     * they are.
     */
    protected void setFontStyle( Control control, boolean bold ) {
        if (control instanceof Composite) {
            for (Control child : ((Composite) control).getChildren()) {
                setFontStyle(child, bold);
            }
            return;
        }
        Font font = control.getFont();
        if (bold) {
            FontData[] fontData = font.getFontData();
            for (FontData fd : fontData) {
                fd.setStyle(SWT.BOLD);
            }
            final Font derived = new Font(font.getDevice(), fontData);
            control.setFont(derived);
            control.addDisposeListener(e -> derived.dispose());
        }
    }


    /**
     * Three columns with an icon, otherwise two: [icon] title close. The title grabs the extra
     * width, which pushes the close button to the right edge.
     */
    protected void createTitleArea(Composite parent) {
        titleArea = new Composite(parent, SWT.NONE);
        GridData gd = new GridData();
        gd.grabExcessHorizontalSpace = true;
        gd.horizontalAlignment = GridData.FILL;
        titleArea.setLayoutData(gd);

        ImageDescriptor titleIcon = getTitleIcon();
        int gridWidth = titleIcon != null ? 3 : 2;
        titleArea.setLayout(new GridLayout(gridWidth, false));
        if (titleIcon != null) {
            Label titleIconLbl = new Label(titleArea, SWT.NONE);
            Image titleImage = disposeLater(titleIcon.createImage()); /* may be null */
            titleIconLbl.setImage(titleImage);
        }

        Label title = new Label(titleArea, SWT.NONE);
        title.setText(getTitle());
        setFontStyle(title, true);
        GridData gd1 = new GridData(SWT.LEFT, SWT.CENTER, true, false);
        gd1.grabExcessHorizontalSpace = true;
        title.setLayoutData( gd1 );

        // The close button goes straight to NotificationManager.close, which frees the popup but
        // does not restack the others.
        SimpleIconButton closeIcon = new SimpleIconButton(titleArea, PlatformUI.getWorkbench().getSharedImages().getImage("IMG_LCL_CLOSE_VIEW_THIN"), () -> NotificationManager.close(this));
        GridData closeGd = new GridData(SWT.CENTER, SWT.TOP, false, false);
        closeIcon.setLayoutData(closeGd);

        inheritColorsFromParent( title );

    }

    /**
     * Null colours make the control fall back to its parent's look; they are cleared again on
     * every paint, so colours set later do not last.
     */
    protected void inheritColorsFromParent(final Control control) {
        control.setForeground(null);
        control.setBackground(null);
        control.addPaintListener(paintEvent -> {
            control.setForeground(null);
            control.setBackground(null);
        });
    }

    /**
     * Cuts each corner with a stair of one-pixel rows of widths 5, 3, 2, 1, 1 inward from the
     * edge. The previous region is disposed before the new one is installed.
     */
    protected void addRoundedCorners(Shell shell) {
        Region region = disposeLater(new Region());
        Point s = shell.getSize();
        region.add(0, 0, s.x, s.y);
        region.subtract(0, 0, 5, 1);
        region.subtract(0, 1, 3, 1);
        region.subtract(0, 2, 2, 1);
        region.subtract(0, 3, 1, 1);
        region.subtract(0, 4, 1, 1);
        region.subtract(s.x-5, 0, 5, 1);
        region.subtract(s.x-3, 1, 3, 1);
        region.subtract(s.x-2, 2, 2, 1);
        region.subtract(s.x-1, 3, 1, 1);
        region.subtract(s.x-1, 4, 1, 1);
        region.subtract(0, s.y-1, 5, 1);
        region.subtract(0, s.y-2, 3, 1);
        region.subtract(0, s.y-3, 2, 1);
        region.subtract(0, s.y-4, 1, 1);
        region.subtract(0, s.y-5, 1, 1);
        region.subtract(s.x-5, s.y-1, 5, 1);
        region.subtract(s.x-3, s.y-2, 3, 1);
        region.subtract(s.x-2, s.y-3, 2, 1);
        region.subtract(s.x-1, s.y-4, 1, 1);
        region.subtract(s.x-1, s.y-5, 1, 1);

        if(shell.getRegion() != null) {
            shell.getRegion().dispose();
        }

        shell.setRegion(region);
    }

    /**
     * Final, so closing always goes through the manager, which also removes and disposes the
     * shell.
     */
    public final void close() {
        NotificationManager.close(this);
    }

    /**
     * Frees only the registered resources, not the shell; NotificationManager.close calls this
     * before disposing the shell.
     */
    public void dispose() {
        for (Resource disposable : disposables) {
            disposable.dispose();
        }
    }

    protected Shell getShell() {
        return shell;
    }

    /**
     * Returns null when the shell's data is not a popup, which getOpenNotifications uses to prune
     * its list.
     */
    public static PopupNotification findFromShell(Shell shell) {
        Object data = shell.getData();
        if (data instanceof PopupNotification) {
            return (PopupNotification) data;
        }

        return null;
    }

    /**
     * Used by NotificationManager.notifyIfNotOpen to skip a popup when an equal one is open.
     */
    protected abstract boolean isSameAs(PopupNotification other);

    /**
     * Lower weights sort first, and NotificationManager stacks earlier entries higher: with
     * weights 0 and 5, the 0 popup sits above the 5 popup.
     */
    @Override
    public int compareTo(PopupNotification o) {
        return this.sortingWeight - o.sortingWeight;
    }
}
