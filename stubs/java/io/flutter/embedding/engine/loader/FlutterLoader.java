// Stand-in for Flutter's FlutterLoader: Flutter assets live under flutter_assets/ in the apk's assets.
package io.flutter.embedding.engine.loader;

public class FlutterLoader {
    public String findAppBundlePath() {
        return "flutter_assets";
    }

    public String getLookupKeyForAsset(String asset) {
        return "flutter_assets/" + asset;
    }
}
