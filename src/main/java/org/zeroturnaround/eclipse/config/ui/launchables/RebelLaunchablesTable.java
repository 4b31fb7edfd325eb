/*
 * Builds a form-styled panel with a checkbox tree of launchables on the left and a column of
 * buttons on the right, generic over the launchable type L and a second type C. The constructor
 * runs in a fixed order: it sets up the layout, calls createTable (viewer, label provider, content
 * provider, check-state adapter, open listener, menu, input), then the buttons and extra
 * components. Last, it registers a JRebel service listener that refreshes a tree element when its
 * enablement changes elsewhere. The subclass hooks run from this constructor, so subclass field
 * initializers have not run yet when they execute. Disposal frees the toolkit and unregisters the
 * listener, and adapters looked up per launchable are cached by identity.
 */
package org.zeroturnaround.eclipse.config.ui.launchables;

import java.util.IdentityHashMap;

import org.eclipse.jface.layout.TreeColumnLayout;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.zeroturnaround.eclipse.RebelPlugin;
import org.zeroturnaround.eclipse.config.components.ICheckStateAdapter;
import org.zeroturnaround.eclipse.config.components.ZTCheckboxTreeViewer;
import org.zeroturnaround.eclipse.jrebel.events.JRebelEnablementChangedEvent;
import org.zeroturnaround.eclipse.jrebel.events.JRebelServiceChangeAdapter;
import org.zeroturnaround.eclipse.jrebel.events.JRebelServiceChangeListener;
import org.zeroturnaround.eclipse.launching.IRebelLaunchable;
import org.zeroturnaround.eclipse.util.EclipseUtil;

public abstract class RebelLaunchablesTable<L, C> extends Composite {

  public static final Object NO_LAUNCHABLES = new Object();

  /**
   * Display.getCurrent() is null off the UI thread, so this table must be constructed on the SWT
   * UI thread; the toolkit is disposed by the dispose listener below.
   */
  protected final FormToolkit toolkit = new FormToolkit(Display.getCurrent());

  /**
   * Keyed by reference, not equals(), so two equal but distinct launchables get separate entries;
   * a provider result of null is cached as the NoAdapter singleton.
   */
  private final IdentityHashMap<L, IRebelLaunchable<L, C>> adapters = new IdentityHashMap<>();

  private final JRebelServiceChangeListener jrebelServiceListener;

  protected final ILaunchablesProvider<L, C> provider;

  protected ZTCheckboxTreeViewer      treeViewer;

  protected ICheckStateAdapter        checkStateAdapter;

