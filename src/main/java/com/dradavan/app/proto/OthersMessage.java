/*
 * Holds one record as a protocol buffer lite message. dynamicMethod is the single entry point the
 * library calls to create instances, check required fields, merge, parse and get the parser.
 * Parsing reads tags from a CodedInputStream into the typed fields and sets each field's presence
 * bit. writeTo and getSerializedSize emit only the fields whose bit is set, followed by any
 * unknown fields kept from parsing. The static block freezes the shared default instance, which
 * the builder and the parser then start from.
 */
package com.dradavan.app.proto;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;

import java.io.IOException;

/**
 * Protocol buffer lite message for one "others" record; each present field sets one bit in
 * bitField, numbered from field 1 upward. Fields: 1 active (bool, required: false deletes the
 * record), 2 id (string, required), 3 isParent (bool), 4 parent (parent id), 5 title, 6 author,
 * 7 published, 8 audio (URL), 9 artwork (URL), 10 content, 11 runtime (int32, seconds),
 * 12 keywords (full text search words).
 */
public final class OthersMessage extends GeneratedMessageLite<OthersMessage, OthersMessage.Builder> implements MessageLiteOrBuilder {
  /**
   * The empty record, with every presence bit clear; GET_DEFAULT_INSTANCE returns it, and the
   * Builder and the parser are built from it.
   */
  private static final OthersMessage DEFAULT_INSTANCE = new OthersMessage();
  /**
   * Created on first request in GET_PARSER; volatile together with the lock there means concurrent
   * first callers all get one parser.
   */
  private static volatile Parser<OthersMessage> PARSER;

  /**
   * Adds no setters of its own; it only hands the default instance to the library's base builder.
   */
  public static final class Builder extends GeneratedMessageLite.Builder<OthersMessage, Builder> implements MessageLiteOrBuilder {
    private Builder() {
        super(DEFAULT_INSTANCE);
    }

  }

  /**
   * Field n uses bit 1 << (n - 1), so a record with only active and id set has bitField 3, and
   * keywords alone gives 2048.
   */
  private int bitField;
  /**
   * Defaults to false, so only hasActive can tell an explicit false from a missing field.
   */
  private boolean active_;
  private String id_ = "";
  private boolean isParent_;
  private String parent_ = "";
  private String title_ = "";
  private String author_ = "";
  private String published_ = "";
  private String audio_ = "";
  private String artwork_ = "";
  private String content_ = "";
  /**
   * Written as a plain int32 varint, so a negative runtime takes ten bytes on the wire.
   */
  private int runtime_;
  private String keywords_ = "";

  private OthersMessage() {
  }

  /**
   * Each getter returns the field's default ("", false or 0) when the field was never set; the
   * matching has method tells the two cases apart by its bit.
   */
  public boolean getActive() {
    return active_;
  }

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

  public String getArtwork() {
    return artwork_;
  }

  public boolean hasArtwork() {
    return (bitField & 256) == 256;
  }

  public String getContent() {
    return content_;
  }

