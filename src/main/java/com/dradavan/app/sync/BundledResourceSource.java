/*
 * Reads sync entries from a gzip-compressed raw resource picked by stream name, and passes each
 * record's bytes to a SyncStore to parse. The stream is opened lazily and its header skipped. It
 * then stays open, so each read continues after the entry last returned, until close resets it.
 * Each entry is a length-prefixed key followed by a length-prefixed record, with big-endian
 * four-byte lengths.
 */
package com.dradavan.app.sync;

import android.content.res.Resources;

import com.dradavan.app.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

public class BundledResourceSource
implements SyncSource
{
  private final Resources resources;
  private final int rawResId;
  private final String dataVersion;
  private InputStream gzipStream;
  private byte[] buffer;
  private byte[] smallBuffer;
  private ByteArrayOutputStream stringBuffer;

  /**
   * Unknown stream names leave the resource id at 0 and the version null, which makes isBehind
   * report false.
   */
  public BundledResourceSource(Resources resources, String stream)
  {
    int rawResId;
    String dataVersion;

    switch (stream) {
    case "daf":
      rawResId = R.raw.daf;
      dataVersion = "2020-08-24-01-44-25-595093";
      break;

    case "others":
      rawResId = R.raw.others;
      dataVersion = "2020-08-20-16-20-08-753470";
      break;

    default:
      rawResId = 0;
      dataVersion = null;
      break;
    }

    this.resources = resources;
    this.rawResId = rawResId;
    this.dataVersion = dataVersion;
  }

  /**
   * Takes over the scratch buffers of an earlier instance but not its open stream. Both instances
   * then share the same arrays, so only one should read at a time.
   */
  public BundledResourceSource(
    BundledResourceSource reuse, Resources resources, String stream)
  {
    this(resources, stream);

    if (reuse != null) {
      stringBuffer = reuse.stringBuffer;
      smallBuffer = reuse.smallBuffer;
      buffer = reuse.buffer;
    }
  }

  /**
   * Fills the shared buffer with length bytes and wraps it without copying, so the returned stream
   * stays valid only until the next call reuses the buffer. The first allocation is at least 16384
   * bytes, and the buffer later grows only for a longer record.
   */
  private ByteArrayInputStream readBuffer(InputStream stream, int length)
  throws IOException
  {
    byte[] buffer = this.buffer;
    if (buffer == null) {
      buffer = new byte[Math.max(length, 16384)];
      this.buffer = buffer;
    } else if (buffer.length < length) {
      buffer = new byte[length];
      this.buffer = buffer;
    }

    int read = 0;
    while (read < length) {
      int count = stream.read(buffer, read, length - read);
      if (count < 0) {
        break;
      }
      read += count;
    }

    return new ByteArrayInputStream(buffer, 0, length);
  }

  private InputStream openStream()
  throws IOException
  {
    // Done once per opened stream: the leading four-byte integer and length-prefixed string are
    // read and thrown away.
    if (gzipStream == null) {
      InputStream inputStream = resources.openRawResource(rawResId);
      GZIPInputStream gzipStream = new GZIPInputStream(inputStream, 8192);

      // skip header
      readInt(gzipStream);
      readString(gzipStream);

      this.gzipStream = gzipStream;
    }

    return gzipStream;
  }

  /**
   * Big-endian, so bytes 00 00 01 02 give 258. At end of stream each read() returns -1, the byte
   * cast makes that 0xff, and the result is -1.
   */
  private static int readInt(InputStream stream)
  throws IOException
  {
    byte b3 = (byte)stream.read();
    byte b2 = (byte)stream.read();
    byte b1 = (byte)stream.read();
    byte b0 = (byte)stream.read();
    return
      (((int)b3 & 0xff) << 24) |
      (((int)b2 & 0xff) << 16) |
      (((int)b1 & 0xff) << 8) |
      (((int)b0 & 0xff) << 0);
  }

  private String readString(InputStream stream)
  throws IOException
  {
    int length = readInt(stream);
    return readStringOfLength(stream, length);
  }

  /**
   * Copies up to 32 bytes at a time through the shared small buffer into the reset string buffer,
   * then decodes UTF-8. A length of -1 from an exhausted stream skips the loop, and 0 differs from
   * -1, so null comes back.
   */
  private String readStringOfLength(InputStream stream, int length)
  throws IOException
  {
    ByteArrayOutputStream stringBuffer = this.stringBuffer;

    if (stringBuffer == null) {
      stringBuffer = new ByteArrayOutputStream(32);
      this.stringBuffer = stringBuffer;
    }

    stringBuffer.reset();

    byte[] smallBuffer = this.smallBuffer;
    if (smallBuffer == null) {
      smallBuffer = new byte[32];
      this.smallBuffer = smallBuffer;
    }

    int read = 0;

    while (read < length) {
      int count = stream.read(smallBuffer, 0, Math.min(length - read, 32));
      if (count < 0) {
        break;
      }
      read += count;
      stringBuffer.write(smallBuffer, 0, count);
    }

    String string = stringBuffer.toString("UTF-8");
    // A short read makes the length check fail, and null is returned.
    if (read != length) {
      return null;
    }

    return string;
  }

  /**
   * Returns the first entry whose key sorts after since, comparing as Java strings. With since "b"
   * and keys "a", "b", "c", the first two are skipped and "c" is parsed. A null key means the
   * entries ran out.
   */
  private SyncResult readEntry(String since, SyncStore syncStore)
  throws IOException
  {
    InputStream stream = openStream();
    String key = readString(stream);

    if (key == null) {
      return null;
    }

    while (since.compareTo(key) >= 0) {
      skipEntry(stream);
      key = readString(stream);
      if (key == null) {
        return null;
      }
    }

    int recordLen = readInt(stream);
    InputStream local = readBuffer(stream, recordLen);

    return syncStore.parse(local);
  }

  private void skipEntry(InputStream stream)
  throws IOException
  {
    int len = readInt(stream);
    skipBytes(stream, len);
  }

  /**
   * Unlike string reads, a short skip throws, which read turns into null.
   */
  private void skipBytes(InputStream stream, int length)
  throws IOException
  {
    byte[] smallBuffer = this.smallBuffer;
    if (smallBuffer == null) {
      smallBuffer = new byte[32];
      this.smallBuffer = smallBuffer;
    }

    int read = 0;
    while (read < length) {
      int count = stream.read(smallBuffer, 0, Math.min(length - read, 32));
      if (count < 0) {
        break;
      }
      read += count;
    }
    if (read != length) {
      throw new IOException(); // stream ended before the entry was skipped
    }
  }

  @Override
  public SyncResult read(String since, SyncStore target)
  {
    // Null covers both the end of the entries and any I/O failure.
    try {
      return readEntry(since, target);
    } catch (IOException ex) {
      return null;
    }
  }

  @Override
  public boolean isBehind(String since)
  {
    if (dataVersion == null) {
      return false;
    }
    // String comparison: since "a" against version "b" gives true, meaning the bundle holds newer
    // entries.
    return since.compareTo(dataVersion) < 0;
  }

  @Override
  public boolean isCached()
  {
    return true;
  }

  public void close()
  {
    InputStream stream = gzipStream;
    if (stream != null) {
      try {
        stream.close();
      } catch (IOException ex) {
        // ignored
      }
      // With the field cleared, the next read reopens the resource from its first entry.
      gzipStream = null;
    }
  }
}
