/*
 * Single callback taking a CardEvent, also typed as StatusInformationListener.
 */
package at.evronix.helper;

public interface CardInsertedListener extends StatusInformationListener {
  void onCardInserted(CardEvent event);
}
