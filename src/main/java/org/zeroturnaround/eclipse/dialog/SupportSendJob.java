/*
 * Runs the packing and sending of support data as an Eclipse background job, mapping the sender's
 * stages onto the progress monitor. The job is ended by the stage listener, not by run: run
 * returns ASYNC_FINISH, and the job stays active until a CANCELED, COMPLETED, ERROR or unexpected
 * stage calls finishJob. Cancellation flows the other way through a lambda that reads the monitor.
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
 * {@link SupportSendJob} sends the support data through {@link SupportDataSender} and reports the
 * sending stages to the job's progress monitor.
 */
class SupportSendJob extends Job {

  final EclipseSupportFormInfoProvider provider;
  private final SupportFormData supportFormData;

  SupportSendJob(EclipseSupportFormInfoProvider provider, String name, SupportFormData data) {
    super(name);
    this.provider = provider;
    this.supportFormData = data;
  }

  @Override
  protected IStatus run(final IProgressMonitor monitor) {
    // The sender polls this to learn whether the user canceled the job in the progress UI.
    CancelFlagProvider cancelFlagProvider = () -> monitor.isCanceled();

    SupportDataSender.StageListener stageListener = new SupportDataSender.StageListener() {
      @Override
      public void onStageChanged(SupportDataSender sender, SupportDataSender.Stage stage, String note) {
        switch (stage) {
          case INIT:
            // Three units in total; PACK and SEND each add one, so the bar stands at two of three
            // when a final stage arrives.
            monitor.beginTask("Starting", 3);
            break;
          case PACK:
            monitor.setTaskName("Packing");
            monitor.worked(1);
            break;
          case SEND:
            monitor.setTaskName("Sending");
            monitor.worked(1);
            break;
          case CANCELED:
            monitor.setTaskName("Cancel");
            finishJob(Status.CANCEL_STATUS);
            break;
          case COMPLETED:
            monitor.setTaskName("Finishing");
            finishJob(Status.OK_STATUS);
            break;
          case ERROR:
            monitor.setTaskName("Error");
            // Errors end with cancel status rather than OK, so the stored comment is kept.
            finishJob(Status.CANCEL_STATUS);
            break;
          default:
            EclipseSupportFormInfoProvider.log.warn(("Unexpected stage " + stage + ", finishing progressmonitor"), new Throwable());
            finishJob(Status.CANCEL_STATUS);
            break;
        }
      }
    };

    SupportDataSender sender = new SupportDataSender(cancelFlagProvider, supportFormData, stageListener, SupportDataSender.IDE.ECLIPSE);
    try {
      sender.syncPackAndSend();
    } catch (Exception e) {
      // Exceptions are only logged; the job's status comes from finishJob alone.
      EclipseSupportFormInfoProvider.log.error("Failed to send logs to support", e);
    }

    // ASYNC_FINISH tells the job framework that completion will be reported later through done.
    return Job.ASYNC_FINISH;
  }

  /**
   * Passes the final status to done; only OK status clears the stored support form comment.
   */
  final void finishJob(IStatus status) {
    done(status);
    if (Status.OK_STATUS.equals(status)) {
      // Clear the stored support form comment
      EclipseSupportFormInfoProvider.storeComment(null);
    }
  }

}
