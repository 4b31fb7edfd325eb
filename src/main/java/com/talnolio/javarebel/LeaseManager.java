package com.talnolio.javarebel;

import java.util.Calendar;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.bouncycastle.util.encoders.Base64;
import org.zeroturnaround.http.ProxyProvider;
import org.zeroturnaround.javarebel.IDENotifications;
import org.zeroturnaround.javarebel.IDENotificationsFactory;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;
import org.zeroturnaround.javarebel.StatisticsCollector;
import org.zeroturnaround.javarebel.StatisticsCollectorFactory;

/**
 * Class provides access to the license server.
 * Leases can be acquired, updated and surrendered.
 */
public final class LeaseManager implements StatisticsCollector.RedeployStatisticsListener {
  private static final LicensingLogger LOG = LicensingLoggerFactory.getInstance("Licensing-LS");
  private static final int STATE_OK = 1;
  private static final int STATE_FAILED = 2;

  private static LeaseManager instance;
  private ProxyProvider proxyProvider;
  /**
   * Field initializers run before the constructor body, so this first client is always built while
   * proxyProvider is still null. setProxyProvider replaces it with a client that uses the given
   * provider.
   */
  private volatile LeaseClient client = new LeaseClient(proxyProvider);
  private Lease lease;

  private Calendar lastUpdateAttempt;
  private Calendar lastSuccessfullyUpdated;
  private static volatile Boolean leaseAcquired;
  private int state;

  private LeaseManager() {
    StatisticsCollectorFactory.getInstance().addRedeployStatisticsObserver(this);
    LOG.debug("LeaseManager added as RedeployStatisticsObserver. client is: " + client);
  }

  /**
   * Returns a valid offline lease from local storage if there is one,
   * otherwise tries to acquire a lease from License Server.
   *
   * Returns null if no lease could be obtained.
   */
  public synchronized Lease getOrAcquireLease() {
    Lease lease;
    // check if we have a lease from offline token
    lease = loadOfflineLease();
    // A valid offline lease wins, and the server is contacted only when there is none.
    // loadOfflineLease has already set the state to OK in that case.
    if (lease != null) {
      return lease;
    }
    // contact lic server
    LOG.info("Contacting License Server");
    final boolean leaseAcquired = tryAcquireLease();
    if (leaseAcquired) {
      setStateOk();
      return this.lease;
    }
    notifyInitializationFailed();
    setStateFailed();
    return null;
  }

  public synchronized Lease loadOfflineLease() {
    Lease offlineLease;
    offlineLease = Lease.loadOffline();
    if (offlineLease != null) {
      if (offlineLease.isValid()) {
        LOG.infoEcho("Found offline lease from local storage.. executing JRebel with offline licensing.");
        LOG.info("Lease : " + offlineLease);
        this.lease = offlineLease;
        setStateOk();
        return this.lease;
      }
      // seat has expired.. remove the local offline token
      try {
        OfflineTokenStore.delete();
        LOG.infoEcho("Local offline seat deleted. Warning: seat was NOT freed up on the server!");
      } catch (Exception e) {
        LOG.errorEcho("Following error occured when removing offline token: " + e.getMessage());
      }
    } else {
      // no offline lease
      LOG.debug("No offline lease found from local storage");
    }
    setStateFailed();
    return null;
  }

  public ServerReply.ConnectionReply connect() throws LicenseException {
    // A throwaway client is tested first, and it replaces the current one only on "SUCCESS". A
    // failed check therefore keeps the working client. Because client is volatile, unsynchronized
    // readers see the swap.
    LeaseClient testClient = new LeaseClient(proxyProvider);
    ServerReply.ConnectionReply reply = testClient.validateConnection();
    if ("SUCCESS".equals(reply.status)) {
      client = testClient;
    }
    return reply;
  }

  public ServerReply.ConnectionReply getLicenseStatus() throws LicenseException {
    return this.client.getLicenseStatus();
  }

  private synchronized boolean tryAcquireLease() {
    return acquireLease(false);
  }

  private static Boolean getLeaseAcquired() {
    return LeaseManager.leaseAcquired;
  }

