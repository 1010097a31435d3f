package com.mivorio.dev842139.app982151;

final class Audio540527$17 implements com.mivorio.dev842139.app982151.TrackInfoCallback {
	final com.mivorio.dev842139.app982151.Audio540527 this$0;
	final com.mivorio.dev842139.app982151.AudioItem val$track;

	Audio540527$17(com.mivorio.dev842139.app982151.Audio540527 paramAudio540527, com.mivorio.dev842139.app982151.AudioItem paramAudioItem) {
		this.this$0 = paramAudio540527;
		this.val$track = paramAudioItem;
	}

	@Override
	public final void onTrackInfo(com.mivorio.dev842139.app982151.TrackInfo trackInfo) {
		this.this$0.removeDialog(3);
		this.this$0.endTrackInfoLookup();
		this.this$0.trackTitle = this.val$track.title;
		if (trackInfo != null) {
			this.this$0.trackArtist = trackInfo.artist;
			this.this$0.trackAlbum = trackInfo.album;
			this.this$0.trackYear = trackInfo.year;
		} else {
			this.this$0.trackArtist = "";
			this.this$0.trackAlbum = "";
			this.this$0.trackYear = "";
		}
		this.this$0.trackComment = "";
		this.this$0.trackDescription = this.val$track.description;
		this.this$0.trackInfoShown = true;
		this.this$0.resetTrackInfoDialog();
		this.this$0.showDialog(2);
	}

}
