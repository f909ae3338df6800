/*
 * Empty interface that CardInsertedListener extends with its one callback.
 */
package at.evronix.helper;

public interface StatusInformationListener {

}
