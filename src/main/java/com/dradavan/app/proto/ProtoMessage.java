package com.dradavan.app.proto;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;

import java.io.IOException;
import java.util.List;

/**
 * Protocol buffer lite message; each present field sets one bit in bitField, numbered from field 1
 * upward.
 */
public final class ProtoMessage extends GeneratedMessageLite<ProtoMessage, ProtoMessage.Builder> implements MessageLiteOrBuilder {
  private static final ProtoMessage DEFAULT_INSTANCE = new ProtoMessage();
  private static volatile Parser<ProtoMessage> PARSER;

  public static final class Builder extends GeneratedMessageLite.Builder<ProtoMessage, Builder> implements MessageLiteOrBuilder {
    private Builder() {
        super(DEFAULT_INSTANCE);
    }

  }

  /**
   * Bit n-1 records that field n was set, for example bit 1024 for field 11; reading a getter
   * alone cannot tell unset from default.
   */
  private int bitField;
  private boolean flag_;
  private String text_ = "";
  private boolean enabled_;
  private String label_ = "";
  private String code_ = "";
  private String kind_ = "";
  private String note_ = "";
  private String detail_ = "";
  private String link_ = "";
  private int count_;
  private int index_;
  private String tagline_ = "";
  /**
   * items_ is a repeated field, so it has no presence bit; empty means no items.
   */
  private com.google.protobuf.Internal.ProtobufList<String> items_ = emptyProtobufList();

  private ProtoMessage() {
  }

  public boolean getFlag() {
    return flag_;
  }

  public boolean hasFlag() {
    return (bitField & 1) == 1;
  }

  public String getText() {
    return text_;
  }

  public boolean hasText() {
    return (bitField & 2) == 2;
  }

  public boolean getEnabled() {
    return enabled_;
  }

  public boolean hasEnabled() {
    return (bitField & 4) == 4;
  }

  public String getLabel() {
    return label_;
  }

  public boolean hasLabel() {
    return (bitField & 8) == 8;
  }

  public String getCode() {
    return code_;
  }

  public boolean hasCode() {
    return (bitField & 16) == 16;
  }

  public String getKind() {
    return kind_;
  }

  public boolean hasKind() {
    return (bitField & 32) == 32;
  }

  public String getNote() {
    return note_;
  }

  public boolean hasNote() {
    return (bitField & 64) == 64;
  }

  public String getDetail() {
    return detail_;
  }

  public boolean hasDetail() {
    return (bitField & 128) == 128;
  }

  public String getLink() {
    return link_;
  }

  public boolean hasLink() {
    return (bitField & 256) == 256;
  }

  public int getCount() {
    return count_;
  }

  public boolean hasCount() {
    return (bitField & 512) == 512;
  }

  public int getIndex() {
    return index_;
  }

  public boolean hasIndex() {
    return (bitField & 1024) == 1024;
  }

  public String getTagline() {
    return tagline_;
  }

  public boolean hasTagline() {
    return (bitField & 2048) == 2048;
  }

  public List<String> getItems() {
    return items_;
  }

  public int getItemCount() {
    return items_.size();
  }

  /**
   * Writes the fields in field-number order; a field whose presence bit is clear is left out.
   */
  public void writeTo(com.google.protobuf.CodedOutputStream output)
      throws IOException {
    if ((bitField & 1) == 1) {
      output.writeBool(1, flag_);
    }
    if ((bitField & 2) == 2) {
      output.writeString(2, text_);
    }
    if ((bitField & 4) == 4) {
      output.writeBool(3, enabled_);
    }
    if ((bitField & 8) == 8) {
      output.writeString(4, label_);
    }
    if ((bitField & 16) == 16) {
      output.writeString(5, code_);
    }
    if ((bitField & 32) == 32) {
      output.writeString(6, kind_);
    }
    if ((bitField & 64) == 64) {
      output.writeString(7, note_);
    }
    if ((bitField & 128) == 128) {
      output.writeString(8, detail_);
    }
    if ((bitField & 256) == 256) {
      output.writeString(9, link_);
    }
    if ((bitField & 512) == 512) {
      output.writeInt32(10, count_);
    }
    if ((bitField & 1024) == 1024) {
      output.writeInt32(11, index_);
    }
    if ((bitField & 2048) == 2048) {
      output.writeString(12, tagline_);
    }
    for (String item : items_) {
      output.writeString(13, item);
    }
    unknownFields.writeTo(output);
  }

