/*
 * Defines a lite protobuf message with a string title (field 1) and a nested PageMeta message
 * (field 2). parseFrom hands bytes to the library, which creates an instance through dynamicMethod
 * and fills it in the MERGE_FROM_STREAM branch, while writeTo and getSerializedSize emit the same
 * fields in the same order. A null meta means field 2 is absent, and getMeta hides that by
 * returning PageMeta's default instance.
 */
package app.ui;

import java.io.IOException;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.GeneratedMessageLite.Builder;
import com.google.protobuf.GeneratedMessageLite.MethodToInvoke;
import com.google.protobuf.Internal.ProtobufList;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;

public final class Page extends GeneratedMessageLite<Page, Page.PageBuilder> {

	private static final Page DEFAULT_INSTANCE;
	private static volatile Parser<Page> PARSER;

	private String title = "";
	/**
	 * Null until field 2 is read or merged; null marks the field as absent, unlike title, where an
	 * empty string counts as unset.
	 */
	private PageMeta meta;

	public static final class PageBuilder extends
			Builder<Page, PageBuilder> {
		private PageBuilder() {
			super(Page.DEFAULT_INSTANCE);
		}
	}

	private Page() {
	}

	public static Page getDefaultInstance() {
		return DEFAULT_INSTANCE;
	}

	public final PageMeta getMeta() {
		// An absent meta reads as PageMeta's default, so callers never get null; within this class
		// writeTo checks the field itself to tell absent from empty.
		if (this.meta == null) {
			return PageMeta.getDefaultInstance();
		}
		return this.meta;
	}

	/**
	 * Bytes that are not a valid encoding of this message raise InvalidProtocolBufferException.
	 */
	public static Page parseFrom(ByteString data) throws InvalidProtocolBufferException {
		return parseFrom(DEFAULT_INSTANCE, data);
	}

	@Override
	public final void writeTo(CodedOutputStream output) throws IOException {
		if (!this.title.isEmpty()) {
			output.writeString(1, this.title);
		}
		// Presence is decided by null, not by content, so a meta set to an empty message is still
		// written as a zero-length field 2.
		if (this.meta != null) {
			output.writeMessage(2, getMeta());
		}
		this.unknownFields.writeTo(output);
	}

	@Override
	public final int getSerializedSize() {
		int i = this.memoizedSerializedSize;
		if (i != -1) {
			return i;
		}
		i = 0;
		if (!this.title.isEmpty()) {
			i = (CodedOutputStream.computeStringSize(1, this.title) + 0);
		}
		if (this.meta != null) {
			i += CodedOutputStream.computeMessageSize(2, getMeta());
		}
		i += this.unknownFields.getSerializedSize();
		this.memoizedSerializedSize = i;
		return i;
	}

	@Override
	protected final Object dynamicMethod(MethodToInvoke methodToInvoke,
										 Object arg0, Object arg1) {
		switch (methodToInvoke) {
			case NEW_MUTABLE_INSTANCE:
				return new Page();
			case IS_INITIALIZED:
				return DEFAULT_INSTANCE;
			case MAKE_IMMUTABLE:
				return null;
			case NEW_BUILDER:
				return new PageBuilder();
			case VISIT:
				Visitor visitor = (Visitor) arg0;
				Page other = (Page) arg1;
				this.title = visitor.visitString(!this.title
								.isEmpty(), this.title, !other.title
								.isEmpty(),
						other.title);
				// For a plain merge, two present metas are merged field by field rather than one
				// replacing the other.
				this.meta = visitor.visitMessage(
						this.meta, other.meta);
				return this;
			case MERGE_FROM_STREAM:
				CodedInputStream input = (CodedInputStream) arg0;
				ExtensionRegistryLite extensionRegistryLite = (ExtensionRegistryLite) arg1;
				if (extensionRegistryLite == null) {
					throw new NullPointerException();
				}
				boolean done = false;
				while (!done) {
					try {
						// Tag 10 is field 1 and tag 18 is field 2, both length-delimited; 0 means
						// the input ended.
						int tag = input.readTag();
						switch (tag) {
							case 0:
								done = true;
								break;
							case 10:
								this.title = input.readString();
								break;
							case 18:
								// an already present meta is merged with the newly read one
								Builder builder = null;
								// A second field 2 on the wire does not replace the first: the old
								// meta is copied into a builder, the new one is read and merged
								// over it, so fields set only in the earlier occurrence are kept.
								if (this.meta != null) {
									Builder metaBuilder = (Builder) this.meta.dynamicMethod(
											MethodToInvoke.NEW_BUILDER, (Object) null,
											(Object) null);
									metaBuilder.mergeFrom(this.meta);
									builder = (PageMeta.PageMetaBuilder) metaBuilder;
								}
								this.meta = input.readMessage(
										PageMeta.getDefaultInstance().getParserForType(),
										extensionRegistryLite);
								if (builder != null) {
									builder.mergeFrom(this.meta);
									this.meta = (PageMeta) builder.buildPartial();
								}
								break;
							default:
								if (!parseUnknownField(tag, input)) {
									done = true;
								}
								break;
						}
					} catch (InvalidProtocolBufferException e) {
						throw new RuntimeException(
								e.setUnfinishedMessage(this));
					} catch (IOException ioException) {
						throw new RuntimeException(
								new InvalidProtocolBufferException(ioException
										.getMessage())
										.setUnfinishedMessage(this));
					}
				}
				// falls through: parsing returns the default instance
			case GET_DEFAULT_INSTANCE:
				return DEFAULT_INSTANCE;
			case GET_PARSER:
				if (PARSER == null) {
					synchronized (Page.class) {
						if (PARSER == null) {
							PARSER = new DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
						}
					}
				}
				return PARSER;
			case GET_MEMOIZED_IS_INITIALIZED:
				return Byte.valueOf((byte) 1);
			case SET_MEMOIZED_IS_INITIALIZED:
				return null;
			default:
				throw new UnsupportedOperationException();
		}
	}

	public final String getTitle() {
		return this.title;
	}

	static {
		// Same setup as in the other messages; MAKE_IMMUTABLE has nothing to freeze here, so only
		// the unknown fields are locked.
		Page book = new Page();
		DEFAULT_INSTANCE = book;
		book.dynamicMethod(MethodToInvoke.MAKE_IMMUTABLE, (Object) null,
				(Object) null);
		DEFAULT_INSTANCE.unknownFields.makeImmutable();
	}
}
