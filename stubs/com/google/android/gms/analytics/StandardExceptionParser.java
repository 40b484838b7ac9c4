// Stand-in for Google Analytics v4 StandardExceptionParser (not served here): only the members
// this app calls. Describes an exception by its root cause class, message and the first stack
// frame that belongs to one of the given packages (or the first frame when none is given).
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class StandardExceptionParser {

    private final List<String> packages = new ArrayList<>();

    public StandardExceptionParser(Context context, Collection<String> additionalPackages) {
        if (context != null) {
            packages.add(context.getPackageName());
        }
        if (additionalPackages != null) {
            packages.addAll(additionalPackages);
        }
    }

    public String getDescription(String threadName, Throwable t) {
        if (t == null) {
            return "";
        }
        Throwable cause = t;
        while (cause.getCause() != null && cause.getCause() != cause) {
            cause = cause.getCause();
        }
        StringBuilder sb = new StringBuilder(cause.getClass().getSimpleName());
        if (cause.getMessage() != null) {
            sb.append(": ").append(cause.getMessage());
        }
        StackTraceElement frame = pickFrame(cause.getStackTrace());
        if (frame != null) {
            sb.append(" (@").append(frame.getClassName()).append(':').append(frame.getMethodName())
                    .append(':').append(frame.getLineNumber()).append(')');
        }
        if (threadName != null) {
            sb.append(" {").append(threadName).append('}');
        }
        return sb.toString();
    }

    private StackTraceElement pickFrame(StackTraceElement[] trace) {
        if (trace == null || trace.length == 0) {
            return null;
        }
        for (StackTraceElement e : trace) {
            for (String p : packages) {
                if (p != null && e.getClassName().startsWith(p)) {
                    return e;
                }
            }
        }
        return trace[0];
    }
}
