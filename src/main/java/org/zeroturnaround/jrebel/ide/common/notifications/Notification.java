package org.zeroturnaround.jrebel.ide.common.notifications;

/**
 * One notification, built with the setters and handed to UserNotifications by send(). Unless
 * immediate() is called it is shown after a short delay, so that the IDE has settled.
 */
public class Notification {

  /**
   * Checked just before the notification is shown; false drops it.
   */
  public interface Condition {
    boolean isMet(UserNotifications source, Notification notification);
  }

  private static final long DEFAULT_DELAY = 5000;
  // Shown 30 s in total, the last 8 s dimmed.
  private static final long TIME_TO_SHOW = 30000;
  private static final long TIME_TO_START_FADEOFF = 22000;

  private final UserNotifications owner;
  private final Repeat repeat;
  private final Area area;
  private final Level level;
  private long delay = DEFAULT_DELAY;
  private NotificationType type;
  private Condition condition;
  private MessageProducer messageProducer;

  Notification(UserNotifications owner, Repeat repeat, Area area, Level level) {
    this.owner = owner;
    this.repeat = repeat;
    this.area = area;
    this.level = level;
  }

  public Notification immediate() {
    delay = 0;
    return this;
  }

  public Notification setType(NotificationType type) {
    this.type = type;
    return this;
  }

  public Notification setCondition(Condition condition) {
    this.condition = condition;
    return this;
  }

  public Notification setMessage(MessageProducer messageProducer) {
    this.messageProducer = messageProducer;
    return this;
  }

  public void send() {
    owner.send(this);
  }

  public Object getMessage(boolean plainText) {
    return messageProducer.getMessage(plainText);
  }

  public MessageProducer getMessageProducer() {
    return messageProducer;
  }

  public Level getLevel() {
    return level;
  }

  public Area getArea() {
    return area;
  }

  public long getTimeToShowInMilliseconds() {
    return TIME_TO_SHOW;
  }

  public long getTimeToStartFadeoff() {
    return TIME_TO_START_FADEOFF;
  }

  Repeat getRepeat() {
    return repeat;
  }

  NotificationType getType() {
    return type;
  }

  long getDelay() {
    return delay;
  }

  boolean isConditionMet(UserNotifications source) {
    return condition == null || condition.isMet(source, this);
  }

  @Override
  public String toString() {
    return "Notification[" + repeat + ", " + area + ", " + level + ", " + type + ", " + messageProducer + "]";
  }
}
