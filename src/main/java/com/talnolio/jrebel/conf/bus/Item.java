package com.talnolio.jrebel.conf.bus;

/**
 * An entry of a fixed list, known by its id.
 */
public class Item {

  private final String id;

  public Item(String id) {
    this.id = id;
  }

  public String getId() {
    return id;
  }
}
