/*
 * Builds the Overview tab of the configuration view as a two-column form, with collapsible license
 * and time-saved statistics sections on the left and an about section on the right. The
 * constructor lays everything out once. The license and statistics sections are registered in the
 * inherited disposables collection. Each time the tab is selected, the license section is asked to
 * prepare its license check. Disposing the page releases its binding context and, through a
 * dispose listener, the toolkit.
 */
package org.zeroturnaround.eclipse.config.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.Section;
import org.zeroturnaround.eclipse.common.options.BindingContext;
import org.zeroturnaround.jrebel.client.logger.Log;

/**
 * The {@code OverviewPage} shows the licensing, statistics and about sections.
 *
 */
public final class OverviewPage extends AbstractPage {

  private final static Log log = Log.getInstance(OverviewPage.class);

  /**
   * Created per page and unbound in dispose.
   */
  private final BindingContext context;

  private final Composite mainComposite;
  /**
   * Package-visible and null until the constructor builds the section, which is why onTabSelected
   * checks it.
   */
  LicensingSection licensingSection;
  StatisticsSection statisticsSection;

  public OverviewPage(Composite parent, IRebelConfigView configView) {
    super(parent, SWT.NONE, configView, "Overview");

    context = new BindingContext();

    // The toolkit is disposed together with this widget.
    addDisposeListener(new DisposeListener() {
      public void widgetDisposed(DisposeEvent e) {
        toolkit.dispose();
      }
    });
    toolkit.adapt(this);
    toolkit.paintBordersFor(this);
    setLayout(new FillLayout());

    mainComposite = toolkit.createComposite(this);
    // Two equal-width columns separated by 10 pixels; each call to createColumn fills the next
    // cell.
    GridLayout gridLayout = new GridLayout(2, true);
    gridLayout.horizontalSpacing = 10;
    mainComposite.setLayout(gridLayout);
    
    Composite leftColumn = createColumn();
    Composite rightColumn = createColumn();
    
    createLicensingSection(leftColumn);
    createStatisticsSection(leftColumn);
    createAboutSection(rightColumn);
  }

	private Composite createColumn() {
		Composite column = toolkit.createComposite(mainComposite, SWT.NONE);
    // Fills its cell and grabs extra space both ways, so the two columns split the page evenly.
    column.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
    toolkit.paintBordersFor(column);
    GridLayout columnLayout = new GridLayout(1, false);
    columnLayout.verticalSpacing = 10;
		column.setLayout(columnLayout);
		return column;
	}

	private void createLicensingSection(Composite column) {
		// CENTER with no vertical grab keeps the license section at its preferred height, unlike
		// the about section's FILL.
		Section sctnLicensing = createSection(column, "JRebel License", new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		licensingSection = new LicensingSection(sctnLicensing, SWT.NONE, configView);

		sctnLicensing.setClient(licensingSection);
		// Registered so it is disposed along with the page's other disposables.
		disposables.add(licensingSection);
	}

  private void createAboutSection(Composite column) {
    Section sctnHelpTroubleshooting = createSection(column, "About", new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));

    AboutSection helpSection = new AboutSection(sctnHelpTroubleshooting, SWT.NONE);
    toolkit.adapt(helpSection);
    toolkit.paintBordersFor(helpSection);

    sctnHelpTroubleshooting.setClient(helpSection);
  }

  private void createStatisticsSection(Composite column) {
    Section sctnStatistics = createSection(column, "Time Saved Statistics", new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

    statisticsSection = new StatisticsSection(sctnStatistics, SWT.NONE, configView);
    toolkit.adapt(statisticsSection);
    toolkit.paintBordersFor(statisticsSection);

    sctnStatistics.setClient(statisticsSection);
    disposables.add(statisticsSection);
  }

	private Section createSection(Composite column, String title, Object layoutData) {
		Section section = toolkit.createSection(column, Section.TWISTIE | Section.TITLE_BAR);
		section.setLayoutData(layoutData);
		toolkit.paintBordersFor(section);
		section.setText(title);
		// Sections start expanded; the TWISTIE style lets the user collapse them.
		section.setExpanded(true);
		return section;
	}

  @Override
  public void dispose() {
    // The bindings are released before the base class disposes the widget.
    context.unbindAll();
    super.dispose();
  }

  @Override
  public void onTabSelected() {
    // Guards the case where the tab is selected before the license section exists.
    if (licensingSection != null) {
      licensingSection.beforeLicenseCheck();
    }
  }
}