  public RebelLaunchablesTable(Composite parent, int style, ILaunchablesProvider<L, C> provider) {
    super(parent, style);

    this.provider = provider;

    // The listener reads jrebelServiceListener only at disposal time, after the constructor has
    // assigned it further down.
    addDisposeListener(new DisposeListener() {
      public void widgetDisposed(DisposeEvent e) {
        toolkit.dispose();

        RebelPlugin.getJRebelService().removeListener(jrebelServiceListener);
      }
    });

    setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));
    toolkit.adapt(this);
    toolkit.paintBordersFor(this);
    GridLayout layout = new GridLayout(2, false);
    layout.verticalSpacing = 10;
    layout.marginHeight = 15;
    setLayout(layout);

    // treeViewer and checkStateAdapter are created in createTable, so they already exist when
    // createButtons and createAdditionalComponents run.
    createTable();
    createButtonsContainer();
    createAdditionalComponents();

    jrebelServiceListener = new JRebelServiceChangeAdapter() {
      @Override
      public void rebelEnabledChanged(JRebelEnablementChangedEvent event) {
        // Changes this table fired itself are skipped because its own tree already shows the new
        // check state.
        if (event.source == RebelLaunchablesTable.this) {
          return;
        }
        if (provider.isLaunchableType(event.launchable)) {
          // The event may arrive off the UI thread, so the refresh is posted to it; passing true
          // also updates the element's labels.
          EclipseUtil.runInUiThread(() -> treeViewer.refresh(event.launchable, true));
        }
      }
    };
    RebelPlugin.getJRebelService().addListener(jrebelServiceListener);
  }

  /**
   * This method is declared final here to prevent its overriding in a child class.
   */
  @Override
  public final void addDisposeListener(DisposeListener listener) {
    super.addDisposeListener(listener);
  }

  /**
   * Final for the same reason as addDisposeListener; the constructor relies on its own layout and
   * layout data.
   */
  @Override
  public final void setLayout(Layout layout) {
    super.setLayout(layout);
  }

  @Override
  public final void setLayoutData(Object layoutData) {
    super.setLayoutData(layoutData);
  }

  private void createTable() {
    Composite treeContainer = new Composite(this, SWT.NONE);
    GridData gdata = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
    // Keeps the tree visible at 80 pixels even when it has no rows.
    gdata.minimumHeight = 80;
    treeContainer.setLayoutData(gdata);
    toolkit.adapt(treeContainer);
    toolkit.paintBordersFor(treeContainer);
    TreeColumnLayout columnLayout = new TreeColumnLayout();
    treeContainer.setLayout(columnLayout);

    treeViewer = new ZTCheckboxTreeViewer(treeContainer, SWT.BORDER | SWT.CHECK);
    final Tree tree = treeViewer.getTree();
    tree.setHeaderVisible(true);
    tree.setLinesVisible(true);
    toolkit.paintBordersFor(tree);

    ColumnViewerToolTipSupport.enableFor(treeViewer);

    TreeViewerColumn launchableColumn = new TreeViewerColumn(treeViewer, SWT.NONE);
    final TreeColumn colLaunchable = launchableColumn.getColumn();
    // Weight 100 with a minimum of 150 pixels; as the only column it fills the container's width.
    columnLayout.setColumnData(colLaunchable, new ColumnWeightData(100, 150, true));
    colLaunchable.setText("Servers");

    LaunchablesColumnLabelProvider<L, C> labelProvider = createMainColumnLabelProvider();
    launchableColumn.setLabelProvider(labelProvider);

    treeViewer.setContentProvider(new LaunchablesContentProvider<>(provider));

    checkStateAdapter = createCheckStateAdapter();
    treeViewer.setCheckStateAdapter(checkStateAdapter);

    treeViewer.addOpenListener(new IOpenListener() {
      @Override
      public void open(OpenEvent event) {
        IStructuredSelection sel = (IStructuredSelection) event.getSelection();

        // Only launchable elements open a UI; other nodes in the tree are ignored on double-click
        // or Enter.
        if (provider.isLaunchableType(sel.getFirstElement())) {
          provider.openLaunchableUI(RebelLaunchablesTable.this, sel.getFirstElement());
        }
      }
    });

    createMenu(tree);

    setInput(LaunchablesContentProvider.ROOT);
  }

  protected LaunchablesColumnLabelProvider<L, C> createMainColumnLabelProvider() {
    return new LaunchablesColumnLabelProvider<>(this.provider);
  }

  protected LaunchablesCheckStateAdapter<L, C> createCheckStateAdapter() {
    return new LaunchablesCheckStateAdapter<>(this.provider, this);
  }

  /**
   * Called from createTable after the open listener is added and before the input is set.
   */
  protected void createMenu(final Tree tree) {
    // Overridable empty implementation
  }

  private void createButtonsContainer() {
    Composite buttonsContainer = new Composite(this, SWT.NONE);
    buttonsContainer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
    toolkit.adapt(buttonsContainer);
    toolkit.paintBordersFor(buttonsContainer);
    buttonsContainer.setLayout(new GridLayout(1, false));

    createButtons(buttonsContainer);
  }

  protected abstract void createButtons(Composite buttonsContainer);

  protected void createAdditionalComponents() {
    // Overridable empty implementation
  }

  /**
   * The provider is asked only on the first lookup for a given instance. For example, if the
   * provider returns null for launchable X, NoAdapter is stored, and this and every later call for
   * X return null without asking the provider again.
   */
  public IRebelLaunchable<L, C> getAdapter(L launchable) {
    IRebelLaunchable<L, C> adapter = adapters.get(launchable);

    if (adapter == null) {
      adapter = provider.getAdapter(launchable);
      if (adapter == null) {
        adapters.put(launchable, (IRebelLaunchable<L, C>) NoAdapter.getInstance());
      } else {
        adapters.put(launchable, adapter);
      }
    }

    return adapter == NoAdapter.getInstance() ? null : adapter;
  }

  public void setInput(Object input) {
    treeViewer.setInput(input);

    // A null input clears the tree and skips expanding it.
    if (input != null) {
      treeViewer.expandAll();
    }
  }
}
