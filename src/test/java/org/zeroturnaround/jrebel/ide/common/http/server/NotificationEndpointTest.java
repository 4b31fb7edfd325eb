package org.zeroturnaround.jrebel.ide.common.http.server;

import static org.junit.jupiter.api.Assertions.*;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.zeroturnaround.jrebel.ide.common.notifications.Level;
import org.zeroturnaround.jrebel.ide.common.notifications.Notification;
import org.zeroturnaround.jrebel.ide.common.notifications.UserNotifications;
import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;

/**
 * The launched application's agent posts notifications to the plug-in's local endpoint; they reach the renderer.
 */
class NotificationEndpointTest {

  @Test
  void postedNotificationReachesTheRenderer() throws Exception {
    System.setProperty("user.home", Files.createTempDirectory("notify-home").toString());
    BlockingQueue<Notification> shown = new ArrayBlockingQueue<Notification>(4);
    UserNotifications.getInstance().setRenderer((source, notification) -> shown.add(notification));
    IDEPluginHttpServerHolder holder = IDEPluginHttpServerHolder.getInstance();
    holder.start();
    try {
      String url = holder.getNotificationUrl();
      assertTrue(url.startsWith("http://127.0.0.1:"), url);
      HttpClient client = HttpClient.newHttpClient();
      HttpResponse<String> ok = client.send(HttpRequest.newBuilder(URI.create(url))
          .header("Content-Type", "application/x-www-form-urlencoded")
          .POST(HttpRequest.BodyPublishers.ofString("title=Reloaded&message=3+classes+reloaded&level=warn")).build(),
          HttpResponse.BodyHandlers.ofString());
      assertEquals(200, ok.statusCode());

      Notification notification = shown.poll(10, TimeUnit.SECONDS);
      assertNotNull(notification);
      assertEquals(Level.WARNING, notification.getLevel());
      HtmlMessageProducer message = (HtmlMessageProducer) notification.getMessageProducer();
      assertEquals("Reloaded", message.getTitle());
      assertEquals("3 classes reloaded", message.getBody());

      HttpResponse<String> missing = client.send(HttpRequest.newBuilder(URI.create(url + "?title=x")).GET().build(),
          HttpResponse.BodyHandlers.ofString());
      assertEquals(400, missing.statusCode());
      assertNull(shown.poll(1, TimeUnit.SECONDS));
    } finally {
      holder.stop();
    }
    assertNull(holder.getNotificationUrl());
  }
}
