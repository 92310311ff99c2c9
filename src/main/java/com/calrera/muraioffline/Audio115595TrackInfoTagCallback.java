/*
 * Tag callback for Audio115595 that turns a TagInfo read for one track into the fields of dialog 2
 * and opens that dialog. The title and description always come from the AudioItem and never from
 * the tags.
 */
package com.calrera.muraioffline;

final class Audio115595TrackInfoTagCallback
    implements TagInfoCallback
{

    Audio115595TrackInfoTagCallback(Audio115595 audio115595, AudioItem audioItem)
    {
        activity = audio115595;
        item = audioItem;
    }

    @Override
    public final void onTagInfo(TagInfo taginfo)
    {
        activity.removeDialog(3);
        activity.resetTrackInfo();
        activity.trackInfoTitle = item.title;
        // A null TagInfo still opens the dialog, with artist, album and year set to empty strings
        // rather than null.
        if(taginfo != null)
        {
            // The tag values are copied as they are, so a null field in TagInfo stays null here.
            activity.trackInfoArtist = taginfo.artist;
            activity.trackInfoAlbum = taginfo.album;
            activity.trackInfoYear = taginfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Tag data never includes stream information, so this field is always cleared here.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.prepareTrackInfoDialog();
        // The flag is set and the views are updated only after every field is written, and
        // showDialog(2) comes last.
        activity.showingTrackInfo = true;
        activity.updateTrackInfoViews();
        activity.showDialog(2);
    }

    final Audio115595 activity;
    final AudioItem item;
}
