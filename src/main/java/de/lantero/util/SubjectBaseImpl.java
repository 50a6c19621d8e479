/*
 * Satisfies Subject entirely through the methods it inherits from java.util.Observable.
 */
package de.lantero.util;

import java.util.Observable;

public class SubjectBaseImpl extends Observable implements Subject {
}