  /**
   * Acquires new lease from License Server (is such configured)
   *
   * @param offlineMode if true, the lease state, the offline token store and the log are left untouched
   * @return true if and only if the lease is acquired
   */
  private boolean acquireLease(boolean offlineMode) {
    // This field is static and shared by all callers. It is reset to null first, so it stays null
    // when no server is configured and only becomes true or false once a request was actually
    // sent.
    this.leaseAcquired = null;

    if (isUnconfigured()) {
      return false;
    }

    Lease acquiredLease = client.acquireLease(-1);
    this.leaseAcquired = acquiredLease != null;
    if (acquiredLease != null) {
      this.lease = acquiredLease;
      // also update timestamps on successful lease acquired
      this.lastUpdateAttempt = Calendar.getInstance();
      // The clone keeps the two timestamps as separate objects that start at the same instant, so
      // changing one never changes the other.
      this.lastSuccessfullyUpdated = (Calendar) lastUpdateAttempt.clone();
      if (!offlineMode) {
        setStateOk();
        OfflineTokenStore.store(lease.getLeaseData());
        LOG.info("Lease successfully acquired. Lease: " + lease);
      }
    } else {
      lastUpdateAttempt = Calendar.getInstance();
      if (!offlineMode) {
        setStateFailed();
        LOG.warn("Failed to acquire License Server lease!");
      }
    }

    // Returns the same result that was stored in leaseAcquired above.
    return acquiredLease != null ? true : false;
  }

  private boolean isUnconfigured() {
    return client == null || client.getServerRootUrl() == null;
  }

  /**
   * Reserves a seat from the server. Returns true right away
   * if a valid offline lease is in use.
   */
  public synchronized boolean reserveSeat() {
    // A valid offline lease needs no managed seat, so the server is not asked.
    if ((lease != null) && lease.isOffline() && lease.isValid()) {
      return true;
    }

    final boolean reserved = client.reserveManagedSeat();
    if (!reserved) {
      setStateFailed();
      notifyReserveFailed();
      LOG.errorEcho(new String(Base64.decode("Q2FuJ3QgcmVzZXJ2ZSBhIG1hbmFnZWQgc2VhdA==")));
    }
    return reserved;
  }

  /**
   * Updates lease's expiration time. Does nothing unless the lease state is OK,
   * or if a valid offline lease is in use.
   * Notifies if lease update fails and seat might get lost.
   */
  public synchronized void updateLease() {
    // The state starts at 0, which is neither OK nor FAILED, so nothing is updated before a lease
    // was first obtained. After a failure, updates also stop until another path sets the state
    // back to OK.
    if (!isLeaseUpdated()) {
      return;
    } else if (lease != null && lease.isOffline() && lease.isValid()) {
      // valid offline lease in use, nothing to update
      return;
    }
    LOG.info("Trying to update lease with the License Server.");
    long startTime = System.currentTimeMillis();
    // A missing lease counts as a failed update and goes straight to the recovery path.
    boolean updated = lease == null ? false : client.updateLease(lease);
    if (!updated) {
      LOG.info("Lease update failed (lease id = " + currentLeaseId() + "). Trying to recover by requesting a new lease ..");
      // try to recover by acquiring a new lease, retrying once after a longer pause
      Sleeper.sleep(3000L);
      // Recovery calls acquireLease(true) so that it leaves the state, the offline token and the
      // log alone; the state is decided once below. The retry waits 3 s and then 30 s, so a full
      // failure blocks this synchronized method, and every other synchronized call, for at least
      // 33 s plus two request times.
      if (!acquireLease(true)) {
        Sleeper.sleep(30000L);
        updated = acquireLease(true);
      } else {
        updated = true;
      }

      if (!updated) {
        lastUpdateAttempt = Calendar.getInstance();
        LOG.warn("Lease update FAILED! License Server licensing will now expire!");
        // The state is still OK only if the previous update succeeded. The IDE is therefore
        // notified once, when updates first start failing, not on every later failed attempt.
        if (isLeaseUpdated()) {
          // acquire attempted with no success.. lets not spam IDE with notifies if it was previously already notified
          notifyLeaseUpdateFailed();
          setStateFailed();
        }
      }
    }
    if (updated) {
      this.lastUpdateAttempt = Calendar.getInstance();
      this.lastSuccessfullyUpdated = (Calendar) lastUpdateAttempt.clone();
      setStateOk();
      long endTime = System.currentTimeMillis();
      LOG.info("Lease successfully updated in " + (endTime - startTime) + " ms (lease id = " + currentLeaseId() + ").");
    }

    LOG.trace("Lease after update: {}", lease);
  }

