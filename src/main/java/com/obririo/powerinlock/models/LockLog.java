/*
 * Defines a model type that has no fields and only a no-argument constructor.
 */
package com.obririo.powerinlock.models;

public class LockLog {

   public LockLog() {

   }
}
