/*
 * Wraps a parsed DafList as a SyncResult and delegates count, name and completeness to it;
 * getDocument returns the list itself for DafDatabaseWriter.apply to cast back.
 */
package com.dradavan.app.sync;

import com.dradavan.app.proto.DafList;

public class DafSyncResult
extends SyncResult
{
  private DafList document;

  public DafSyncResult(DafList document)
  {
    this.document = document;
  }

  @Override
  public int getCount()
  {
    return document.getCount();
  }

  @Override
  public Object getDocument()
  {
    return document;
  }

  @Override
  public String getName()
  {
    return document.getName();
  }

  @Override
  public boolean isComplete()
  {
    return document.isComplete();
  }
}