  private Long currentLeaseId() {
    return lease != null ? lease.getId() : null;
  }

  private void handleRedeploy(StatisticsCollector.RedeployStatisticsEvent ev) {
    if (isUnconfigured()) {
      return;
    }
    boolean online;
    // The lock is held only while reading the lease. The network submission runs outside it, so
    // redeploy events are not blocked by the sleeps in updateLease.
    synchronized (this) {
      online = (lease != null && !lease.isOffline());
    }
    if (online) {
      LOG.trace("Class reloaded. Submitting statistics to server ..");
      if (client.submitStatistics(ev, false)) {
        LOG.info("Class reload statistics submitted to License Lerver.");
      }
    } else {
      if (client.submitStatistics(ev, true)) {
        LOG.info("Class reload statistics submitted to License Server.");
      } else {
        LOG.info("Class reloaded. Submitting statistics to LS failed, but that's okay.");
      }
    }
  }

  /**
   * Acquires offline lease from License Server (is such configured)
   *
   * If the call fails, exception message is prepared.
   * Method associated offline token with the new lease if acquired.
   *
   * @param days how long to be offline
   * @throws ActivationException if something's wrong
   * @return true the offline lease was acquired
   */
  public boolean goOffline(int days) throws Licensing.ActivationException {
    LOG.info("going offline ..");
    if (isUnconfigured()) {
      throw new Licensing.ActivationException(6, null);
    }
    Lease offlineLease = client.acquireLease(days);
    if (offlineLease != null) {
      // The new lease is only written to local storage and is not kept in this.lease. It takes
      // effect when loadOfflineLease next reads it.
      offlineLease.storeOffline();
      LOG.infoEcho("Successfully acquired an offline token. Valid until " + offlineLease.getValidTo());
      return true;
    }
    LOG.warnEcho("Unable to acquire the offline token!");
    throw new Licensing.ActivationException(5, null, client.getMessage());
  }

  /**
   * Deletes offline lease from License Servers' side, if possible.
   *
   * Method also deletes the local offline token file.
   */
  public void deleteOfflineLease() throws Licensing.ActivationException {
    if (isUnconfigured()) {
      throw new Licensing.ActivationException(6, null);
    }
    Lease offlineLease = OfflineTokenStore.load();
    if (offlineLease != null) {
      // delete token from server if possible
      try {
        LOG.info("Deleting lease on server-side ..");
        if (client.deleteLease(offlineLease)) {
          // then remove file ..
          LOG.info("Cleaning local offline token information");
          OfflineTokenStore.delete();
          LOG.infoEcho("Offline seat successfully deactivated.");
        } else {
          LOG.info("Deleting lease on server side failed! Seat on the server will remain occupied!");
          LOG.info("  -- BTW, this operation is not supported for License Server versions earlier than 2.0.4!");
          throw new Licensing.ActivationException(20, null);
        }
      } catch (Exception e) {
        LOG.errorEcho("Following error occured when removing offline token: " + e.getMessage());
        throw new Licensing.ActivationException(20, null);
      }
    } else {
      LOG.infoEcho("No offline token exists.. nothing to be done!");
    }
  }

  public static boolean hasOfflineLease() {
    return OfflineTokenStore.load() != null;
  }

  /**
   * Removes the local offline token if it has expired.
   */
  public static void removeExpiredOfflineLease() {
    Lease offlineLease = OfflineTokenStore.load();
    if (offlineLease != null && !offlineLease.isValid()) {
      OfflineTokenStore.delete();
      LOG.infoEcho("Local expired offline seat deleted.");
    }
  }

