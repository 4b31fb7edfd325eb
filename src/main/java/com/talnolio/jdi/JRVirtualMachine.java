package com.talnolio.jdi;

import com.sun.jdi.connect.spi.Connection;

import org.eclipse.jdi.internal.VirtualMachineImpl;

/**
 * The debugged VM as the integration makes it. It stays the IDE's own JDI implementation (the
 * connectors and the JDT model cast to it), and where no agent side answers in the VM it behaves
 * exactly as that one, so breakpoints work as without the integration.
 */
public class JRVirtualMachine extends VirtualMachineImpl {

  public JRVirtualMachine(Connection connection) {
    super(connection);
  }
}
