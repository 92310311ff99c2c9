package com.calrera.muraioffline;

final class Audio115604$16 implements MetadataTask.LookupListener
{
  final Audio115604 this$0;
  final AudioItem val$currentItem;

  Audio115604$16(Audio115604 audio115604, AudioItem audioItem)
  {
    this.this$0 = audio115604;
    this.val$currentItem = audioItem;
  }

  @Override
  public final void onMetadata(StreamMetadata tags) {
    Audio115604.showTrackInfo(this.this$0, this.val$currentItem, tags);
  }

  @Override
  public final void onLookupError(String html, int errorId) {
    // Only error ids -3 and -1 keep the returned HTML. Other errors leave lastInfoHtml unchanged.
    if ((errorId == -3) || (errorId == -1)) this.this$0.lastInfoHtml = html;
  }
}
