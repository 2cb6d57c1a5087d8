/*
 * Carries a comma-joined tag string, a RequestPriority, a timestamp and a RefreshReason alongside
 * a request, and can travel through an Android Parcel. Every constructor calls reset first, so
 * fields it does not set read as null and the timestamp as -1. The four-argument constructor also
 * appends a cache tag derived from the RefreshReason. readFromParcel and writeToParcel must keep
 * the same field order: tags, source ID string, timestamp, then the RefreshReason ordinal or -1.
 */
package com.landalor.android.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import app.ui.RefreshReason;
import app.ui.RequestPriority;

public class MXMTurkey implements Parcelable {
	
		private String		 				tags;
		private RequestPriority 			source;
		private long 						timestamp;
		private RefreshReason 				cachePolicy;

		private void reset() {
			tags = null;
			source = null;
			timestamp = -1;
			cachePolicy = null;
		}
		
		public MXMTurkey(Parcel p) {
			reset();
			readFromParcel(p);
		}
		
		public MXMTurkey(RequestPriority source) {
			reset();
			this.source = source;
		}
		
		public MXMTurkey(String tags, RequestPriority source) {
			reset();
			this.tags = tags;
			this.source = source;
		}
		
		public MXMTurkey(String tags, RequestPriority source, long timestamp, RefreshReason cachePolicy) {
			reset();
			this.tags = tags;
			this.source = source;
			this.timestamp = timestamp;
			this.cachePolicy = cachePolicy;
			addCacheTag();
		}

		public long getTimestamp() {
			return timestamp;
		}
		
		public String getTags() {
			return tags;
		}
		
		/**
		 * Substring check on the joined string, so a shorter tag inside a longer one also matches;
		 * "cache" is found in "cache_refresh".
		 */
		public boolean hasTag(String tag) {
			if (!hasTags()) {
				return false;
			}
			return tags.contains(tag);
		}

		public boolean hasTags() {
			return !TextUtils.isEmpty(tags);
		}
		
		/**
		 * Joins with a comma: adding "b" to "a" gives "a,b", while adding it to null or empty tags
		 * gives just "b".
		 */
		public void addTag(String tag) {
			if (TextUtils.isEmpty(tags)) {
				tags = tag;
			}else{
				tags += (","+tag);
			}
		}
		
		/**
		 * Only REFRESH and TIMEOUT add a tag; any other value, including null, leaves tags
		 * unchanged.
		 */
		private void addCacheTag() {
			if (RefreshReason.REFRESH.equals(cachePolicy)) {
				addTag("cache_refresh");
			}else if (RefreshReason.TIMEOUT.equals(cachePolicy)){
				addTag("cache_timeout");
			}
		}
		
		public RequestPriority getSource() {
			return source;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		public void readFromParcel(Parcel source) {
			tags = source.readString();
			this.source = RequestPriority.getFromID(source.readString());
			timestamp = source.readLong();
			// -1 marks a missing cache policy
			int cachePolicyOrdinal = source.readInt();
			// The ordinal is an index into RefreshReason.values(), so the writer and the reader
			// must share the enum's declaration order.
			cachePolicy = cachePolicyOrdinal >= 0 ? RefreshReason.values()[cachePolicyOrdinal] : null;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(tags);
			// A null source is written as a null string, which readFromParcel later hands to
			// RequestPriority.getFromID.
			dest.writeString(source != null ? source.getID() : null);
			dest.writeLong(timestamp);
			dest.writeInt(cachePolicy != null ? cachePolicy.ordinal() : -1);
		}
		
		/**
		 * Used by the Android framework to rebuild instances through the Parcel constructor.
		 */
		public static final Creator<MXMTurkey> CREATOR = new Creator<MXMTurkey>() {

			@Override
			public MXMTurkey createFromParcel(Parcel source) {
				return new MXMTurkey(source);
			}

			@Override
			public MXMTurkey[] newArray(int size) {
				return new MXMTurkey[size];
			}
		};

		
	}
