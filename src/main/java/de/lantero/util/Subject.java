/*
 * Observer registration contract whose three methods have the same signatures as those of
 * java.util.Observable.
 */
package de.lantero.util;

import java.util.Observer;

public interface Subject {
  public void addObserver(Observer o);
  public void deleteObserver(Observer o);
  public boolean hasChanged();
}
