/*
 * Holds one album cover search result (cover and thumbnail URLs, track title, artist and album
 * names, and the source MXMAlbum), passes it between Android components as a Parcelable, and ranks
 * results by how closely each album name matches the static cacheKey. Both compareTo and
 * getMatchScore read cacheKey, which every instance shares, so callers set it before sorting or
 * scoring a list.
 */
package com.landalor.android.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import app.ui.StringSimilarity;
import app.ui.VariousUtils;

public class MXMCoreAlbumCoverArt implements Parcelable, Comparable
{

	@Override
	public int compareTo(Object paramT) {
		return compareByScore((MXMCoreAlbumCoverArt)paramT);
	}
	
	String largeUrl = null;
	String mediumUrl = null;

	String coverUrl = null;
	String thumbUrl = null;

	String title = null;
	String artistName = null;
	String albumName = null;

	String albumArtist = null;
	/**
	 * Shared by all instances; changing it while a list is being sorted changes the comparison
	 * mid-sort, so set it once before sorting.
	 */
	public static String cacheKey = null;
	/**
	 * -1 marks "no cached score", in which case getMatchScore computes the similarity again on
	 * every call.
	 */
	double cachedScore = -1;
	String albumUrl = null;
	MXMAlbum album=  null;
	public static final Parcelable.Creator<MXMCoreAlbumCoverArt> CREATOR = new Parcelable.Creator<MXMCoreAlbumCoverArt>()
	{
		@Override
		public MXMCoreAlbumCoverArt createFromParcel(Parcel paramParcel)
		{
			return new MXMCoreAlbumCoverArt(paramParcel);
		}

		@Override
		public MXMCoreAlbumCoverArt[] newArray(int paramInt)
		{
			return new MXMCoreAlbumCoverArt[paramInt];
		}
	};

	public MXMCoreAlbumCoverArt()
	{
		resetFields();
	}

	public MXMCoreAlbumCoverArt(Parcel data)
	{
		readFromParcel(data);
	}

	/**
	 * Names and URLs are copied out of the album at construction, and the entry at index 1 of the
	 * album's cover list becomes the thumbnail.
	 */
	public MXMCoreAlbumCoverArt(String trackName, String artistName, MXMAlbum album )
	{
		this.title = trackName;
		this.artistName = artistName;
		
		this.albumUrl = album.getArtistName();
		this.albumName =album.getAlbumName();
		this.coverUrl = album.getBestCoverUrl();
		this.thumbUrl = album.getCoverUrlAt(1);
		
		this.album = album;
		if(this.album.hasPrimaryGenres())
		{
			albumArtist = this.album.getPrimaryGenre().getName();
		}
	}
	
	private void resetFields()
	{
		largeUrl = null;
		mediumUrl = null;
		coverUrl = null;
		thumbUrl = null;
		title = null;
		artistName = null;
		albumName = null;
		albumUrl = null;
		album =  null;
		albumArtist = null;
	}

	public String getCoverUrl()
	{
		return VariousUtils.toHttps(coverUrl);
	}

	public String getThumbUrl()
	{
		return VariousUtils.toHttps(thumbUrl);
	}
	
	public String getArtistName()
	{
		return artistName;
	}
	
	public String getAlbumName()
	{
		return albumName;
	}

	public boolean hasAlbum()
	{
		return album != null;
	}
	public boolean hasPreviewUrl()
	{
		return (TextUtils.isEmpty(mediumUrl) == false);
	}

	public boolean hasCoverUrl()
	{
		return(TextUtils.isEmpty(coverUrl) == false);
	}
	public int describeContents()
	{
		return 0;
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them; adding or moving a field in one
	 * method but not the other shifts every later value.
	 */
	public void readFromParcel(Parcel in)
	{
		largeUrl = in.readString();
		mediumUrl = in.readString();
		coverUrl = in.readString();
		thumbUrl = in.readString();
		title = in.readString();
		artistName = in.readString();
		albumName = in.readString();
		albumUrl = in.readString();
		album = in.readParcelable(MXMAlbum.class.getClassLoader());
		albumArtist = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

		dest.writeString(largeUrl);
		dest.writeString(mediumUrl);
		dest.writeString(coverUrl);
		dest.writeString(thumbUrl);
		dest.writeString(title);
		dest.writeString(artistName);
		dest.writeString(albumName);
		dest.writeString(albumUrl);
		dest.writeParcelable(album, flags);
		dest.writeString(albumArtist);
	}


	public double getMatchScore()
	{
		if(cachedScore == -1)
		{
			return StringSimilarity.similarity(albumName,cacheKey);
		}
		else
			return cachedScore;
	}
	
	
	/**
	 * Orders by descending similarity to cacheKey: with similarities 0.8 and 0.5 the scaled scores
	 * are 80 and 50, the difference 30 is cast to int and then negated to -30, so this item sorts
	 * first. The cast happens before the negation, so differences under one point truncate to 0
	 * and count as a tie.
	 */
	public int compareByScore(MXMCoreAlbumCoverArt rhs)
	{
		double lScore = 100 * StringSimilarity.similarity(cacheKey,this.getAlbumName());
		double rScore = 100 * StringSimilarity.similarity(cacheKey,rhs.getAlbumName());
		lScore = lScore - rScore;
		return (int)lScore * -1;
	}
	
	/**
	 * Joins the trimmed, lowercased fields with no separator, and reduced leaves out the title;
	 * any field used here must be non-null or trim() throws NullPointerException.
	 */
	public String getSearchKey(boolean reduced)
	{
		if(reduced)
			return albumName.trim().toLowerCase() + artistName.trim().toLowerCase();
		else
			return title.trim().toLowerCase() + albumName.trim().toLowerCase() + artistName.trim().toLowerCase();
	}
	
	
	

	
	
	
}
