package org.zeroturnaround.jrebel.client.spi;

/**
 * Progress monitor interface, that can be used to report current progress to the users.
 */
public interface ProgressMonitor {

  /**
   * No-op monitor. It ignores names and completion and runs each sub-task on the calling thread,
   * passing itself as that task's monitor.
   */
  public static final ProgressMonitor NONE = new ProgressMonitor() {

    @Override
    public void subTask(String name) {
    }

    @Override
    public void done() {
    }

    @Override
    public <T> T syncExecLongRunningSubTask(String name, Task<T, Exception> subTask) throws Exception {
      return subTask.run(this);
    }
  };

  /**
   * Starts new sub task by giving it <code>name</code>.
   */
  void subTask(String name);

  /**
   * Runs the <code>subTask</code> performing long running operation and returns its result.
   */
  <T> T syncExecLongRunningSubTask(String name, Task<T, Exception> subTask) throws Exception;

  void done();

  /**
   * E lets a task declare its own checked exception type.
   */
  static interface Task<T, E extends Exception> {
    T run(ProgressMonitor progress) throws E;
  }
}
