/*
 * A source of sync entries: it reads entries after since, reports newer data and says whether it
 * is local.
 */
package com.dradavan.app.sync;

public interface SyncSource
{
  SyncResult read(String since, SyncStore target);
  boolean isBehind(String since);
  boolean isCached();
}
