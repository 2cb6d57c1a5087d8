/*
 * Defines a lite protobuf message carrying a single string name as field 1. parseFrom passes bytes
 * to the library parser, which fills a fresh instance in dynamicMethod's MERGE_FROM_STREAM branch,
 * and writeTo writes the name back only when it is not empty, followed by any unknown fields kept
 * from parsing.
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

public final class Tag extends GeneratedMessageLite<Tag, Tag.TagBuilder> {
	private static final Tag DEFAULT_INSTANCE;
	private static volatile Parser<Tag> PARSER;
	/**
	 * An empty string counts as unset and is neither written nor sized.
	 */
	private String name = "";

	public static final class TagBuilder extends
			Builder<Tag, TagBuilder> {
		private TagBuilder() {
			super(Tag.DEFAULT_INSTANCE);
		}
	}

	private Tag() {
	}

	public static Tag getDefaultInstance() {
		return DEFAULT_INSTANCE;
	}

	public final String getName() {
		return this.name;
	}

	/**
	 * Bytes that are not a valid Tag encoding raise InvalidProtocolBufferException; an empty
	 * ByteString gives a Tag whose name is empty.
	 */
	public static Tag parseFrom(ByteString data) throws InvalidProtocolBufferException {
		return parseFrom(DEFAULT_INSTANCE, data);
	}

	@Override
	public final void writeTo(CodedOutputStream output) throws IOException {
		if (!this.name.isEmpty()) {
			output.writeString(1, getName());
		}
		this.unknownFields.writeTo(output);
	}

	@Override
	public final int getSerializedSize() {
		// A three-character ASCII name sizes as 1 tag byte, 1 length byte and 3 data bytes, 5 in
		// all, plus unknown fields; the sum is cached for later calls.
		int i = this.memoizedSerializedSize;
		if (i != -1) {
			return i;
		}
		i = 0;
		if (!this.name.isEmpty()) {
			i = (CodedOutputStream.computeStringSize(1, getName()) + 0);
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
				return new Tag();
			case IS_INITIALIZED:
				return DEFAULT_INSTANCE;
			case MAKE_IMMUTABLE:
				return null;
			case NEW_BUILDER:
				return new TagBuilder();
			case VISIT:
				Visitor visitor = (Visitor) arg0;
				Tag other = (Tag) arg1;
				// For a plain merge, the other message's name wins when it is not empty; otherwise
				// this name is kept.
				this.name = visitor.visitString(!this.name
								.isEmpty(), this.name, !other.name
								.isEmpty(),
						other.name);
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
						// Tag 10 is field 1 with wire type 2, length-delimited; 0 marks the end of
						// input.
						int tag = input.readTag();
						switch (tag) {
							case 0:
								done = true;
								break;
							case 10:
								this.name = input.readString();
								break;
							default:
								// Unknown fields are kept so writeTo can emit them again; a false
								// result ends the loop.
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
					synchronized (Tag.class) {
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

	static {
		// The default is stored before it is made immutable, and its unknown fields are frozen so
		// the shared instance never changes.
		Tag tag = new Tag();
		DEFAULT_INSTANCE = tag;
		tag.dynamicMethod(MethodToInvoke.MAKE_IMMUTABLE, (Object) null,
				(Object) null);
		DEFAULT_INSTANCE.unknownFields.makeImmutable();
	}
}
