/*
 * A protobuf lite message with no declared fields. Everything parsed into it is kept as unknown
 * fields and written back byte for byte. Parsing reads tags until the input ends or
 * parseUnknownField stops it. Serializing writes the unknown fields, and their size is computed
 * once and memoized. A single frozen default instance, built in the static block, is the starting
 * point for builders and for the lazily created parser.
 */
package app.ui;

import java.io.IOException;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;

/**
 * The meta message of a Page (its field 2). It declares no fields of its own: whatever it
 * carries is kept as unknown fields, so it is written back unchanged.
 */
public final class PageMeta extends GeneratedMessageLite<PageMeta, PageMeta.PageMetaBuilder> {

	private static final PageMeta DEFAULT_INSTANCE;
	private static volatile Parser<PageMeta> PARSER;

	public static final class PageMetaBuilder extends
			GeneratedMessageLite.Builder<PageMeta, PageMetaBuilder> {
		private PageMetaBuilder() {
			super(PageMeta.DEFAULT_INSTANCE);
		}
	}

	private PageMeta() {
	}

	public static PageMeta getDefaultInstance() {
		return DEFAULT_INSTANCE;
	}

	@Override
	public final void writeTo(CodedOutputStream output) throws IOException {
		this.unknownFields.writeTo(output);
	}

	@Override
	public final int getSerializedSize() {
		// -1 means the size has not been computed yet. Because the message holds only unknown
		// fields, their size is the whole serialized size.
		int size = this.memoizedSerializedSize;
		if (size != -1) {
			return size;
		}
		size = this.unknownFields.getSerializedSize();
		this.memoizedSerializedSize = size;
		return size;
	}

	@Override
	protected final Object dynamicMethod(MethodToInvoke methodToInvoke, Object arg0, Object arg1) {
		switch (methodToInvoke) {
			case NEW_MUTABLE_INSTANCE:
				return new PageMeta();
			case IS_INITIALIZED:
				return DEFAULT_INSTANCE;
			case MAKE_IMMUTABLE:
				return null;
			case NEW_BUILDER:
				return new PageMetaBuilder();
			case VISIT:
				return this;
			case MERGE_FROM_STREAM:
				CodedInputStream input = (CodedInputStream) arg0;
				// The second argument must be non-null, and this is checked before anything is
				// read from the stream.
				if (arg1 == null) {
					throw new NullPointerException();
				}
				boolean done = false;
				while (!done) {
					try {
						// A tag of 0 means the input has ended. A false return from
						// parseUnknownField also stops the loop.
						int tag = input.readTag();
						if (tag == 0 || !parseUnknownField(tag, input)) {
							done = true;
						}
					} catch (InvalidProtocolBufferException e) {
						// Parse errors are rethrown unchecked with the partly filled message
						// attached. An IOException is first wrapped as
						// InvalidProtocolBufferException, so callers only ever see that one cause
						// type.
						throw new RuntimeException(e.setUnfinishedMessage(this));
					} catch (IOException e) {
						throw new RuntimeException(new InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(this));
					}
				}
				// falls through: parsing returns the default instance
			case GET_DEFAULT_INSTANCE:
				return DEFAULT_INSTANCE;
			case GET_PARSER:
				// PARSER is volatile, so this double-checked lock builds the parser only once even
				// when threads race, and later calls skip the lock.
				if (PARSER == null) {
					synchronized (PageMeta.class) {
						if (PARSER == null) {
							PARSER = new DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
						}
					}
				}
				return PARSER;
			case GET_MEMOIZED_IS_INITIALIZED:
				// The message is always reported as initialized, since it has no fields that could
				// be required.
				return Byte.valueOf((byte) 1);
			case SET_MEMOIZED_IS_INITIALIZED:
				return null;
			default:
				throw new UnsupportedOperationException();
		}
	}

	static {
		// Both the default instance and its unknown fields are frozen, which lets the instance be
		// shared by every builder and by the parser.
		PageMeta meta = new PageMeta();
		DEFAULT_INSTANCE = meta;
		meta.dynamicMethod(MethodToInvoke.MAKE_IMMUTABLE, null, null);
		DEFAULT_INSTANCE.unknownFields.makeImmutable();
	}
}
