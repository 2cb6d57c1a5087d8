/*
 * Defines a lite protobuf message holding an int version (field 1) and a repeated list of Entry
 * messages (field 2), where each Entry carries a name, a status number, a page number and a prefix
 * number (fields 1 to 4). Builders change values only through copyOnWrite followed by the
 * message's private setters. writeTo and getSerializedSize skip fields at their default and must
 * agree field for field, because a nested Entry's computed size becomes its length prefix. Parsing
 * runs through dynamicMethod's MERGE_FROM_STREAM branch, which fills a fresh instance tag by tag
 * until tag 0. Each class builds one immutable default instance in its static initializer, and
 * builders and parsers start from it.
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

public final class Catalog extends GeneratedMessageLite<Catalog, Catalog.CatalogBuilder> {
	/**
	 * Created lazily in the GET_PARSER branch; volatile so the double-checked locking there
	 * publishes a fully built parser to other threads.
	 */
	private static volatile Parser<Catalog> PARSER;
	private static final Catalog DEFAULT_INSTANCE;
	/**
	 * Only read and written in the VISIT branch, where a merge ORs in the other message's bits.
	 */
	private int bitField;
	/**
	 * Starts as the library's empty list, which may be unmodifiable; addEntry and stream parsing
	 * swap in a mutable copy before adding.
	 */
	private ProtobufList<Entry> entries;
	/**
	 * Zero counts as unset: it is neither written nor sized, and a merge treats it as absent.
	 */
	private int version;

	/**
	 * Each setter calls copyOnWrite first so the builder's instance is its own copy, leaving the
	 * default instance it starts from and earlier built messages unchanged.
	 */
	public static final class CatalogBuilder extends
			Builder<Catalog, CatalogBuilder> {
		private CatalogBuilder() {
			super(Catalog.DEFAULT_INSTANCE);
		}

		public final CatalogBuilder addEntry(Entry entry) {
			copyOnWrite();
			this.instance.addEntry(entry);
			return this;
		}

		public final CatalogBuilder setVersion(int value) {
			copyOnWrite();
			this.instance.setVersion(value);
			return this;
		}
	}

	/**
	 * Status and prefix are stored as raw enum numbers, so a number read from the wire with no
	 * matching constant is kept and written back unchanged.
	 */
	public static final class Entry extends
			GeneratedMessageLite<Entry, Entry.EntryBuilder> {
		private static final Entry DEFAULT_INSTANCE;
		private static volatile Parser<Entry> PARSER;
		private int pageNumber;
		private int prefix;
		private int status;
		private String name;

		public static final class EntryBuilder extends
				Builder<Entry, EntryBuilder> {
			private EntryBuilder() {
				super(Entry.DEFAULT_INSTANCE);
			}

			public final EntryBuilder setStatus(Status value) {
				copyOnWrite();
				this.instance.setStatus(value);
				return this;
			}

			public final EntryBuilder setPrefix(Prefix value) {
				copyOnWrite();
				this.instance.setPrefix(value);
				return this;
			}

			public final EntryBuilder setName(String value) {
				copyOnWrite();
				this.instance.setName(value);
				return this;
			}

			public final EntryBuilder setPageNumber(int value) {
				copyOnWrite();
				this.instance.setPageNumber(value);
				return this;
			}
		}

		private Entry() {
			// Name starts as the empty string rather than null, because writeTo, getSerializedSize
			// and VISIT call isEmpty on it.
			this.name = "";
		}

		/** Status of a catalog entry (field 2); only the zero default is named. */
		public enum Status implements com.google.protobuf.Internal.EnumLite {
			UNKNOWN_STATUS(0);

			private final int number;

			Status(int number) {
				this.number = number;
			}

			@Override
			public int getNumber() {
				return number;
			}
		}

		public static Entry getDefaultInstance() {
			return DEFAULT_INSTANCE;
		}

		public static EntryBuilder newBuilder() {
			Builder builder = (Builder) DEFAULT_INSTANCE
					.dynamicMethod(MethodToInvoke.NEW_BUILDER, (Object) null,
							(Object) null);
			// Merging the default instance adds nothing, so the returned builder holds every field
			// at its default.
			builder.mergeFrom(DEFAULT_INSTANCE);
			return (EntryBuilder) builder;
		}

		private void setStatus(Status value) {
			if (value == null) {
				throw new NullPointerException();
			} else {
				// Status has only UNKNOWN_STATUS, number 0, so setting it leaves the field at its
				// default and writeTo skips it.
				this.status = value.getNumber();
			}
		}

		private void setPrefix(Prefix value) {
			if (value == null) {
				throw new NullPointerException();
			} else {
				this.prefix = value.getNumber();
			}
		}

		private void setName(String value) {
			if (value == null) {
				throw new NullPointerException();
			} else {
				this.name = value;
			}
		}

		private void setPageNumber(int value) {
			this.pageNumber = value;
		}

		@Override
		public final void writeTo(CodedOutputStream output) throws IOException {
			// Fields go out in field-number order and only when not at their default; an Entry
			// with an empty name and all numbers 0 writes only its unknown fields.
			if (!this.name.isEmpty()) {
				output.writeString(1, this.name);
			}
			if (this.status != Status.UNKNOWN_STATUS.getNumber()) {
				output.writeEnum(2, this.status);
			}
			if (this.pageNumber != 0) {
				output.writeInt32(3, this.pageNumber);
			}
			if (this.prefix != Prefix.UNKNOWN_PREFIX.getNumber()) {
				output.writeEnum(4, this.prefix);
			}
			// Fields kept as unknown while parsing are written back, so they survive a parse
			// followed by a write.
			this.unknownFields.writeTo(output);
		}

		@Override
		public final int getSerializedSize() {
			// -1 marks a size not yet computed; once stored, the cached value is returned without
			// looking at the fields, so fields must not change after the first call.
			int i = this.memoizedSerializedSize;
			if (i != -1) {
				return i;
			}
			i = 0;
			if (!this.name.isEmpty()) {
				i = (CodedOutputStream.computeStringSize(1, this.name) + 0);
			}
			if (this.status != Status.UNKNOWN_STATUS.getNumber()) {
				i += CodedOutputStream.computeEnumSize(2, this.status);
			}
			if (this.pageNumber != 0) {
				i += CodedOutputStream.computeInt32Size(3, this.pageNumber);
			}
			if (this.prefix != Prefix.UNKNOWN_PREFIX.getNumber()) {
				i += CodedOutputStream.computeEnumSize(4, this.prefix);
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
					return new Entry();
				case IS_INITIALIZED:
					return DEFAULT_INSTANCE;
				case MAKE_IMMUTABLE:
					return null;
				case NEW_BUILDER:
					return new EntryBuilder();
				case VISIT:
					Visitor visitor = (Visitor) arg0;
					Entry other = (Entry) arg1;
					// Each field is passed with a nonempty or nonzero flag standing for presence,
					// and the visitor picks the value kept; status is tested against 0, the number
					// of UNKNOWN_STATUS.
					this.name = visitor.visitString(!this.name.isEmpty(),
							this.name, !other.name.isEmpty(), other.name);
					this.status = visitor.visitInt(this.status != 0,
							this.status, other.status != 0, other.status);
					this.pageNumber = visitor.visitInt(this.pageNumber != 0,
							this.pageNumber, other.pageNumber != 0,
							other.pageNumber);
					this.prefix = visitor.visitInt(this.prefix != 0,
							this.prefix, other.prefix != 0, other.prefix);
					return this;
				case MERGE_FROM_STREAM:
					CodedInputStream input = (CodedInputStream) arg0;
					ExtensionRegistryLite extensionRegistryLite = (ExtensionRegistryLite) arg1;
					// A null registry is rejected before any byte is read, although nothing else
					// here uses it.
					if (extensionRegistryLite == null) {
						throw new NullPointerException();
					}
					boolean done = false;
					while (!done) {
						try {
							// A tag is the field number times 8 plus the wire type: 10 is field 1
							// length-delimited, 16, 24 and 32 are fields 2, 3 and 4 as varints,
							// and 0 means the input ended.
							int tag = input.readTag();
							switch (tag) {
								case 0:
									done = true;
									break;
								case 10:
									this.name = input.readString();
									break;
								case 16:
									this.status = input.readEnum();
									break;
								case 24:
									this.pageNumber = input.readInt32();
									break;
								case 32:
									this.prefix = input.readEnum();
									break;
								default:
									// Any other tag is stored as an unknown field; a false result,
									// as for an end-group tag, stops the loop.
									if (!parseUnknownField(tag, input)) {
										done = true;
									}
									break;
							}
						} catch (InvalidProtocolBufferException e) {
							// Parse errors leave as unchecked exceptions carrying the partly
							// filled message; an IOException is first turned into an
							// InvalidProtocolBufferException with the same message.
							throw new RuntimeException(
									e.setUnfinishedMessage(this));
						} catch (IOException ioException) {
							throw new RuntimeException(
									new InvalidProtocolBufferException(
											ioException.getMessage())
											.setUnfinishedMessage(this));
						}
					}
					// falls through: parsing returns the default instance
				case GET_DEFAULT_INSTANCE:
					return DEFAULT_INSTANCE;
				case GET_PARSER:
					// The lock is taken only while PARSER is still null, so one parser is created
					// and then reused.
					if (PARSER == null) {
						synchronized (Entry.class) {
							if (PARSER == null) {
								PARSER = new DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
							}
						}
					}
					return PARSER;
				case GET_MEMOIZED_IS_INITIALIZED:
					// Reports the message as initialized on every call; no field is checked for
					// presence.
					return Byte.valueOf((byte) 1);
				case SET_MEMOIZED_IS_INITIALIZED:
					return null;
				default:
					throw new UnsupportedOperationException();
			}
		}

		static {
			// The default is stored before MAKE_IMMUTABLE runs and its unknown fields are frozen
			// last, so the shared instance returned by GET_DEFAULT_INSTANCE cannot gain unknown
			// fields.
			Entry entry = new Entry();
			DEFAULT_INSTANCE = entry;
			entry.dynamicMethod(MethodToInvoke.MAKE_IMMUTABLE, (Object) null,
					(Object) null);
			DEFAULT_INSTANCE.unknownFields.makeImmutable();
		}
	}

	private Catalog() {
		this.entries = emptyProtobufList();
	}

	private void setVersion(int value) {
		this.version = value;
	}

	private void addEntry(Entry value) {
		if (value == null) {
			throw new NullPointerException();
		}
		// An unmodifiable list is replaced by a mutable copy with room to grow: size 0 gets
		// capacity 10, size 6 gets 12.
		if (!this.entries.isModifiable()) {
			ProtobufList<Entry> list = this.entries;
			int size = list.size();
			this.entries = list.mutableCopyWithCapacity(size == 0 ? 10 : size << 1);
		}
		this.entries.add(value);
	}

	public static CatalogBuilder newBuilder() {
		Builder builder = (Builder) DEFAULT_INSTANCE.dynamicMethod(
				MethodToInvoke.NEW_BUILDER, (Object) null, (Object) null);
		builder.mergeFrom(DEFAULT_INSTANCE);
		return (CatalogBuilder) builder;
	}

	@Override
	public final void writeTo(CodedOutputStream output) throws IOException {
		if (this.version != 0) {
			output.writeInt32(1, this.version);
		}
		// Each entry is written as its own length-prefixed field 2, so order and duplicates are
		// kept; an empty list writes nothing.
		for (int i = 0; i < this.entries.size(); i++) {
			output.writeMessage(2, this.entries.get(i));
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
		if (this.version != 0) {
			i = (CodedOutputStream.computeInt32Size(1, this.version) + 0);
		}
		for (int j = 0; j < this.entries.size(); j++) {
			i += CodedOutputStream.computeMessageSize(2,
					this.entries.get(j));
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
				return new Catalog();
			case IS_INITIALIZED:
				return DEFAULT_INSTANCE;
			case MAKE_IMMUTABLE:
				// Freezes the entries list so the shared default and built messages reject later
				// adds; addEntry and parsing copy it first.
				this.entries.makeImmutable();
				return null;
			case NEW_BUILDER:
				return new CatalogBuilder();
			case VISIT:
				Visitor visitor = (Visitor) arg0;
				Catalog other = (Catalog) arg1;
				boolean hasVersion = this.version != 0;
				int i = this.version;
				boolean otherHasVersion = other.version != 0;
				this.version = visitor.visitInt(hasVersion, i, otherHasVersion, other.version);
				this.entries = visitor.visitList(this.entries, other.entries);
				// bitField is combined only for a plain merge; other visitors leave it as it is.
				if (visitor == MergeFromVisitor.INSTANCE) {
					this.bitField |= other.bitField;
				}
				return this;
			case MERGE_FROM_STREAM:
				CodedInputStream input = (CodedInputStream) arg0;
				ExtensionRegistryLite extensionRegistry = (ExtensionRegistryLite) arg1;
				if (extensionRegistry == null) {
					throw new NullPointerException();
				}
				boolean done = false;
				while (!done) {
					try {
						int tag = input.readTag();
						switch (tag) {
							case 0:
								done = true;
								break;
							// Tag 8 is field 1 as a varint and tag 18 is field 2 length-delimited,
							// one Entry per occurrence.
							case 8:
								this.version = input.readInt32();
								break;
							case 18:
								if (!this.entries.isModifiable()) {
									ProtobufList<Entry> list = this.entries;
									int size = list.size();
									this.entries = list.mutableCopyWithCapacity(
											size == 0 ? 10 : size << 1);
								}
								// Reads the length prefix, parses that many bytes with Entry's
								// shared parser and appends the result in wire order.
								this.entries.add(
										input.readMessage(
												Entry.getDefaultInstance().getParserForType(),
												extensionRegistry));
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
					synchronized (Catalog.class) {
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
		// Same ordering as in Entry; here MAKE_IMMUTABLE also freezes the default's empty entries
		// list.
		Catalog catalog = new Catalog();
		DEFAULT_INSTANCE = catalog;
		catalog.dynamicMethod(MethodToInvoke.MAKE_IMMUTABLE, (Object) null,
				(Object) null);
		DEFAULT_INSTANCE.unknownFields.makeImmutable();
	}
}
