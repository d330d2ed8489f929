package com.nordelio.duna;

import android.content.Context;

final class PodcastPreferences {

    /** The stored player type, STREAM when none is stored. */
    static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(context.getSharedPreferences("PodcastPreferences", Context.MODE_PRIVATE)
            .getString("PLAYER_TYPE", PlayerType.STREAM.name()));
    }
}
