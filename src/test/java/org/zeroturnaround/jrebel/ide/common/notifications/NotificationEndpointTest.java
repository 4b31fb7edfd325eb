package org.zeroturnaround.jrebel.ide.common.notifications;

import static org.junit.jupiter.api.Assertions.*;

import com.talnolio.jrebel.ide.common.IdeInstance;
import com.talnolio.jrebel.ide.common.IdeModule;
import com.talnolio.jrebel.ide.common.IdeStorage;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.zeroturnaround.jrebel.ide.common.http.server.IDEPluginHttpServerHolder;
import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;
import org.zeroturnaround.testsupport.StandIn;

/**
 * Popup notifications: the local endpoint agents post to, the renderer they reach, blocked types,
 * and the licence expiry popup rule.
 */
class NotificationEndpointTest {

  static {
    StandIn.useTempHome();
  }

  private static final BlockingQueue<Notification> rendered = new LinkedBlockingQueue<>();
  private static final IDEPluginHttpServerHolder server = IDEPluginHttpServerHolder.getInstance();

  @BeforeAll
  static void start() throws Exception {
    UserNotifications.getInstance().setRenderer((source, n) -> rendered.add(n));
    Map<String, String> store = new HashMap<>();
    IdeInstance.setInstance(new IdeInstance(new IdeStorage() {
      public String getString(String key) {
        return store.get(key);
      }

      public void setString(String key, String value) {
        store.put(key, value);
      }
    }) {
      public List<IdeModule> getModules() {
        return Collections.emptyList();
      }
    });
    server.start();
  }

  @AfterAll
  static void stop() {
    server.stop();
  }

  private static HttpResponse<String> call(HttpRequest.Builder request) throws Exception {
    return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
  }

  private static String title(Notification n) {
    return ((HtmlMessageProducer) n.getMessageProducer()).getTitle();
  }

  @Test
  void postedNotificationReachesRendererAndEndpointIsLocalOnly() throws Exception {
    URI uri = URI.create(server.getNotificationUrl());
    HttpResponse<String> ok = call(HttpRequest.newBuilder(uri).header("Content-Type", "application/x-www-form-urlencoded")
        .POST(HttpRequest.BodyPublishers.ofString("level=warn&title=Reload+failed&message=Class+%3Cb%3EA%3C%2Fb%3E")));
    assertEquals(200, ok.statusCode());
    Notification n = rendered.poll(10, TimeUnit.SECONDS);
    assertNotNull(n);
    assertEquals(Level.WARNING, n.getLevel());
    assertEquals("Reload failed", title(n));
    assertEquals("Class A", n.getMessage(true));

    call(HttpRequest.newBuilder(URI.create(uri + "?level=ERROR&message=boom")).GET());
    assertEquals(Level.ERROR, rendered.poll(10, TimeUnit.SECONDS).getLevel());

    assertEquals(400, call(HttpRequest.newBuilder(URI.create(uri + "?title=only")).GET()).statusCode());
    assertEquals(400, call(HttpRequest.newBuilder(uri).POST(HttpRequest.BodyPublishers.ofString("message=%zz"))).statusCode());
    assertNull(rendered.poll(500, TimeUnit.MILLISECONDS));

    assertTrue(InetAddress.getByName(uri.getHost()).isLoopbackAddress());
    for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
      for (InetAddress address : Collections.list(nif.getInetAddresses())) {
        if (!address.isLoopbackAddress() && !address.isLinkLocalAddress()) {
          assertThrows(Exception.class, () -> new Socket(address, uri.getPort()).close(), address.toString());
        }
      }
    }
  }

  @Test
  void blockedTypesAreNotShownUntilReset() throws Exception {
    NotificationPermissions.blockNotificationByCommand(NotificationType.SYNC_RESULT_FAIL.command);
    for (NotificationType type : new NotificationType[] { NotificationType.SYNC_RESULT_SUCCESS, NotificationType.SYNC_RESULT_FAIL, NotificationType.REBEL_XML_ERROR }) {
      UserNotifications.getInstance().startNotification(Repeat.ALWAYS, Area.IDE, Level.INFO).immediate().setType(type)
          .setMessage(new HtmlMessageProducer(type.id, "")).send();
    }
    assertEquals(NotificationType.REBEL_XML_ERROR.id, title(rendered.poll(10, TimeUnit.SECONDS)));

    NotificationPermissions.resetBlockedTypes();
    UserNotifications.getInstance().startNotification(Repeat.ALWAYS, Area.IDE, Level.INFO).immediate().setType(NotificationType.SYNC_RESULT_SUCCESS)
        .setMessage(new HtmlMessageProducer("again", "")).send();
    assertEquals("again", title(rendered.poll(10, TimeUnit.SECONDS)));
    assertTrue(rendered.isEmpty());
  }

  @Test
  void expiryPopupIsDueOnceADayForALicenceInError() throws Exception {
    LicenseNotifier notifier = LicenseNotifier.getInstance();
    File history = new File(System.getProperty("user.home"), ".jrebel/licensecheckhistory");
    Files.createDirectories(history.toPath().getParent());
    history.delete();
    notifier.suspendNewNotifications();
    notifier.popupNotificationIfRequired();
    assertFalse(history.exists());

    notifier.resumeNewNotifications();
    try {
      // No licence: the error popup is queued on the display (none exists here).
      notifier.popupNotificationIfRequired();
    } catch (Throwable noDisplay) {
      assertTrue(noDisplay.getClass().getName().startsWith("org.eclipse.swt"), noDisplay.toString());
    }
    assertTrue(history.exists());
    long written = history.lastModified();
    // Already shown today: no second popup.
    assertDoesNotThrow(notifier::popupNotificationIfRequired);
    assertEquals(written, history.lastModified());
  }
}
