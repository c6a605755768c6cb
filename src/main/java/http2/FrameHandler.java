/*
 * Receives HTTP/2 stream frames by stream id: data read from a Source, header lists, and stream
 * resets. SKIP is a shared handler that accepts every frame and acts on none.
 */
package http2;

import java.util.List;

import io.Source;
import okhttp3.internal.http2.ErrorCode;

public interface FrameHandler {
    FrameHandler SKIP = new FrameHandler() {
        @Override
        public boolean data(int streamId, Source source, int byteCount, boolean last) {
            // The payload must still be consumed, so that the next frame is read from the right
            // position in the source.
            source.skip(byteCount);
            return true;
        }

        @Override
        public boolean headers(int streamId, List<Header> headerList) {
            return true;
        }

        @Override
        public boolean headersEnd(int streamId, List<Header> headerList, boolean last) {
            return true;
        }

        @Override
        public void rstStream(int streamId, ErrorCode code) {
        }
    };

    boolean data(int streamId, Source source, int byteCount, boolean last);

    boolean headers(int streamId, List<Header> headerList);

    boolean headersEnd(int streamId, List<Header> headerList, boolean last);

    void rstStream(int streamId, ErrorCode code);
}
