/*
 * A parsed sync batch: its item count, raw document, name and whether it is complete.
 */
package com.dradavan.app.sync;

public abstract class SyncResult
{
  public abstract int getCount();
  public abstract Object getDocument();
  public abstract String getName();
  public abstract boolean isComplete();
}
