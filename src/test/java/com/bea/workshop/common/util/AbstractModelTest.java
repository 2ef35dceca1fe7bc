/*
 * Tests AbstractModel's listener bookkeeping through Person, a small model with name and age
 * properties that rejects writes to id. Each listener appends "who:property:old->new" to the
 * shared heard list, and each test compares that list after a sequence of setProperty calls.
 * Together the tests fix that global listeners hear a change before property listeners, that
 * removal detaches a listener everywhere, that a listener added during a notification waits for
 * the next one, and the text of the read-only message.
 */
package com.bea.workshop.common.util;

import static org.junit.Assert.*;

import com.bea.workshop.common.util.osgitest.OsgiRunner;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(OsgiRunner.class)
public class AbstractModelTest {

  /** A model as a caller would write it: two properties, one of them read-only. */
  static class Person extends AbstractModel {
    private Object name, age;

    public Object getProperty(String property) {
      if ("name".equals(property)) return name;
      if ("age".equals(property)) return age;
      // Any other name makes getProperty throw; id never gets here because setProperty rejects it
      // first.
      throw new IllegalArgumentException(property);
    }

    public void setProperty(String property, Object value) {
      if ("id".equals(property)) throw new IllegalStateException(createPropertyIsReadOnlyMessage(property));
      // The old value is read before assignment so listeners receive the prior value; a first
      // write reports null.
      Object old = getProperty(property);
      if ("name".equals(property)) name = value; else age = value;
      notifyListeners(property, old, value);
    }
  }

  private final List<String> heard = new ArrayList<String>();

  private IModel.IListener listener(final String who) {
    // Each listener adds exactly one entry per notification, so the order of heard is the order in
    // which listeners were called.
    return (property, oldValue, newValue) -> heard.add(who + ":" + property + ":" + oldValue + "->" + newValue);
  }

  @Test
  public void listenersHearChangesGlobalOnesFirst() {
    Person model = new Person();
    model.addListener(listener("name"), "name");
    model.addListener(listener("all"));
    model.setProperty("name", "Ann");
    model.setProperty("age", 3);
    model.setProperty("name", "Bob");
    // The age change reaches only the global listener, because the other was registered for name
    // alone.
    assertEquals(List.of("all:name:null->Ann", "name:name:null->Ann", "all:age:null->3",
        "all:name:Ann->Bob", "name:name:Ann->Bob"), heard);
    assertTrue(model.validate().isOK());
  }

  @Test
  public void removeDetachesFromEveryProperty() {
    Person model = new Person();
    IModel.IListener both = listener("both");
    model.addListener(both, "name", "age");
    model.removeListener(both);
    model.setProperty("name", "Ann");
    model.setProperty("age", 3);
    assertEquals(List.of(), heard);

    // registered globally and for a property: removed from both
    model.addListener(both);
    model.addListener(both, "name");
    model.removeListener(both);
    model.setProperty("name", "Bob");
    assertEquals(List.of(), heard);
  }

  @Test
  public void listenerAddedDuringANotificationWaitsForTheNextRound() {
    final Person model = new Person();
    // This listener registers a new one every time it is notified; in the second round the one
    // added in the first round hears Ann->Bob, while the one added during the second round does
    // not.
    model.addListener((property, oldValue, newValue) -> model.addListener(listener("late")));
    model.setProperty("name", "Ann");
    assertEquals(List.of(), heard);
    model.setProperty("name", "Bob");
    assertEquals(List.of("late:name:Ann->Bob"), heard);
  }

  @Test
  public void readOnlyMessageComesFromTheMessagesAndNamesTheProperty() {
    try {
      new Person().setProperty("id", 1);
      fail();
    } catch (IllegalStateException e) {
      assertEquals("The property \"id\" is read-only and cannot be changed.", e.getMessage());
    }
  }
}