  /**
   * The size is computed once and kept in memoizedSerializedSize, which starts at -1.
   */
  public int getSerializedSize() {
    int size = memoizedSerializedSize;
    if (size != -1) return size;

    size = 0;
    if ((bitField & 1) == 1) {
      size += com.google.protobuf.CodedOutputStream.computeBoolSize(1, flag_);
    }
    if ((bitField & 2) == 2) {
      size += com.google.protobuf.CodedOutputStream.computeStringSize(2, text_);
    }
    if ((bitField & 4) == 4) {
      size += com.google.protobuf.CodedOutputStream.computeBoolSize(3, enabled_);
    }
    if ((bitField & 8) == 8) {
      size += com.google.protobuf.CodedOutputStream.computeStringSize(4, label_);
    }
    if ((bitField & 16) == 16) {
      size += com.google.protobuf.CodedOutputStream.computeStringSize(5, code_);
    }
    if ((bitField & 32) == 32) {
      size += com.google.protobuf.CodedOutputStream.computeStringSize(6, kind_);
    }
    if ((bitField & 64) == 64) {
      size += com.google.protobuf.CodedOutputStream.computeStringSize(7, note_);
    }
    if ((bitField & 128) == 128) {
      size += com.google.protobuf.CodedOutputStream.computeStringSize(8, detail_);
    }
    if ((bitField & 256) == 256) {
      size += com.google.protobuf.CodedOutputStream.computeStringSize(9, link_);
    }
    if ((bitField & 512) == 512) {
      size += com.google.protobuf.CodedOutputStream.computeInt32Size(10, count_);
    }
    if ((bitField & 1024) == 1024) {
      size += com.google.protobuf.CodedOutputStream.computeInt32Size(11, index_);
    }
    if ((bitField & 2048) == 2048) {
      size += com.google.protobuf.CodedOutputStream.computeStringSize(12, tagline_);
    }
    for (String item : items_) {
      size += com.google.protobuf.CodedOutputStream.computeStringSize(13, item);
    }
    size += unknownFields.getSerializedSize();
    memoizedSerializedSize = size;
    return size;
  }

