package com.dradavan.app.proto;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Protocol buffer lite message for one sync batch of daf records. Fields: 1 name (string,
 * the batch's sync marker, that of its last record), 2 items (repeated ProtoMessage, the records),
 * 3 complete (bool, true when the batch came back full, so the next request may find more).
 */
public final class DafList extends GeneratedMessageLite<DafList, DafList.Builder> implements MessageLiteOrBuilder {
  /**
   * Shared empty instance behind the builder, the parser and GET_DEFAULT_INSTANCE; the static
   * block freezes it.
   */
  private static final DafList DEFAULT_INSTANCE = new DafList();
  private static volatile Parser<DafList> PARSER;

  public static final class Builder extends GeneratedMessageLite.Builder<DafList, Builder> implements MessageLiteOrBuilder {
    private Builder() {
        super(DEFAULT_INSTANCE);
    }

  }

  /**
   * Bit 1 records that name was set and bit 4 that complete was set.
   */
  private int bitField;
  private String name_ = "";
  /**
   * items_ is a repeated field, so it has no presence bit; empty means no items.
   */
  private com.google.protobuf.Internal.ProtobufList<ProtoMessage> items_ = emptyProtobufList();
  private boolean complete_;

  private DafList() {
  }

  /**
   * Parses one whole batch from the stream, read to its end. A stream that is not a valid batch
   * gives null.
   */
  public static DafList parse(InputStream input) {
    try {
      // parseFrom also throws InvalidProtocolBufferException when the result fails the
      // IS_INITIALIZED check, so a batch holding an item without its required fields gives null
      // too.
      return parseFrom(DEFAULT_INSTANCE, input);
    } catch (InvalidProtocolBufferException e) {
      return null;
    }
  }

  public String getName() {
    return name_;
  }

  public boolean hasName() {
    return (bitField & 1) == 1;
  }

  public List<ProtoMessage> getItems() {
    return items_;
  }

  /**
   * The number of records in this batch.
   */
  public int getCount() {
    return items_.size();
  }

  public boolean isComplete() {
    return complete_;
  }

  public boolean hasComplete() {
    return (bitField & 4) == 4;
  }

  /**
   * Writes the fields in field-number order; a field whose presence bit is clear is left out.
   */
  public void writeTo(com.google.protobuf.CodedOutputStream output)
      throws IOException {
    if ((bitField & 1) == 1) {
      output.writeString(1, name_);
    }
    for (ProtoMessage item : items_) {
      output.writeMessage(2, item);
    }
    if ((bitField & 4) == 4) {
      output.writeBool(3, complete_);
    }
    unknownFields.writeTo(output);
  }

  /**
   * The size is computed once and kept in memoizedSerializedSize, which starts at -1.
   */
  public int getSerializedSize() {
    // The cached size stays right only while no field changes after the first call.
    int size = memoizedSerializedSize;
    if (size != -1) return size;

    size = 0;
    if ((bitField & 1) == 1) {
      size += com.google.protobuf.CodedOutputStream.computeStringSize(1, name_);
    }
    for (ProtoMessage item : items_) {
      size += com.google.protobuf.CodedOutputStream.computeMessageSize(2, item);
    }
    if ((bitField & 4) == 4) {
      size += com.google.protobuf.CodedOutputStream.computeBoolSize(3, complete_);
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
        return new DafList();
      }
      case IS_INITIALIZED: {
        byte isInitialized = memoizedIsInitialized;
        // A cached result skips the checks; any non-null return means initialized.
        if (isInitialized == 1) return DEFAULT_INSTANCE;
        if (isInitialized == 0) return null;

        // When arg0 is false the result is returned but not stored, so the next call checks the
        // items again.
        boolean shouldMemoize = (Boolean) arg0;
        // The list has no required fields of its own, but every item must have its required ones.
        for (ProtoMessage item : items_) {
          if (!item.isInitialized()) {
            if (shouldMemoize) memoizedIsInitialized = 0;
            return null;
          }
        }
        if (shouldMemoize) memoizedIsInitialized = 1;
        return DEFAULT_INSTANCE;
      }
      case MAKE_IMMUTABLE: {
        // After this the list rejects changes; parsing copies it first before adding.
        items_.makeImmutable();
        return null;
      }
      case NEW_BUILDER: {
        return new DafList.Builder();
      }
      case VISIT: {
        GeneratedMessageLite.Visitor visitor = (GeneratedMessageLite.Visitor) arg0;
        DafList other = (DafList) arg1;
        name_ = visitor.visitString(hasName(), name_,
            other.hasName(), other.name_);
        // On a merge, the other list's items are added after this list's own.
        items_= visitor.visitList(items_, other.items_);
        complete_ = visitor.visitBoolean(hasComplete(), complete_,
            other.hasComplete(), other.complete_);
        // Only a merge takes over the other's presence bits; other visitors leave bitField as it
        // is.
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
            // 10 is field 1 as a string, 18 field 2 as an embedded message, 24 field 3 as a varint.
            int tag = input.readTag();
            switch (tag) {
              // Tag 0 marks end of input.
              case 0:
                done = true;
                break;
              // The default label catches only tags that no other case names, wherever it stands
              // in the switch.
              default: {
                // Unrecognized fields are kept in unknownFields, so writeTo writes them back;
                // false, returned on an end-group tag, ends the loop.
                if (!parseUnknownField(tag, input)) {
                  done = true;
                }
                break;
              }
              case 10: {
                // The string is read before the bit is set, so a read that throws leaves hasName
                // false.
                String s = input.readString();
                bitField |= 1;
                name_ = s;
                break;
              }
              case 18: {
                // The list may still be the shared immutable empty list, so it is copied before
                // the first add.
                if (!items_.isModifiable()) {
                  items_ = mutableCopy(items_);
                }
                items_.add(input.readMessage(ProtoMessage.parser(), extensionRegistry));
                break;
              }
              case 24: {
                bitField |= 4;
                complete_ = input.readBool();
                break;
              }
            }
          } catch (InvalidProtocolBufferException e) {
            e.setUnfinishedMessage(this);
            // The exception carries the partly filled message and is wrapped in a RuntimeException
            // to leave dynamicMethod.
            throw new RuntimeException(e);
          } catch (IOException e) {
            InvalidProtocolBufferException error = new InvalidProtocolBufferException(e.getMessage());
            error.setUnfinishedMessage(this);
            throw new RuntimeException(error);
          }
        }
      }
      // MERGE_FROM_STREAM has no return, so once its loop ends control falls into this case and
      // returns DEFAULT_INSTANCE.
      case GET_DEFAULT_INSTANCE: {
        return DEFAULT_INSTANCE;
      }
      case GET_PARSER: {
        // Double-checked creation: PARSER is volatile, so a thread that sees it non-null sees it
        // fully built.
        if (PARSER == null) {    synchronized (DafList.class) {
            if (PARSER == null) {
              PARSER = new GeneratedMessageLite.DefaultInstanceBasedParser<DafList>(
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
    // Static initializers run in textual order, so DEFAULT_INSTANCE is already assigned here.
    DEFAULT_INSTANCE.makeImmutable();
  }

  public static Parser<DafList> parser() {
    return DEFAULT_INSTANCE.getParserForType();
  }
}
