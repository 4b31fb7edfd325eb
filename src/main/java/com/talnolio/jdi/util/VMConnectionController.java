package com.talnolio.jdi.util;

/**
 * Watches the JDWP connections of the debugged VMs: told of each wrapped connection and the VM made on
 * it, it sees every packet read or written (and returns the packet to pass on) and may keep a
 * connection from closing.
 */
public interface VMConnectionController {
  void onConnectionWrapped(Object connection, Object realConnection);

  void onVirtualMachineCreated(Object vm, Object connection);

  boolean connectionClosing(Object connection);

  byte[] connectionReadPacket(Object connection, byte[] packet);

  byte[] connectionWritePacket(Object connection, byte[] packet);
}
