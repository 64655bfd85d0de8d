package com.dalteria.common.app.zxing;

import com.dalteria.common.app.zxing.analyze.MultiFormatAnalyzer;

/**
 * How the capture screen scans: its analyzer, and whether a hit vibrates. Auto zoom asks the
 * camera to zoom in while no code is found.
 */
public class CameraScan {
    MultiFormatAnalyzer analyzer;
    boolean vibrate;
    boolean needAutoZoom;

    public CameraScan setVibrate(boolean vibrate) {
        this.vibrate = vibrate;
        return this;
    }

    public CameraScan setNeedAutoZoom(boolean needAutoZoom) {
        this.needAutoZoom = needAutoZoom;
        return this;
    }

    public CameraScan setAnalyzer(MultiFormatAnalyzer analyzer) {
        this.analyzer = analyzer;
        return this;
    }
}
