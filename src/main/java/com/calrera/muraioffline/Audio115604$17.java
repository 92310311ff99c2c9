package com.calrera.muraioffline;

/**
 * Fills the track-info fields from the tag lookup and then shows dialog 2.
 */
final class Audio115604$17 implements TagInfoCallback
{
  final Audio115604 this$0;
  final AudioItem val$currentItem;

  Audio115604$17(Audio115604 audio115604, AudioItem audioItem)
  {
    this.this$0 = audio115604;
    this.val$currentItem = audioItem;
  }

  @Override
  public final void onTagInfo(TagInfo tags) {
    // Dialog 3 is removed before dialog 2 is shown.
    this.this$0.removeDialog(3);
    Audio115604.resetTrackInfo(this.this$0);
    this.this$0.titleText = this.val$currentItem.title;
    if (tags != null) {
      this.this$0.artistText = tags.artist;
      this.this$0.albumText = tags.album;
      this.this$0.yearText = tags.year;
    } else {
      this.this$0.artistText = "";
      this.this$0.albumText = "";
      this.this$0.yearText = "";
    }
    this.this$0.shoutcastText = "";
    this.this$0.descriptionText = this.val$currentItem.description;
    Audio115604.updateTrackInfoText(this.this$0);
    this.this$0.showingTrackInfo = true;
    Audio115604.prepareTrackInfoDialog(this.this$0);
    this.this$0.showDialog(2);
  }
}
