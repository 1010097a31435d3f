package com.mivorio.dev842139.app982151;

final class Audio540488$16 implements AudioLoadCallbacks.AudioLoadListener {
    final /* synthetic */ Audio540488 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio540488$16(Audio540488 audio540488, AudioItem audioItem) {
        this.this$0 = audio540488;
        this.val$item = audioItem;
    }

    @Override
    public final void onStreamStatus(StreamStatus status) {
        this.this$0.showTrackInfo(this.val$item, status);
    }

    @Override
    public final void onError(String streamUrl, int parseFlag) {
        // Only these two flags record streamUrl as lastBadHtml. Other values leave the last
        // recorded value unchanged.
        if (parseFlag == -3 || parseFlag == -1) {
            this.this$0.lastBadHtml = streamUrl;
        }
    }
}