  private static void removeOfflineLease() {
    try {
      OfflineTokenStore.delete();
      LOG.infoEcho("Local offline seat deleted. Warning: seat was NOT freed up on the server!");
    } catch (Exception e) {
      LOG.errorEcho("Following error occured when removing offline token: " + e.getMessage());
    }
  }

  private synchronized Lease getLease() {
    return lease;
  }

  public License getLicense() {

    // This method is not synchronized, but the lease is taken through the synchronized
    // tryAcquireLease and getLease.
    boolean leaseAcquired = tryAcquireLease();
    if (leaseAcquired) {
      License license = LeaseFactory.createLicense(getLease());
      license.activate();
      return license;
    }
    LOG.info("Something went wrong while acquiring the lease .. run with debug logging and check the logs for details.");
    License license = License.createEmpty();
    // When no server is configured, the client may have no useful message, so a fixed text is used
    // instead.
    license.setError(new LicenseException(isUnconfigured() ? "License Server is not configured" : client.getMessage()));
    return license;
  }

  @Override
  public String toString() {
    return new ToStringBuilder(this, ToStringStyle.DEFAULT_STYLE).append("lease", lease).append("lastSuccessfullyUpdated", DateFormatter.format(lastSuccessfullyUpdated)).append(
        "lastUpdateAttempt", DateFormatter.format(lastUpdateAttempt)).toString();
  }

  /**
   * Checks, if user has a valid lease.
   *
   * Tries to acquire a lease synchronously if not.
   */
  @SuppressWarnings("unused")
  private synchronized boolean ensureValidLease() {
    if (lease == null || !lease.isValid()) {
      // acquire lease synchronously too
      LOG.warn("No valid LS lease! Attempting to recover by acquiring lease synchronously!");
      tryAcquireLease();
    }

    return (lease != null && lease.isValid()) ? true : false;
  }

  @Deprecated
  private boolean isLeaseUpdated() {
    return state == STATE_OK ? true : false;
  }

  @Deprecated
  private void setStateOk() {
    state = STATE_OK;
  }

  @Deprecated
  private void setStateFailed() {
    state = STATE_FAILED;
  }

  /**
   * Creation is synchronized so that only one instance exists. The constructor registers it as a
   * redeploy observer, and a second instance would register again.
   */
  public static synchronized LeaseManager getInstance() {
    if (instance == null) {
      instance = new LeaseManager();
    }
    return instance;
  }

  private static void notifyInitializationFailed() {
    LOG.info("Sending IDE notifications for 'notifyLSInitializationFailed'.");
    IDENotificationsFactory
        .getInstance()
        .notify("License Server licensing unavailable!", "Failed to acquire a seat from License Server.", IDENotifications.IDENotificationLevel.WARN,
            IDENotifications.IDENotificationType.LICENSE_SERVER);
  }

  private static void notifyLeaseUpdateFailed() {
    LOG.info("Sending IDE notification for 'notifyLSLeaseUpdateFailed'.");
    IDENotificationsFactory.getInstance().notify("License Server licensing has become unavailable!", "Failed to update the seat with License Server.",
        IDENotifications.IDENotificationLevel.WARN, IDENotifications.IDENotificationType.LICENSE_SERVER);
  }

  private static void notifyReserveFailed() {
    LOG.info("Sending IDE notification for 'notifyLSLeaseUpdateFailed'.");
    IDENotificationsFactory.getInstance().notify("License Server licensing has become unavailable!", "Failed to reserve seat.",
        IDENotifications.IDENotificationLevel.WARN, IDENotifications.IDENotificationType.LICENSE_SERVER);
  }

  public int getPendingStatus() throws Licensing.ActivationException {
    if (isUnconfigured()) {
      throw new Licensing.ActivationException(6, null);
    }

    return client.getPendingStatus();
  }

  public void onRedeployStatisticsEvent(StatisticsCollector.RedeployStatisticsEvent ev) {
    LOG.debug("LeaseManager.onRedeployStatisticsEvent");
    handleRedeploy(ev);
  }

  public void reactivate(String removeProperty) {
    client.storeProperty(removeProperty);
  }

  public void setProxyProvider(ProxyProvider proxyProvider) {
    this.proxyProvider = proxyProvider;
    this.client = new LeaseClient(proxyProvider);
  }
}
