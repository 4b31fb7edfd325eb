/*
 * Runs a support-form upload as an Eclipse background job: run builds a SupportDataSender tied to
 * the monitor's cancel flag and a stage listener, then packs and sends synchronously. Because run
 * returns ASYNC_FINISH, the job ends only when the listener reaches a terminal or unexpected stage
 * and calls finishJob, which marks it done and, on success, clears the stored comment.
 */
package org.zeroturnaround.eclipse.dialog;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.zeroturnaround.jrebel.ide.common.support.CancelFlagProvider;
import org.zeroturnaround.jrebel.ide.common.support.SupportDataSender;
import org.zeroturnaround.jrebel.ide.common.support.SupportFormData;

/**
 * Background job for sending support forms.
 */
class SupportFormJob extends Job {

  final EclipseSupportFormInfoProvider provider;
  private final SupportFormData supportFormData;

  SupportFormJob(EclipseSupportFormInfoProvider provider, String name, SupportFormData supportFormData) {
    super(name);
    this.provider = provider;
    this.supportFormData = supportFormData;
  }

  @Override
  protected IStatus run(IProgressMonitor monitor) {
    // Prepare cancel provider
    CancelFlagProvider cancelProvider = monitor::isCanceled;
    // Reports sending progress to the monitor and finishes the job on terminal stages
    SupportDataSender.StageListener listener = new SupportDataSender.StageListener() {
      @Override
      public void onStageChanged(SupportDataSender sds, SupportDataSender.Stage s, String message) {
        switch (s) {
          // Three work units are declared; PACK and SEND each add one, so the bar reaches two of
          // three before a terminal stage finishes the job.
          case INIT: monitor.beginTask("Starting", 3);
                     break;
          case PACK: monitor.setTaskName("Packing");
                     monitor.worked(1);
                     break;
          case SEND: monitor.setTaskName("Sending");
                     monitor.worked(1);
                     break;
          case CANCELED: monitor.setTaskName("Cancel");
                         finishJob(Status.CANCEL_STATUS);
                         break;
          case COMPLETED: monitor.setTaskName("Finishing");
                          finishJob(Status.OK_STATUS);
                          break;
          case ERROR: monitor.setTaskName("Error");
                      finishJob(Status.CANCEL_STATUS);
                      break;
          default: // unexpected state, if happens this is a bug
            EclipseSupportFormInfoProvider.log.warn("Unexpected stage " + s + ", finishing progressmonitor", new Throwable());
            finishJob(Status.CANCEL_STATUS);
            break;
        }
      }
    };
    // Create support data sender
    SupportDataSender sds = new SupportDataSender(cancelProvider, supportFormData, listener, SupportDataSender.IDE.ECLIPSE);
    try {
      // Exceptions are only logged here; the job's final status comes solely from finishJob via
      // the listener.
      sds.syncPackAndSend();
    } catch (Exception e) {
      EclipseSupportFormInfoProvider.log.error("Failed to send logs to support", e);
    }
    // ASYNC_FINISH keeps the job running after run returns until done is called in finishJob.
    return Job.ASYNC_FINISH;
  }

  final void finishJob(IStatus status) {
    done(status);
    // Only a successful send clears the saved comment by storing null; canceled or failed sends
    // keep it.
    if (Status.OK_STATUS.equals(status)) {
      EclipseSupportFormInfoProvider.storeComment(null);
    }
  }
}
