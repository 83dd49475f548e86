/*
 * Wraps a parsed OthersList as a SyncResult and delegates count, name and completeness to it;
 * getDocument returns the list for OthersDatabaseWriter.apply to cast back.
 */
package com.dradavan.app.sync;

import com.dradavan.app.proto.OthersList;

public class OthersSyncResult
extends SyncResult
{
  private OthersList document;

  public OthersSyncResult(OthersList document)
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
