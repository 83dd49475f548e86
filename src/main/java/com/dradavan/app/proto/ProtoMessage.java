package com.dradavan.app.proto;

import d.a.c.i;
import d.a.c.k;
import d.a.c.o;
import d.a.c.q;

import java.io.IOException;
import java.util.List;

/**
 * Protocol buffer lite message; each present field sets one bit in bitField, numbered from field 1
 * upward.
 */
public final class ProtoMessage extends i<ProtoMessage, ProtoMessage.Builder> implements o {
  private static final ProtoMessage DEFAULT_INSTANCE = new ProtoMessage();
  private static volatile q<ProtoMessage> PARSER;

  public static final class Builder extends i.b_2<ProtoMessage, Builder> implements o {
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
  private d.a.c.j.a<String> items_ = i.k();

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
   * -1 means not yet checked, 0 known missing required fields, 1 known complete.
   */
  private byte memoizedIsInitialized = -1;

  @Override
  protected final Object j(
      i.i_2 method,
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
        items_.m();
        return null;
      }
      case NEW_BUILDER: {
        return new ProtoMessage.Builder();
      }
      // For every scalar field the visitor gets both presence bits, so merging can keep this value
      // when other lacks it.
      case VISIT: {
        i.j visitor = (i.j) arg0;
        ProtoMessage other = (ProtoMessage) arg1;
        flag_ = visitor.e(hasFlag(), flag_,
            other.hasFlag(), other.flag_);
        text_ = visitor.b(hasText(), text_,
            other.hasText(), other.text_);
        enabled_ = visitor.e(hasEnabled(), enabled_,
            other.hasEnabled(), other.enabled_);
        label_ = visitor.b(hasLabel(), label_,
            other.hasLabel(), other.label_);
        code_ = visitor.b(hasCode(), code_,
            other.hasCode(), other.code_);
        kind_ = visitor.b(hasKind(), kind_,
            other.hasKind(), other.kind_);
        note_ = visitor.b(hasNote(), note_,
            other.hasNote(), other.note_);
        detail_ = visitor.b(hasDetail(), detail_,
            other.hasDetail(), other.detail_);
        link_ = visitor.b(hasLink(), link_,
            other.hasLink(), other.link_);
        count_ = visitor.f(hasCount(), count_,
            other.hasCount(), other.count_);
        index_ = visitor.f(hasIndex(), index_,
            other.hasIndex(), other.index_);
        tagline_ = visitor.b(hasTagline(), tagline_,
            other.hasTagline(), other.tagline_);
        items_= visitor.d(items_, other.items_);
        // Presence bits are combined only for the merge visitor, so a merge marks every field set
        // on either side.
        if (visitor == i.h.a) {
          bitField |= other.bitField;
        }
        return this;
      }
      case MERGE_FROM_STREAM: {
        d.a.c.e_2 input = (d.a.c.e_2) arg0;
        d.a.c.g extensionRegistry = (d.a.c.g) arg1;
        boolean done = false;
        while (!done) {
          try {
            // Each tag is field number times 8 plus wire type: 18 = 2*8+2 is field 2 as a
            // length-delimited string, 8 = 1*8+0 is field 1 as a varint.
            int tag = input.x();
            switch (tag) {
              // Tag 0 marks end of input.
              case 0:
                done = true;
                break;
              default: {
                // Unknown fields are handed to u(); a false result ends parsing.
                if (!u(tag, input)) {
                  done = true;
                }
                break;
              }
              case 8: {
                // The presence bit is set even when the wire value equals the default, so
                // hasFlag() stays true.
                bitField |= 1;
                flag_ = input.i();
                break;
              }
              case 18: {
                // The string is read before its bit is set, so a read failure leaves the bit
                // clear.
                String s = input.w();
                bitField |= 2;
                text_ = s;
                break;
              }
              case 24: {
                bitField |= 4;
                enabled_ = input.i();
                break;
              }
              case 34: {
                String s = input.w();
                bitField |= 8;
                label_ = s;
                break;
              }
              case 42: {
                String s = input.w();
                bitField |= 16;
                code_ = s;
                break;
              }
              case 50: {
                String s = input.w();
                bitField |= 32;
                kind_ = s;
                break;
              }
              case 58: {
                String s = input.w();
                bitField |= 64;
                note_ = s;
                break;
              }
              case 66: {
                String s = input.w();
                bitField |= 128;
                detail_ = s;
                break;
              }
              case 74: {
                String s = input.w();
                bitField |= 256;
                link_ = s;
                break;
              }
              case 80: {
                bitField |= 512;
                count_ = input.m();
                break;
              }
              case 88: {
                bitField |= 1024;
                index_ = input.m();
                break;
              }
              case 98: {
                String s = input.w();
                bitField |= 2048;
                tagline_ = s;
                break;
              }
              case 106: {
                String s = input.w();
                // A shared or frozen list is copied before the first add, so the default instance
                // is never changed.
                if (!items_.G()) {
                  items_ = i.q(items_);
                }
                items_.add(s);
                break;
              }
            }
          } catch (k e) {
            // Parse errors carry this partly filled message and are rethrown unchecked.
            e.g(this);
            throw new RuntimeException(e);
          } catch (IOException e) {
            k error = new k(e.getMessage());
            error.g(this);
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
              PARSER = new i.c_2<ProtoMessage>(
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
    DEFAULT_INSTANCE.p();
  }

  public static q<ProtoMessage> parser() {
    return DEFAULT_INSTANCE.d();
  }
}
