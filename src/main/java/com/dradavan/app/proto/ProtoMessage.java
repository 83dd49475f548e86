/*
 * A protobuf-lite message with twelve scalar fields and one repeated string field, tags, read from
 * and written to the protobuf wire format. Each scalar has a presence bit in bitField, set when
 * MERGE_FROM_STREAM reads that field or a merge visit copies it, and writeTo and getSerializedSize
 * emit only fields whose bit is set. The runtime drives parsing, merging, freezing and builder
 * creation through dynamicMethod, which switches on the requested operation. A single frozen
 * DEFAULT_INSTANCE serves as the seed for the parser and the builder.
 */
package com.dradavan.app.proto;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;

import java.io.IOException;
import java.util.List;

public final class ProtoMessage extends GeneratedMessageLite<ProtoMessage, ProtoMessage.Builder> implements MessageLiteOrBuilder {
  /**
   * Frozen by the static block; returned for GET_DEFAULT_INSTANCE and used as the seed of the
   * parser and of each builder.
   */
  private static final ProtoMessage DEFAULT_INSTANCE = new ProtoMessage();
  /**
   * Created lazily in GET_PARSER; it is volatile so the double-checked lock publishes a fully
   * built parser to other threads.
   */
  private static volatile Parser<ProtoMessage> PARSER;

  public static final class Builder extends GeneratedMessageLite.Builder<ProtoMessage, Builder> implements MessageLiteOrBuilder {
    /**
     * Each builder starts from the shared default instance; NEW_BUILDER is the only caller in this
     * class.
     */
    private Builder() {
        super(DEFAULT_INSTANCE);
    }

  }

  /**
   * Holds one presence bit per scalar field: field number n uses bit n-1, so field 1 (active) is 1
   * and field 12 (keywords) is 2048. Tags has no bit.
   */
  private int bitField;
  private boolean active_;
  /**
   * String fields start as "", so an unset field reads as an empty string; use the has method to
   * tell unset from empty.
   */
  private String id_ = "";
  private boolean isParent_;
  private String parent_ = "";
  private String title_ = "";
  private String author_ = "";
  private String published_ = "";
  private String audio_ = "";
  private String prefix_ = "";
  private int seq_;
  private int runtime_;
  private String keywords_ = "";
  /**
   * tags_ is a repeated field, so it has no presence bit; empty means no tags.
   */
  private com.google.protobuf.Internal.ProtobufList<String> tags_ = emptyProtobufList();

  /**
   * Private: instances come from NEW_MUTABLE_INSTANCE, the default instance or parsing.
   */
  private ProtoMessage() {
  }

  public boolean getActive() {
    return active_;
  }

  /**
   * Value and presence are separate: getActive() returns false both when active is unset and when
   * it is set to false.
   */
  public boolean hasActive() {
    return (bitField & 1) == 1;
  }

  public String getId() {
    return id_;
  }

  public boolean hasId() {
    return (bitField & 2) == 2;
  }

  public boolean getIsParent() {
    return isParent_;
  }

  public boolean hasIsParent() {
    return (bitField & 4) == 4;
  }

  public String getParent() {
    return parent_;
  }

  public boolean hasParent() {
    return (bitField & 8) == 8;
  }

  public String getTitle() {
    return title_;
  }

  public boolean hasTitle() {
    return (bitField & 16) == 16;
  }

  public String getAuthor() {
    return author_;
  }

  public boolean hasAuthor() {
    return (bitField & 32) == 32;
  }

  public String getPublished() {
    return published_;
  }

  public boolean hasPublished() {
    return (bitField & 64) == 64;
  }

  public String getAudio() {
    return audio_;
  }

  public boolean hasAudio() {
    return (bitField & 128) == 128;
  }

  public String getPrefix() {
    return prefix_;
  }

  public boolean hasPrefix() {
    return (bitField & 256) == 256;
  }

  public int getSeq() {
    return seq_;
  }

  public boolean hasSeq() {
    return (bitField & 512) == 512;
  }

  public int getRuntime() {
    return runtime_;
  }

  public boolean hasRuntime() {
    return (bitField & 1024) == 1024;
  }

