/*
 * A named unit of work that reports progress through the given monitor, run by
 * EclipseUtil.runJobsBlocking.
 */
package org.zeroturnaround.eclipse.util;

import org.eclipse.core.runtime.IProgressMonitor;

public interface EclipseJob {

  public String getName();

  public void run(IProgressMonitor monitor);

}
