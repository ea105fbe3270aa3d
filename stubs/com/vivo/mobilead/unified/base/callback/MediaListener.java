/*
 * Stand-in for the vivo ad SDK, which is not rebuilt here: video events of an ad. The stand-in
 * ads play no video, so nothing calls it.
 */
package com.vivo.mobilead.unified.base.callback;

import com.vivo.mobilead.unified.base.VivoAdError;

public interface MediaListener {
    void onVideoStart();

    void onVideoPause();

    void onVideoPlay();

    void onVideoError(VivoAdError vivoAdError);

    void onVideoCompletion();

    void onVideoCached();
}
