// Stand-in for the analytics SDK, written from the devtools library's callers: the processors that
// every log line of LoggerImpl goes through.
package com.bytedance.applog.log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LogProcessorHolder {

    private static final List<ILogProcessor> processors = new CopyOnWriteArrayList<>();

    public static void addProcessor(ILogProcessor processor) {
        processors.add(processor);
    }

    static void process(LogInfo log) {
        for (ILogProcessor processor : processors) {
            try {
                processor.onLog(log);
            } catch (Throwable ignored) {
                // A failing processor must not break logging, nor loop back into it.
            }
        }
    }
}
