package com.calrera.muraioffline;

/**
 * Shows dialog 2 with only the item's title and description. All tag-derived fields are cleared.
 */
final class Audio115604$18 implements Runnable
{
  final Audio115604 this$0;
  final AudioItem val$currentItem;

  Audio115604$18(Audio115604 audio115604, AudioItem audioItem)
  {
    this.this$0 = audio115604;
    this.val$currentItem = audioItem;
  }

  @Override
  public final void run() {
    // Dialog 3 is removed before dialog 2 is shown.
    this.this$0.removeDialog(3);
    Audio115604.resetTrackInfo(this.this$0);
    Audio115604.prepareTrackInfoDialog(this.this$0);
    this.this$0.titleText = this.val$currentItem.title;
    this.this$0.artistText = "";
    this.this$0.albumText = "";
    this.this$0.yearText = "";
    this.this$0.shoutcastText = "";
    this.this$0.descriptionText = this.val$currentItem.description;
    Audio115604.updateTrackInfoText(this.this$0);
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
