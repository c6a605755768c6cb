package app.config2;

/**
 * What is known about the GL driver, for error reports.
 */
public final class GlDiagnostics {
    private static volatile String rendererInfo;

    private GlDiagnostics() {
    }

    public static void setRendererInfo(String info) {
        rendererInfo = info;
        ErrorReporter.put("glRenderer", info);
    }

    public static String getRendererInfo() {
        return rendererInfo;
    }
}