  /**
   * -1 means not yet checked, 0 known missing required fields, 1 known complete.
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
        // A cached result skips the checks; any non-null return means initialized.
        if (isInitialized == 1) return DEFAULT_INSTANCE;
        if (isInitialized == 0) return null;

        boolean shouldMemoize = (Boolean) arg0;
        // flag and text are required: without either the message fails the initialized check.
        if (!hasFlag()) {
          if (shouldMemoize) memoizedIsInitialized = 0;
          return null;
        }
        if (!hasText()) {
          if (shouldMemoize) memoizedIsInitialized = 0;
          return null;
        }
        // The result is cached only when the caller asks, so a check on a message still being
        // built is not frozen.
        if (shouldMemoize) memoizedIsInitialized = 1;
        return DEFAULT_INSTANCE;
      }
      case MAKE_IMMUTABLE: {
        // After this the list rejects changes; parsing copies it first before adding.
        items_.makeImmutable();
        return null;
      }
      case NEW_BUILDER: {
        return new ProtoMessage.Builder();
      }
      // For every scalar field the visitor gets both presence bits, so merging can keep this value
      // when other lacks it.
      case VISIT: {
        GeneratedMessageLite.Visitor visitor = (GeneratedMessageLite.Visitor) arg0;
        ProtoMessage other = (ProtoMessage) arg1;
        flag_ = visitor.visitBoolean(hasFlag(), flag_,
            other.hasFlag(), other.flag_);
        text_ = visitor.visitString(hasText(), text_,
            other.hasText(), other.text_);
        enabled_ = visitor.visitBoolean(hasEnabled(), enabled_,
            other.hasEnabled(), other.enabled_);
        label_ = visitor.visitString(hasLabel(), label_,
            other.hasLabel(), other.label_);
        code_ = visitor.visitString(hasCode(), code_,
            other.hasCode(), other.code_);
        kind_ = visitor.visitString(hasKind(), kind_,
            other.hasKind(), other.kind_);
        note_ = visitor.visitString(hasNote(), note_,
            other.hasNote(), other.note_);
        detail_ = visitor.visitString(hasDetail(), detail_,
            other.hasDetail(), other.detail_);
        link_ = visitor.visitString(hasLink(), link_,
            other.hasLink(), other.link_);
        count_ = visitor.visitInt(hasCount(), count_,
            other.hasCount(), other.count_);
        index_ = visitor.visitInt(hasIndex(), index_,
            other.hasIndex(), other.index_);
        tagline_ = visitor.visitString(hasTagline(), tagline_,
            other.hasTagline(), other.tagline_);
        items_= visitor.visitList(items_, other.items_);
        // Presence bits are combined only for the merge visitor, so a merge marks every field set
        // on either side.
        if (visitor == GeneratedMessageLite.MergeFromVisitor.INSTANCE) {
          bitField |= other.bitField;
        }
        return this;
      }
      case MERGE_FROM_STREAM: {
        com.google.protobuf.CodedInputStream input = (com.google.protobuf.CodedInputStream) arg0;
        com.google.protobuf.ExtensionRegistryLite extensionRegistry = (com.google.protobuf.ExtensionRegistryLite) arg1;
        boolean done = false;
        while (!done) {
          try {
            // Each tag is field number times 8 plus wire type: 18 = 2*8+2 is field 2 as a
            // length-delimited string, 8 = 1*8+0 is field 1 as a varint.
            int tag = input.readTag();
            switch (tag) {
              // Tag 0 marks end of input.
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
              case 8: {
                // The presence bit is set even when the wire value equals the default, so
                // hasFlag() stays true.
                bitField |= 1;
                flag_ = input.readBool();
                break;
              }
              case 18: {
                // The string is read before its bit is set, so a read failure leaves the bit
                // clear.
                String s = input.readString();
                bitField |= 2;
                text_ = s;
                break;
              }
              case 24: {
                bitField |= 4;
                enabled_ = input.readBool();
                break;
              }
              case 34: {
                String s = input.readString();
                bitField |= 8;
                label_ = s;
                break;
              }
              case 42: {
                String s = input.readString();
                bitField |= 16;
                code_ = s;
                break;
              }
              case 50: {
                String s = input.readString();
                bitField |= 32;
                kind_ = s;
                break;
              }
              case 58: {
                String s = input.readString();
                bitField |= 64;
                note_ = s;
                break;
              }
              case 66: {
                String s = input.readString();
                bitField |= 128;
                detail_ = s;
                break;
              }
              case 74: {
                String s = input.readString();
                bitField |= 256;
                link_ = s;
                break;
              }
              case 80: {
                bitField |= 512;
                count_ = input.readInt32();
                break;
              }
              case 88: {
                bitField |= 1024;
                index_ = input.readInt32();
                break;
              }
              case 98: {
                String s = input.readString();
                bitField |= 2048;
                tagline_ = s;
                break;
              }
              case 106: {
                String s = input.readString();
                // A shared or frozen list is copied before the first add, so the default instance
                // is never changed.
                if (!items_.isModifiable()) {
                  items_ = mutableCopy(items_);
                }
                items_.add(s);
                break;
              }
            }
          } catch (InvalidProtocolBufferException e) {
            // Parse errors carry this partly filled message and are rethrown unchecked.
            e.setUnfinishedMessage(this);
            throw new RuntimeException(e);
          } catch (IOException e) {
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
        // Double-checked locking; PARSER is volatile so other threads see it fully built.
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
    // The shared default instance is frozen once at class load, before any use.
    DEFAULT_INSTANCE.makeImmutable();
  }

  public static Parser<ProtoMessage> parser() {
    return DEFAULT_INSTANCE.getParserForType();
  }
}
