/**
 * Declares the shaded Gson module, exporting four packages; only java.base is required at run
 * time, the other requirements being static.
 */
module com.nortebex.shaded.google.gson {
    requires static com.google.errorprone.annotations;
    requires static java.sql;
    requires static jdk.unsupported;
    requires java.base;

    exports com.nortebex.shaded.google.gson;
    exports com.nortebex.shaded.google.gson.annotations;
    exports com.nortebex.shaded.google.gson.reflect;
    exports com.nortebex.shaded.google.gson.stream;
}