  public String getKeywords() {
    return keywords_;
  }

  public boolean hasKeywords() {
    return (bitField & 2048) == 2048;
  }

  /**
   * Returns the live list, which rejects changes once MAKE_IMMUTABLE has frozen it.
   */
  public List<String> getTags() {
    return tags_;
  }

  /**
   * Counts every entry, duplicates and empty strings included.
   */
  public int getTagCount() {
    return tags_.size();
  }

  /**
   * Writes the fields in field-number order; a field whose presence bit is clear is left out.
   */
  public void writeTo(com.google.protobuf.CodedOutputStream output)
      throws IOException {
    if ((bitField & 1) == 1) {
      output.writeBool(1, active_);
    }
    if ((bitField & 2) == 2) {
      output.writeString(2, id_);
    }
    if ((bitField & 4) == 4) {
      output.writeBool(3, isParent_);
    }
    if ((bitField & 8) == 8) {
      output.writeString(4, parent_);
    }
    if ((bitField & 16) == 16) {
      output.writeString(5, title_);
    }
    if ((bitField & 32) == 32) {
      output.writeString(6, author_);
    }
    if ((bitField & 64) == 64) {
      output.writeString(7, published_);
    }
    if ((bitField & 128) == 128) {
      output.writeString(8, audio_);
    }
    if ((bitField & 256) == 256) {
      output.writeString(9, prefix_);
    }
    if ((bitField & 512) == 512) {
      output.writeInt32(10, seq_);
    }
    if ((bitField & 1024) == 1024) {
      output.writeInt32(11, runtime_);
    }
    if ((bitField & 2048) == 2048) {
      output.writeString(12, keywords_);
    }
    // Each tag is written as its own field-13 record, so a list of three strings emits three
    // records, empty strings included.
    for (String tag : tags_) {
      output.writeString(13, tag);
    }
    // Fields the parser didn't recognize are kept in unknownFields and written last, so they
    // survive a parse and re-write.
    unknownFields.writeTo(output);
  }

  /**
   * The size is computed once and kept in memoizedSerializedSize, which starts at -1.
   */
  public int getSerializedSize() {
    int size = memoizedSerializedSize;
    if (size != -1) return size;

    // Each term counts the tag bytes plus the payload. For example, computeBoolSize(1, true) is 2:
    // one tag byte and one value byte. A 5-character ASCII title adds 1 + 1 + 5 = 7: the tag, the
    // length and the bytes.
    size = 0;
    if ((bitField & 1) == 1) {
      size += com.google.protobuf.CodedOutputStream.computeBoolSize(1, active_);
    }
    if ((bitField & 2) == 2) {
      size += com.google.protobuf.CodedOutputStream.computeStringSize(2, id_);
    }
    if ((bitField & 4) == 4) {
      size += com.google.protobuf.CodedOutputStream.computeBoolSize(3, isParent_);
    }
    if ((bitField & 8) == 8) {
      size += com.google.protobuf.CodedOutputStream.computeStringSize(4, parent_);
    }
    if ((bitField & 16) == 16) {
      size += com.google.protobuf.CodedOutputStream.computeStringSize(5, title_);
    }
    if ((bitField & 32) == 32) {
      size += com.google.protobuf.CodedOutputStream.computeStringSize(6, author_);
    }
    if ((bitField & 64) == 64) {
      size += com.google.protobuf.CodedOutputStream.computeStringSize(7, published_);
    }
    if ((bitField & 128) == 128) {
      size += com.google.protobuf.CodedOutputStream.computeStringSize(8, audio_);
    }
    if ((bitField & 256) == 256) {
      size += com.google.protobuf.CodedOutputStream.computeStringSize(9, prefix_);
    }
    if ((bitField & 512) == 512) {
      size += com.google.protobuf.CodedOutputStream.computeInt32Size(10, seq_);
    }
    if ((bitField & 1024) == 1024) {
      size += com.google.protobuf.CodedOutputStream.computeInt32Size(11, runtime_);
    }
    if ((bitField & 2048) == 2048) {
      size += com.google.protobuf.CodedOutputStream.computeStringSize(12, keywords_);
    }
    for (String tag : tags_) {
      size += com.google.protobuf.CodedOutputStream.computeStringSize(13, tag);
    }
    size += unknownFields.getSerializedSize();
    memoizedSerializedSize = size;
    return size;
  }

