/*
 * Popup marking a milestone of redeploy time saved, together with the table that decides which
 * milestone applies. getNotificationData searches a static list of Data entries, ordered highest
 * hours first, using the hours at the last popup and the current hours. The chosen entry supplies
 * the popup text. For milestones of 24 hours and up it also supplies tweet text and a link, from
 * which Twitter and Facebook share links are built.
 */
package org.zeroturnaround.eclipse.notifications;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Link;
import org.zeroturnaround.eclipse.ui.RebelImage;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.stats.StatsFile;

/**
 * Popup notification that is displayed when the user's saved redeployment time reaches a new milestone.
 * 
 */
public class RedeployStatsPopup extends PopupNotification {
  private static final Log log = Log.getInstance(RedeployStatsPopup.class);

  /**
   * One milestone: the hour threshold, the message shown, and optional share text and link. An
   * entry without tweet text shows no share buttons.
   */
  public static class Data {
    private final int hours;
    private final String text;
    private final String tweet;
    private final String url;

    public Data(int hours, String text, String tweet, String url) {
      this.hours = hours;
      this.text = text;
      this.tweet = tweet;
      this.url = url;
    }

    public int getHours() {
      return hours;
    }

    public String getText() {
      return text;
    }

    public String getTweet() {
      return tweet;
    }

    public boolean isSharingEnabled() {
      if (this.tweet != null) {
        return true;
      }
      return false;
    }
  }

  /**
   * getNotificationData depends on the descending order of hours that the static block leaves
   * here, so any new entry must keep that order.
   */
  public static final List<Data> notifications = new ArrayList<Data>();

  static {
    notifications.add(new Data(2, Messages.RedeployStatsPopup_2Hours, null, null));
    notifications.add(new Data(8, Messages.RedeployStatsPopup_8Hours, null, null));
    // XXX Update the shortened tweet link when Tweet is changed
    notifications.add(new Data(24, Messages.RedeployStatsPopup_24Hours,
        Messages.RedeployStatsPopup_24Hours_Tweet, "http://go.vendor.example/24"));
    notifications.add(new Data(40, Messages.RedeployStatsPopup_40Hours,
        Messages.RedeployStatsPopup_40Hours_Tweet, "http://go.vendor.example/40"));
    notifications.add(new Data(80, Messages.RedeployStatsPopup_80Hours,
        Messages.RedeployStatsPopup_80HoursTweet, "http://go.vendor.example/80"));
    notifications.add(new Data(160, Messages.RedeployStatsPopup_160Hours,
        Messages.RedeployStatsPopup_160Hours_Tweet, "http://go.vendor.example/160"));
    notifications.add(new Data(320, Messages.RedeployStatsPopup_320Hours,
        Messages.RedeployStatsPopup_320Hours_Tweet, "http://go.vendor.example/320"));
    // highest milestone first
    Collections.reverse(notifications);
  }

  private final StatsFile stats;
  private final Data data;

  public RedeployStatsPopup(StatsFile stats, Data data) {
    this.stats = stats;
    this.data = data;
  }

  @Override
  public String getTitle() {
    return Messages.RedeployStatsPopup_NotificationTitle;
  }

  /**
   * Returns the highest milestone in (oldHours, newHours], or null. With old 10 and new 30, the
   * scan passes 320, 160, 80 and 40, which are all above 30, and returns 24. With old 30 and new
   * 35 it stops at 24, which is not above 30, and returns null. A newHours below 2 never matches.
   */
  public static Data getNotificationData(int oldHours, int newHours) {
    for (Data data : notifications) {
      if (data.hours <= oldHours) {
        return null;
      }
      if (newHours >= data.hours) {
        return data;
      }
    }
    return null;
  }

  @Override
  public Control createContentArea(Composite parent) {
    Composite container = new Composite(parent, SWT.NONE);
    GridLayout containerLayout = new GridLayout(3, false);
    container.setLayout(containerLayout);

    Link link = new Link(container, SWT.NONE);
    link.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, true, true, 3, 1));
    link.setText(data.text);

    // Each share link is built in its own try, so a failure for one still leaves the other. The
    // link and the tweet are percent-encoded as ISO-8859-1.
    if (this.data.isSharingEnabled()) {
      try {
        String url = "http://twitter.com/share?url=" + URLEncoder.encode(data.url, "ISO-8859-1") + "&text="
            + URLEncoder.encode(data.tweet, "ISO-8859-1");
        new SimpleImageLink(container, RebelImage.TWEET.getImage(), url);
      } catch (Exception e) {
        log.error(e);
      }
      // Facebook
      try {
        String url = "http://www.facebook.com/sharer.php?u=" + URLEncoder.encode(data.url, "ISO-8859-1") + "&t="
            + URLEncoder.encode(data.tweet, "ISO-8859-1");
        new SimpleImageLink(container, RebelImage.FACEBOOK.getImage(), url);
      } catch (Exception e) {
        log.error(e);
      }
    }

    return container;
  }

  @Override
  protected boolean isSameAs(PopupNotification obj) {
    if (obj == null) {
      return false;
    }
    if (obj == this) {
      return true;
    }
    if (obj.getClass() != this.getClass()) {
      return false;
    }

    RedeployStatsPopup other = (RedeployStatsPopup)obj;

    // Popups for the same milestone match regardless of the stats they carry.
    if (this.data.hours == other.data.hours) {
      return true;
    }

    return false;
  }

}
