/*
 * Builds an artist record from an API JSON response, keeps it as a Parcelable and Serializable
 * value, and keeps its image list limited to images that still have formats after size filtering
 * for a given Context. Callers use loadFromJson when the artist sits under a key of a response
 * object, and fillFromJson when they already have the artist object. fillFromJson also builds
 * related artists recursively from the credits list. The Parcel methods round-trip every field in
 * a fixed order, with the raw JSON kept as a string.
 */
package com.landalor.android.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.landalor.android.core.api.config.StatusCode;

import java.io.Serializable;
import java.util.ArrayList;

import app.ui.JsonUtils;
import app.ui.AppLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MXMCoreArtist implements Cloneable, Parcelable, Serializable
{

	protected String name;
	protected long updateTime;
	protected long id;
	protected ArrayList<MXMCoreImage> images;
	protected ArrayList<MXMCoreArtist> relatedArtists;
	protected ArrayList<MXMCoreGenre> genres;
	protected String biography;
	protected JSONObject json;
	protected String extraUrl;
	protected StatusCode status;
	protected String twitterHandle;
	protected long expiresAt;
	private String editUrl = null;
	private String shareUrl = null;
	protected String comment;
	private int score;
	private int position;
	private int restricted;

	/**
	 * Instantiate a new MXMCoreArtist with the given status code
	 * 
	 * @param statusCode
	 */
	public MXMCoreArtist(int statusCode)
	{
		resetFields();
		status = StatusCode.fromCode(statusCode);
	}

	/**
	 * Gives every constructor non-null lists and the default status 703, so the parsing and parcel
	 * code can clear and add to the lists without null checks.
	 */
	private void resetFields()
	{
		status = StatusCode.fromCode(703);
		images = new ArrayList<MXMCoreImage>();
		genres = new ArrayList<MXMCoreGenre>();
		id = -1;
		json = null;
		relatedArtists = new ArrayList<MXMCoreArtist>();
		shareUrl = editUrl = null;
		restricted = 0;
	}

	public MXMCoreArtist(StatusCode status)
	{
		resetFields();
		this.status = status;
	}

	public MXMCoreArtist(Context context, JSONObject json, String key)
	{
		resetFields();
		loadFromJson(context,json,key);
	}

	/**
	 * Status is taken from the outer object when it has a status_code, and the artist fields come
	 * from the nested object under key; a status_code inside that nested object overrides the
	 * outer one in fillFromJson.
	 */
	public void loadFromJson(Context context,JSONObject data, String key)
	{
		if (JsonUtils.hasKey(data, "status_code"))
		{
			status = StatusCode.fromCode(JsonUtils.optIntOrDefault(data, "status_code", 200));
		}

		fillFromJson(context, JsonUtils.optJSONObject(data, key));
	}
	
	public void fillFromJson(Context context,JSONObject data)
	{
		if (JsonUtils.hasKey(data, "status_code"))
		{
			status = StatusCode.fromCode(JsonUtils.optIntOrDefault(data, "status_code", 200));
		}

		json = data;

		name = JsonUtils.optString(data, "artist_name");
		id = JsonUtils.optLong(data, "artist_id");
		shareUrl = JsonUtils.optString(data, "artist_share_url");
		editUrl = JsonUtils.optString(data, "artist_edit_url");
		comment = JsonUtils.optString(data, "artist_comment");
		JSONObject normalImage = null;
		JSONObject bioObj = JsonUtils.optJSONObjectOrDefault(data, "biography", null);

		if (bioObj != null)
		{
			try
			{
				biography = JsonUtils.optString(bioObj, "text");
			}
			catch (Exception e)
			{
				AppLogger.errorWithThrowable("MXMCoreArtist", e.getMessage(), e);
			}
		}

		String twitterUrl = JsonUtils.optString(data, "artist_twitter_url");
		if (!TextUtils.isEmpty(twitterUrl))
		{
			twitterHandle = twitterUrl.replace("http://twitter.com/", "@").replace("https://twitter.com/", "@");
		}

		// The artist_picture object is preferred, and artist_image is used only when
		// artist_picture is absent; this single image is only a fallback for the image list below.
		normalImage = JsonUtils.optJSONObject(data, "artist_picture");
		if (normalImage == null)
			normalImage = JsonUtils.optJSONObject(data, "artist_image");

		MXMCoreImage image = null;
		if (normalImage != null)
			image = new MXMCoreImage(normalImage);

		JSONArray imageList = null;
		JSONObject obj = null;

		imageList = JsonUtils.optJSONArray(data, "image_list");
		if (imageList != null)
		{
			// Cleared only when the response carries an image_list, so re-filling without one
			// keeps the earlier images.
			images.clear();
			for (int i = 0; i < imageList.length(); i++)
			{
				try
				{
					obj = imageList.getJSONObject(i);
					MXMCoreImage img = new MXMCoreImage(obj);
					// Images with source id 1 or 2 are skipped.
					if (img.getSourceId() != 1 && img.getSourceId() != 2)
						images.add(img);
				}
				catch (JSONException e)
				{
					AppLogger.errorWithThrowable("MXMCoreArtist", e.getMessage(), e);
				}
			}
		}

		// Size filtering needs a Context; without one the images are kept unfiltered.
		if (context != null)
		{
			filterImages(context);
			if (image != null)
				image.filterBySize(context);
		}

		// The single picture is added only when the list ended up empty and the picture kept at
		// least one format after filtering.
		if (images.size() == 0)
		{
			if ((image != null) && (!image.getFormats().isEmpty()))
				images.add(image);
		}

		// An exception on any genre entry stops the loop, and genres already added stay in the
		// list.
		try
		{
			JSONObject pgJo = JsonUtils.optJSONObject(data, "primary_genres");
			if (pgJo != null)
			{
				JSONArray pgJa = JsonUtils.optJSONArray(pgJo, "music_genre_list");
				if (pgJa != null)
				{
					for (int j = 0; j < pgJa.length(); j++)
					{
						JSONObject pgJo2 = pgJa.getJSONObject(j);
						pgJo2 = pgJo2.getJSONObject("music_genre");
						MXMCoreGenre pg = MXMCoreGenre.create(pgJo2);
						if (pg != null)
							genres.add(pg);
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		try
		{
			obj = JsonUtils.optJSONObject(data, "artist_credits");
			JSONArray artistList = JsonUtils.optJSONArray(obj, "artist_list");
			if (artistList != null)
			{
				for (int i = 0; i < artistList.length(); i++)
				{
					try
					{
						// Each credits entry wraps its artist under "artist" and is parsed through
						// this same code; a bad entry is logged and skipped so the rest still
						// load.
						relatedArtists.add(new MXMCoreArtist(context, artistList.getJSONObject(i), "artist"));
					}
					catch (JSONException e)
					{
						AppLogger.errorWithThrowable("MXMCoreArtist", e.getMessage(), e);
					}
				}
			}
		}

		catch (Exception e)
		{
			AppLogger.errorWithThrowable("MXMCoreArtist", e.getMessage(), e);
		}

		try 
		{
			JSONObject score = JsonUtils.optJSONObject(data, "user_score");
			if(score != null)
			{
				this.score = JsonUtils.optInt(score,"score");
				this.position = JsonUtils.optInt(score, "position");
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		restricted = JsonUtils.optInt(data, "restricted");

		// When the artist has no handle of its own, the first credited artist's handle is used.
		if (TextUtils.isEmpty(twitterHandle) && !relatedArtists.isEmpty())
			twitterHandle = relatedArtists.get(0).getTwitterHandle();
	}

	/**
	 * @return the updateTime
	 */
	public long getUpdateTime()
	{
		return updateTime;
	}

	/**
	 * @param updateTime
	 *            the updateTime to set
	 */
	public void setUpdateTime(long updateTime)
	{
		this.updateTime = updateTime;
	}

	/**
	 * @return the id
	 */
	public long getId()
	{
		return id;
	}

	/**
	 * @return the name
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * @param name
	 *            the name to set
	 */
	public void setName(String name)
	{
		this.name = name;
	}

	public String getTwitterHandle()
	{
		return twitterHandle;
	}

	/**
	 * @param status
	 *            the status to set
	 */
	public void setStatus(StatusCode status)
	{
		this.status = status;
	}

	/**
	 * @return the status
	 */
	public StatusCode getStatus()
	{
		return status;
	}

	/**
	 * @return the images
	 */
	public ArrayList<MXMCoreImage> getImages()
	{
		return images;
	}

	public boolean hasGenres()
	{
		if(this.genres != null)
		{
			if(this.genres.isEmpty() == false)
			{
				return true;
			}
		}
		return false;
	}
	/**
	 * @return the genres
	 */
	public ArrayList<MXMCoreGenre> getGenres()
	{
		return genres;
	}
	
	
	public boolean hasRelatedArtists()
	{
		if(relatedArtists != null)
		{
			if(relatedArtists.isEmpty() == false)
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		else
		{
			return false;
		}
	}

	/**
	 * @return the relatedArtists
	 */
	public ArrayList<MXMCoreArtist> getRelatedArtists()
	{
		return relatedArtists;
	}

	/**
	 * @return the json
	 */
	public JSONObject getJson()
	{
		return json;
	}

	public MXMCoreArtist()
	{
		resetFields();
	}

	public long getExpiresAt()
	{
		return expiresAt;
	}

	public void setExpiresAt(long value)
	{
		this.expiresAt = value;
	}

	public String getShareUrl()
	{
		return this.shareUrl;
	}

	public int describeContents()
	{
		return 0;
	}

	public MXMCoreArtist(Parcel in)
	{
		resetFields();
		readFromParcel(in);
	}

	/**
	 * Must read in the same order writeToParcel writes. An empty JSON string stands for a null
	 * json field, and text that fails to parse also leaves json null.
	 */
	public void readFromParcel(Parcel in)
	{
		updateTime = in.readLong();
		id = in.readLong();
		name = in.readString();
		biography = in.readString();
		extraUrl = in.readString();
		twitterHandle = in.readString();
		comment = in.readString();
		status = StatusCode.fromCode(in.readInt());
		expiresAt = in.readLong();
		shareUrl = in.readString();
		editUrl = in.readString();
		score = in.readInt();
		position = in.readInt();
		restricted = in.readInt();
		String artistJSONString = in.readString();

		if (!TextUtils.isEmpty(artistJSONString))
		{
			try
			{
				AppLogger.info("MXMCoreArtist", "readFromParcel artistJSONString -> " + artistJSONString);
				json = new JSONObject(artistJSONString);
			}
			catch (Exception e)
			{
				json = null;
				AppLogger.errorWithThrowable("MXMCoreArtist", "readFromParcel Exception", e);
			}
		}
		else
		{
			json = null;
		}

		
		if(images == null)
			images = new ArrayList<MXMCoreImage>();
		images.clear();
		in.readTypedList(images, MXMCoreImage.CREATOR);
		
		
		if(relatedArtists != null)
			relatedArtists = new ArrayList<MXMCoreArtist>();
		relatedArtists.clear();
		in.readTypedList(relatedArtists, MXMCoreArtist.CREATOR);

		if(genres == null)
			genres = new ArrayList<MXMCoreGenre>();
		genres.clear();
		in.readTypedList(genres, MXMCoreGenre.CREATOR);
		
		
	}

	public void writeToParcel(Parcel out, int flags)
	{
		out.writeLong(updateTime);
		out.writeLong(id);

		out.writeString(name);
		out.writeString(biography);
		out.writeString(extraUrl);
		out.writeString(twitterHandle);
		out.writeString(comment);
		out.writeInt(status.getCode());
		out.writeLong(expiresAt);
		out.writeString(shareUrl);
		out.writeString(editUrl);
		out.writeInt(score);
		out.writeInt(position);
		out.writeInt(restricted);
		// Null json is written as an empty string, which readFromParcel reads back as null.
		out.writeString((json != null) ? json.toString() : "");
		out.writeTypedList(images);
		out.writeTypedList(relatedArtists);
		out.writeTypedList(genres);
		
		
	}

	public static final Creator<MXMCoreArtist> CREATOR = new Creator<MXMCoreArtist>()
	{

		public MXMCoreArtist createFromParcel(Parcel in)
		{
			return new MXMCoreArtist(in);
		}

		public MXMCoreArtist[] newArray(int size)
		{
			return new MXMCoreArtist[size];
		}
	};

	/**
	 * Object.clone copies fields shallowly, so the clone shares the image, genre and
	 * related-artist lists and the json object with the original.
	 */
	@Override
	protected Object clone() throws CloneNotSupportedException
	{
		return super.clone();
	}

	public boolean isSuccessful()
	{
		return status != null && status.isSuccess();
	}

	public boolean isExpired()
	{
		// expiresAt starts at 0, so an artist counts as expired until setExpiresAt is called.
		return System.currentTimeMillis() > expiresAt;
	}

	/**
	 * Replaces the images with mxmImages, stores the raw array in json under image_list, then
	 * filters the images by size for the context.
	 */
	public void updateImages(Context context, JSONArray jsonArray, ArrayList<MXMCoreImage> mxmImages)
	{
		images.clear();
		images.addAll(mxmImages);
		try
		{
			json.put("image_list", jsonArray);
			filterImages(context);
		}
		catch (JSONException e)
		{
			AppLogger.errorWithThrowable("MXMCoreArtist", e.getMessage(), e);
		}
	}

	private void filterImages(Context context)
	{
		// The index moves forward only when nothing was removed, because removing at i shifts the
		// next image into slot i; with [empty, B], the empty image goes and B is then checked at
		// index 0.
		for (int i = 0; i < images.size();)
		{
			MXMCoreImage image = images.get(i);
			image.filterBySize(context);
			if (image.getFormats().isEmpty())
			{
				images.remove(i);
			}
			else
			{
				i++;
			}
		}
	}

	@Override
	public boolean equals(Object o)
	{
		if (o == null)
			return false;
		if (!(o instanceof MXMCoreArtist))
			return false;
		MXMCoreArtist artist = (MXMCoreArtist) o;
		// Identity is the id alone, so two unparsed artists that both keep the default id -1 are
		// equal.
		return this.getId() == artist.getId();
	}

	@Override
	public int hashCode()
	{
		// Folds the 64-bit id into an int so that equal ids give equal hashes; the default id -1
		// hashes to 0.
		return (int) (id ^ (id >>> 32));
	}

	public int getScore()
	{
		return score;
	}
	
	public int getPosition()
	{
		return position;
	}
	
	public boolean isRestricted()
	{
		return restricted == 1;
	}
}
