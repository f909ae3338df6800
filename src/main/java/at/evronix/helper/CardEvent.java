/*
 * Plain EventObject subclass adding no state; onCardInserted receives it.
 */
package at.evronix.helper;

import java.util.EventObject;

public class CardEvent extends EventObject {

  public CardEvent(Object source) {
    super(source);
  }

}
