// Stand-in for Luban's OnCompressListener (image compression library, not served here): onStart
// once per launch, then onSuccess or onError once per file, on the main thread.
package top.zibin.luban;

import java.io.File;

public interface OnCompressListener {
    void onStart();

    void onSuccess(File file);

    void onError(Throwable e);
}
