/*
 * Carries a translations playlist's title, subtitle and image URL through Parcel, so it can travel
 * in Bundles and Intent extras. Its fields are written and read in the same order: title,
 * subtitle, then imageUrl.
 */
package com.landalor.android.ui.fragment.spotify;

import android.os.Parcel;
import android.os.Parcelable;

public class SpotifyTranslationPlaylist
  implements Parcelable
{
  /**
   * Android uses this creator to rebuild instances and arrays from a Parcel.
   */
  public static final Parcelable.Creator<SpotifyTranslationPlaylist> CREATOR = new Parcelable.Creator<SpotifyTranslationPlaylist>()
  {
    @Override
    public SpotifyTranslationPlaylist createFromParcel(Parcel paramAnonymousParcel)
    {
      return new SpotifyTranslationPlaylist(paramAnonymousParcel);
    }
    
    @Override
    public SpotifyTranslationPlaylist[] newArray(int paramAnonymousInt)
    {
      return new SpotifyTranslationPlaylist[paramAnonymousInt];
    }
  };
  public String imageUrl;
  public String subtitle;
  public String title;
  
  public SpotifyTranslationPlaylist() {}
  
  /**
   * Must read in the same order as writeToParcel; reordering either side would swap the field
   * values.
   */
  private SpotifyTranslationPlaylist(Parcel paramParcel)
  {
    title = paramParcel.readString();
    subtitle = paramParcel.readString();
    imageUrl = paramParcel.readString();
  }
  
  @Override
  public int describeContents()
  {
    return 0;
  }
  
  @Override
  public void writeToParcel(Parcel paramParcel, int paramInt)
  {
    paramParcel.writeString(title);
    paramParcel.writeString(subtitle);
    paramParcel.writeString(imageUrl);
  }
}