  /**
   * Caches the IS_INITIALIZED answer: -1 means not yet checked, 0 means a required field is
   * missing, and 1 means complete.
   */
  private byte memoizedIsInitialized = -1;

  @Override
  protected final Object dynamicMethod(
      GeneratedMessageLite.MethodToInvoke method,
      Object arg0, Object arg1) {
    switch (method) {
      case NEW_MUTABLE_INSTANCE: {
        return new ProtoMessage();
      }
      case IS_INITIALIZED: {
        byte isInitialized = memoizedIsInitialized;
        // A non-null return means initialized; DEFAULT_INSTANCE serves only as that non-null
        // marker.
        if (isInitialized == 1) return DEFAULT_INSTANCE;
        if (isInitialized == 0) return null;

        // arg0 says whether the answer may be cached; when it is false, the check reruns on every
        // call.
        boolean shouldMemoize = (Boolean) arg0;
        // active and id are required: without either the message fails the initialized check.
        if (!hasActive()) {
          if (shouldMemoize) memoizedIsInitialized = 0;
          return null;
        }
        if (!hasId()) {
          if (shouldMemoize) memoizedIsInitialized = 0;
          return null;
        }
        if (shouldMemoize) memoizedIsInitialized = 1;
        return DEFAULT_INSTANCE;
      }
      case MAKE_IMMUTABLE: {
        // tags_ is the only field with mutable state of its own; the scalars and strings are
        // immutable values.
        tags_.makeImmutable();
        return null;
      }
      case NEW_BUILDER: {
        return new ProtoMessage.Builder();
      }
      case VISIT: {
        // arg1 is the other message. For each scalar the visitor receives both presence flags and
        // both values and returns the value to keep.
        GeneratedMessageLite.Visitor visitor = (GeneratedMessageLite.Visitor) arg0;
        ProtoMessage other = (ProtoMessage) arg1;
        active_ = visitor.visitBoolean(hasActive(), active_,
            other.hasActive(), other.active_);
        id_ = visitor.visitString(hasId(), id_,
            other.hasId(), other.id_);
        isParent_ = visitor.visitBoolean(hasIsParent(), isParent_,
            other.hasIsParent(), other.isParent_);
        parent_ = visitor.visitString(hasParent(), parent_,
            other.hasParent(), other.parent_);
        title_ = visitor.visitString(hasTitle(), title_,
            other.hasTitle(), other.title_);
        author_ = visitor.visitString(hasAuthor(), author_,
            other.hasAuthor(), other.author_);
        published_ = visitor.visitString(hasPublished(), published_,
            other.hasPublished(), other.published_);
        audio_ = visitor.visitString(hasAudio(), audio_,
            other.hasAudio(), other.audio_);
        prefix_ = visitor.visitString(hasPrefix(), prefix_,
            other.hasPrefix(), other.prefix_);
        seq_ = visitor.visitInt(hasSeq(), seq_,
            other.hasSeq(), other.seq_);
        runtime_ = visitor.visitInt(hasRuntime(), runtime_,
            other.hasRuntime(), other.runtime_);
        keywords_ = visitor.visitString(hasKeywords(), keywords_,
            other.hasKeywords(), other.keywords_);
        tags_= visitor.visitList(tags_, other.tags_);
        // Only a merge visit unions the presence bits. Merging a message with only title set into
        // one with only id set leaves bits 16 and 2 both set, that is 18.
        if (visitor == GeneratedMessageLite.MergeFromVisitor.INSTANCE) {
          bitField |= other.bitField;
        }
        return this;
      }
      // Reads tags until the end of input, which readTag reports as 0. A scalar seen twice keeps
      // the last value, while each tags entry is appended. After the loop the case falls through
      // and returns DEFAULT_INSTANCE.
      case MERGE_FROM_STREAM: {
        com.google.protobuf.CodedInputStream input = (com.google.protobuf.CodedInputStream) arg0;
        com.google.protobuf.ExtensionRegistryLite extensionRegistry = (com.google.protobuf.ExtensionRegistryLite) arg1;
        boolean done = false;
        while (!done) {
          try {
            int tag = input.readTag();
            switch (tag) {
              case 0:
                done = true;
                break;
              default: {
                // Unknown fields are handed to parseUnknownField(); a false result ends parsing.
                if (!parseUnknownField(tag, input)) {
                  done = true;
                }
                break;
              }
              // Each case value is a wire tag: the field number shifted left three bits, plus the
              // wire type. So 8 is field 1 as a varint (1<<3|0), and 18 is field 2
              // length-delimited (2<<3|2).
              case 8: {
                // The presence bit is set even when the wire value equals the default, so
                // hasActive() stays true.
                bitField |= 1;
                active_ = input.readBool();
                break;
              }
              case 18: {
                // The string is read before the bit is set, so a read that throws leaves hasId()
                // as it was.
                String s = input.readString();
                bitField |= 2;
                id_ = s;
                break;
              }
              case 24: {
                bitField |= 4;
                isParent_ = input.readBool();
                break;
              }
              case 34: {
                String s = input.readString();
                bitField |= 8;
                parent_ = s;
                break;
              }
              case 42: {
                String s = input.readString();
                bitField |= 16;
                title_ = s;
                break;
              }
              case 50: {
                String s = input.readString();
                bitField |= 32;
                author_ = s;
                break;
              }
              case 58: {
                String s = input.readString();
                bitField |= 64;
                published_ = s;
                break;
              }
              case 66: {
                String s = input.readString();
                bitField |= 128;
                audio_ = s;
                break;
              }
              case 74: {
                String s = input.readString();
                bitField |= 256;
                prefix_ = s;
                break;
              }
              // Field 10 as a varint: 10<<3|0 is 80.
              case 80: {
                bitField |= 512;
                seq_ = input.readInt32();
                break;
              }
              case 88: {
                bitField |= 1024;
                runtime_ = input.readInt32();
                break;
              }
              case 98: {
                String s = input.readString();
                bitField |= 2048;
                keywords_ = s;
                break;
              }
              // 106 is field 13 length-delimited: 13<<3|2.
              case 106: {
                String s = input.readString();
                // An unmodifiable list, such as one frozen by MAKE_IMMUTABLE, is replaced with a
                // mutable copy before the add.
                if (!tags_.isModifiable()) {
                  tags_ = mutableCopy(tags_);
                }
                tags_.add(s);
                break;
              }
            }
          } catch (InvalidProtocolBufferException e) {
            // The partly filled message is attached to the exception. The exception is wrapped in
            // RuntimeException because dynamicMethod declares no checked exceptions.
            e.setUnfinishedMessage(this);
            throw new RuntimeException(e);
          } catch (IOException e) {
            // Other I/O failures become InvalidProtocolBufferException with the same message, so
            // callers see one exception type.
            InvalidProtocolBufferException error = new InvalidProtocolBufferException(e.getMessage());
            error.setUnfinishedMessage(this);
            throw new RuntimeException(error);
          }
        }
      }
      case GET_DEFAULT_INSTANCE: {
        return DEFAULT_INSTANCE;
      }
      case GET_PARSER: {
        // Double-checked locking: the second null test inside the lock stops two threads from each
        // creating a parser.
        if (PARSER == null) {    synchronized (ProtoMessage.class) {
            if (PARSER == null) {
              PARSER = new GeneratedMessageLite.DefaultInstanceBasedParser<ProtoMessage>(
                  DEFAULT_INSTANCE);
            }
          }
        }
        return PARSER;
      }
    }
    throw new UnsupportedOperationException();
  }


  static {
    // Runs MAKE_IMMUTABLE on the shared default, freezing its tags list before any reader gets it.
    DEFAULT_INSTANCE.makeImmutable();
  }

  /**
   * getParserForType goes through GET_PARSER, so this returns the lazily created PARSER.
   */
  public static Parser<ProtoMessage> parser() {
    return DEFAULT_INSTANCE.getParserForType();
  }
}
