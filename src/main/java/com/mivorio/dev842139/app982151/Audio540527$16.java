package com.mivorio.dev842139.app982151;

final class Audio540527$16 implements com.mivorio.dev842139.app982151.AudioLoadCallbacks.AudioLoadListener {
	final com.mivorio.dev842139.app982151.Audio540527 this$0;
	final com.mivorio.dev842139.app982151.AudioItem val$track;

	Audio540527$16(com.mivorio.dev842139.app982151.Audio540527 paramAudio540527, com.mivorio.dev842139.app982151.AudioItem paramAudioItem) {
		this.this$0 = paramAudio540527;
		this.val$track = paramAudioItem;
	}

	@Override
	public final void onStreamStatus(com.mivorio.dev842139.app982151.StreamStatus stream) {
		this.this$0.showTrackInfo(this.val$track, stream);
	}

	@Override
	public final void onError(java.lang.String audioVisualizer, int visualizerManager) {
		if (visualizerManager == -3 || visualizerManager == -1) {
			this.this$0.streamError = audioVisualizer;
		}
		
	}

}
