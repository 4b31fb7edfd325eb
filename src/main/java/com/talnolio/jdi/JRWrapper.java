package com.talnolio.jdi;

import com.sun.jdi.VirtualMachine;
import com.sun.jdi.VirtualMachineManager;
import com.sun.jdi.connect.spi.Connection;
import com.talnolio.jdi.exceptionfilter.StaticNotifier;
import com.talnolio.jdi.util.Configuration;
import com.talnolio.jdi.util.VMConnectionController;
import com.talnolio.jdi.util.log.Logger;

import java.io.IOException;

import org.eclipse.jdi.internal.VirtualMachineImpl;
import org.eclipse.jdi.internal.VirtualMachineManagerImpl;

/**
 * Virtual machine manager that the connectors reach through the JDI Bootstrap: every VM they
 * connect to is made a {@link JRVirtualMachine}, its connection watched by the configured
 * {@link VMConnectionController}. It stays a {@link VirtualMachineManagerImpl}, as the JDI
 * implementation casts the Bootstrap's manager to it.
 */
public class JRWrapper extends VirtualMachineManagerImpl {
  private static final Logger log = Logger.getLogger("JRWrapper");

  private final VirtualMachineManagerImpl vmm;
  private final VMConnectionController controller;
  /** Turned off after a failed attach; later sessions get the plain VM. */
  private volatile boolean enabled = true;

  private JRWrapper(VirtualMachineManagerImpl vmm, Configuration conf) {
    this.vmm = vmm;
    this.controller = conf == null ? null : conf.createConnectionController();
    log.info("Debugger integration started for {}, JDWP log {}", conf == null ? null : conf.ideIdentification(),
        controller == null ? "off" : "on");
  }

  /**
   * Wraps the IDE's manager; any other manager (or one wrapped already) is returned as it is.
   */
  public static VirtualMachineManager wrap(VirtualMachineManager vmm) {
    if (vmm instanceof JRWrapper || !(vmm instanceof VirtualMachineManagerImpl)) {
      return vmm;
    }
    return new JRWrapper((VirtualMachineManagerImpl) vmm, Configuration.getInstance());
  }

  @Override
  public VirtualMachine createVirtualMachine(Connection connection) throws IOException {
    return createVirtualMachine(connection, null);
  }

  @Override
  public VirtualMachine createVirtualMachine(Connection connection, Process process) throws IOException {
    if (!enabled) {
      return vmm.createVirtualMachine(connection, process);
    }
    Connection conn = connection;
    VirtualMachineImpl vm;
    try {
      if (controller != null) {
        conn = new WatchedConnection(connection, controller);
        controller.onConnectionWrapped(conn, connection);
      }
      vm = new JRVirtualMachine(conn);
    } catch (Throwable t) {
      enabled = false;
      StaticNotifier.fire(StaticNotifier.Event.CANT_ATTACH, connection, t);
      return vmm.createVirtualMachine(connection, process);
    }
    vm.setLaunchedProcess(process);
    if (controller != null) {
      controller.onVirtualMachineCreated(vm, conn);
    }
    StaticNotifier.fire(StaticNotifier.Event.ATTACHED, vm);
    return vm;
  }

  /**
   * Passes the packets of a connection through the controller.
   */
  private static final class WatchedConnection extends Connection {
    private final Connection real;
    private final VMConnectionController controller;

    WatchedConnection(Connection real, VMConnectionController controller) {
      this.real = real;
      this.controller = controller;
    }

    @Override
    public byte[] readPacket() throws IOException {
      return controller.connectionReadPacket(this, real.readPacket());
    }

    @Override
    public void writePacket(byte[] packet) throws IOException {
      real.writePacket(controller.connectionWritePacket(this, packet));
    }

    @Override
    public void close() throws IOException {
      if (controller.connectionClosing(this)) {
        real.close();
      }
    }

    @Override
    public boolean isOpen() {
      return real.isOpen();
    }
  }
}
