/*
 * Sends a support form's data from an Eclipse background job and mirrors the sender's progress
 * stages on the job's progress monitor. sendSupportTicket stores the comment and email, then
 * schedules a Job whose run wires a cancel flag and a stage listener to the monitor and calls
 * syncPackAndSend. Because run returns ASYNC_FINISH, the job stays open until the listener reaches
 * a final stage and calls finishJob, which clears the stored comment only on success.
 */
package org.zeroturnaround.eclipse.dialog;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.ide.common.support.CancelFlagProvider;
import org.zeroturnaround.jrebel.ide.common.support.SupportDataSender;
import org.zeroturnaround.jrebel.ide.common.support.SupportFormData;
import org.zeroturnaround.jrebel.ide.common.support.SupportFormInfoProvider;

public class EclipseSupportFormInfoProvider extends SupportFormInfoProvider {
  static final Log log = Log.getInstance(EclipseSupportFormInfoProvider.class);

  @Override
  public void sendSupportTicket(final SupportFormData supportFormData) {
    // Comment and email are stored before the job starts, so they are kept whatever the send
    // outcome.
    storeComment(supportFormData.getComment());
    storeEmail(supportFormData.getEmail());

    Job job = new Job("Sending info to JRebel Support") {
      protected IStatus run(final IProgressMonitor monitor) {

        // Polls the job's monitor, so cancelling the job in the Eclipse progress UI reaches the
        // sender.
        CancelFlagProvider cancelFlagProvider = new CancelFlagProvider() {
          @Override
          public boolean isCancelled() {
            return monitor.isCanceled();
          }
        };

        SupportDataSender.StageListener stageListener = new SupportDataSender.StageListener() {
          @Override
          public void onStageChanged(SupportDataSender sender, SupportDataSender.Stage stage, String percentage) {
            switch (stage) {
              case INIT:
                // Three units of work are declared; PACK and SEND each report one.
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
                // An error ends the job with the cancel status rather than an error status.
                finishJob(Status.CANCEL_STATUS);
                break;
              default:
                // The new Throwable only records the calling stack in the log.
                log.warn("Unexpected stage " + stage + ", finishing progressmonitor", new Throwable());
                finishJob(Status.CANCEL_STATUS);
                break;
            }
          }
        };

        SupportDataSender sender = new SupportDataSender(
          cancelFlagProvider, supportFormData, stageListener, SupportDataSender.IDE.ECLIPSE);

        try {
          sender.syncPackAndSend();
        }
        catch (Exception e) {
          log.error("Failed to send logs to support", e);
        }

        // The job is not done on return; it finishes when finishJob calls done.
        return Job.ASYNC_FINISH;
      }

      final void finishJob(IStatus status) {
        done(status);

        // Only a successful send clears the stored comment; a cancelled or failed one leaves it
        // stored.
        if (Status.OK_STATUS.equals(status)) {
          storeComment(null);
        }
      }
    };

    // Returns at once; sending runs on the job's own thread.
    job.schedule();
  }

  @Override
  public String getTooltipHowToChangeLogLevel() {
    return "You can change the JRebel agent log level from Help > JRebel > Configuration > Advanced.";
  }


  protected String getIdeDebuggerLogName() {
    return "jrebel-eclipse-debugger.log";
  }

}