  public boolean hasContent() {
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
      output.writeString(9, artwork_);
    }
    if ((bitField & 512) == 512) {
      output.writeString(10, content_);
    }
    if ((bitField & 1024) == 1024) {
      output.writeInt32(11, runtime_);
    }
    if ((bitField & 2048) == 2048) {
      output.writeString(12, keywords_);
    }
    // Unknown fields go last, so tags this class does not recognise survive a parse-and-write
    // round trip.
    unknownFields.writeTo(output);
  }

  /**
   * The size is computed once and kept in memoizedSerializedSize, which starts at -1.
   */
  public int getSerializedSize() {
    int size = memoizedSerializedSize;
    // A cached value other than -1 is returned without recounting.
    if (size != -1) return size;

    size = 0;
    // For example, active true and id "ab" give computeBoolSize 2 (tag byte plus value byte) and
    // computeStringSize 4 (tag, length, two bytes), for a total of 6 before unknown fields.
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
      size += com.google.protobuf.CodedOutputStream.computeStringSize(9, artwork_);
    }
    if ((bitField & 512) == 512) {
      size += com.google.protobuf.CodedOutputStream.computeStringSize(10, content_);
    }
    if ((bitField & 1024) == 1024) {
      size += com.google.protobuf.CodedOutputStream.computeInt32Size(11, runtime_);
    }
    if ((bitField & 2048) == 2048) {
      size += com.google.protobuf.CodedOutputStream.computeStringSize(12, keywords_);
    }
    size += unknownFields.getSerializedSize();
    memoizedSerializedSize = size;
    return size;
  }

  /**
   * -1 means not yet checked, 0 means the check failed and 1 means it passed.
   */
  private byte memoizedIsInitialized = -1;

  @Override
  protected final Object dynamicMethod(
      GeneratedMessageLite.MethodToInvoke method,
      Object arg0, Object arg1) {
    switch (method) {
      case NEW_MUTABLE_INSTANCE: {
        return new OthersMessage();
      }
      case IS_INITIALIZED: {
        byte isInitialized = memoizedIsInitialized;
        // A non-null result stands for initialized and null for not; the cached answer is reused
        // without rechecking.
        if (isInitialized == 1) return DEFAULT_INSTANCE;
        if (isInitialized == 0) return null;

        // arg0 says whether this answer may be cached in memoizedIsInitialized.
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
        // There is nothing to freeze, because every field is a string or a primitive and there are
        // no lists.
        return null;
      }
      case NEW_BUILDER: {
        return new OthersMessage.Builder();
      }
      case VISIT: {
        // The visitor picks each field's result from both values and both presence bits; the same
        // code serves merging and other visitors.
        GeneratedMessageLite.Visitor visitor = (GeneratedMessageLite.Visitor) arg0;
        OthersMessage other = (OthersMessage) arg1;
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
        artwork_ = visitor.visitString(hasArtwork(), artwork_,
            other.hasArtwork(), other.artwork_);
        content_ = visitor.visitString(hasContent(), content_,
            other.hasContent(), other.content_);
        runtime_ = visitor.visitInt(hasRuntime(), runtime_,
            other.hasRuntime(), other.runtime_);
        keywords_ = visitor.visitString(hasKeywords(), keywords_,
            other.hasKeywords(), other.keywords_);
        // Only a merge ORs the bits, so afterwards a field set in either message counts as
        // present.
        if (visitor == GeneratedMessageLite.MergeFromVisitor.INSTANCE) {
          bitField |= other.bitField;
        }
        return this;
      }
      case MERGE_FROM_STREAM: {
        com.google.protobuf.CodedInputStream input = (com.google.protobuf.CodedInputStream) arg0;
        com.google.protobuf.ExtensionRegistryLite extensionRegistry = (com.google.protobuf.ExtensionRegistryLite) arg1;
        boolean done = false;
        // The loop ends on tag 0 (end of input) or when parseUnknownField returns false.
        while (!done) {
          try {
            // Each tag is field number times 8 plus wire type (0 varint, 2 length-delimited).
            int tag = input.readTag();
            switch (tag) {
              case 0:
                done = true;
                break;
              default: {
                // Tags that match no case are kept in unknownFields rather than dropped.
                if (!parseUnknownField(tag, input)) {
                  done = true;
                }
                break;
              }
              // Tag 8 is field 1 with wire type 0; likewise 18 is field 2 as a string and 88 is
              // field 11 as a varint.
              case 8: {
                bitField |= 1;
                active_ = input.readBool();
                break;
              }
              case 18: {
                // The value is read before the bit is set, so a read that throws leaves the field
                // marked absent.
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
                artwork_ = s;
                break;
              }
              case 82: {
                String s = input.readString();
                bitField |= 512;
                content_ = s;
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
            }
          } catch (InvalidProtocolBufferException e) {
            // The partly filled message is attached to the exception, which leaves dynamicMethod
            // wrapped in an unchecked RuntimeException.
            e.setUnfinishedMessage(this);
            throw new RuntimeException(e);
          } catch (IOException e) {
            InvalidProtocolBufferException error = new InvalidProtocolBufferException(e.getMessage());
            error.setUnfinishedMessage(this);
            throw new RuntimeException(error);
          }
        }
      }
      // MERGE_FROM_STREAM has no return of its own and falls through to here, so a finished parse
      // returns the default instance.
      case GET_DEFAULT_INSTANCE: {
        return DEFAULT_INSTANCE;
      }
      case GET_PARSER: {
        // The second null check inside the lock stops two threads that both saw null from each
        // creating a parser.
        if (PARSER == null) {    synchronized (OthersMessage.class) {
            if (PARSER == null) {
              PARSER = new GeneratedMessageLite.DefaultInstanceBasedParser<OthersMessage>(
                  DEFAULT_INSTANCE);
            }
          }
        }
        return PARSER;
      }
    }
    // Any method value not handled above throws here.
    throw new UnsupportedOperationException();
  }


  static {
    // Runs once the default instance exists, so later users never change the shared empty record.
    DEFAULT_INSTANCE.makeImmutable();
  }

  public static Parser<OthersMessage> parser() {
    // Returns the same parser that GET_PARSER creates lazily.
    return DEFAULT_INSTANCE.getParserForType();
  }
}
